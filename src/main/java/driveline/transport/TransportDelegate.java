/*
 * Callbacks a transport uses to report messages and connection changes.
 */
package driveline.transport;

public interface TransportDelegate {
	void onMessage(byte[] data, int offset, int length);
	void onConnect();
	void onDisconnect();
	void onError(String error);
}
