package weltavo.bca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

public abstract class ServiceAbstractActivity extends Activity {

	// The Android service connection instance
	protected ServiceConnection mConnection;
	// Messenger that receives the replies from the service
	protected Messenger mMessenger;
	// Flag indicating that the service is bound
	protected boolean mIsBound;
	// Messenger used to send messages to the service
	protected Messenger mService = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Bind to the service if it is already running
	protected void CheckIfServiceIsRunning() {
		// Is the service running? Connect to it
		if (BCAService.isRunning()) {
			// Binds only when the service already runs. doBindService alone would create it.
			doBindService();
		}
	}


	// Bind the application to the service
	protected void doBindService() {

		// Auto-create service if it was not started before by a boot script
		bindService(new Intent(this, BCAService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as bindService is called, before any connection callback, whatever
		// bindService returned.
		mIsBound = true;
	}

	// Unbind the application from the service
	protected void doUnbindService() {

		if (mIsBound) {

			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.
			if (mService != null) {
				// Unregister before unbinding, so the service can drop this activity's reply
				// messenger while the link still works.
				try {
					Message msg = Message.obtain(null, BCAService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;

		} else {
			// Calling this twice only shows a toast; nothing is unbound a second time.
			Toast toast = Toast.makeText(this.getApplicationContext(),
					"Already not bound", Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	// Sends a message to the Android service
	protected boolean sendMessageToService(int intvaluetosend) {

		boolean sent = false;
		// Both the bind and a live messenger are required. Otherwise nothing is queued and false
		// is returned.
		if (mIsBound && (mService != null )) {

			try {
				Message msg = Message.obtain(null, BCAService.MSG_SET_INT_VALUE, intvaluetosend, 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
				sent = true;
			} catch (RemoteException e) {
				// If we get here, the service has crashed before we could even
				// do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted)
				// so there is no need to do anything here.
			}
		}
		return sent;
	}

	
	// Sends a command with its arguments to the Android service
	protected boolean sendCommandToService( int command, String arg1, String arg2, int iarg1, int iarg2 ) {

		boolean sent = false;
		if ((mIsBound) && (mService != null )) {

			try {
				Bundle bundle = new Bundle();
				bundle.putString("arg1", arg1);
				bundle.putString("arg2", arg2);

				// The command becomes msg.what, the ints go in arg1 and arg2, and the strings
				// travel in the bundle under "arg1" and "arg2".
				Message msg = Message.obtain(null,command, iarg1, iarg2);
				msg.setData(bundle);
				msg.replyTo = mMessenger;
				mService.send(msg);
				sent = true;
			} catch (RemoteException e) {
				// If we get here, the service has crashed before we could even
				// do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted)
				// so there is no need to do anything here.
			}
		}
		return sent;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Checked here to avoid the "Already not bound" toast. Any throwable is logged so that
			// destruction is never aborted.
			if (mIsBound) doUnbindService();
		} catch (Throwable t) {
			Log.e("BCAActivity", "Failed to unbind from the service", t);
		}

	}

}
