/*
 * Exposes a HikariCP pool as a Spring factory bean. createInstance has DatasourceCreator build the
 * pool from the stored binding and pool config, then binds database metrics to the meter registry,
 * but only for PostgreSQL bindings. destroyInstance closes the pool and logs how long closing
 * took. AbstractFactoryBean drives both calls, creating the instance when the bean initialises and
 * destroying it on shutdown.
 */
package com.meltatia.jdbc;

import com.meltatia.cfg.ApplicationProperties;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.db.PostgreSQLDatabaseMetrics;

import java.util.Objects;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;

public class HikariDataSourceFactoryBean extends AbstractFactoryBean<HikariDataSource> {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final ServiceInfo appInfo;
	private final MeterRegistry meterRegistry;
	private final JdbcPoolServiceConfig jdbcCfg;

	// @formatter:off
	public HikariDataSourceFactoryBean(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			ServiceInfo appInfo) {
		// Null is accepted here, but createInstance passes this to DatasourceCreator, whose
		// constructor rejects null, so a registry must be present before the pool is built.
		this.meterRegistry = meterRegistry;
		this.appInfo = Objects.requireNonNull(appInfo);
		// readOnly false selects the read-write pool sizes and leaves autoCommit off.
		this.jdbcCfg = new JdbcPoolServiceConfig(props, false);
	}
	// @formatter:on

	// @formatter:off
	public HikariDataSourceFactoryBean(
			ServiceInfo appInfo,
			MeterRegistry meterRegistry,
			JdbcPoolServiceConfig jdbcCfg) {
		this.meterRegistry = meterRegistry;
		this.appInfo = Objects.requireNonNull(appInfo);
		this.jdbcCfg = Objects.requireNonNull(jdbcCfg);
	}
	// @formatter:on

	@Override
	public Class<?> getObjectType() {
		return HikariDataSource.class;
	}
	@Override
	protected HikariDataSource createInstance() throws Exception {
		final HikariDataSource db = new DatasourceCreator(meterRegistry).create(appInfo, jdbcCfg);

		if (appInfo instanceof PostgresqlServiceInfo) {
			final PostgresqlServiceInfo psi = (PostgresqlServiceInfo) appInfo;
			// The metrics use the binding's path as the database name, which is the same value the
			// pool config uses as databaseName.
			new PostgreSQLDatabaseMetrics(db, psi.getPath()).bindTo(meterRegistry);
		}
		return db;
	}
	@Override
	protected void destroyInstance(HikariDataSource instance) throws Exception {
		if (instance != null) {
			final StopWatch stopWatch = StopWatch.createStarted();
			log.info("about to close JDBC pool now ...");
			instance.close();
			stopWatch.stop();
			log.info("closed JDBC pool in {}", stopWatch);
		}
	}
}
