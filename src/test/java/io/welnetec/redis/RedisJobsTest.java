/*
 * Exercises AbstractRedis subclasses and GlobalRedisConfig against the server named by REDIS_HOST
 * and REDIS_PORT. Each test writes a key unique to its instance, reads it back in its own database
 * and finds it absent in another, so the assertions check which database a connection works in.
 * The last test checks the accepted index range and the messages for refused indexes.
 */
package io.welnetec.redis;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * The library's jobs against the server named by REDIS_HOST and REDIS_PORT.
 */
class RedisJobsTest {
    /**
     * Differs between test instances and runs, so no key left by an earlier run affects the null
     * checks.
     */
    private final String key = "key-" + System.nanoTime();

    /**
     * A caller's subclass, on the shared pool unless another is given.
     */
    static final class IndexedRedis extends AbstractRedis {
        private final JedisPool jedisPool;
        private final int index;

        IndexedRedis(final int index) {
            // The second constructor lets PoolVariablesTest pass a pool of its own.
            this(GlobalJedisPool.getInstance().getJedisPool(), index);
        }

        IndexedRedis(final JedisPool jedisPool, final int index) {
            this.jedisPool = jedisPool;
            this.index = index;
        }

        @Override
        protected JedisPool getJedisPool() {
            return jedisPool;
        }

        @Override
        protected int getIndex() {
            return index;
        }
    }

    @Test
    void sharedPoolLendsConnectionsOnTheSubclassDatabase() {
        try (Jedis jedis = new IndexedRedis(3).getJedis()) {
            jedis.set(key, "three");
        }
        try (Jedis jedis = new IndexedRedis(3).getJedis()) {
            assertEquals("three", jedis.get(key));
        }
        // A borrow for database 4 misses the key written on database 3 of the same pool.
        try (Jedis jedis = new IndexedRedis(4).getJedis()) {
            assertNull(jedis.get(key));
        }
    }

    @Test
    void redisClientWorksInItsDatabaseAndRereadsTheVariables() {
        final GlobalRedisConfig globalRedisConfig = new GlobalRedisConfig(5);
        try (RedisClient redisClient = globalRedisConfig.getRedisClient()) {
            redisClient.set(key, "five");
            assertEquals("five", redisClient.get(key));
        }
        // The key the RedisClient wrote is seen by a pooled connection on database 5 only.
        try (Jedis jedis = new IndexedRedis(5).getJedis()) {
            assertEquals("five", jedis.get(key));
        }
        try (Jedis jedis = new IndexedRedis(0).getJedis()) {
            assertNull(jedis.get(key));
        }

        // Nothing listens on port 1, so a client that reads the changed variable cannot connect.
        System.setProperty("REDIS_PORT", "1");
        try {
            // The config was built before REDIS_PORT was changed, so this failure shows
            // getRedisClient reads the port at each call.
            assertThrows(JedisConnectionException.class, () -> {
                try (RedisClient redisClient = globalRedisConfig.getRedisClient()) {
                    redisClient.get(key);
                }
            });
        } finally {
            // Cleared in finally so the bad port does not reach later tests.
            System.clearProperty("REDIS_PORT");
        }
    }

    @Test
    void databaseOutsideZeroToFifteenIsRefused() {
        assertDoesNotThrow(() -> new GlobalRedisConfig(0));
        assertDoesNotThrow(() -> new GlobalRedisConfig(15));
        // These follow the IntegerValidator message format for argument database.
        assertEquals("argument database must be at least 0, but is -1",
                assertThrows(IllegalArgumentException.class, () -> new GlobalRedisConfig(-1)).getMessage());
        assertEquals("argument database must be at most 15, but is 16",
                assertThrows(IllegalArgumentException.class, () -> new GlobalRedisConfig(16)).getMessage());
    }
}
