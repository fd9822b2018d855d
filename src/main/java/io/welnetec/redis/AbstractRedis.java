package io.welnetec.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Gives subclasses connections already switched to their own database index.
 */
public abstract class AbstractRedis {
    protected abstract JedisPool getJedisPool();

    /**
     * Runs select on every borrow because a pooled connection may still point at another database;
     * the caller owns the returned Jedis and closes it to return it.
     */
    protected Jedis getJedis() {
        Jedis jedis = null;
        try {
            jedis = getJedisPool().getResource();
            jedis.select(getIndex());
            return jedis;
        } catch (JedisException jedisException) {
            // A connection whose select failed goes back to the pool, or repeated failures exhaust it.
            if (jedis != null) {
                jedis.close();
            }
            throw new RuntimeException(jedisException);
        }
    }

    protected abstract int getIndex();
}
