/*
 * Fetches one key's value: start and every reconnect send the same load command, and the reply
 * completes the promise with its single record.
 */
package driveline;

class LoadConsumer extends Consumer<Record> {
    final String key;

    LoadConsumer(DrivelineClient client, long consumerId, Promise<Record> result, String key) {
        super(client, consumerId, result);
        this.key = key;
    }

    @Override
    void start() {
        onReconnect();
    }

    @Override
    void onRecords(Record[] records) {
        // Any count other than exactly one record fails the load.
        if (records.length != 1) {
            fail(DrivelineException.invalidServerMessage());
            return;
        }

        done(records[0]);
    }

    @Override
    void onReconnect() {
        try {
            client.load(this);
        } catch (DrivelineException e) {
            fail(e);
        }
    }
}
