/*
 * Base ListActivity with the same Messenger service binding and delayed swipe-refresh spinner,
 * which wraps the caller's content before it is set. Each setContentView overload inflates a fresh
 * progress layout through init and puts the caller's view into its activity_frame. The whole
 * wrapper is then handed to the superclass. Pulls reach onRefreshRequest, and setProgressVisiblity
 * shows the spinner only after 500 ms and hides it at once. On connect REGISTER_CLIENT is sent
 * before onAddService, and sendHandler routes replies to onReciveHandler. unbindService sends
 * REMOVE_CLIENT with the finishing flag before unbinding.
 */
package org.me.service;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.caltebex.guardian.Monitor;
import org.caltebex.guardian.R;

public abstract class BindListActivity extends ListActivity implements ServiceConnection, SwipeRefreshLayout.OnRefreshListener
{
	private Messenger mService = null;
	private final Messenger mMessenger = new Messenger(new ReciveHandler());
	private boolean isBound = false;
	
	private SwipeRefreshLayout mRefresh;
	
	@Override
	public void setContentView(View view)
 	{
		View mView = init();
		// The frame is looked up on the detached wrapper, because the wrapper is not yet the
		// activity's content.
		ViewGroup mRoot = (ViewGroup) mView.findViewById(R.id.activity_frame);
		mRoot.addView(view);
		super.setContentView(mView);
	}
	
	@Override
	public void setContentView(int id)
	{
		View mView = init();
		ViewGroup mRoot = (ViewGroup) mView.findViewById(R.id.activity_frame);
		// With no parent, the inflated root drops its XML layout attributes and gets the frame's
		// defaults when added.
		View mChild = getLayoutInflater().inflate(id, null, false);
		mRoot.addView(mChild);
		super.setContentView(mView);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		View mView = init();
		ViewGroup mRoot = (ViewGroup) mView.findViewById(R.id.activity_frame);
		mRoot.addView(view, params);
		super.setContentView(mView);
	}

	private View init()
	{
		// A new wrapper is built on each call. The swipe gesture stays enabled until
		// setRefreshEnabled(false).
		View mView = getLayoutInflater().inflate(R.layout.progress, null, false);
		mRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);
		mRefresh.setOnRefreshListener(this);
		return mView;
	}
	
	public void setRefershColors(int... id)
	{
		mRefresh.setColorSchemeResources(id);
	}
	
	public void setRefreshEnabled(boolean enabled)
	{
		mRefresh.setEnabled(enabled);
	}
	
	private final Runnable mShowDealy = new Runnable()
	{
		@Override
		public void run()
		{
			showRefresh();
		}
	};
	
	/**
	 * Handler on the constructing thread's looper that fires mShowDealy after the delay.
	 */
	private final Handler mDelay = new Handler();
	
	private void showRefresh()
	{
		mRefresh.post(new Runnable()
		{
			@Override
			public void run()
			{
				mRefresh.setRefreshing(true);
			}
		});
	}
	
	private void hideRefresh()
	{
		mRefresh.post(new Runnable()
		{
			@Override
			public void run()
			{
				mRefresh.setRefreshing(false);
			}
		});
	}
	
	private boolean isRefreshing()
	{
		return mRefresh.isRefreshing();
	}
	
	@Override
	public void onRefresh()
	{
		onRefreshRequest();
	}
	
	public void setProgressVisiblity(boolean visiblity)
	{
		// Cancelling first means only the latest call counts: visible at 0 ms and hidden at 200 ms
		// leaves nothing to fire at 500 ms.
		mDelay.removeCallbacks(mShowDealy);
		if (visiblity)
		{
			if (!isRefreshing())
				mDelay.postDelayed(mShowDealy, 500);
		}
		else
			hideRefresh();
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		mService = new Messenger(service);
		// REGISTER_CLIENT goes out on every connect, before onAddService runs.
		sendHandler(Message.obtain(null, Monitor.REGISTER_CLIENT));
		onAddService(mService);
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		mService = null;
		onRemoveService();
	}

	protected boolean bindService(Context mContext, Class<?> mClass)
	{
		return bindService(mContext, mClass, 0);
	}
	
	protected boolean bindService(Context mContext, Class<?> mClass, int flag)
	{
		try
		{
			return getApplicationContext().bindService(new Intent(mContext, mClass), this, flag);
		}
		finally
		{
			isBound = true;
		}
	}
	
	protected void unbindService()
	{
		if (isBound)
		{
			try
			{
				// REMOVE_CLIENT is sent only while connected, and its obj carries isFinishing() as
				// a Boolean.
				if (mService != null)
					sendHandler(Message.obtain(null, Monitor.REMOVE_CLIENT, isFinishing()));
				
				getApplicationContext().unbindService(this);
			}
			catch (Exception e)
			{
				Log.e("Guardian", "Unbind Service " + e.getLocalizedMessage());
			}
			finally
			{
				isBound = false;
			}
		}
	}
	
	public void sendHandler(Message mMessage)
	{
		try
		{
			mMessage.replyTo = mMessenger;
			// Sends a copy with replyTo set; a null mService or a failed send is only logged.
			mService.send(Message.obtain(mMessage));
		}
		catch (Exception e)
		{
			Log.i("Guardian", "Service Send Message" + e.getLocalizedMessage());
		}
	}
	
	public void onAddService(Messenger msg)
	{
		
	}
	
	public void onRemoveService()
	{
		
	}
	
	public void onRefreshRequest()
	{
		
	}
	
	protected abstract void onReciveHandler(Message mMessage);

	/**
	 * Hands each reply from the service to onReciveHandler on the thread that created the
	 * activity.
	 */
	private final class ReciveHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			onReciveHandler(msg);
		}
	}
}
