package com.meltatia.cfg;

import java.time.Duration;
import java.util.function.Supplier;

import org.springframework.core.env.PropertyResolver;

/**
 * The application's JDBC pool settings, each read anew from the PropertyResolver when asked for,
 * with its default when unset.
 */
public class ApplicationProperties {
	public final Supplier<Integer> JDBC_POOL_MIN_SIZE;
	public final Supplier<Integer> JDBC_POOL_MAX_SIZE;
	public final Supplier<Integer> JDBC_READ_ONLY_POOL_MIN_SIZE;
	public final Supplier<Integer> JDBC_READ_ONLY_POOL_MAX_SIZE;
	public final Supplier<Duration> JDBC_CONNECTION_TIMEOUT;
	public final Supplier<Duration> JDBC_LEAK_DETECTION_TIMEOUT;

	public ApplicationProperties(
			PropertyResolver env) {
		JDBC_POOL_MIN_SIZE = () -> env.getProperty("JDBC_POOL_MIN_SIZE", Integer.class, 1);
		JDBC_POOL_MAX_SIZE = () -> env.getProperty("JDBC_POOL_MAX_SIZE", Integer.class, 10);
		JDBC_READ_ONLY_POOL_MIN_SIZE = () -> env.getProperty("JDBC_READ_ONLY_POOL_MIN_SIZE", Integer.class, 1);
		JDBC_READ_ONLY_POOL_MAX_SIZE = () -> env.getProperty("JDBC_READ_ONLY_POOL_MAX_SIZE", Integer.class, 10);
		JDBC_CONNECTION_TIMEOUT = () -> Duration.parse(env.getProperty("JDBC_CONNECTION_TIMEOUT", "PT30S"));
		JDBC_LEAK_DETECTION_TIMEOUT = () -> Duration.parse(env.getProperty("JDBC_LEAK_DETECTION_TIMEOUT", "PT30S"));
	}
}
