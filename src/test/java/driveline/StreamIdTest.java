package driveline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamIdTest {

  private static int alias(StreamId id) {
    return ((StreamId.NumericStreamId) id).streamId;
  }

  @Test
  void factoryGivesLowestFreeAliasThenNamesAndReusesReleasedAliases() {
    var factory = new StreamId.Factory(2);
    assertEquals(0, alias(factory.get("a")));
    var b = factory.get("b");
    assertEquals(1, alias(b));

    var c = factory.get("c");
    assertFalse(c.isAlias());
    assertEquals("c", ((StreamId.TextualStreamId) c).streamId);

    factory.release(c);
    factory.release(b);
    assertEquals(Map.of(0, "a"), factory.getAliases());

    assertEquals(1, alias(factory.get("d")));
    assertEquals(Map.of(0, "a", 1, "d"), factory.getAliases());
  }
}
