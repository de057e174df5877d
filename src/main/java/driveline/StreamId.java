package driveline;

import java.util.HashMap;
import java.util.Map;

/**
 * A stream as the server is told of it: a numeric alias bound by define, or the stream's name.
 */
abstract class StreamId {

  abstract boolean isAlias();

  static final class NumericStreamId extends StreamId {
    final int streamId;

    NumericStreamId(int streamId) {
      this.streamId = streamId;
    }

    @Override
    boolean isAlias() {
      return true;
    }
  }

  static final class TextualStreamId extends StreamId {
    final String streamId;

    TextualStreamId(String streamId) {
      this.streamId = streamId;
    }

    @Override
    boolean isAlias() {
      return false;
    }
  }

  /**
   * Hands out the lowest free alias while fewer than maxAliases are in use, and textual ids after
   * that; safe across threads.
   */
  static final class Factory {
    private final int maxAliases;
    private final Map<Integer, String> aliases = new HashMap<>();

    Factory(int maxAliases) {
      this.maxAliases = maxAliases;
    }

    synchronized StreamId get(String name) {
      for (int alias = 0; alias < maxAliases; alias++) {
        if (!aliases.containsKey(alias)) {
          aliases.put(alias, name);
          return new NumericStreamId(alias);
        }
      }
      return new TextualStreamId(name);
    }

    /**
     * Frees the alias for the next get; a textual id frees nothing.
     */
    synchronized void release(StreamId streamId) {
      if (streamId.isAlias()) {
        aliases.remove(((NumericStreamId) streamId).streamId);
      }
    }

    /**
     * Alias to name for every alias in use, copied so the caller may iterate it freely.
     */
    synchronized Map<Integer, String> getAliases() {
      return new HashMap<>(aliases);
    }
  }
}
