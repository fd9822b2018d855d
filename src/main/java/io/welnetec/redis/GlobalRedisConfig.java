/*
 * Reads every Redis setting from variables whose names start with REDIS_.
 */
package io.welnetec.redis;

public final class GlobalRedisConfig extends AbstractRedisConfig {

	public GlobalRedisConfig(final int database) {
		super(database);
	}

	@Override
	protected String getVariablePrefix() {
		return "REDIS";
	}

}
