package driveline.transport;

import java.net.URI;

/**
 * The connect-send-disconnect contract the client uses; a transport reports status and incoming
 * frames through TransportDelegate.
 */
public interface Transport {
    void connect(URI endpoint, TransportConfig config, TransportDelegate delegate) throws TransportException;

    void disconnect() throws TransportException;
    
    /**
     * This method should send data over the transport and
     * return immediately.
     * 
     * @param data the byte array to be sent
     */
    void send(byte[] data) throws TransportException;
    
    /**
     * Passes data to the delegate as if it had arrived from the peer.
     */
    void receive(byte[] data);
    
    boolean isActive();
}
