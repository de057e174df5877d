/*
 * Builds complete request frames as CBOR arrays. Each encode method first adds up the exact frame
 * size with the sizeInBytes overloads and allocates that array. It then writes the array head and
 * a short op-code text string byte by byte, and appends the arguments with encodeWithType and
 * encodeOptions. Each of these returns the offset just past what it wrote, which is passed to the
 * next call. The size and write routines use the same thresholds and empty-options tests, so the
 * array is filled exactly; changing one side alone leaves trailing zero bytes or overruns the
 * buffer.
 */
package driveline;

import java.nio.charset.Charset;

abstract class CborEncoder {

  static final Charset UTF8 = Charset.forName("UTF-8");

  static final byte UnsignedInteger = 0 * 32; // aka 0x00
  static final byte ByteString = 2 * 32; // aka 0x40
  static final byte TextString = 3 * 32; // aka 0x60
  static final byte Array = (byte) (4 * 32); // aka 0x80

  //aka 0xe0 (Multi-purpose: Undefined, Null, etc.)
  static final byte Multi = (byte) (7 * 32);
  static final byte Undefined = -9;
  static final byte Null = -10;

  /*
   * Op Codes
   */

  static byte[] encodeAppend(int streamId, boolean partitioned, byte[] data) {
    // [Array(4 elements), "pap"/"app", streamId/int, undefined, data/bytes]
    byte[] buf = new byte[
        5 + sizeInBytes(streamId) + 1 + sizeInBytes(data)
    ];
    // Array + 4 is 0x84, the head of a 4-element array; the byte 'c' is 0x63, a text-string head
    // of length 3, so the next three bytes are the op code.
    buf[0] = Array + 4;
    buf[1] = 'c';
    // partitioned writes the op code "pap", otherwise "app".
    if (partitioned) {
      buf[2] = 'p';
      buf[3] = 'a';
    } else {
      buf[2] = 'a';
      buf[3] = 'p';
    }
    buf[4] = 'p';
    int off = encodeWithType(buf, 5, streamId, UnsignedInteger);
    // Undefined fills the third element, which this request leaves unused.
    buf[off++] = Undefined;
    // The returned offset is not needed because the array was sized to end exactly here.
    encodeWithType(buf, off, data, ByteString);
    return buf;
  }

  static byte[] encodeAppend(String streamId, boolean partitioned, byte[] data) {
    // [Array(4 elements), "pap"/"app", streamId/str, undefined, data/bytes]
    byte[] s = streamId.getBytes(UTF8);
    byte[] buf = new byte[
        5 + sizeInBytes(s) + 1 + sizeInBytes(data)
        ];
    buf[0] = Array + 4;
    buf[1] = 'c';
    if (partitioned) {
      buf[2] = 'p';
      buf[3] = 'a';
    } else {
      buf[2] = 'a';
      buf[3] = 'p';
    }
    buf[4] = 'p';
    // A string stream id is written as a text string of its UTF-8 bytes, so this frame differs
    // from the int overload only in the type of the second element.
    int off = encodeWithType(buf, 5, s, TextString);
    buf[off++] = Undefined;
    encodeWithType(buf, off, data, ByteString);
    return buf;
  }

  /**
   * For example, consumerId 7 gives 5 + 1 + 1 = 7 bytes.
   */
  static byte[] encodeCancel(long consumerId) {
    // [Array(3 elements), "can", consumerId, undefined]

    byte[] buf = new byte[
        5 + sizeInBytes(consumerId) + 1
        ];
    buf[0] = Array + 3;
    buf[1] = 'c';
    buf[2] = 'c';
    buf[3] = 'a';
    buf[4] = 'n';
    int off = encodeWithType(buf, 5, consumerId, UnsignedInteger);
    // This is the last byte of the frame, so off is not advanced.
    buf[off] = Undefined;
    return buf;
  }

