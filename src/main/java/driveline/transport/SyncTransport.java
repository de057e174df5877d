/*
 * Speaks a minimal WebSocket client protocol over a plain or TLS socket. connect opens the socket,
 * sends a fixed upgrade request, checks the 101 reply and skips its headers, then starts the
 * reader thread (run) and one shared writer thread. send only queues bytes under writeLock; the
 * writer swaps out the queue, and sendInternal frames each message as binary and writes it while
 * holding this. The reader parses frames through readFrom's shared buffer and hands text and
 * binary payloads to the delegate. After a read error it closes the socket, reports onDisconnect
 * and reconnects until disconnect clears endpoint.
 */
package driveline.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous websocket transport class.
 * Should only be used by internal to DrivelineClient.
 * 
 * <p>
 * This transport creates two threads: a "reader" thread (named <code>driveline-reader</code>)
 * which reads input data stream (frames from server) and a "writer" thread, which receives
 * calls to {@link #send(byte[])} method and writes them onto the output stream.
 * 
 * <p>
 * Whenever disconnection is detected, "reader" thread tries to reconnect indefinitely.
 * {@link TransportDelegate} is notified upon each connected/disconnected status change,
 * 
 * <p>
 * The synchronization between two threads is needed only for closing the connection - when <code>disconnect</code>
 * method is called, one cannot really say what thread will first notice the fact that transport is in
 * fact terminated, so there is small probability of getting <code>NullPointerException</code>, but
 * we ignore them because we would like to terminate all threads in any case.
 * 
 */
public class SyncTransport implements Transport, Runnable {
    private static final Logger log = LoggerFactory.getLogger(SyncTransport.class);

    /**
     * Non-null from a connect call until disconnect; the reader thread stops reconnecting and
     * returns once it finds this null.
     */
    private URI endpoint;
    private TransportConfig config;
    private TransportDelegate delegate;
    
    private Socket connection;
    /**
     * sos and sis are set only after the upgrade handshake succeeds, so a null sos tells the
     * writer there is no usable connection; closeConnection clears all three.
     */
    private OutputStream sos;
    private InputStream sis;
    
    // in order not to make delay in write() calls, writeLock guards outputBuffer and it is never together with
    // 'this', so write thread will be able to get outputBuffer contents without long block
    private final Object writeLock = new Object();
    /**
     * Replaced, not cleared, when the writer takes a batch, so send can keep adding while that
     * batch is written.
     */
    private Queue<byte[]> outputBuffer = new LinkedList<>();
    
    // semaphore to limit number of outgoing messages enqueued
    private Semaphore writeAvailable = new Semaphore(100);
    
    // semaphore to wakeup write thread upon connect
    private Semaphore writerRunnable = new Semaphore(0);

    // one writer serves every connection of this transport; it parks while there is none
    private Thread writer;
    // the reader of the latest connect; disconnect waits for it to end
    private Thread reader;
    
    @Override
    public void connect(URI endpoint, TransportConfig config, TransportDelegate delegate) throws TransportException {
        // Holding this through the handshake and thread start keeps the writer's socket writes and
        // the reader's reconnect path away until setup is done.
        synchronized (this) {
            if (this.endpoint != null) {
                // A second connect without disconnect is refused because endpoint is still set.
                throw new TransportException("Transport already connected");
            } else {
                this.endpoint = endpoint;
                this.config = config;
                this.delegate = delegate;
                
                // Throws TransportException after config.reconnectAttempts failed tries, and then
                // neither thread is started.
                connect();
                
                // The reader runs this object's run method; as a daemon it does not keep the JVM
                // alive.
                reader = new Thread(this);
                reader.setName("driveline-reader");
                reader.setDaemon(true);
                reader.start();
                // Created only on the first connect; later connects reuse it, and it wakes on the
                // permit connect() released.
                startWriter();
                delegate.onConnect();
            }
        }
    }

    @Override
    public void disconnect() {
        Thread stopping;
        synchronized (this) {
            try {
                if (connection != null) {
                    // Closing the socket makes the reader's blocking read fail, which sends it
                    // through its error path to the reconnect check, where the null endpoint ends
                    // it.
                    connection.close();
                }
            } catch (IOException ignored) {
            }
            connection = null;
            endpoint = null;
            // Captured under the lock so that a later connect assigning a new reader does not
            // change which thread is joined.
            stopping = reader;
        }
        // The reader ends once it sees the closed socket; waiting for it keeps it from closing or
        // reading the connection of a later connect.
        if (stopping != null && stopping != Thread.currentThread()) {
            try {
                // Skipped on the reader thread itself, for example when a delegate callback calls
                // disconnect, since a thread joining itself would never return.
                stopping.join();
            } catch (InterruptedException e) {
            }
        }
    }
    
    @Override
    public void send(byte[] data) {
        // Blocks once 100 messages are queued; the writer returns permits when it takes a batch,
        // not after the batch is written.
        writeAvailable.acquireUninterruptibly();
        synchronized (writeLock) {
            outputBuffer.add(data);
            // Wakes the writer if it is waiting for the empty queue to fill.
            writeLock.notify();
        }
    }
    
    /**
     * Sized 1 MiB + 64 KiB + 1 KiB: frames are appended only while the fill is under 1 MiB and
     * each appended frame is at most 4 + 65535 bytes, so the buffer cannot overrun before the
     * flush check.
     */
    private byte[] sendBuffer = new byte[1024*1024 + 65536 + 1024];
    
    private void sendInternal(Queue<byte[]> list) {
        // A write failure abandons the rest of the batch.
        try {
            int size = 0;
            for (byte[] msg : list) {
                // 0x82 is a WebSocket first header byte with FIN set and the binary opcode.
                sendBuffer[size++] = (byte) 0x82;
                if (msg.length < 126) {
                    // Lengths 0 to 125 fit in the second header byte; for example, a 10-byte
                    // message gets header 0x82 0x0A, 12 bytes in all.
                    sendBuffer[size++] = (byte) msg.length;
                    System.arraycopy(msg, 0, sendBuffer, size, msg.length);
                    size += msg.length;
                } else if (msg.length < 65536) {
                    // 126 means a 16-bit big-endian length follows; a 300-byte message gets 0x82
                    // 0x7E 0x01 0x2C.
                    sendBuffer[size++] = 126;
                    sendBuffer[size++] = (byte) (msg.length >>> 8);
                    sendBuffer[size++] = (byte) msg.length;
                    System.arraycopy(msg, 0, sendBuffer, size, msg.length);
                    size += msg.length;
                } else {
                    // 127 means a 64-bit length follows; the upper four bytes are zero because a
                    // Java array length fits in 31 bits.
                    sendBuffer[size++] = 127;
                    sendBuffer[size++] = 0;
                    sendBuffer[size++] = 0;
                    sendBuffer[size++] = 0;
                    sendBuffer[size++] = 0;
                    sendBuffer[size++] = (byte) (msg.length >>> 24);
                    sendBuffer[size++] = (byte) (msg.length >>> 16);
                    sendBuffer[size++] = (byte) (msg.length >>> 8);
                    sendBuffer[size++] = (byte) (msg.length);
                    synchronized (this) {
                        // If the connection has been cleared, the rest of this batch is dropped.
                        if (sos == null)
                            return;
                        // Frames already buffered ahead of this one are written first, then the
                        // large payload straight from msg without copying, so queue order is kept.
                        sos.write(sendBuffer, 0, size);
                        sos.write(msg);
                    }
                    size = 0;
                    continue;
                }
                
                // Flushes once 1 MiB has gathered so the buffer can be reused for the rest of the
                // batch.
                if (size >= 1024 * 1024) {
                    synchronized (this) {
                        if (sos == null)
                            return;
                        sos.write(sendBuffer, 0, size);
                    }
                    size = 0;
                }
            }
            if (size > 0) {
                synchronized (this) {
                    if (sos != null)
                        sos.write(sendBuffer, 0, size);
                }
            }
        } catch (IOException e) {
            // do nothing
        }
    }
    
    @Override
    public void receive(byte[] data) {
        // Feeds the bytes to the delegate on the caller's thread as though they had arrived from
        // the socket.
        delegate.onMessage(data, 0, data.length);
    }
    
    @Override
    public boolean isActive() {
        // Unsynchronized read; true from socket open until a close or a failed read.
        return connection != null;
    }
    
    private void startWriter() {
        // One writer per transport instance, kept across reconnects.
        if (writer != null)
            return;
        writer = new Thread(() -> {
            while (true) {
                // Each successful connect() releases one permit, so the writer runs its inner loop
                // once per established connection.
                writerRunnable.acquireUninterruptibly();
                
                // sos is read here without the lock; sendInternal checks it again under this
                // before each write.
                while (sos != null) {
                    Queue<byte[]> list;
                    try {
                        synchronized (writeLock) {
                            while (outputBuffer.isEmpty())
                                writeLock.wait();
                            list = outputBuffer;
                            outputBuffer = new LinkedList<>();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt restarts the loop, which rechecks sos before waiting again.
                        continue;
                    }
                    
                    if (list.isEmpty())
                        continue;
                    
                    // Permits go back as soon as the batch leaves the queue, so senders can refill
                    // it while this batch is written.
                    writeAvailable.release(list.size());
                    
                    sendInternal(list);
                }
            }
        });
        writer.setName("driveline-writer");
        writer.setDaemon(true);
        writer.start();
    }
    
    private void connect() throws TransportException {
        // Each failed attempt closes the socket and sleeps connectionTimeout before the next; with
        // zero attempts the loop is skipped and it throws at once.
        int tries = config.reconnectAttempts;
        while (tries-- > 0) {
            try {
                openConnection();
                InputStream tempSis = connection.getInputStream();
                OutputStream tempSos = connection.getOutputStream();
                // The upgrade request is sent before any response is read, and the reply must
                // begin with exactly the bytes of HTTP_RESP.
                tempSos.write(HTTP_HEADER);

                int pos = readFrom(tempSis, HTTP_RESP.length);
                byte[] buf = getReadBuffer();
                for (int i = 0; i < HTTP_RESP.length; i++) {
                    if (buf[pos + i] != HTTP_RESP[i]) {
                        throw new IOException("Invalid response from HTTP endpoint");
                    }
                }

                // state counts how much of \r\n\r\n has matched; it starts at 2 because the status
                // line already ended in \r\n, so a blank line right after it ends the headers. Any
                // other byte resets it: 'U' gives 0, a header's \r\n gives 2, and the blank line's
                // \r\n gives 4.
                int state = 2;
                // At most 65536 header bytes are scanned before the response is rejected.
                int limit = 65536;
                while (state < 4 && limit-- > 0) {
                    pos = readFrom(tempSis, 1);
                    int c = getReadBuffer()[pos];

                    if (c == '\r' && (state & 1) == 0) {
                        state++;
                    } else if (c == '\n' && (state & 1) == 1) {
                        state++;
                    } else {
                        state = 0;
                    }
                }
                
                if (state < 4) {
                    throw new IOException("Invalid response from HTTP endpoint");
                }
                
                // Published only after the handshake, so the writer never sends frames into the
                // HTTP exchange.
                sos = tempSos;
                sis = tempSis;
                
                // Lets the writer start its loop for this connection.
                writerRunnable.release();
                
                return;
            } catch (IOException ignored) {
                // Resets the socket fields and the read buffer, so no bytes from the failed
                // attempt are parsed later.
                closeConnection();
                
                // try again, after some delay
                try {
                    Thread.sleep(config.connectionTimeout.toMillis());
                } catch (InterruptedException e) {
                }
            }
        }
        throw new TransportException("Unable to connect to remote host");
    }
    
    private void openConnection() throws IOException {
        int port = endpoint.getPort();
        if (port == -1) {
            // The default port is 80 only for the exact scheme "ws"; any other scheme, "wss"
            // included, gets 443.
            port = endpoint.getScheme().equals("ws") ? 80 : 443;
        }
        if ("wss".equalsIgnoreCase(endpoint.getScheme())) {
            SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(endpoint.getHost(), port);
            SSLParameters params = sslSocket.getSSLParameters();
            // Makes the TLS handshake check that the server certificate matches the host name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            connection = sslSocket;
            // Disables Nagle's algorithm so small frames go out without waiting for more data.
            connection.setTcpNoDelay(true);
            // Runs the TLS handshake now, so a failure raises IOException inside connect's retry
            // loop rather than on the first write.
            sslSocket.startHandshake();
        } else {
            connection = new Socket(endpoint.getHost(), port);
            connection.setTcpNoDelay(true);
        }
    }
    
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
        connection = null;
        sos = null;
        sis = null;
        // Bytes left from the old connection are discarded so that frame parsing restarts at a
        // frame boundary.
        readAvail = 0;
    }
    
    @Override
    public void run() {
        while (true) {
            // A null connection means a read failed or disconnect ran; this branch then reconnects
            // or exits.
            if (connection == null) {
                try {
                    synchronized (this) {
                        if (endpoint == null)
                            return;
                        // Runs under this, so disconnect waits while attempts and their sleeps are
                        // in progress; after a fully failed round the reader sleeps
                        // pauseBeforeReconnect and tries again, with no limit.
                        connect();
                    }
                    
                    // notify about being connected only after connect() completes
                    delegate.onConnect();
                } catch (TransportException e) {
                    try {
                        Thread.sleep(config.pauseBeforeReconnect.toMillis());
                    } catch (InterruptedException e1) {
                    }
                }
            } else {
                try {
                    // Byte 0 holds FIN (high bit) and the opcode; byte 1 holds the mask bit and a
                    // 7-bit length.
                    int pos = readFrom(sis, 2);
                    byte[] hdr = getReadBuffer();
                    // Masking with 0x7F keeps the three reserved bits in op, so a frame with any
                    // of them set has op above 15 and is never delivered.
                    int op = 0x7F & hdr[pos + 0];
                    boolean fin = hdr[pos + 0] < 0;
                    int len = 0x7F & hdr[pos + 1];
                    boolean mask = hdr[pos + 1] < 0; // whether the data is masked
                    
                    // handle only simple FIN frames
                    if (mask || !fin) {
                        // Fragmented and masked frames end the connection through the catch below.
                        throw new IOException("WebSocket frame invalid");
                    }
                    
                    int headerLength = 0;
                    if (len == 126) { // length is 16 bit
                        headerLength = 2;
                    } else if (len == 127) { // length is 64 bit
                        headerLength = 8;
                    }
                    if (headerLength > 0) {
                        pos = readFrom(sis, headerLength);
                        hdr = getReadBuffer();
                        if (len == 126) {
                            // Big-endian 16-bit length; for example, bytes 0x01 0x2C give 300.
                            len = ((0xFF & hdr[pos + 0]) << 8) | (0xFF & hdr[pos + 1]);
                        } else {
                            // Lengths of 2^31 or more are refused so the value fits in an int.
                            if ((hdr[pos + 0] | hdr[pos + 1] | hdr[pos + 2] | hdr[pos + 3]) != 0 || hdr[pos + 4] < 0) {
                                throw new IOException("WebSocket message length invalid");
                            } else {
                                len = ((0xFF & hdr[pos + 4]) << 24) | ((0xFF & hdr[pos + 5]) << 16)
                                        | ((0xFF & hdr[pos + 6]) << 8) | (0xFF & hdr[pos + 7]);
                            }
                        }
                    }
                    
                    // only text or binary frames may carry more than 125 bytes
                    if (len > 125 && (op < 1 || op > 2)) {
                        throw new IOException("WebSocket frame invalid");
                    }
                    // Caps a frame at 1048576 bytes, which also bounds how far readFrom grows
                    // readBuffer.
                    if (len > 1024*1024) {
                        throw new IOException("WebSocket frame too big " + len + "> 1MB");
                    }
                    
                    // Payloads of other opcodes are read and dropped, so the stream stays aligned
                    // on frame boundaries.
                    int offset = readFrom(sis, len);
                    if (op == 1 || op == 2) {
                        // The slice lives in the shared read buffer, which later reads overwrite
                        // or replace, so the delegate must copy anything it keeps after returning.
                        delegate.onMessage(getReadBuffer(), offset, len);
                    }
                } catch (IOException e) {
                    log.info("connection closed");
                    synchronized (this) {
                        closeConnection();
                    }
                    
                    // Called on the reader thread outside the lock; the next loop pass reconnects
                    // unless disconnect has cleared endpoint.
                    delegate.onDisconnect();
                }
            }
        }
    }
    
    /*
     * Allocate a read buffer.
     */
    private byte[] readBuffer = new byte[65536];
    /**
     * readPos is where unconsumed bytes start in readBuffer, and readAvail is how many there are.
     */
    private int readAvail = 0;
    private int readPos = 0;

    private static final String SDK_USER_AGENT;
    private static final byte[] HTTP_HEADER;
    private static final byte[] HTTP_RESP;

    // Build a SDK_USER_AGENT
    static {
        // Stays "invalid" if the properties resource is missing, since loading a null stream
        // throws the caught NullPointerException.
        String version = "invalid";
        try (InputStream input = SyncTransport.class.getClassLoader().getResourceAsStream("driveline-sdk.properties")) {
            Properties properties = new Properties();
            properties.load(input);
            version = properties.getProperty("version");
        } catch (NullPointerException | IOException e) {
            log.error("cannot load properties", e);
        }
        SDK_USER_AGENT = "driveline/" + version + " java";
        // Fixed upgrade request for path /control that asks for the driveline subprotocol and
        // carries the SDK version in User-Agent.
        HTTP_HEADER = ("GET /control HTTP/1.1\r\n"
         + "Host: driveline.example\r\n"
         + "Upgrade: websocket\r\n"
         + "Connection: Upgrade\r\n"
         + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
         + "Sec-WebSocket-Version: 13\r\n"
         + "Sec-WebSocket-Protocol: driveline\r\n"
         + "User-Agent: " + SDK_USER_AGENT + "\r\n\r\n").getBytes();
        // Only this status line is compared byte for byte; connect skips the header lines after
        // it.
        HTTP_RESP = "HTTP/1.1 101 Switching Protocols\r\n".getBytes();
    }

    private byte[] getReadBuffer() {
        return readBuffer;
    }

    /**
     * Returns the offset in readBuffer where the next length bytes start and marks them consumed.
     * The offset is valid only in the array that getReadBuffer returns afterwards, and only until
     * the next call, because the buffer may be grown or compacted.
     */
    private int readFrom(InputStream sis, int length) throws IOException {
        // Served from bytes already buffered, without touching the socket.
        if (length <= readAvail) {
            int retVal = readPos;
            readAvail -= length;
            readPos += length;
            return retVal;
        }
        // Grows the buffer to exactly length when a request is larger, keeping the pending bytes
        // at the front.
        if (readBuffer.length < length) {
            byte[] newBuf = new byte[length];
            System.arraycopy(readBuffer, readPos, newBuf, 0, readAvail);
            readBuffer = newBuf;
            readPos = 0;
        }
        if (readAvail == 0)
            readPos = 0;
        // Reads at least the missing bytes and, when more are available, as many as fit, which
        // saves later read calls.
        int avail = sis.available();
        if (avail + readAvail > readBuffer.length) {
            avail = readBuffer.length - readAvail;
        } else if (avail + readAvail < length) {
            avail = length - readAvail;
        }
        // Compacts pending bytes to the front when the read would run past the end; for example,
        // readPos 65500 with 10 pending and 90 to read in a 65536 buffer gives 65600, so the 10
        // bytes move to 0.
        if (avail + readPos + readAvail > readBuffer.length) {
            System.arraycopy(readBuffer, readPos, readBuffer, 0, readAvail);
            readPos = 0;
        }
        int retVal = readPos;
        // Loops because read may return fewer bytes than asked; end of stream becomes an
        // IOException, which the reader treats as a disconnect.
        while (avail > 0) {
            int nRead = sis.read(readBuffer, readPos + readAvail, avail);
            if (nRead < 0) {
                throw new IOException("EOF reached");
            }
            readAvail += nRead;
            avail -= nRead;
        }
        readPos += length;
        readAvail -= length;
        return retVal;
    }
}
