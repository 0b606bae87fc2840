/*
 * Connection state callbacks for a ConnectionController. Only disconnect and reconnect act:
 * disconnecting closes every registered API client and clears the active set, and reconnecting
 * calls connect again. Sign-in is always required, and the other callbacks do nothing.
 */
package app.play.connection;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.Collection;
import java.util.Collections;

import api.ApiDescriptor;

public final class ConnectionCallbacks implements ConnectionStateHandler {
	private final ConnectionController client;

	public ConnectionCallbacks(ConnectionController client) {
		this.client = client;
	}

	@Override
	public final void onConnected(Bundle bundle) {

	}

	@Override
	public final void onConnectionSuspended(int i) {

	}

	@Override
	public final void onDisconnected() {
		for (ApiDescriptor.ApiClient connection : (Collection<ApiDescriptor.ApiClient>) client.clients.values()) {
			connection.disconnect();
		}
		// Reset after every client is disconnected, so no API stays marked as active.
		client.apiClient.activeSet = Collections.emptySet();
	}

	@Override
	public final void reconnect() {
		client.connect();
	}

	@Override
	public final boolean requiresSignIn() {
		return true;
	}

	@Override
	public final void onConnectionFailed(ConnectionResult cr, ApiDescriptor api,
										 boolean requestUnused) {

	}

}
