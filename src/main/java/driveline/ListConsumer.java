/*
 * Lists keys or stream names matching a pattern, passing each name to the handler as it arrives
 * and completing with how many were passed. The names may arrive across several messages, and a
 * message holding an empty CBOR array ends the listing.
 */
package driveline;

class ListConsumer extends Consumer<Integer> {
    static final class Decoder extends CborDecoder {
        String[] getStringList() throws CborException {
            if ((buf[off] & ~SizeMask) != Array)
                throw new CborException("Invalid message");

            var entryCount = decodeInt();
            // Each entry needs at least one byte, so a count larger than the bytes left cannot be
            // valid and is rejected before the array is allocated.
            if (entryCount < 0 || entryCount > buf.length - off)
                throw new CborException("Invalid message");

            var result = new String[entryCount];
            for (int i = 0; i < entryCount; i++)
                result[i] = decodeString();

            return result;
        }
    }

    private final Decoder decoder = new Decoder();
    private final Handler<String> handler;
    private int received;
    final String pattern;
    final boolean isStream;

    ListConsumer(DrivelineClient client, long consumerId, Promise<Integer> result, boolean isStream, String pattern, Handler<String> handler) {
        super(client, consumerId, result);
        this.pattern = pattern;
        this.isStream = isStream;
        this.handler = handler;
        this.received = 0;
    }

    @Override
    void start() {
        try {
            client.list(this);
        } catch (DrivelineException e) {
            fail(e);
        }
    }

    @Override
    void onRecords(Record[] records) {
        // Each message must carry exactly one record, holding the encoded array of names.
        if (records.length != 1) {
            fail(DrivelineException.invalidServerMessage());
            return;
        }

        var in = records[0].record;
        // an empty array marks the end of the listing
        if (in.length == 1 && in[0] == CborDecoder.EmptyArray) {
            done(received);
            return;
        }

        decoder.reset(in, 0, in.length);
        try {
            var entries = decoder.getStringList();
            for (var entry : entries) {
                handler.handle(entry);
                // received keeps counting across messages, so the final result is the total over
                // the whole listing.
                received++;
            }

        } catch (CborException e) {
            fail(e);
        }
    }

    @Override
    void onDisconnect() {
        // A lost connection fails the listing instead of completing it with a partial count.
        fail(DrivelineException.connectionLost());
    }
}
