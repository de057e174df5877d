package driveline;

/**
 * Bridges one request, identified by consumerId, to the promise that carries its outcome.
 */
abstract class Consumer<T> {

  protected final DrivelineClient client;
  public final long consumerId;
  protected final Promise<T> result;

  Consumer(DrivelineClient client, long consumerId, Promise<T> result) {
    this.client = client;
    this.consumerId = consumerId;
    this.result = result;
  }

  /**
   * Starts the request for this consumer.
   */
  abstract void start();

  /**
   * Called with the records received for this consumer.
   */
  abstract void onRecords(Record[] records);

  /**
   * No-op by default; subclasses override it to react to connection changes.
   */
  void onDisconnect() {}

  void onReconnect() {}

  /**
   * Fails the result with the given cause.
   */
  void onFailure(Throwable t) {
    fail(t);
  }

  void done(T result) {
    this.result.accept(result);
  }

  /**
   * Ensures the promise is always rejected with a DrivelineException, wrapping any other
   * throwable.
   */
  void fail(Throwable t) {
    this.result.reject(
        t instanceof DrivelineException ? t : new DrivelineException(t));
  }
}
