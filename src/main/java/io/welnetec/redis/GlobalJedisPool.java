/*
 * Holds the one shared pool, created when the class initializes, and reads settings named with the
 * REDIS prefix, such as REDIS_HOST.
 */
package io.welnetec.redis;

public final class GlobalJedisPool extends AbstractJedisPool {
    private static final GlobalJedisPool INSTANCE = new GlobalJedisPool();

    private GlobalJedisPool() {

    }

    public static GlobalJedisPool getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getVariablePrefix() {
        return "REDIS";
    }
}
