/*
 * Reads CBOR items from a window of a byte array. reset sets the array, the window start and
 * length, and the cursor off. Each decode method reads one head byte at off, reads any size bytes
 * that follow, and leaves off just past the item, so consecutive calls walk the message in order.
 * Only unsigned integer heads and text and byte strings are handled, and any other size code
 * raises CborException.
 */
package driveline;

import java.nio.charset.Charset;

public class CborDecoder {

  /**
   * TypeMask keeps the top three bits (the major type) and SizeMask the low five bits, which give
   * either an inline value or how many size bytes follow.
   */
  protected static final byte TypeMask = (byte) 0xe0;
  protected static final byte SizeMask = (byte) 0x1f;

  // Major types (only the subset we need)
  protected static final byte UnsignedInteger = 0 * 32; // aka 0x00
  protected static final byte ByteString = 2 * 32; // aka 0x40
  protected static final byte TextString = 3 * 32; // aka 0x60
  protected static final byte Array = (byte) (4 * 32); // aka 0x80
  protected static final byte Multi = (byte) (7 * 32); // aka 0xe0 (Multi-purpose: Undefined, Null, etc.)

  /**
   * -10 is the byte 0xf6, which is CBOR null; -9 is 0xf7, which is CBOR undefined.
   */
  protected static final byte Null = -10;
  protected static final byte Undefined = -9;

  // Handy encodings we can hard code (some of the following)
  public static final byte EmptyArray = Array | 0; // aka 0x80

  private static final String INVALID_SERVER_MESSAGE = "Invalid server message";

  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * start and length bound the readable window and off is the read cursor; of the decode methods
   * only checkLength looks at the window.
   */
  protected byte[] buf;
  protected int start;
  protected int length;
  protected int off;

  public CborDecoder() {
    reset(null, 0, 0);
  }

  public CborDecoder(byte[] buf, int off, int length) {
    reset(buf, off, length);
  }

  public final void reset(byte[] buf) {
    reset(buf, 0, buf.length);
  }

  public final void reset(byte[] buf, int offset, int length) {
    this.buf = buf;
    this.start = offset;
    this.off = offset;
    this.length = length;
  }

  public final byte decodeByte() throws CborException {
    // Masking drops the major type, so any major type is accepted here; codes 0 to 23 are the
    // value itself, e.g. 0x05 gives 5, and 24 means one more byte follows.
    int code = buf[off++] & SizeMask;

    if (code < 24) {
      return (byte) code;
    } else if (code == 24) {
      return (byte) (buf[off++] & 0xff);
    } else {
      throw new CborException(INVALID_SERVER_MESSAGE);
    }
  }

  public final int decodeInt() throws CborException {
    int code = buf[off++] & SizeMask;

    if (code < 24) {
      return code;
    } else if (code == 24) {
      return buf[off++] & 0xff;

    } else if (code == 25) { // 16 bit
      return (buf[off++] & 0xff) << 8 | (buf[off++] & 0xff);

    } else if (code == 26) { // 32 bit
      // A 32-bit value with its top bit set, e.g. 0x80000000, comes back negative as an int;
      // callers that use it as a length rely on checkLength rejecting len < 0.
      return (buf[off++] & 0xff) << 24 | (buf[off++] & 0xff) << 16 | (buf[off++] & 0xff) << 8 | (buf[off++] & 0xff);
    } else {
      throw new CborException(INVALID_SERVER_MESSAGE);
    }
  }

  public final long decodeLong() throws CborException {
    long code = buf[off++] & SizeMask;

    if (code < 24) {
      return code;
    } else if (code == 24) {
      return buf[off++] & 0xff;

    } else if (code == 25) { // 16 bit
      return (buf[off++] & 0xff) << 8 | (buf[off++] & 0xff);

    } else if (code == 26) { // 32 bit
      // The 0xffL masks make the shifts happen in long, so a top byte of 0x80 or more does not
      // sign-extend the result.
      return (buf[off++] & 0xffL) << 24 | (buf[off++] & 0xffL) << 16 | (buf[off++] & 0xffL) << 8 | (buf[off++] & 0xffL);

    } else if (code == 27) { // 64 bit
      return (buf[off++] & 0xffL) << 56
          | (buf[off++] & 0xffL) << 48
          | (buf[off++] & 0xffL) << 40
          | (buf[off++] & 0xffL) << 32
          | (buf[off++] & 0xffL) << 24
          | (buf[off++] & 0xffL) << 16
          | (buf[off++] & 0xffL) << 8
          | (buf[off++] & 0xffL);
    } else {
      throw new CborException(INVALID_SERVER_MESSAGE);
    }
  }

  public final String decodeString() throws CborException {
    // The major type is checked before decodeInt moves off, so a mismatch throws with the cursor
    // still on the item.
    if ((buf[off] & ~SizeMask) != TextString) {
      throw new CborException(INVALID_SERVER_MESSAGE);
    }

    int len = decodeInt();
    // The length must fit before new String reads len bytes from off.
    checkLength(len);
    String result = new String(buf, off, len, UTF8);
    off += len;
    return result;
  }

  public final byte[] decodeBytes() throws CborException {
    if ((buf[off] & ~SizeMask) != ByteString) {
      throw new CborException(INVALID_SERVER_MESSAGE);
    }

    int len = decodeInt();
    checkLength(len);
    byte[] result = new byte[len];
    System.arraycopy(buf, off, result, 0, len);
    off += len;
    return result;
  }

  private void checkLength(int len) throws CborException {
    // Both the array end and the window end are enforced, e.g. start 10, length 20, off 25 allows
    // at most 5 bytes.
    if (len < 0 || len > buf.length - off || len > start + length - off) {
      throw new CborException(INVALID_SERVER_MESSAGE);
    }
  }
}
