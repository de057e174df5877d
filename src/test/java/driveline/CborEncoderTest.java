package driveline;

import static driveline.ServerMessageTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class CborEncoderTest {

  @Test
  void storeOptionsCarryCasIdThenTtl() {
    var options = new StoreOptions().withTTL(60_000).withCasId(bytes(9, 9));
    // ["st", "k", [3, h'0909', 4, 60000], h'01']
    assertArrayEquals(
        bytes(0x84, 0x62, 's', 't', 0x61, 'k', 0x84, 0x03, 0x42, 9, 9, 0x04, 0x19, 0xea, 0x60, 0x41, 1),
        CborEncoder.encodeStore("k", bytes(1), options));
    // ["st", "k", undefined, h'01']
    assertArrayEquals(bytes(0x84, 0x62, 's', 't', 0x61, 'k', 0xf7, 0x41, 1),
        CborEncoder.encodeStore("k", bytes(1), new StoreOptions()));
  }

  @Test
  void queryOptionsCarryTheRecordId() {
    var options = new QueryOptions().fromRecordId(bytes(0, 0, 0, 0, 0, 0, 1, 0));
    // ["qq", 5, [2, h'0000000000000100'], "q"]
    assertArrayEquals(
        bytes(0x84, 0x62, 'q', 'q', 5, 0x82, 0x02, 0x48, 0, 0, 0, 0, 0, 0, 1, 0, 0x61, 'q'),
        CborEncoder.encodeQuery(false, 5, "q", options));
    // ["sq", 5, undefined, "q"]
    assertArrayEquals(bytes(0x84, 0x62, 's', 'q', 5, 0xf7, 0x61, 'q'),
        CborEncoder.encodeQuery(true, 5, "q", null));
  }
}
