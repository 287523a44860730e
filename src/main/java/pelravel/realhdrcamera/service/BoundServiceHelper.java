/*
 * Starts the RHDRApplyAndSaveIPFilters service when no running instance is found, binds to it, and
 * once connected enqueues one ProcessRequest with a Binder callback, keeping the returned session
 * id. Through that callback the service triggers registry updates for the request and a message to
 * DoneHandler. detach releases the session's callback and then unbinds.
 */
package pelravel.realhdrcamera.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import pelravel.realhdrcamera.ServiceListenerRegistry;

public class BoundServiceHelper {
	Context appContext = null;

	boolean isBound = false;
	ClientToService serviceProxy;
	ServiceListenerRegistry listener = null;
	ProcessRequest request = null;
	public int sessionId = 0;

	DoneHandler handler = null;

	private final ServiceToClient.ServiceToClientStub callback = new ServiceToClient.ServiceToClientStub() {
		@Override
		public void onProcessDone() {
			Log.d("MainBoundService", "ProcessDone()");
			if (listener != null) {
				listener.register(request);
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 1254;
					handler.sendMessage(msg);
				}
			}
		}

		@Override
		public void onResult(int status) {
			// Only a zero session id is replaced, so once enqueue has returned a non-zero id a
			// later status leaves it unchanged; with no id yet, a status of 7 becomes the id.
			if (sessionId == 0)
				sessionId = status;
			
			if (listener != null)
				listener.unregister(request);
		}
	};

	public BoundServiceHelper(Context ctx, ServiceListenerRegistry _listener, int sessId, ProcessRequest req) {
		appContext = ctx;
		listener = _listener;
		request = req;
		// The no-argument Handler attaches to the calling thread's Looper, so the constructor must
		// run on a thread that has one, such as the main thread.
		handler = new DoneHandler();
		Intent bindIntent;
		
		if( ! isServiceRunning() ) {
			bindIntent = new Intent();
			bindIntent.setClassName(appContext.getPackageName(), "pelravel.realhdrcamera.service.RHDRApplyAndSaveIPFilters");			
			// A started service keeps running after this client unbinds, unlike one that was
			// created only by BIND_AUTO_CREATE.
			appContext.startService(bindIntent);
		}
		bindIntent = new Intent();
		bindIntent.setClassName(appContext.getPackageName(), "pelravel.realhdrcamera.service.RHDRApplyAndSaveIPFilters");		
		// If bindService returns false, no connection callback follows and detach will skip
		// unbinding.
		isBound = appContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
	}

	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("pelravel.realhdrcamera.service.RHDRApplyAndSaveIPFilters".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	boolean isServiceConnected = false;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			isServiceConnected = true;
			serviceProxy = ClientToService.ClientToServiceStub.asInterface(service);
			try {
				// The request is sent only after the binding completes, so sessionId stays 0 until
				// then, and a detach before this point skips releaseCallback because serviceProxy
				// is still null.
				sessionId = serviceProxy.enqueue(request, callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceConnected = false;
			serviceProxy = null;
		}
	};

	private void unbindService() {
		// Unbinds whenever bound, connected or not; otherwise the connection object is left in
		// place and the flags stay unchanged.
		if (isBound) {
			appContext.unbindService(connection);
			connection = null;
			isServiceConnected = false;
			isBound = false;
		}
	}
	
	public void detach() {
		Log.d("MainBoundService", "DeAttachFromService"+sessionId);
		try {
			if( serviceProxy != null )
			{
				serviceProxy.releaseCallback(sessionId);
				serviceProxy = null;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService();
	}


	private final class DoneHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Matches the message posted from onProcessDone and is consumed without further
			// action.
			case 1254:
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

}
