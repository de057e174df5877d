package driveline;

import java.io.IOException;

/**
 * {@link DrivelineClient} operation error.
 */
@SuppressWarnings("serial")
public class DrivelineException extends IOException {
  private static final String ERR_INVALID_SERVER_MESSAGE = "invalid server message";
  private static final String ERR_CONNECTION_LOST = "connection lost";
  private static final String ERR_SERVER = "server failed: ";

  /**
   * Creates a new exception.
   * 
   * @param message Error message
   */
  public DrivelineException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   * 
   * @param message Error message
   * @param cause   Cause of this error
   */
  public DrivelineException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new exception.
   * 
   * @param cause Cause of this error
   */
  public DrivelineException(Throwable cause) {
    super(cause);
  }

  static DrivelineException invalidServerMessage() {
    return new DrivelineException(ERR_INVALID_SERVER_MESSAGE);
  }

  static DrivelineException connectionLost() {
    return new DrivelineException(ERR_CONNECTION_LOST);
  }

  /**
   * The server text is appended, for example "server failed: " plus the message.
   */
  static DrivelineException serverError(String error) {
    return new DrivelineException(ERR_SERVER + error);
  }
}
