package com.meltatia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.H2ServiceInfo;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.ServiceConnectorConfig;
import org.springframework.core.env.StandardEnvironment;

/**
 * DatasourceCreator starting a real H2 pool with metrics and a health check.
 */
class DatasourceCreatorTest {
	private final ApplicationProperties props = new ApplicationProperties(new StandardEnvironment());

	@Test
	void startsWorkingPoolWithMetricsAndHealthCheck() throws Exception {
		final SimpleMeterRegistry meters = new SimpleMeterRegistry();
		final HealthCheckRegistry health = new HealthCheckRegistry();
		final DatasourceCreator creator = new DatasourceCreator(meters, health);
		try (HikariDataSource ds = creator.create(new H2ServiceInfo("h2", "jdbc:h2:mem:creator"), new JdbcPoolServiceConfig(props, true));
				Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("select cast(? as int) * 6")) {
			ps.setInt(1, 7);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(42, rs.getInt(1));
			}
			assertNotNull(meters.find("hikaricp.connections").tag("pool", "h2-autocommit-pool").gauge());
			assertTrue(health.runHealthCheck("h2-autocommit-pool.pool.ConnectivityCheck").isHealthy());
		}
	}

	@Test
	void rejectsConnectorConfigOfAnotherType() {
		final ServiceConnectorConfig other = new ServiceConnectorConfig() {
		};
		assertThrows(ClassCastException.class, () -> new DatasourceCreator().create(new H2ServiceInfo("h2", "jdbc:h2:mem:other"), other));
	}
}
