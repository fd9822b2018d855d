import io.welnetec.redis.AbstractRedis;
import io.welnetec.redis.GlobalJedisPool;
import io.welnetec.redis.GlobalRedisConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.RedisClient;

/**
 * A caller's part: writes key=value pairs into one database through the shared pool, then reads
 * each key back through a RedisClient on the same database. Arguments: DATABASE KEY=VALUE...
 */
public final class Example extends AbstractRedis {
    private final int index;

    private Example(final int index) {
        this.index = index;
    }

    @Override
    protected JedisPool getJedisPool() {
        return GlobalJedisPool.getInstance().getJedisPool();
    }

    @Override
    protected int getIndex() {
        return index;
    }

    public static void main(final String[] arguments) {
        final int database = Integer.parseInt(arguments[0]);
        // Refuses an index outside 0 to 15 before anything is written.
        final GlobalRedisConfig globalRedisConfig = new GlobalRedisConfig(database);
        try (Jedis jedis = new Example(database).getJedis()) {
            for (int position = 1; position < arguments.length; position++) {
                final String[] pair = arguments[position].split("=", 2);
                jedis.set(pair[0], pair[1]);
            }
        }
        try (RedisClient redisClient = globalRedisConfig.getRedisClient()) {
            for (int position = 1; position < arguments.length; position++) {
                final String key = arguments[position].split("=", 2)[0];
                System.out.println(key + "=" + redisClient.get(key));
            }
        }
    }
}
