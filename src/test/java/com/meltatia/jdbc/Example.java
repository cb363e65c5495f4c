package com.meltatia.jdbc;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.H2ServiceInfo;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Runs one query through the factory bean: a service URL (postgres://… or jdbc:h2:…), then the
 * SQL; prints the pool's name and the first column of each row.
 */
public class Example {
	public static void main(
			String[] args) throws Exception {
		final ServiceInfo si = args[0].startsWith("jdbc:h2:") ? new H2ServiceInfo("example", args[0]) : new PostgresqlServiceInfo("example", args[0]);
		try (GenericApplicationContext ctx = new GenericApplicationContext()) {
			ctx.registerBean(ApplicationProperties.class, ctx.getEnvironment());
			ctx.registerBean(SimpleMeterRegistry.class);
			ctx.registerBean(HikariDataSourceFactoryBean.class, () -> new HikariDataSourceFactoryBean(ctx.getBean(ApplicationProperties.class), ctx.getBean(SimpleMeterRegistry.class), si));
			ctx.refresh();
			final HikariDataSource ds = ctx.getBean(HikariDataSource.class);
			System.out.println(ds.getPoolName());
			try (Connection c = ds.getConnection();
					Statement st = c.createStatement();
					ResultSet rs = st.executeQuery(args[1])) {
				while (rs.next()) {
					System.out.println(rs.getString(1));
				}
			}
		}
	}
}
