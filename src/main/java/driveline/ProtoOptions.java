package driveline;

// Option keys used in protocol messages
abstract class ProtoOptions {
    /**
     * In replies, ID tags the list of record ids.
     */
    static final int ID = 1;
    static final int READ_ID = 2;
    static final int STORE_CAS_ID = 3;
    static final int STORE_TTL = 4;
}
