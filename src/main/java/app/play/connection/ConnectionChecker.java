/*
 * Answers isConnected by asking the owning zabe instance, so it always reports that owner's
 * current state.
 */
package app.play.connection;

import com.google.android.gms.common.api.internal.zabe;
import com.google.android.gms.common.internal.zaj;

final class ConnectionChecker implements zaj {

	final zabe owner;

	ConnectionChecker(zabe owner) {
		this.owner = owner;
	}

	@Override
	public final boolean isConnected() {
		return owner.isConnected();
	}

}
