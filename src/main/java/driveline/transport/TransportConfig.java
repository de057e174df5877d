/*
 * Fluent settings for SyncTransport: each with method sets one field on this same instance and
 * returns it, and the transport reads the package-private fields directly. SyncTransport uses
 * connectionTimeout as the sleep after a failed attempt, not as a socket timeout.
 */
package driveline.transport;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

public class TransportConfig {
	/**
	 * Tries per connect() round; zero or less makes connect fail at once without opening a socket.
	 */
	int reconnectAttempts;
	Duration pauseBeforeReconnect;
	Duration connectionTimeout;
	Duration readTimeout;
	
	/**
	 * Defaults are 10 attempts, a 400 ms sleep after each failed attempt and a 100 ms pause
	 * between failed rounds, so a fully failed round waits about 10 × 400 ms = 4 s plus connect
	 * time.
	 */
	public static TransportConfig getDefault() {
		return new TransportConfig()
				.withReconnectAttempts(10)
				.withReadTimeout(1, ChronoUnit.SECONDS)
				.withPauseBeforeReconnectAttempts(100, ChronoUnit.MILLIS)
				.withConnectionTimeout(400, ChronoUnit.MILLIS);
	}
	
	public TransportConfig withReconnectAttempts(int attempts) {
		this.reconnectAttempts = attempts;
		return this;
	}
	
	public TransportConfig withReadTimeout(long value, TemporalUnit unit) {
		return withReadTimeout(Duration.of(value, unit));
	}
	
	public TransportConfig withReadTimeout(Duration value) {
		this.readTimeout = value;
		return this;
	}
	
	public TransportConfig withPauseBeforeReconnectAttempts(long value, TemporalUnit unit) {
		return withPauseBeforeReconnectAttempts(Duration.of(value, unit));
	}
	
	public TransportConfig withPauseBeforeReconnectAttempts(Duration value) {
		this.pauseBeforeReconnect = value;
		return this;
	}
	
	public TransportConfig withConnectionTimeout(long value, TemporalUnit unit) {
		return withConnectionTimeout(Duration.of(value, unit));
	}
	
	public TransportConfig withConnectionTimeout(Duration value) {
		this.connectionTimeout = value;
		return this;
	}
}
