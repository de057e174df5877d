package driveline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import driveline.transport.TransportConfig;

import java.net.ServerSocket;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.StubServer;

@Timeout(30)
class DrivelineClientTest {

  private static StubServer server;
  private DrivelineClient client;

  @BeforeAll
  static void startServer() throws Exception {
    server = new StubServer(0);
    server.start();
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  @BeforeEach
  void connect() throws Exception {
    client = connectedClient();
  }

  @AfterEach
  void disconnect() throws Exception {
    client.stop();
  }

  private static DrivelineClient connectedClient() throws Exception {
    var connected = DrivelineClient.builder().endpoint("ws://127.0.0.1:" + server.getPort()).build();
    connected.start(TransportConfig.getDefault()).get(5, SECONDS);
    return connected;
  }

  private static byte[] bytes(String text) {
    return text.getBytes(UTF_8);
  }

  private static String text(Record record) {
    return record.record == null ? null : new String(record.record, UTF_8);
  }

  private List<String> query(String dql, QueryOptions options) throws Exception {
    var seen = Collections.synchronizedList(new ArrayList<String>());
    client.query(dql, options, record -> seen.add(text(record))).get(5, SECONDS);
    return seen;
  }

  @Test
  void connectsAndRejectsBadEndpointsAndMissingServers() throws Exception {
    var plain = DrivelineClient.builder().endpoint("ws://127.0.0.1:" + server.getPort()).build();
    plain.start();
    plain.sync().get(5, SECONDS);
    plain.stop();
    // started again, the client sends everything on its one new connection
    for (int round = 0; round < 5; round++) {
      plain.start();
      for (int i = 0; i < 1000; i++) {
        plain.store("restarted", bytes(round + "/" + i));
      }
      plain.sync().get(5, SECONDS);
      assertEquals(round + "/999", text(plain.load("restarted").get(5, SECONDS)));
      plain.stop();
    }

    assertThrows(IllegalArgumentException.class, () -> DrivelineClient.builder().endpoint("http://127.0.0.1"));
    assertThrows(IllegalArgumentException.class, () -> DrivelineClient.builder().endpoint("127.0.0.1"));

    int closedPort;
    try (var socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    var missing = DrivelineClient.builder().endpoint("ws://127.0.0.1:" + closedPort).build();
    var config = TransportConfig.getDefault()
        .withReconnectAttempts(2)
        .withConnectionTimeout(10, ChronoUnit.MILLIS);
    assertThrows(DrivelineException.class, () -> missing.start(config));
  }

  @Test
  void storesAndLoadsWithCasAndTtl() throws Exception {
    client.store("doc", bytes("one"));
    var first = client.load("doc").get(5, SECONDS);
    assertEquals("one", text(first));
    assertNotNull(first.recordId);

    client.store("doc", bytes("stale"), new StoreOptions().withCasId(new byte[8]));
    assertEquals("one", text(client.load("doc").get(5, SECONDS)));
    client.store("doc", bytes("two"), new StoreOptions().withCasId(first.recordId));
    assertEquals("two", text(client.load("doc").get(5, SECONDS)));

    client.store("brief", bytes("gone soon"), new StoreOptions().withTTL(500));
    assertEquals("gone soon", text(client.load("brief").get(5, SECONDS)));
    Thread.sleep(800);
    assertNull(client.load("brief").get(5, SECONDS).record);
    assertNull(client.load("never stored").get(5, SECONDS).record);
  }

  @Test
  void removesAndListsKeys() throws Exception {
    for (var key : List.of("list/a", "list/b", "list/c", "kept")) {
      client.store(key, bytes(key));
    }
    var keys = Collections.synchronizedList(new ArrayList<String>());
    assertEquals(3, client.listKeys("list/*", keys::add).get(5, SECONDS));
    assertEquals(List.of("list/a", "list/b", "list/c"), keys);

    client.remove("list/a");
    assertNull(client.load("list/a").get(5, SECONDS).record);
    client.removeMatches("list/*");
    assertEquals(0, client.listKeys("list/*", key -> {}).get(5, SECONDS));
    assertEquals("kept", text(client.load("kept").get(5, SECONDS)));
  }

  @Test
  void appendsThroughNamesAliasesAndTextualStreamsAndTruncates() throws Exception {
    var dql = "SELECT * FROM STREAM appends";
    client.append("appends", bytes("1"));
    client.appendPartitioned("appends", bytes("2"));
    var stream = client.openStream("appends");
    stream.append(bytes("3"));
    var partitioned = client.openPartitionedStream("appends");
    partitioned.append(List.of(bytes("4"), bytes("5")));
    assertEquals(List.of("1", "2", "3", "4", "5"), query(dql, null));

    var names = Collections.synchronizedList(new ArrayList<String>());
    assertEquals(1, client.listStreams("append*", names::add).get(5, SECONDS));
    assertEquals(List.of("appends"), names);

    stream.truncate();
    assertEquals(List.of(), query(dql, null));
    partitioned.append(bytes("6"));
    client.truncate("appends");
    assertEquals(List.of(), query(dql, null));

    // two streams are open, so the 254 opened here take the last aliases and the next goes by name
    var opened = new ArrayList<Stream>();
    for (int i = 0; i < 254; i++) {
      opened.add(client.openStream("aliased" + i));
    }
    var named = client.openStream("named");
    assertTrue(opened.get(253).streamId.isAlias());
    assertFalse(named.streamId.isAlias());
    named.append(bytes("by name"));
    opened.get(253).append(bytes("by alias"));
    assertEquals(List.of("by name"), query("SELECT * FROM STREAM named", null));
    assertEquals(List.of("by alias"), query("SELECT * FROM STREAM aliased253", null));

    stream.close();
    assertTrue(client.openStream("reopened").streamId.isAlias());
  }

  @Test
  void queriesFromEachPositionAndFailsOnRefusedQueries() throws Exception {
    var dql = "SELECT * FROM STREAM positions";
    for (var value : List.of("a", "b", "c")) {
      client.append("positions", bytes(value));
    }
    var records = new ArrayList<Record>();
    client.query(dql, records::add).get(5, SECONDS);
    assertEquals(3, records.size());
    assertEquals("a", text(records.get(0)));

    assertEquals(List.of("a", "b", "c"), query(dql, new QueryOptions().fromHead()));
    assertEquals(List.of("b", "c"), query(dql, new QueryOptions().fromRecordId(records.get(0).recordId)));
    assertEquals(List.of("c"), query(dql, new QueryOptions().fromRecord(records.get(1))));
    assertEquals(List.of(), query(dql, new QueryOptions().fromTail()));

    var refused = assertThrows(ExecutionException.class,
        () -> client.query("DELETE EVERYTHING", record -> {}).get(5, SECONDS));
    assertTrue(refused.getCause().getMessage().startsWith("server failed: "));
  }

  @Test
  void continuousQueryFollowsAppendsUntilCancelled() throws Exception {
    BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    client.append("live", bytes("before"));
    var query = client.continuousQuery("SELECT * FROM STREAM live", new QueryOptions().fromHead(),
        record -> seen.add(text(record)));
    assertEquals("before", seen.poll(5, SECONDS));
    client.append("live", bytes("after"));
    assertEquals("after", seen.poll(5, SECONDS));

    assertTrue(query.cancel());
    client.append("live", bytes("too late"));
    client.sync().get(5, SECONDS);
    assertTrue(seen.isEmpty());
  }

  @Test
  void syncResolvesAfterEarlierCommandsAreHandled() throws Exception {
    var other = connectedClient();
    try {
      client.store("synced", bytes("here"));
      client.sync().get(5, SECONDS);
      assertEquals("here", text(other.load("synced").get(5, SECONDS)));
    } finally {
      other.stop();
    }
  }

  @Test
  void reconnectsRedefinesAliasesAndResumesQueries() throws Exception {
    BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    var stream = client.openStream("resumed");
    stream.append(bytes("first"));
    client.continuousQuery("SELECT * FROM STREAM resumed", record -> seen.add(text(record)));
    assertEquals("first", seen.poll(5, SECONDS));

    server.dropConnections();
    while (true) {
      try {
        client.sync().get(1, SECONDS);
        break;
      } catch (ExecutionException | TimeoutException sentBeforeTheReconnect) {
        // a sync sent before the drop is noticed fails or is lost with that connection
      }
    }

    stream.append(bytes("second"));
    assertEquals("second", seen.poll(5, SECONDS));
    assertNull(seen.poll(200, MILLISECONDS));
  }

  @Test
  void promisesCarryAndTransformResults() throws Exception {
    client.store("promised", bytes("value"));
    var loaded = client.load("promised").then(DrivelineClientTest::text);
    assertEquals("value", loaded.get());
    assertTrue(loaded.succeeded());
    assertEquals("value", loaded.result());

    var refused = client.query("nonsense", record -> {});
    assertEquals("recovered", refused.then(ignored -> "unused").recover(e -> "recovered").get(5, SECONDS));
    assertTrue(refused.failed());
    assertTrue(refused.cause().getMessage().startsWith("server failed: "));
    var thrown = new IllegalStateException("recover failed");
    assertEquals(thrown, assertThrows(ExecutionException.class,
        () -> refused.recover(e -> { throw thrown; }).get(5, SECONDS)).getCause());
    assertEquals(0, client.listKeys("nothing*", key -> {}).recover(-1).get(5, SECONDS));

    var pending = client.continuousQuery("SELECT * FROM STREAM quiet", record -> {});
    assertThrows(TimeoutException.class, () -> pending.get(0, SECONDS));
    var fallback = pending.then(ignored -> "done").recover("fallback");
    assertTrue(pending.cancel());
    assertFalse(pending.cancel());
    assertTrue(pending.isCancelled());
    assertTrue(pending.cause() instanceof CancellationException);
    assertEquals("fallback", fallback.get(5, SECONDS));
  }
}
