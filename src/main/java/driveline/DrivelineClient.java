/*
 * Sends encoded commands to a Driveline server over a pluggable Transport and routes the server's
 * replies back to the requests that expect them. Fire-and-forget calls such as store, remove and
 * append only encode the command with CborEncoder and send it. Calls that expect replies build a
 * Consumer, register it under a fresh id in a shared map and return its Promise. The transport
 * calls back into onConnect, onDisconnect, onError and onMessage. These fan out to every
 * registered consumer, or, for messages, pick the consumer whose id the decoded message carries.
 * start must run before the transport connects, because onConnect completes the promise that start
 * creates.
 */
package driveline;

import driveline.transport.SyncTransport;
import driveline.transport.Transport;
import driveline.transport.TransportConfig;
import driveline.transport.TransportDelegate;
import driveline.transport.TransportException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivelineClient implements TransportDelegate {

  private static final Logger log = LoggerFactory.getLogger(DrivelineClient.class);

  private static final String ERR_COMMAND_FAILED = "cannot send command";

  /**
   * Counter behind getNextConsumerId; ids start at 1 and are shared by every consumer of this
   * client.
   */
  final AtomicLong nextConsumerId = new AtomicLong();

  private final Object lock = new Object();
  /**
   * Live consumers keyed by id, guarded by synchronizing on the map itself; each entry is removed
   * when its promise completes.
   */
  private final Map<Long, Consumer> consumers = new HashMap<>();

  private static final int MAX_ALIASES = 256;
  /**
   * Maps stream names to ids for openStream; the factory is given 256 as its alias limit, and the
   * aliases it holds are defined again on the server after each connect.
   */
  final StreamId.Factory streamIdFactory = new StreamId.Factory(MAX_ALIASES);

  /**
   * Reset and reused for every incoming message instead of allocating a decoder per frame.
   */
  private final ServerMessage.Decoder decoder = new ServerMessage.Decoder();
  private final URI endpoint;
  private final Transport transport;
  private Promise<Void> startPromise;

  private DrivelineClient(URI endpoint, Transport transport) {
    this.endpoint = endpoint;
    this.transport = transport;
  }

  public void start() throws DrivelineException {
    // Uses the default transport config and discards the returned promise, so callers of this
    // overload cannot wait for the first connection.
    start(TransportConfig.getDefault());
  }

  public Promise<Void> start(TransportConfig config) throws DrivelineException {
    try {
      // Created before connect so that an onConnect fired during connect already finds it.
      startPromise = new Promise<>();
      transport.connect(endpoint, config, this);
      return startPromise;
    } catch (TransportException e) {
      throw new DrivelineException("cannot start client", e);
    }
  }

  public void stop() throws DrivelineException {
    try {
      transport.disconnect();
    } catch (TransportException e) {
      throw new DrivelineException("cannot stop client", e);
    }
  }

  public void append(String stream, byte[] record) throws DrivelineException {
    send(CborEncoder.encodeAppend(stream, false, record));
  }

  public void appendPartitioned(String stream, byte[] record) throws DrivelineException {
    send(CborEncoder.encodeAppend(stream, true, record));
  }

  /**
   * Used by Stream: isAlias decides which cast is valid, so an alias is sent as its number and any
   * other id as its text name.
   */
  void append(StreamId stream, boolean partitioned, byte[] record) throws DrivelineException {
    if (stream.isAlias()) {
      var id = (StreamId.NumericStreamId)stream;
      send(CborEncoder.encodeAppend(id.streamId, partitioned, record));
    } else {
      var id = (StreamId.TextualStreamId)stream;
      send(CborEncoder.encodeAppend(id.streamId, partitioned, record));
    }
  }

  private void cancel(long consumerId) throws DrivelineException {
    send(CborEncoder.encodeCancel(consumerId));
  }

  private void define(int alias, String name) throws DrivelineException {
    send(CborEncoder.encodeDefine(alias, name));
  }

  public Promise<Void> continuousQuery(String dql, Handler<Record> handler) {
    return runConsumer((promise, consumerId) -> 
        new QueryConsumer(this, consumerId, promise, dql, true, handler, null));
  }

  public Promise<Void> continuousQuery(String dql, QueryOptions options, Handler<Record> handler) {
    return runConsumer((promise, consumerId) -> 
        new QueryConsumer(this, consumerId, promise, dql, true, handler, options));
  }

  public Promise<Integer> listKeys(String keyPattern, Handler<String> handler) {
    return runConsumer((promise, consumerId) -> 
        new ListConsumer(this, consumerId, promise, false, keyPattern, handler));
  }

  public Promise<Integer> listStreams(String streamPattern, Handler<String> handler) {
    return runConsumer((promise, consumerId) -> 
        new ListConsumer(this, consumerId, promise, true, streamPattern, handler));
  }

  void list(ListConsumer consumer) throws DrivelineException {
    send(CborEncoder.encodeList(consumer.isStream, consumer.consumerId, consumer.pattern));
  }

  public Promise<Record> load(String key) {
    return runConsumer((promise, consumerId) -> 
        new LoadConsumer(this, consumerId, promise, key));
  }

  void load(LoadConsumer consumer) throws DrivelineException {
    send(CborEncoder.encodeLoad(consumer.consumerId, consumer.key));
  }

  public Promise<Void> query(String dql, Handler<Record> handler) {
    return runConsumer((promise, consumerId) -> 
        new QueryConsumer(this, consumerId, promise, dql, false, handler, null));
  }

  public Promise<Void> query(String dql, QueryOptions options, Handler<Record> handler) {
    return runConsumer((promise, consumerId) -> 
        new QueryConsumer(this, consumerId, promise, dql, false, handler, options));
  }

  void query(QueryConsumer consumer) throws DrivelineException {
    send(CborEncoder.encodeQuery(consumer.isContinuous, consumer.consumerId, consumer.dql, consumer.options));
  }

  public void remove(String key) throws DrivelineException {
    send(CborEncoder.encodeRemove(key));
  }

  public void removeMatches(String keyPattern) throws DrivelineException {
    send(CborEncoder.encodeRemoveMatches(keyPattern));
  }

  public void store(String key, byte[] value) throws DrivelineException {
    send(CborEncoder.encodeStore(key, value, null));
  }

  public void store(String key, byte[] value, StoreOptions options) throws DrivelineException {
    send(CborEncoder.encodeStore(key, value, options));
  }

  public Promise<Void> sync() {
    return runConsumer((promise, consumerId) -> 
        new SyncConsumer(this, consumerId, promise));
  }

  void sync(SyncConsumer consumer) throws DrivelineException {
    send(CborEncoder.encodeSync(consumer.consumerId));
  }

  public void truncate(String stream) throws DrivelineException {
    send(CborEncoder.encodeTruncate(stream));
  }

  void truncate(StreamId streamId) throws DrivelineException {
    if (streamId.isAlias()) {
      send(CborEncoder.encodeTruncate(((StreamId.NumericStreamId)streamId).streamId));
    } else {
      send(CborEncoder.encodeTruncate(((StreamId.TextualStreamId)streamId).streamId));
    }
  }

  public Stream openStream(String name) throws DrivelineException {
    return openStream(name, false);
  }

  public Stream openPartitionedStream(String name) throws DrivelineException {
    return openStream(name, true);
  }

  /**
   * Only alias ids need a define command, which pairs the number with the name; textual ids carry
   * the name in every command.
   */
  private Stream openStream(String name, boolean partitioned) throws DrivelineException {
    StreamId streamId = streamIdFactory.get(name);

    if (streamId.isAlias()) {
      define(((StreamId.NumericStreamId)streamId).streamId, name);
    }

    return new Stream(this, streamId, partitioned);
  }
  
  /**
   * Hands the stream's id back to the factory; no command is sent to the server.
   */
  public void closeStream(Stream stream) {
    streamIdFactory.release(stream.streamId);
  }

  /**
   * Every outgoing command funnels through here, and each transport failure becomes a
   * DrivelineException with one fixed message.
   */
  private void send(byte[] cmd) throws DrivelineException {
    try {
      transport.send(cmd);
    } catch (TransportException e) {
      throw new DrivelineException(ERR_COMMAND_FAILED, e);
    }
  }

  /**
   * Shared path for all calls that expect replies. The consumer is put into the map before start
   * sends its command, so a reply arriving at once is not logged as belonging to an unknown
   * consumer. The completion callback removes the entry however the promise ends. Only when the
   * promise was cancelled does it also tell the server to cancel that id; a failure to send that
   * cancel is logged, not thrown.
   */
  private <T> Promise<T> runConsumer(ConsumerProvider<T> provider) {
    var result = new Promise<T>();
    final long consumerId = getNextConsumerId();
    final Consumer<T> consumer = provider.provide(result, consumerId);
    
    synchronized (consumers) {
      consumers.put(consumerId, consumer);
    }

    result.addCompletionCallback(p -> {
      if (p.isCancelled()) {
        try {
          this.cancel(consumerId);
        } catch (DrivelineException e) {
          log.error("cannot cancel consumer", e);
        }
      }

      synchronized (consumers) {
        consumers.remove(consumerId);
      }
    });

    consumer.start();
    return result;
  }

  /**
   * incrementAndGet makes the first id 1, then 2, 3 and so on, so no id is handed out twice.
   */
  private long getNextConsumerId() {
    return nextConsumerId.incrementAndGet();
  }

  @Override
  public void onConnect() {
    // Only the first connection completes the start promise; later reconnects find it done and
    // skip it.
    if (!startPromise.isDone()) {
      startPromise.accept(null);
    }

    // Sends a define again for every alias the factory holds, before consumers resend their
    // commands; a failing define is logged and the remaining aliases are still tried.
    var aliases = streamIdFactory.getAliases();
    for (var entry : aliases.entrySet()) {
      try {
        define(entry.getKey(), entry.getValue());
      } catch (DrivelineException e) {
        log.error("cannot define stream alias", e);
      }
    }

    // Consumers are copied under the lock and called outside it, so a consumer whose promise
    // completes can remove itself from the map without a ConcurrentModificationException.
    List<Consumer> snapshot;
    synchronized (consumers) {
      snapshot = new ArrayList<>(consumers.values());
    }
  
    for (Consumer consumer : snapshot) {
      consumer.onReconnect();
    }
  }

  @Override
  public void onDisconnect() {
    // Same snapshot pattern; each consumer decides for itself how to react to the lost connection.
    List<Consumer> snapshot;
    synchronized (consumers) {
      snapshot = new ArrayList<>(consumers.values());
    }
  
    for (Consumer consumer : snapshot) {
      consumer.onDisconnect();
    }
  }

  @Override
  public void onError(String error) {
    List<Consumer> snapshot;
    synchronized (consumers) {
      snapshot = new ArrayList<>(consumers.values());
    }
    for (Consumer consumer : snapshot) {
      // Each consumer gets its own exception carrying the transport's error text after the "server
      // failed: " prefix.
      consumer.onFailure(DrivelineException.serverError(error));
    }
  }

  @Override
  public void onMessage(byte[] message, int offset, int length) {
    try {
      // Decoding errors and exceptions from consumer code all land in the catch below, which logs
      // them so that one bad frame does not propagate into the transport.
      var serverMessage = ServerMessage.fromBytes(decoder, message, offset, length);
      Consumer consumer;
      synchronized (consumers) {
        consumer = consumers.get(serverMessage.consumerID);
      }

      // Happens for an id whose promise already completed and was removed, for example a late
      // reply after a cancel.
      if (consumer == null) {
        log.error("received data for an unknown consumer {}", serverMessage.consumerID);
        return;
      }

      // An error message goes only to onFailure; data and sync messages both go to onRecords, a
      // sync message with an empty array.
      if (serverMessage.error != null) {
        consumer.onFailure(serverMessage.error);
        return;
      }

      consumer.onRecords(serverMessage.records);
    } catch (Exception e) {
      log.error("error processing  WebSocket frame", e);
    }
  }

  /**
   * Copy of the current consumers, taken under the map lock.
   */
  List<Consumer> getConsumers() {
    synchronized (consumers) {
      return new ArrayList<>(consumers.values());
    }
  }

  /**
   * Gets a new {@link Builder} for {@link DrivelineClient}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Lets runConsumer create each consumer with the promise and the id it allocated.
   */
  interface ConsumerProvider<T> {
    public Consumer<T> provide(Promise<T> result, long consumerId);
  }
  
  /**
    * Builder for {@link DrivelineClient}
    */
  public static class Builder {
    private URI endpoint;
    private Transport transport;

    Builder() {}

    /**
    * Sets endpoint for a Driveline server.
    *
    * @param endpoint a driveline server endpoint
    * @return the builder
    * @throws IllegalArgumentException if the endpoint is not a valid Websocket server address
    * @throws NullPointerException if the endpoint is null
    */
    public Builder endpoint(String endpoint) {
      return endpoint(URI.create(endpoint));
    }

    /**
    * Sets endpoint for a Driveline server.
    *
    * @param endpoint a driveline server endpoint
    * @return the builder
    * @throws IllegalArgumentException if the endpoint is null or not a valid Websocket server address
    */
    public Builder endpoint(URI endpoint) {
      if (endpoint == null) {
        throw new IllegalArgumentException("endpoint must be specified");
      }
      
      try {    
        var scheme = endpoint.getScheme();
        if (!scheme.equals("ws") && !scheme.equals("wss")) {
          throw new IllegalArgumentException("endpoint must be a WebSocket URI");
        }
      } 
      catch (Exception ignored) {
        throw new IllegalArgumentException("invalid endpoint");
      }
      
      this.endpoint = endpoint;
      return this;
    }

    /**
    * Sets transport to be used for the connection.
    *
    * @see SyncTransport
    *
    * @param transport a {@link Transport}
    * @return the builder
    * @throws IllegalArgumentException if the transport is null
    */
    public Builder transport(Transport transport) {
      if (transport == null) {
        throw new IllegalArgumentException("transport must be specified");
      }

      this.transport = transport;
      return this;
    }

    /**
    * Builds a {@link DrivelineClient} using the current configuration.
    *
    * @return the new client
    */
    public DrivelineClient build() {
      // Falls back to a SyncTransport when none was set; the endpoint is passed on as is, so it
      // stays null if endpoint was never called.
      Transport t = transport != null ? transport : new SyncTransport();
      return new DrivelineClient(endpoint, t);
    }
  }
}
