/*
 * Base activity that binds to a Messenger-based service and trades messages with it. A subclass
 * calls bindService with a service class, and on connect the binder is wrapped in a Messenger. The
 * activity then sends REGISTER_CLIENT and calls onAddService. sendHandler stamps each outgoing
 * message with this activity's own Messenger, so replies reach ReciveHandler and then
 * onReciveHandler. unbindService sends REMOVE_CLIENT before releasing the binding.
 */
package org.me.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.caltebex.guardian.Monitor;

public abstract class BindActivity extends Activity implements ServiceConnection
{
	private Messenger mService = null;
	/**
	 * Reply address set as replyTo by sendHandler; its handler uses the looper of the thread that
	 * builds the activity.
	 */
	private final Messenger mMessenger = new Messenger(new ReciveHandler());
	private boolean isBound = false;
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		mService = new Messenger(service);
		// REGISTER_CLIENT goes out on every connect, before subclasses see the service through
		// onAddService.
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
			// Binding goes through the application context, and unbindService releases it there
			// too; this activity is the connection callback.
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
				mService = null;
			}
		}
	}
	
	public void sendHandler(Message mMessage)
	{
		try
		{
			mMessage.replyTo = mMessenger;
			// A copy carrying replyTo is sent; if mService is null or the send fails, the
			// exception is only logged and the message is dropped.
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
