package app.play.connection;

/**
 * Runs the task while the client lock is held, unless the thread was
 * interrupted.
 */
abstract class LockedTask implements Runnable {

	final ClientSession client;

	LockedTask(ClientSession client, TaskMarker unused) {
		this.client = client;
	}

	@Override
	public final void run() {
		ClientSession.getLock(client).lock();
		try {
			// Thread.interrupted() also clears the flag, so an interrupted task is skipped and the
			// interrupt is consumed.
			if (!Thread.interrupted()) {
				execute();
			}
		} catch (RuntimeException e) {
			// Runtime failures go to the client's handler, and finally still releases the lock.
			ClientSession.getExceptionHandler(client).dispatchException(e);
		} finally {
			ClientSession.getLock(client).unlock();
		}
	}

	/**
	 * Called while the client lock is held.
	 */
	protected abstract void execute();

}
