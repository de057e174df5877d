import driveline.DrivelineClient;
import driveline.QueryOptions;
import driveline.Record;
import driveline.transport.TransportConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stores and loads documents, appends to a stream and queries it, against the server whose
 * endpoint is the first argument, such as ws://127.0.0.1:8080.
 */
public class Example {

  private static String text(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  public static void main(String[] args) throws Exception {
    var client = DrivelineClient.builder().endpoint(args[0]).build();
    client.start(TransportConfig.getDefault()).get(10, TimeUnit.SECONDS);
    System.out.println("connected to " + args[0]);

    client.store("example/greeting", "hello".getBytes(StandardCharsets.UTF_8));
    client.store("example/farewell", "goodbye".getBytes(StandardCharsets.UTF_8));
    for (var key : List.of("example/greeting", "example/farewell")) {
      Record record = client.load(key).get(10, TimeUnit.SECONDS);
      System.out.println("load " + key + ": " + text(record.record));
    }

    int keys = client.listKeys("example/*", key -> System.out.println("key " + key)).get(10, TimeUnit.SECONDS);
    System.out.println("listed " + keys + " keys");

    var stream = client.openStream("example-events");
    for (var event : List.of("first", "second", "third")) {
      stream.append(event.getBytes(StandardCharsets.UTF_8));
    }
    client.query("SELECT * FROM STREAM example-events", new QueryOptions().fromHead(),
        record -> System.out.println("record " + text(record.record))).get(10, TimeUnit.SECONDS);
    stream.close();

    client.sync().get(10, TimeUnit.SECONDS);
    System.out.println("synced");
    client.stop();
    System.out.println("stopped");
  }
}
