package com.meltatia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.cfg.ApplicationProperties;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The factory bean in a Spring context against the PostgreSQL that POSTGRES_URL points at.
 */
class HikariDataSourceFactoryBeanTest {
	@Test
	void contextStartsAndClosesPostgresPool() throws Exception {
		final String url = Objects.requireNonNullElse(System.getenv("POSTGRES_URL"), "postgres://postgres@localhost:5432/test");
		final PostgresqlServiceInfo psi = new PostgresqlServiceInfo("pg", url);
		final SimpleMeterRegistry meters = new SimpleMeterRegistry();
		final HikariDataSource ds;
		try (GenericApplicationContext ctx = new GenericApplicationContext()) {
			final ApplicationProperties props = new ApplicationProperties(ctx.getEnvironment());
			ctx.registerBean(HikariDataSourceFactoryBean.class, () -> new HikariDataSourceFactoryBean(props, meters, psi));
			ctx.refresh();
			ds = (HikariDataSource) ctx.getBean(DataSource.class);
			try (Connection c = ds.getConnection();
					PreparedStatement ps = c.prepareStatement("select cast(? as int) * 6")) {
				assertFalse(c.getAutoCommit());
				ps.setInt(1, 7);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(42, rs.getInt(1));
				}
			}
			assertNotNull(meters.find("postgres.size").tag("database", psi.getPath()).gauge());
		}
		assertTrue(ds.isClosed());
	}
}
