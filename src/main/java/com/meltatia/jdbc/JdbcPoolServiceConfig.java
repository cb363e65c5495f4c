/*
 * Holds connection-pool settings and turns them, together with a service binding, into a
 * HikariConfig. The constructor seeds sizes and timeouts from ApplicationProperties and picks
 * either the read-only or the read-write size properties. Setters can override any value
 * afterwards. toHikariConfig reads the fields as they stand when it is called, so any change must
 * come before that call. Settings left null keep HikariCP's own defaults.
 */
package com.meltatia.jdbc;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.H2ServiceInfo;
import com.zaxxer.hikari.HikariConfig;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.service.ServiceConnectorConfig;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.cloud.service.common.RelationalServiceInfo;

public class JdbcPoolServiceConfig implements ServiceConnectorConfig {
	private final Map<String, Object> datasourceProperties = new HashMap<>();
	private boolean autoCommit = false;
	private boolean registerMBeans = true;
	private Integer minPoolSize, maxPoolSize;
	private Duration connectionTimeout, leakDetectionTimeout;

	public JdbcPoolServiceConfig(
			ApplicationProperties props,
			boolean readOnly) {
		final int min = readOnly ? props.JDBC_READ_ONLY_POOL_MIN_SIZE.get() : props.JDBC_POOL_MIN_SIZE.get();
		final int max = readOnly ? props.JDBC_READ_ONLY_POOL_MAX_SIZE.get() : props.JDBC_POOL_MAX_SIZE.get();

		if (readOnly) {
			// Read-only pools run with autoCommit on, and toHikariConfig also shows this in the
			// pool name.
			setAutoCommit(true);
		}

		connectionTimeout = props.JDBC_CONNECTION_TIMEOUT.get();
		leakDetectionTimeout = props.JDBC_LEAK_DETECTION_TIMEOUT.get();

		setMinPoolSize(min);
		setMaxPoolSize(max);
	}

	public void setAutoCommit(
			boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	public void setRegisterMBeans(
			boolean registerMBeans) {
		this.registerMBeans = registerMBeans;
	}
	public void setMinPoolSize(
			Integer minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	public void setMaxPoolSize(
			Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	public void setConnnectionTimeout(
			Duration connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	public void setLeakDetectionTimeout(
			Duration leakDetectionTimeout) {
		this.leakDetectionTimeout = leakDetectionTimeout;
	}
	public void addDatasourceProperty(
			String key,
			Object value) {
		datasourceProperties.put(key, value);
	}

	public HikariConfig toHikariConfig(
			ServiceInfo si) throws IOException {
		final HikariConfig cfg = new HikariConfig();
		// The pool name is the service id plus a suffix, so an id of "orders" gives "orders-pool",
		// or "orders-autocommit-pool" once the autoCommit check below overrides it.
		cfg.setPoolName(String.format("%s-pool", si.getId()));
		cfg.setRegisterMbeans(registerMBeans);
		cfg.setAutoCommit(autoCommit);

		// autoCommit read-only pool
		if (autoCommit) {
			cfg.setPoolName(String.format("%s-autocommit-pool", si.getId()));
		}
		if (minPoolSize != null) {
			cfg.setMinimumIdle(minPoolSize);
		}
		if (maxPoolSize != null) {
			cfg.setMaximumPoolSize(maxPoolSize);
		}
		if (connectionTimeout != null) {
			// Durations are passed as milliseconds, so 30 seconds becomes 30000.
			cfg.setConnectionTimeout(connectionTimeout.toMillis());
		}
		if (leakDetectionTimeout != null) {
			cfg.setLeakDetectionThreshold(leakDetectionTimeout.toMillis());
		}

		// Custom properties are added first, so the PostgreSQL host, port and database name added
		// below replace any entry with the same key.
		for (final Map.Entry<String, Object> entry : datasourceProperties.entrySet()) {
			cfg.addDataSourceProperty(entry.getKey(), entry.getValue());
		}

		if (si instanceof RelationalServiceInfo) {
			final RelationalServiceInfo rsi = (RelationalServiceInfo) si;

			cfg.setUsername(rsi.getUserName());
			cfg.setPassword(rsi.getPassword());

			if (rsi instanceof PostgresqlServiceInfo) {
				// PostgreSQL connects through a data source class given host, port and database
				// name, not through a JDBC URL.
				cfg.setDataSourceClassName("org.postgresql.ds.PGSimpleDataSource");
				cfg.addDataSourceProperty("serverName", rsi.getHost());
				cfg.addDataSourceProperty("portNumber", rsi.getPort());
				cfg.addDataSourceProperty("databaseName", rsi.getPath());
			}
			else {
				cfg.setJdbcUrl(rsi.getJdbcUrl());
			}
		}
		else if (si instanceof H2ServiceInfo) {
			final H2ServiceInfo h2si = (H2ServiceInfo) si;
			cfg.setJdbcUrl(h2si.getJdbcUrl());
		}

		// A binding that is neither relational nor H2 gets no URL and no data source class, only
		// the settings above.
		return cfg;
	}
}