  static byte[] encodeDefine(int alias, String name) {
    // [Array(3 elements), "def", alias/int, name/str]

    byte[] n = name.getBytes(UTF8);

    // This frame has no undefined slot: the alias is followed directly by the name.
    byte[] buf = new byte[
        5 + sizeInBytes(alias) + sizeInBytes(n)
        ];

    buf[0] = Array + 3;
    buf[1] = 'c';
    buf[2] = 'd';
    buf[3] = 'e';
    buf[4] = 'f';

    int off = encodeWithType(buf, 5, alias, UnsignedInteger);
    encodeWithType(buf, off, n, TextString);
    return buf;
  }

  static byte[] encodeList(boolean isStream, long consumerId, String pattern) {
    // [Array(4 elements), "sls"/"lst", consumerId, undefined, pattern/str]

    byte[] p = pattern.getBytes(UTF8);

    byte[] buf = new byte[
        5 + sizeInBytes(consumerId) + 1 + sizeInBytes(p)
        ];

    buf[0] = Array + 4;
    buf[1] = 'c';
    // isStream writes the op code "sls", otherwise "lst".
    if (isStream) {
      buf[2] = 's';
      buf[3] = 'l';
      buf[4] = 's';
    } else {
      buf[2] = 'l';
      buf[3] = 's';
      buf[4] = 't';
    }

    int off = encodeWithType(buf, 5, consumerId, UnsignedInteger);
    buf[off++] = Undefined;
    encodeWithType(buf, off, p, TextString);
    return buf;
  }

  static byte[] encodeLoad(long consumerId, String key) {
    // [Array(4 elements), "ld", consumerId, undefined, key/str]

    byte[] k = key.getBytes(UTF8);

    byte[] buf = new byte[
        4 + sizeInBytes(consumerId) + 1 + sizeInBytes(k)
        ];

    buf[0] = Array + 4;
    // 'b' is 0x62, a text-string head of length 2, so this op code has two letters and the prefix
    // is 4 bytes, not 5.
    buf[1] = 'b';
    buf[2] = 'l';
    buf[3] = 'd';

    int off = encodeWithType(buf, 4, consumerId, UnsignedInteger);
    buf[off++] = Undefined;
    encodeWithType(buf, off, k, TextString);
    return buf;
  }

  static byte[] encodeQuery(boolean isContinuous, long consumerId, String dql, QueryOptions options) {
    // [Array(4 elements), "sq"/"qq", consumerId, options/undefined, dql/str]

    byte[] d = dql.getBytes(UTF8);

    byte[] buf = new byte[
        4 + sizeInBytes(consumerId) + sizeInBytes(options) + sizeInBytes(d)
        ];

    buf[0] = Array + 4;
    buf[1] = 'b';
    // Together with the 'q' that follows, this gives "sq" for continuous queries and "qq"
    // otherwise.
    buf[2] = isContinuous ? (byte) 's' : (byte) 'q';
    buf[3] = 'q';

    int off = encodeWithType(buf, 4, consumerId, UnsignedInteger);
    off = encodeOptions(buf, off, options);

    encodeWithType(buf, off, d, TextString);
    return buf;
  }

  static int sizeInBytes(QueryOptions opts) {
    // Null options, a null recordId and an empty recordId all take one byte, the undefined marker
    // written by encodeOptions' first branch; otherwise 1 byte is counted for the Array(2) head,
    // plus the READ_ID key and the recordId.
    return opts == null || opts.recordId == null || opts.recordId.length == 0
        ? 1
        : 1 + sizeInBytes(ProtoOptions.READ_ID) + sizeInBytes(opts.recordId);
  }

  static int encodeOptions(byte[] buf, int off, QueryOptions opts) {
    if (opts == null || opts.recordId == null || opts.recordId.length == 0) {
      buf[off++] = Undefined;
      return off;
    }

    // The array holds two elements, laid flat: the READ_ID key, then the recordId bytes.
    off = encodeWithType(buf, off, 0x02, Array);
    off = encodeWithType(buf, off, ProtoOptions.READ_ID, UnsignedInteger);
    off = encodeWithType(buf, off, opts.recordId, ByteString);
    return off;
  }

