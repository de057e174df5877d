/*
 * Runs a query and feeds each returned record to the handler. A one-off query completes when it
 * gets an empty batch; a continuous one keeps receiving until it fails or is cancelled.
 */
package driveline;

class QueryConsumer extends Consumer<Void> {
    final String dql;
    final boolean isContinuous;
    final Handler<Record> handler;
    final QueryOptions options;

    QueryConsumer(DrivelineClient client, long consumerId, Promise<Void> result, String dql, boolean isContinuous,
            Handler<Record> handler, QueryOptions options) {
        super(client, consumerId, result);
        this.dql = dql;
        this.isContinuous = isContinuous;
        this.handler = handler;
        this.options = options == null ? new QueryOptions() : options;
    }

    @Override
    void start() {
        onReconnect();
    }

    @Override
    void onRecords(Record[] records) {
        if (!isContinuous && records.length == 0) {
            done(null);
            return;
        }

        // Storing the last record id seen in options means the command resent after a reconnect
        // carries that id.
        for (var r : records) {
            if (r.recordId != null)
                options.fromRecord(r);
            handler.handle(r);
        }
    }

    @Override
    void onReconnect() {
        try {
            client.query(this);
        } catch (DrivelineException e) {
            fail(e);
        }
    }
}
