package driveline;

import static driveline.ServerMessageTest.bytes;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import driveline.transport.Transport;
import driveline.transport.TransportConfig;
import driveline.transport.TransportDelegate;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TransportTest {

  /**
   * Connects at once and keeps what the client sends; replies arrive through receive.
   */
  private static final class RecordingTransport implements Transport {
    final List<byte[]> sent = new ArrayList<>();
    TransportDelegate delegate;

    @Override
    public void connect(URI endpoint, TransportConfig config, TransportDelegate delegate) {
      this.delegate = delegate;
      delegate.onConnect();
    }

    @Override
    public void disconnect() {}

    @Override
    public void send(byte[] data) {
      sent.add(data);
    }

    @Override
    public void receive(byte[] data) {
      delegate.onMessage(data, 0, data.length);
    }

    @Override
    public boolean isActive() {
      return true;
    }
  }

  private final RecordingTransport transport = new RecordingTransport();
  private DrivelineClient client;

  @BeforeEach
  void start() throws Exception {
    client = DrivelineClient.builder().transport(transport).build();
    client.start(TransportConfig.getDefault()).get(1, SECONDS);
  }

  @Test
  void clientRunsThroughTheCallersTransport() throws Exception {
    assertThrows(IllegalArgumentException.class, () -> DrivelineClient.builder().transport(null));

    var sync = client.sync();
    assertArrayEquals(CborEncoder.encodeSync(1), transport.sent.get(0));
    transport.receive(bytes(0x82, 0x63, 's', 'y', 'n', 1));
    sync.get(1, SECONDS);
  }

  @Test
  void connectionLossFailsListsAndSyncsAndResendsLoadsAndQueries() throws Exception {
    var load = client.load("key");
    var query = client.query("SELECT * FROM STREAM s", record -> {});
    var list = client.listKeys("*", key -> {});
    var sync = client.sync();
    transport.sent.clear();

    transport.delegate.onDisconnect();
    assertEquals("connection lost", list.cause().getMessage());
    assertEquals("connection lost", sync.cause().getMessage());
    assertFalse(load.isDone());
    assertFalse(query.isDone());

    transport.delegate.onConnect();
    assertEquals(2, transport.sent.size());
    assertArrayEquals(CborEncoder.encodeLoad(1, "key"), transport.sent.get(0));
    assertArrayEquals(CborEncoder.encodeQuery(false, 2, "SELECT * FROM STREAM s", null), transport.sent.get(1));
  }

  /**
   * Takes one connection and answers its WebSocket upgrade.
   */
  private static Socket accept(ServerSocket listener) {
    try {
      var socket = listener.accept();
      var in = socket.getInputStream();
      for (int ends = 0; ends < 4; ) {
        int c = in.read();
        if (c < 0) {
          throw new EOFException();
        }
        ends = (c == '\r' || c == '\n') ? ends + 1 : 0;
      }
      socket.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes(US_ASCII));
      return socket;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Test
  @Timeout(30)
  void frameLengthPastAnIntDropsTheConnectionAndTheClientConnectsAgain() throws Exception {
    try (var listener = new ServerSocket(0)) {
      var first = CompletableFuture.supplyAsync(() -> accept(listener));
      var client = DrivelineClient.builder().endpoint("ws://127.0.0.1:" + listener.getLocalPort()).build();
      client.start();
      var sync = client.sync();
      // a binary frame whose 64-bit length is 2^31
      first.get().getOutputStream().write(bytes(0x82, 127, 0, 0, 0, 0, 0x80, 0, 0, 0));

      var lost = assertThrows(ExecutionException.class, () -> sync.get(5, SECONDS));
      assertEquals("connection lost", lost.getCause().getMessage());
      try (var second = accept(listener)) {
        client.stop();
      }
      first.get().close();
    }
  }
}
