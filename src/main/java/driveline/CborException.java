/*
 * Signals a malformed CBOR message as a kind of DrivelineException.
 */
package driveline;

public class CborException extends DrivelineException {

  CborException(String message) {
    super(message);
  }
}
