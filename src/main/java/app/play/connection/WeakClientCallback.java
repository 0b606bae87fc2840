/*
 * Runs ApiClientHost.dispatchRefresh on a weakly held client, and does nothing once that client
 * has been garbage collected.
 */
package app.play.connection;

import java.lang.ref.WeakReference;

final class WeakClientCallback extends ClientCallback {

	private final WeakReference weakRef;

	WeakClientCallback(ApiClientHost client) {
		this.weakRef = new WeakReference(client);
	}

	@Override
	public final void execute() {
		ApiClientHost client = (ApiClientHost) weakRef.get();
		if (client == null) {
			return;
		}
		ApiClientHost.dispatchRefresh(client);
	}

}
