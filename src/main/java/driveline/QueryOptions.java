/*
 * Holds the one record id a query starts from, null when none is set; each method replaces it and
 * returns this for chaining.
 */
package driveline;

public final class QueryOptions {
    byte[] recordId = null;

    public QueryOptions fromRecord(Record record) {
        this.recordId = record.recordId;
        return this;
    }

    public QueryOptions fromRecordId(final byte[] recordId) {
        this.recordId = recordId;
        return this;
    }

    public QueryOptions fromHead() {
        this.recordId = headRecordId;
        return this;
    }

    public QueryOptions fromTail() {
        this.recordId = tailRecordId;
        return this;
    }

    /**
     * Shared arrays handed out by reference through recordId, so nothing may change their
     * contents.
     */
    private static final byte[] headRecordId = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] tailRecordId = { -1, -1, -1, -1, -1, -1, -1, -1 };
}
