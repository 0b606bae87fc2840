package app.play.connection;

import service.ConnectionQuery;

/**
 * Answers connection queries by asking the owning host.
 */
final class ConnectionChecker implements ConnectionQuery {

	final ApiClientHost owner;

	ConnectionChecker(ApiClientHost owner) {
		this.owner = owner;
	}

	@Override
	public final boolean isConnected() {
		return owner.isClientConnected();
	}

}
