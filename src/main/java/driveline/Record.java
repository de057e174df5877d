/*
 * Pairs a record's id bytes with its payload; the decoder may leave either one null.
 */
package driveline;

public class Record {
  public byte[] recordId;
  public byte[] record;

  public Record() {}
  
  public Record(byte[] recordId, byte[] record) {
    this.recordId = recordId;
    this.record = record;
  }
}
