package driveline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServerMessageTest {

  static byte[] bytes(int... values) {
    var b = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  private static ServerMessage decode(byte[] b) throws CborException {
    return ServerMessage.fromBytes(b, 0, b.length);
  }

  @Test
  void decodesDataMessageWithRecordIds() throws Exception {
    // ["data", 300, [1, [h'0001', h'0002']], h'6869', h'78']
    var m = decode(bytes(0x85, 0x64, 'd', 'a', 't', 'a', 0x19, 0x01, 0x2c,
        0x82, 0x01, 0x82, 0x42, 0, 1, 0x42, 0, 2, 0x42, 'h', 'i', 0x41, 'x'));
    assertEquals(300, m.consumerID);
    assertNull(m.error);
    assertEquals(2, m.records.length);
    assertArrayEquals(bytes(0, 1), m.records[0].recordId);
    assertArrayEquals(bytes('h', 'i'), m.records[0].record);
    assertArrayEquals(bytes(0, 2), m.records[1].recordId);
    assertArrayEquals(bytes('x'), m.records[1].record);
  }

  @Test
  void decodesEndMarkerNullRecordErrorAndSync() throws Exception {
    // ["data", 7, undefined, undefined] holds no records
    var end = decode(bytes(0x84, 0x64, 'd', 'a', 't', 'a', 7, 0xf7, 0xf7));
    assertEquals(7, end.consumerID);
    assertEquals(0, end.records.length);

    // ["data", 7, undefined, null] holds one record with no value
    var missing = decode(bytes(0x84, 0x64, 'd', 'a', 't', 'a', 7, 0xf7, 0xf6));
    assertEquals(1, missing.records.length);
    assertNull(missing.records[0].record);

    var error = decode(bytes(0x83, 0x63, 'e', 'r', 'r', 8, 0x63, 'b', 'a', 'd'));
    assertEquals(8, error.consumerID);
    assertEquals("server failed: bad", error.error.getMessage());

    var sync = decode(bytes(0x82, 0x63, 's', 'y', 'n', 9));
    assertEquals(9, sync.consumerID);
    assertNull(sync.error);
    assertEquals(0, sync.records.length);
  }

  @Test
  void malformedBytesThrowCborException() {
    assertThrows(CborException.class, () -> decode(bytes(0x01)));
    assertThrows(CborException.class, () -> decode(bytes(0x82, 0x63, 'x', 'y', 'z', 9)));
    // the record claims five bytes where two are left
    assertThrows(CborException.class, () -> decode(bytes(0x84, 0x64, 'd', 'a', 't', 'a', 7, 0xf7, 0x45, 1, 2)));
    // the window ends before the record's bytes do
    var b = bytes(0x84, 0x64, 'd', 'a', 't', 'a', 7, 0xf7, 0x42, 1, 2);
    assertThrows(CborException.class, () -> ServerMessage.fromBytes(b, 0, b.length - 1));
  }
}
