package com.peldevo.library.comm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.peldevo.library.utils.YWLog;

public class ServiceMessenger {
	
	public static final String LOG_TAG = "ServiceMessenger";
	
	private Context context = null;
	
	private Messenger messenger = null;
	
	private Intent serviceIntent = null;

	private boolean isServiceBound = false;

	/**
	 * Binding only starts the connection. messenger stays null until onServiceConnected runs on
	 * the main thread, and sends made before then are dropped with a log line.
	 */
	private ServiceConnection svcConnection = new ServiceConnection() {
		  public void onServiceConnected(ComponentName className, IBinder service) {
		        YWLog.log(LOG_TAG, "onServiceConnected");
		        messenger  = new Messenger(service);
		    }

		  public void onServiceDisconnected(ComponentName className) {
		        YWLog.log(LOG_TAG, "onServiceDisconnected");
		        messenger = null;
		    }
		};  

	// ***************************************************************************************** 
	// PUBLIC METHODS
	// ***************************************************************************************** 
	
	/*
	 Uses context to bind to svcClass.
	*/
    public ServiceMessenger(Context ctx, Class<?> svcClass) {
    	this.context = ctx;
    	this.serviceIntent = new Intent(this.context, svcClass);
    	
    	// Attach in background to the service
    	doBindService();
    }
	
    
	/*
	 Open binding to the service.
	*/
	public void doBindService() {
		// Skips the bind if already bound or connected, so repeated calls do not bind twice.
		if (messenger==null && !isServiceBound) {
		    isServiceBound = context.bindService(serviceIntent, svcConnection, Context.BIND_AUTO_CREATE);
		    YWLog.log(LOG_TAG, "bindservice "+(isServiceBound?"attached.":"failed to attach."));
		} 
	}

	// --------------------------------------------------

	/*
	 Close binding to the service.
	*/
	public void doUnbindService() {     
		// Unbinding also clears messenger, so getMessenger returns null after this.
		if (isServiceBound) {
			context.unbindService(svcConnection);
			isServiceBound = false;
			messenger = null;
		}
	}

	
	/*
	 Stop Service
	*/
	public void doStopService() {
		doUnbindService();
		// The binding is released before stopping, because a bound BIND_AUTO_CREATE service would
		// otherwise keep running.
		context.stopService(serviceIntent);
	}
	
	
	/*
	 Get the messenger connected to the service (null while not connected).
	*/
	public Messenger getMessenger() {
		return messenger;
	}
	

	/*
	 Post a message to the service.
	 
	 @param what  --  message ID.
	 @param obj  --  reference to a data object.
	 @param clbkHandler  --  handler that receives the service's replies; null for a one-way send.
	 */
	public void sendMsgToSvc(int what, Object obj, Handler clbkHandler) {
		// With no connection the message is only logged, not queued.
		if(messenger != null) {
			try {
				// Create and send a message to the service, using a supported 'what' value
				Message msg = Message.obtain(null, what);
				msg.obj = obj;
				
				// replyTo lets the service answer on clbkHandler's thread.
				if (clbkHandler!=null) msg.replyTo = new Messenger(clbkHandler); // null=oneway send
				
				messenger.send(msg);
			} catch (RemoteException e) {
				YWLog.log(LOG_TAG, e);
			}
		}
		else {  YWLog.log(LOG_TAG, "_messenger is null, failed to send msg.");  }
	}
	
	
	/*
	 Post a message to the service, oneway=true.
	 */
	public void sendMsgToSvc(int what, Object obj) {
		sendMsgToSvc(what, obj, null);
	}

	
	/*
	 Post a message to the service, oneway=true, obj=null.
	 */
	public void sendMsgToSvc(int what) {
		sendMsgToSvc(what, null, null);
	}

	
}
