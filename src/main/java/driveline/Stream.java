package driveline;

import java.util.Collection;
import java.util.Objects;

/**
 * Stream handle for driveline streams.
 * <p>
 * Use a {@link Stream} to append data to a stream. <b>Streams should remain unclosed
 * until the last append operation has completed.</b>
 */
public class Stream {
	/**
	 * Fixed at creation; every append goes to this stream id with this partitioning flag.
	 */
	final StreamId streamId;
	final boolean partitioned;
	
	private final DrivelineClient client;
	
	Stream(DrivelineClient client, StreamId streamId, boolean partitioned) {
		Objects.requireNonNull(client);
		Objects.requireNonNull(streamId);
		this.client = client;
		this.streamId = streamId;
		this.partitioned = partitioned;
	}
	
	/**
	 * Appends a message to this stream.
	 * 
	 * @param data message data
	 */
	public void append(byte[] data) throws DrivelineException {
		client.append(streamId, partitioned, data);
	}
	
	/**
	 * Sends each message separately in order; a failure stops the loop, leaving earlier messages
	 * sent and later ones not.
	 */
	public void append(Collection<byte[]> messages) throws DrivelineException {
		for (byte[] message : messages) {
			client.append(streamId, partitioned, message);
		}
	}
	
	public void truncate() throws DrivelineException {
		client.truncate(streamId);
	}
	
	/**
	 * Hands this handle back to the client; appends after closing are not guarded here.
	 */
	public void close() {
		client.closeStream(this);
	}
}
