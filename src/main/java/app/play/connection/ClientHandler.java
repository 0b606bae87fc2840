/*
 * Handler on the given looper that routes message codes to ApiClientHost. Code 1 dispatches
 * pending work, code 2 dispatches a refresh, and any other code only logs a warning.
 */
package app.play.connection;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import handler.LooperHandler;

final class ClientHandler extends LooperHandler {

	final ApiClientHost googleApiClientImpl;

	ClientHandler(ApiClientHost gaci, Looper looper) {
		super(looper);
		this.googleApiClientImpl = gaci;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			ApiClientHost.dispatchPending(this.googleApiClientImpl);
			return;
		case 2:
			ApiClientHost.dispatchRefresh(this.googleApiClientImpl);
			return;
		default:
			Log.w("GoogleApiClientImpl", "Unknown message id: " + msg.what);
			return;
		}
	}

}
