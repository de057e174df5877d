/*
 * Asks the client to sync, then calls done(null) on the first records callback, or fails on
 * disconnect or a sync error.
 */
package driveline;

class SyncConsumer extends Consumer<Void> {

	SyncConsumer(DrivelineClient client, long consumerId, Promise<Void> result) {
		super(client, consumerId, result);
	}
	
	@Override
	void start() {
		try {
			client.sync(this);
		} catch (DrivelineException e) {
			fail(e);
		}
	}
	
	@Override
	void onRecords(Record[] records) {
		done(null);
	}
	
	@Override
	void onDisconnect() {
		fail(DrivelineException.connectionLost());
	}
}
