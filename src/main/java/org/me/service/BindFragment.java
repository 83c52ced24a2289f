/*
 * Base FragmentActivity that wraps every content view in a swipe-to-refresh layout, binds to a
 * Messenger-based service and closes itself on a broadcast. Each setContentView overload goes
 * through init, which installs the progress layout and returns its activity_frame for the caller's
 * view. setProgressVisiblity shows the spinner after a 500 ms delay and hides it at once, while
 * pulls on the layout reach onRefreshRequest. On connect REGISTER_CLIENT and HIDE_ADD are sent;
 * replies reach onReciveHandler, and unbindService sends REMOVE_CLIENT before unbinding.
 * finishMain broadcasts FINISH_MAIN, which finishes each instance whose receiver is registered.
 */
package org.me.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.caltebex.guardian.Monitor;
import org.caltebex.guardian.R;
import org.me.constant.Implements;

public abstract class BindFragment extends FragmentActivity implements ServiceConnection, SwipeRefreshLayout.OnRefreshListener
{
	private Messenger mService = null;
	private final Messenger mMessenger = new Messenger(new ReciveHandler());
	private boolean isBound = false;
	
	/**
	 * Action sent by finishMain and answered by FinishReceiver, which is registered from onCreate
	 * to onDestroy.
	 */
	public static final String FINISH_MAIN = "example.lockapp.applock.FINISH_MAIN";
	private final FinishReceiver mFinish = new FinishReceiver();
	private final Handler mDelay = new Handler();
	
	private SwipeRefreshLayout mRefresh;
	private ViewGroup mView;
	
	@Override
	public void setContentView(View view)
	{
		init().addView(view);
	}
	
	@Override
	public void setContentView(int id)
	{
		LayoutInflater inflater = getLayoutInflater();
		// Inflating with init's frame as parent keeps the XML layout params of the inflated root
		// and attaches it right away.
		inflater.inflate(id, init(), true);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		init().addView(view, params);
	}

	private ViewGroup init()
	{
		// This replaces the whole layout, so each setContentView call starts from a fresh wrapper.
		// The swipe gesture stays off until setRefreshEnabled(true).
		super.setContentView(R.layout.progress);
		mRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mRefresh.setOnRefreshListener(this);
		mRefresh.setEnabled(false);
		
		mView = (ViewGroup) findViewById(R.id.activity_frame);
		return mView;
	}
	
	/**
	 * Takes color resource ids; call only after setContentView, since mRefresh stays null until
	 * init runs.
	 */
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
	
	private void showRefresh()
	{
		// Posting to the view runs setRefreshing later on the view's queue rather than inside the
		// caller.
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
		// Any pending show is cancelled first. For example, a show at 0 ms followed by a hide at
		// 300 ms removes the callback before it fires at 500 ms, so the spinner never appears. A
		// show while already spinning schedules nothing.
		mDelay.removeCallbacks(mShowDealy);
		if (visiblity)
		{
			if (!isRefreshing())
				mDelay.postDelayed(mShowDealy, 500);
		}
		else
			hideRefresh();
	}
	
	private IntentFilter finishIntentFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(FINISH_MAIN);
		return filter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Each instance registers its own receiver here and unregisters it in onDestroy.
		registerReceiver(mFinish, finishIntentFilter());
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(mFinish);
		super.onDestroy();
	}
	
	public static void finishMain(Context mContext)
	{
		// Each live instance with its receiver registered for FINISH_MAIN finishes on this
		// broadcast.
		mContext.sendBroadcast(new Intent(FINISH_MAIN));
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		mService = new Messenger(service);
		// REGISTER_CLIENT and HIDE_ADD go out on every connect, before subclasses see the service.
		sendHandler(Message.obtain(null, Monitor.REGISTER_CLIENT));
		sendHandler(Message.obtain(null, Monitor.HIDE_ADD));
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
			mService.send(Message.obtain(mMessage));
		}
		catch (Exception e)
		{
			// A failed send, for example with no service connected, starts the service from
			// Implements.getService when Monitor reports it is not working; the message itself is
			// still dropped.
			if (!Monitor.isWorking())
				startService(Implements.getService(this));
			
			Log.i("Guardian", "Service Send Message" + e.getLocalizedMessage());
		}
	}

	public final class FinishReceiver extends BroadcastReceiver
	{
		public FinishReceiver()
		{

		}

		@Override
		public void onReceive(Context mContext, Intent mIntent)
		{
			if (mIntent.getAction().equals(FINISH_MAIN))
				finish();
		}
	};
	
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

	private final class ReciveHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			onReciveHandler(msg);
		}
	}
}
