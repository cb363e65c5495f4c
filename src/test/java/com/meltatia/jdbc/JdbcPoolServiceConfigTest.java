package com.meltatia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.H2ServiceInfo;
import com.zaxxer.hikari.HikariConfig;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.MysqlServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * The pool settings and per-service rules that JdbcPoolServiceConfig puts in a HikariConfig.
 */
class JdbcPoolServiceConfigTest {
	private static final ServiceInfo H2 = new H2ServiceInfo("orders", "jdbc:h2:mem:orders");

	private static ApplicationProperties props(
			Map<String, Object> settings) {
		final StandardEnvironment env = new StandardEnvironment();
		env.getPropertySources().addFirst(new MapPropertySource("test", settings));
		return new ApplicationProperties(env);
	}

	@Test
	void readWriteAndReadOnlyPoolsTakeTheirOwnSettings() throws Exception {
		// @formatter:off
		final ApplicationProperties props = props(Map.of(
				"JDBC_POOL_MIN_SIZE", "2",
				"JDBC_POOL_MAX_SIZE", "7",
				"JDBC_READ_ONLY_POOL_MIN_SIZE", "3",
				"JDBC_READ_ONLY_POOL_MAX_SIZE", "5",
				"JDBC_CONNECTION_TIMEOUT", "PT12S",
				"JDBC_LEAK_DETECTION_TIMEOUT", "PT45S"));
		// @formatter:on
		final HikariConfig rw = new JdbcPoolServiceConfig(props, false).toHikariConfig(H2);
		assertEquals("orders-pool", rw.getPoolName());
		assertFalse(rw.isAutoCommit());
		assertEquals(2, rw.getMinimumIdle());
		assertEquals(7, rw.getMaximumPoolSize());
		assertEquals(12000, rw.getConnectionTimeout());
		assertEquals(45000, rw.getLeakDetectionThreshold());
		assertEquals("jdbc:h2:mem:orders", rw.getJdbcUrl());

		final HikariConfig ro = new JdbcPoolServiceConfig(props, true).toHikariConfig(H2);
		assertEquals("orders-autocommit-pool", ro.getPoolName());
		assertTrue(ro.isAutoCommit());
		assertEquals(3, ro.getMinimumIdle());
		assertEquals(5, ro.getMaximumPoolSize());
	}

	@Test
	void unsetSettingsTakeTheirDefaults() throws Exception {
		final ApplicationProperties props = props(Map.of());
		final HikariConfig rw = new JdbcPoolServiceConfig(props, false).toHikariConfig(H2);
		assertEquals(1, rw.getMinimumIdle());
		assertEquals(10, rw.getMaximumPoolSize());
		assertEquals(30000, rw.getConnectionTimeout());
		final HikariConfig ro = new JdbcPoolServiceConfig(props, true).toHikariConfig(H2);
		assertEquals(1, ro.getMinimumIdle());
		assertEquals(10, ro.getMaximumPoolSize());
	}

	@Test
	void postgresGetsDataSourcePropertiesOtherRelationalServicesTheirUrl() throws Exception {
		final JdbcPoolServiceConfig pool = new JdbcPoolServiceConfig(props(Map.of()), false);
		pool.addDatasourceProperty("serverName", "elsewhere");
		pool.addDatasourceProperty("sslmode", "disable");

		final HikariConfig pg = pool.toHikariConfig(new PostgresqlServiceInfo("pg", "postgres://app:secret@db.example:5433/orders"));
		final Properties dsProps = pg.getDataSourceProperties();
		assertEquals("org.postgresql.ds.PGSimpleDataSource", pg.getDataSourceClassName());
		assertEquals("db.example", dsProps.get("serverName"));
		assertEquals(5433, dsProps.get("portNumber"));
		assertEquals("orders", dsProps.get("databaseName"));
		assertEquals("disable", dsProps.get("sslmode"));
		assertEquals("app", pg.getUsername());
		assertEquals("secret", pg.getPassword());

		final MysqlServiceInfo mysql = new MysqlServiceInfo("my", "mysql://app:secret@db.example:3306/orders");
		final HikariConfig my = pool.toHikariConfig(mysql);
		assertEquals(mysql.getJdbcUrl(), my.getJdbcUrl());
		assertTrue(my.getJdbcUrl().startsWith("jdbc:mysql://db.example:3306/orders"));
		assertEquals("app", my.getUsername());
	}
}