  static byte[] encodeRemove(String key) {
    // [Array(3 elements), "rm", undefined, key/str]

    byte[] k = key.getBytes(UTF8);

    byte[] buf = new byte[
        5 + sizeInBytes(k)
        ];

    // The op code "rm" has two letters, so undefined lands at index 4 and the key starts at 5.
    buf[0] = Array + 3;
    buf[1] = 'b';
    buf[2] = 'r';
    buf[3] = 'm';
    buf[4] = Undefined;

    encodeWithType(buf, 5, k, TextString);
    return buf;
  }

  static byte[] encodeRemoveMatches(String pattern) {
    // [Array(3 elements), "rmk", undefined, pattern/str]

    byte[] p = pattern.getBytes(UTF8);

    byte[] buf = new byte[
        6 + sizeInBytes(p)
        ];

    // The op code "rmk" has three letters, so undefined lands at index 5 and the pattern starts at
    // 6.
    buf[0] = Array + 3;
    buf[1] = 'c';
    buf[2] = 'r';
    buf[3] = 'm';
    buf[4] = 'k';
    buf[5] = Undefined;

    encodeWithType(buf, 6, p, TextString);
    return buf;
  }

  static byte[] encodeStore(String key, byte[] value, StoreOptions options) {
    // [Array(4 elements), "st", key/str, options/undefined, value/bytes]

    byte[] k = key.getBytes(UTF8);

    // For example, key "a", a 3-byte value and null options give 4 + 2 + 1 + 4 = 11 bytes.
    byte[] buf = new byte[
        4 + sizeInBytes(k) + sizeInBytes(options) + sizeInBytes(value)
        ];

    buf[0] = Array + 4;
    buf[1] = 'b';
    buf[2] = 's';
    buf[3] = 't';

    int off = encodeWithType(buf, 4, k, TextString);
    off = encodeOptions(buf, off, options);
    encodeWithType(buf, off, value, ByteString);

    return buf;
  }

  static int sizeInBytes(StoreOptions opts) {
    // This empty test must match the one in encodeOptions, or the single undefined byte is counted
    // but not written, or the reverse.
    if (opts == null || (opts.casID == null && opts.ttl == 0)) {
      return 1;
    }

    // The leading 1 is the array head, which stays one byte because the array has at most 4
    // elements.
    int size = 1;
    if (opts.ttl > 0) {
      size += sizeInBytes(ProtoOptions.STORE_TTL) + sizeInBytes(opts.ttl);
    }
    if (opts.casID != null) {
      size += sizeInBytes(ProtoOptions.STORE_CAS_ID) + sizeInBytes(opts.casID);
    }

    return size;
  }

  static int encodeOptions(byte[] buf, int off, StoreOptions opts) {
    if (opts == null || (opts.casID == null && opts.ttl == 0)) {
      buf[off++] = Undefined;
      return off;
    }
    boolean hasCAS = opts.casID != null;
    boolean hasTTL = opts.ttl > 0;

    // Each present option adds a key and a value, laid flat, so the count is 2 or 4; with both
    // options present the head is 0x84.
    off = encodeWithType(buf, off, (hasCAS ? 2 : 0) + (hasTTL ? 2 : 0), Array);
    // CAS is written before TTL; the size sum in sizeInBytes does not depend on this order.
    if (hasCAS) {
      off = encodeWithType(buf, off, ProtoOptions.STORE_CAS_ID, UnsignedInteger);
      off = encodeWithType(buf, off, opts.casID, ByteString);
    }
    if (hasTTL) {
      off = encodeWithType(buf, off, ProtoOptions.STORE_TTL, UnsignedInteger);
      off = encodeWithType(buf, off, opts.ttl, UnsignedInteger);
    }

    return off;
  }

  static byte[] encodeSync(long consumerId) {
    // [Array(2 elements), "syn", consumerId]
    byte[] buf = new byte[
        5 + sizeInBytes(consumerId)
        ];

    // For example, encodeSync(30) gives 7 bytes: 0x82, 'c', 's', 'y', 'n', 0x18, 0x1e.
    buf[0] = Array + 2;
    buf[1] = 'c';
    buf[2] = 's';
    buf[3] = 'y';
    buf[4] = 'n';
    encodeWithType(buf, 5, consumerId, UnsignedInteger);

    return buf;
  }

