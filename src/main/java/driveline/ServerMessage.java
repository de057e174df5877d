/*
 * Decodes one CBOR server frame into the consumer id it addresses, plus either records or an
 * error. The top level is an array whose first item is a short text type, checked by peeking at
 * raw bytes. Data frames carry a consumer id, an optional tag array with record ids, then the
 * payloads. Error frames carry an id and a text, and sync frames carry just an id.
 */
package driveline;

public class ServerMessage {

  private static final String INVALID_SERVER_MESSAGE = "Invalid server message";
  
  public final long consumerID;
  public final Record[] records;
  public final Throwable error;

  ServerMessage(long consumerID, Record[] records, Throwable error) {
    this.consumerID = consumerID;
    this.records = records;
    this.error = error;
  }

  /**
   * Reuses the caller's decoder by resetting it over the given slice, so no decoder is allocated
   * per frame.
   */
  static ServerMessage fromBytes(Decoder decoder, byte[] b, int offset, int length) throws CborException {
    decoder.reset(b, offset, length);
    return decoder.decodeServerMessage();
  }

  /**
   * Decodes CBOR bytes into a {@link ServerMessage}.
   *
   * @param b     The bytes to decode
   * @param offset    The offset in the array where the decoding starts
   * @param length    The number of bytes to decode
   * @return The decoded {@link ServerMessage}
   * @throws CborException when the bytes could not be decoded
   */
  public static ServerMessage fromBytes(byte[] b, int offset, int length) throws CborException {
    Decoder d = new Decoder(b, offset, length);
    return d.decodeServerMessage();
  }

  final static class Decoder extends CborDecoder {
    Decoder() {}
    
    Decoder(byte[] buf, int offset, int length) { super(buf, offset, length); }
    
    final ServerMessage decodeServerMessage() throws CborException {
      if ((buf[off] & ~SizeMask) != Array) {
        throw new CborException(INVALID_SERVER_MESSAGE);
      }

      int itemCount = decodeInt();

      // The type is recognised by its leading characters and skipped by fixed byte counts, 5 for a
      // data type and 4 for error or sync; any other type is rejected.
      if (buf[off] == 'd' && buf[off + 1] == 'd') {
        off += 5; // skip the message type
        // The type, the consumer id and the tag slot are items too, so an array of 5 items yields
        // 2 records.
        return decodeDataMessage(itemCount - 3);

      } else if (buf[off] == 'c') {
        var c = buf[off + 1];
        if (c == 'e') {
          off += 4; // skip the message type
          return decodeErrorMessage();

        } else if (c == 's') {
          off += 4; // skip the message type
          return decodeSyncMessage();
        }
      }

      throw new CborException(INVALID_SERVER_MESSAGE);
    }

    final ServerMessage decodeDataMessage(int recordCount) throws CborException {
      if ((buf[off] & ~SizeMask) != UnsignedInteger) {
        throw new CborException(INVALID_SERVER_MESSAGE);
      }

      long consumerId = decodeLong();
      // Each record takes at least one byte, so a count beyond the bytes left is rejected before
      // allocation.
      if (recordCount < 0 || recordCount > buf.length - off) {
        throw new CborException(INVALID_SERVER_MESSAGE);
      }

      Record[] records = new Record[recordCount];

      for (int i = 0; i < recordCount; i++)
        records[i] = new Record();

      if ((buf[off] & ~SizeMask) == Array) {
        int tagCount = decodeInt();

        // tags come as pairs
        if (tagCount % 2 != 0) {
          throw new CborException(INVALID_SERVER_MESSAGE);
        }

        // Each pair is a tag id, which must be ProtoOptions.ID, followed by an array giving one
        // record id per record.
        for (int i = 0; i < tagCount; i += 2) {
          int tagId = decodeInt();
          if (tagId != ProtoOptions.ID) {
            throw new CborException(INVALID_SERVER_MESSAGE);
          }

          // this is of byte[][] type, containing record IDs per record
          if ((buf[off] & ~SizeMask) != Array) {
            throw new CborException(INVALID_SERVER_MESSAGE);
          }

          int idCount = decodeInt();
          if (idCount != recordCount) {
            throw new CborException(INVALID_SERVER_MESSAGE);
          }

          for (int j = 0; j < recordCount; j++) {
            records[j].recordId = decodeBytes();
          }
        }
      } else if (buf[off] == Undefined || buf[off] == Null) {
        // Undefined or Null in the tag slot means the records carry no ids.
        off++;
      } else {
        throw new CborException(INVALID_SERVER_MESSAGE);
      }

      for (int i = 0; i < recordCount; i++) {
        // An undefined payload is skipped. If it is the only record, the result becomes empty, so
        // a 4-item frame with an undefined payload delivers no records; with more records, that
        // Record keeps a null payload.
        if (buf[off] == Undefined) {
          off++;
          if (recordCount == 1) {
            // a single undefined record means there are no records
            records = ServerMessage.emptyRecords;
            break;
          }
        } else if (buf[off] == Null) {
          off++;
          records[i].record = null;
        } else {
          records[i].record = decodeBytes();
        }
      }

      return new ServerMessage(consumerId, records, null);
    }

    /**
     * The text is wrapped with the "server failed: " prefix and paired with no records.
     */
    final ServerMessage decodeErrorMessage() throws CborException {
      if ((buf[off] & ~SizeMask) != UnsignedInteger) {
        throw new CborException(INVALID_SERVER_MESSAGE);
      }

      long consumerId = decodeLong();
      var message = decodeString();
      return new ServerMessage(consumerId, emptyRecords, DrivelineException.serverError(message));
    }

    /**
     * Yields no records and no error; the client passes it to onRecords as an empty batch.
     */
    final ServerMessage decodeSyncMessage() throws CborException {
      if ((buf[off] & ~SizeMask) != UnsignedInteger) {
        throw new CborException(INVALID_SERVER_MESSAGE);
      }

      long consumerId = decodeLong();
      return new ServerMessage(consumerId, emptyRecords, null);
    }
  }

  private static final Record[] emptyRecords = new Record[0];
  private static final byte[] emptyBytes = new byte[0];
}
