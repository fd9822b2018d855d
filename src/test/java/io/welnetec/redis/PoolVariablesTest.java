/*
 * Checks, on a live server, the settings read by a pool and a client config whose prefix is TEST.
 * Before each test REDIS_HOST, and REDIS_PORT when it exists, are copied into TEST_HOST and
 * TEST_PORT system properties, which PrioritizedVariables reads ahead of the environment. After
 * each test every TEST_ property is removed, so each test adds only the variables it exercises.
 */
package io.welnetec.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.welnetec.variable.PrioritizedVariables;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The credentials and pool variables, read under the prefix TEST and pointed at the REDIS server.
 */
class PoolVariablesTest {

    /**
     * A pool of the library's own kind, reading TEST_* variables.
     */
    static final class TestJedisPool extends AbstractJedisPool {
        @Override
        protected String getVariablePrefix() {
            return "TEST";
        }
    }

    /**
     * A client config of the library's own kind, reading TEST_* variables.
     */
    static final class TestRedisConfig extends AbstractRedisConfig {
        TestRedisConfig() {
            // Database 0 only satisfies the constructor; these tests read just the pool settings.
            super(0);
        }

        @Override
        protected String getVariablePrefix() {
            return "TEST";
        }
    }

    @BeforeEach
    void pointAtServer() {
        final PrioritizedVariables variables = PrioritizedVariables.getInstance();
        // getString throws when REDIS_HOST is unset, so every test fails in setup without it; an
        // absent port leaves TEST_PORT unset.
        System.setProperty("TEST_HOST", variables.getString("REDIS_HOST"));
        if (variables.exists("REDIS_PORT")) {
            System.setProperty("TEST_PORT", variables.getString("REDIS_PORT"));
        }
    }

    @AfterEach
    void clearVariables() {
        // Also clears credentials and pool settings, so no test sees what an earlier one set.
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("TEST_"))
                .forEach(System::clearProperty);
    }

    @Test
    void credentialsAreUsedOnlyAsAPair() {
        // A username alone, with no password, still connects as the default user.
        System.setProperty("TEST_USERNAME", "pooluser");
        try (JedisPool jedisPool = new TestJedisPool().getJedisPool(); Jedis jedis = jedisPool.getResource()) {
            assertEquals("default", jedis.aclWhoAmI());
        }

        try (Jedis jedis = GlobalJedisPool.getInstance().getJedisPool().getResource()) {
            // Made through the shared pool, with password poolsecret and access to every command
            // and key.
            jedis.aclSetUser("pooluser", "reset", "on", ">poolsecret", "+@all", "~*");
        }
        System.setProperty("TEST_PASSWORD", "poolsecret");
        try (JedisPool jedisPool = new TestJedisPool().getJedisPool(); Jedis jedis = jedisPool.getResource()) {
            assertEquals("pooluser", jedis.aclWhoAmI());
        } finally {
            // Runs even when the assertion fails, so reruns start without the user.
            try (Jedis jedis = GlobalJedisPool.getInstance().getJedisPool().getResource()) {
                jedis.aclDelUser("pooluser");
            }
        }
    }

    @Test
    void setPoolVariablesReachThePoolsAndAbsentOnesLeaveTheDefaults() {
        System.setProperty("TEST_MAXIMUM_TOTAL_CONNECTIONS", "3");
        System.setProperty("TEST_TEST_ON_BORROW", "true");
        System.setProperty("TEST_MAXIMUM_WAIT_DURATION", "1500");

        try (JedisPool jedisPool = new TestJedisPool().getJedisPool()) {
            assertEquals(3, jedisPool.getMaxTotal());
            assertTrue(jedisPool.getTestOnBorrow());
            assertEquals(Duration.ofMillis(1500), jedisPool.getMaxWaitDuration());
            // Max idle was not set, so it must keep the commons-pool default.
            assertEquals(GenericObjectPoolConfig.DEFAULT_MAX_IDLE, jedisPool.getMaxIdle());
        }

        final ConnectionPoolConfig connectionPoolConfig = new TestRedisConfig().getConnectionPoolConfig();
        assertEquals(3, connectionPoolConfig.getMaxTotal());
        assertTrue(connectionPoolConfig.getTestOnBorrow());
        assertEquals(Duration.ofMillis(1500), connectionPoolConfig.getMaxWaitDuration());
        // The unset value is compared with that of a freshly built ConnectionPoolConfig.
        assertEquals(new ConnectionPoolConfig().getMaxIdle(), connectionPoolConfig.getMaxIdle());
    }

    @Test
    void failedSelectReturnsTheConnectionToThePool() {
        // One connection and no waiting: had the failed select kept that connection borrowed, the
        // next getJedis would fail at once, so the second borrow succeeding shows it was returned.
        System.setProperty("TEST_MAXIMUM_TOTAL_CONNECTIONS", "1");
        System.setProperty("TEST_BLOCK_WHEN_EXHAUSTED", "false");
        try (JedisPool jedisPool = new TestJedisPool().getJedisPool()) {
            // The server has databases 0 to 15, so selecting 16 fails on the pool's only connection.
            assertThrows(RuntimeException.class, () -> new RedisJobsTest.IndexedRedis(jedisPool, 16).getJedis());
            try (Jedis jedis = new RedisJobsTest.IndexedRedis(jedisPool, 1).getJedis()) {
                assertEquals(1, jedis.getDB());
            }
        }
    }
}
