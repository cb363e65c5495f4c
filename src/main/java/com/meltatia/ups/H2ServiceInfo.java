package com.meltatia.ups;

import org.springframework.cloud.service.BaseServiceInfo;

/**
 * An H2 database service, reached through its JDBC URL.
 */
public class H2ServiceInfo extends BaseServiceInfo {
	private final String jdbcUrl;

	// @formatter:off
	public H2ServiceInfo(
			String id,
			String jdbcUrl) {
		super(id);
		this.jdbcUrl = jdbcUrl;
	}
	// @formatter:on

	public String getJdbcUrl() {
		return jdbcUrl;
	}
}
