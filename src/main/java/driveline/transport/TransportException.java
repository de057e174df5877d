/*
 * Checked exception with a message, thrown when a transport cannot connect or is already
 * connected.
 */
package driveline.transport;

@SuppressWarnings("serial")
public class TransportException extends Exception {
	public TransportException(String message) {
		super(message);
	}
}