  static byte[] encodeTruncate(int stream) {
    // [Array(3 elements), "trc", undefined, streamId]
    byte[] buf = new byte[
        6 + sizeInBytes(stream)
        ];

    buf[0] = Array + 3;
    buf[1] = 'c';
    buf[2] = 't';
    buf[3] = 'r';
    buf[4] = 'c';
    // In truncate the undefined slot comes before the stream id, not after it as in append.
    buf[5] = Undefined;
    encodeWithType(buf, 6, stream, UnsignedInteger);

    return buf;
  }

  static byte[] encodeTruncate(String stream) {
    // [Array(3 elements), "trc", undefined, streamId]
    byte[] s = stream.getBytes(UTF8);

    byte[] buf = new byte[
        6 + sizeInBytes(s)
        ];

    buf[0] = Array + 3;
    buf[1] = 'c';
    buf[2] = 't';
    buf[3] = 'r';
    buf[4] = 'c';
    buf[5] = Undefined;
    encodeWithType(buf, 6, s, TextString);

    return buf;
  }

  /*
   * Primitives
   */

  static int sizeInBytes(long n) {
    // The head size grows at the same thresholds encodeWithType uses: inline below 24, then 1, 2,
    // 4 or 8 following bytes; e.g. 300 takes 3 bytes.
    return n < 24L ? 1
        : n < 256L ? 2
        : n < 65536L ? 3
        : n < 4294967296L ? 5
        : 9;
  }

  static int encodeWithType(byte[] buf, int off, long n, byte type) {
    // type supplies the top three bits of the head, e.g. n = 300 with UnsignedInteger writes 0x19,
    // 0x01, 0x2c.
    if (n < 24) {
      buf[off++] = (byte) (n | type);
    } else if (n < 256) {
      buf[off++] = (byte) (24 | type);
      buf[off++] = (byte) n;
    } else if (n < 65536) {
      buf[off++] = (byte) (25 | type);
      buf[off++] = (byte) (n >> 8);
      buf[off++] = (byte) n;
    } else if (n < 4294967296L) {
      buf[off++] = (byte) (26 | type);
      buf[off++] = (byte) (n >> 24);
      buf[off++] = (byte) (n >> 16);
      buf[off++] = (byte) (n >> 8);
      buf[off++] = (byte) n;

    } else {
      buf[off++] = (byte) (27 | type);
      buf[off++] = (byte) (n >> 56);
      buf[off++] = (byte) (n >> 48);
      buf[off++] = (byte) (n >> 40);
      buf[off++] = (byte) (n >> 32);
      buf[off++] = (byte) (n >> 24);
      buf[off++] = (byte) (n >> 16);
      buf[off++] = (byte) (n >> 8);
      buf[off++] = (byte) n;
    }
    return off;
  }

  static int sizeInBytes(byte[] b) {
    // This is the length head plus the payload, e.g. a 30-byte array needs 2 + 30 = 32 bytes.
    return sizeInBytes(b.length) + b.length;
  }

  static int encodeWithType(byte[] buf, int off, byte[] data, byte type) {
    if (data == null) {
      // Null data becomes the single CBOR null byte 0xf6 with no payload.
      buf[off] = Null;
      return off + 1;
    }

    int len = data.length;

    if (len < 24) {
      buf[off++] = (byte) (len | type);
    } else if (len < 256) {
      buf[off++] = (byte) (24 | type);
      buf[off++] = (byte) len;
    } else if (len < 65536) {
      buf[off++] = (byte) (25 | type);
      buf[off++] = (byte) (len >> 8);
      buf[off++] = (byte) len;
    } else {
      buf[off++] = (byte) (26 | type);
      buf[off++] = (byte) (len >> 24);
      buf[off++] = (byte) (len >> 16);
      buf[off++] = (byte) (len >> 8);
      buf[off++] = (byte) len;
    }

    // The payload follows its head directly.
    System.arraycopy(data, 0, buf, off, len);

    off += len;
    return off;
  }
}
