/*
 * Builds a HikariCP connection pool for a Spring Cloud service binding. create turns the binding
 * and a JdbcPoolServiceConfig into a HikariConfig, attaches whichever metrics and health-check
 * registries the constructor received, and opens the pool. The no-argument constructor leaves both
 * registries null, so a pool built that way gets neither.
 */
package com.meltatia.jdbc;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.service.AbstractServiceConnectorCreator;
import org.springframework.cloud.service.ServiceConnectorConfig;
import org.springframework.cloud.service.ServiceInfo;

public class DatasourceCreator extends AbstractServiceConnectorCreator<DataSource, ServiceInfo> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Stays null unless a constructor supplies it, and the two constructors that take registries
	 * reject null.
	 */
	private MeterRegistry metricRegistry;
	private HealthCheckRegistry healthCheckRegistry;

	public DatasourceCreator() {
	}

	public DatasourceCreator(
			MeterRegistry metricRegistry) {
		this.metricRegistry = Objects.requireNonNull(metricRegistry);
	}

	// @formatter:off
	public DatasourceCreator(
			MeterRegistry metricRegistry,
			HealthCheckRegistry healthCheckRegistry) {
		this.metricRegistry = Objects.requireNonNull(metricRegistry);
		this.healthCheckRegistry = Objects.requireNonNull(healthCheckRegistry);
	}
	// @formatter:on

	@Override
	public HikariDataSource create(
			ServiceInfo serviceInfo,
			ServiceConnectorConfig serviceConnectorConfig) {
		try {
			// The connector config must be a JdbcPoolServiceConfig, and any other
			// ServiceConnectorConfig fails here with ClassCastException.
			final JdbcPoolServiceConfig pool = (JdbcPoolServiceConfig) serviceConnectorConfig;
			final HikariConfig cfg = pool.toHikariConfig(serviceInfo);

			if (Objects.nonNull(metricRegistry)) {
				cfg.setMetricRegistry(metricRegistry);
			}
			if (Objects.nonNull(healthCheckRegistry)) {
				cfg.setHealthCheckRegistry(healthCheckRegistry);
			}

			logger.info("creating JDBC connection pool: {}", pool);

			// Building a HikariDataSource from a config starts the pool at once rather than on the
			// first getConnection.
			return new HikariDataSource(cfg);
		}
		catch (final IOException err) {
			// wrapAndThrow always throws, the return only satisfies the compiler
			return ExceptionUtils.wrapAndThrow(err);
		}
	}
}
