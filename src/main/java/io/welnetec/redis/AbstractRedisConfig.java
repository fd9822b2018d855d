/*
 * Builds a Jedis RedisClient from named variables looked up through PrioritizedVariables, with the
 * lookup prefix supplied by each subclass. getRedisClient gathers four parts (address, client
 * settings, pool settings and a client-side cache) from the protected getters and passes them to
 * RedisClient's builder. The only state is the database index fixed at construction. Variables are
 * read again on every getRedisClient call, so changed values apply only to clients built
 * afterwards.
 */
package io.welnetec.redis;

import io.welnetec.validator.IntegerValidator;
import io.welnetec.validator.Nouns;
import io.welnetec.variable.PrioritizedVariables;

import java.time.Duration;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.RedisProtocol;
import redis.clients.jedis.csc.CacheConfig;

abstract class AbstractRedisConfig {
    
    /**
     * Each constant names one setting; getVariable appends the constant's name to the subclass
     * prefix to form the key that is looked up.
     */
    private enum Variable {
        BLOCK_WHEN_EXHAUSTED, DURATION_BETWEEN_EVICTION_RUNS, HOST, LIFO, MAXIMUM_IDLE_CONNECTIONS, MAXIMUM_TOTAL_CONNECTIONS, MAXIMUM_WAIT_DURATION, MINIMUM_EVICTABLE_IDLE_DURATION, MINIMUM_IDLE_CONNECTIONS, NUMBER_TESTS_PER_EVICTION_RUN, PASSWORD, PORT, TEST_ON_BORROW, TEST_ON_CREATE, TEST_ON_RETURN, TEST_WHILE_IDLE, USERNAME
    }

    /**
     * Database index sent to the server in the client settings, held within 0 to 15 by the
     * constructor.
     */
    private final int database;

    protected AbstractRedisConfig(final int database) {
        // An index outside 0 to 15 fails validation here, before the field is set, so no instance
        // ever holds such an index.
        IntegerValidator.the(Nouns.ARGUMENT, "database", database).minimum(0).maximum(15).validate();
        this.database = database;
    }

    protected final CacheConfig getCacheConfig() {
        // Client-side cache bounded to 10000 entries; it is the same for every subclass and reads
        // no variables.
        return CacheConfig.builder().maxSize(10000).build();
    }

    /**
     * Starts from a fresh pool config and overrides a setting only when its variable exists, so
     * any absent variable leaves that pool default unchanged.
     */
    protected final ConnectionPoolConfig getConnectionPoolConfig() {
        final ConnectionPoolConfig connectionPoolConfig = new ConnectionPoolConfig();
        
        String variable = getVariable(Variable.BLOCK_WHEN_EXHAUSTED);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final boolean blockWhenExhausted = PrioritizedVariables.getInstance().getBoolean(variable);
            connectionPoolConfig.setBlockWhenExhausted(blockWhenExhausted);
        }
        
        // Durations are read as whole milliseconds, so a value of 5000 becomes
        // Duration.ofMillis(5000), which is five seconds between eviction runs.
        variable = getVariable(Variable.DURATION_BETWEEN_EVICTION_RUNS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int milliseconds = PrioritizedVariables.getInstance().getInt(variable);
            final Duration duration = Duration.ofMillis(milliseconds);
            connectionPoolConfig.setTimeBetweenEvictionRuns(duration);
        }
        
        variable = getVariable(Variable.LIFO);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final boolean lifo = PrioritizedVariables.getInstance().getBoolean(variable);
            connectionPoolConfig.setLifo(lifo);
        }
        
        variable = getVariable(Variable.MAXIMUM_IDLE_CONNECTIONS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int maximumIdleConnections = PrioritizedVariables.getInstance().getInt(variable);
            connectionPoolConfig.setMaxIdle(maximumIdleConnections);
        }
        
        // Caps the total number of pooled connections; maximum idle and minimum idle are set on
        // their own, each from its own variable.
        variable = getVariable(Variable.MAXIMUM_TOTAL_CONNECTIONS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int maximumTotalConnections = PrioritizedVariables.getInstance().getInt(variable);
            connectionPoolConfig.setMaxTotal(maximumTotalConnections);
        }
        
        // Milliseconds, as above: the longest a borrow waits for a connection when the pool is
        // exhausted and blocking is on.
        variable = getVariable(Variable.MAXIMUM_WAIT_DURATION);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int milliseconds = PrioritizedVariables.getInstance().getInt(variable);
            final Duration duration = Duration.ofMillis(milliseconds);
            connectionPoolConfig.setMaxWait(duration);
        }
        
        variable = getVariable(Variable.MINIMUM_EVICTABLE_IDLE_DURATION);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int milliseconds = PrioritizedVariables.getInstance().getInt(variable);
            final Duration duration = Duration.ofMillis(milliseconds);
            connectionPoolConfig.setMinEvictableIdleDuration(duration);
        }
        
        variable = getVariable(Variable.MINIMUM_IDLE_CONNECTIONS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int minimumIdleConnections = PrioritizedVariables.getInstance().getInt(variable);
            connectionPoolConfig.setMinIdle(minimumIdleConnections);
        }
        
        variable = getVariable(Variable.NUMBER_TESTS_PER_EVICTION_RUN);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final int numberTestsPerEvictionRun = PrioritizedVariables.getInstance().getInt(variable);
            connectionPoolConfig.setNumTestsPerEvictionRun(numberTestsPerEvictionRun);
        }
        
        variable = getVariable(Variable.TEST_ON_BORROW);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final boolean testOnBorrow = PrioritizedVariables.getInstance().getBoolean(variable);
            connectionPoolConfig.setTestOnBorrow(testOnBorrow);
        }
        
        variable = getVariable(Variable.TEST_ON_CREATE);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final boolean testOnCreate = PrioritizedVariables.getInstance().getBoolean(variable);
            connectionPoolConfig.setTestOnCreate(testOnCreate);
        }
        
        variable = getVariable(Variable.TEST_ON_RETURN);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final boolean testOnReturn = PrioritizedVariables.getInstance().getBoolean(variable);
            connectionPoolConfig.setTestOnReturn(testOnReturn);
        }
        
        variable = getVariable(Variable.TEST_WHILE_IDLE);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            final boolean testWhileIdle = PrioritizedVariables.getInstance().getBoolean(variable);
            connectionPoolConfig.setTestWhileIdle(testWhileIdle);
        }
        
        return connectionPoolConfig;
    }

    protected final HostAndPort getHostAndPort() {
        // Host has no existence check or fallback, so its variable is expected to be set.
        String variable = getVariable(Variable.HOST);
        final String host = PrioritizedVariables.getInstance().getString(variable);

        variable = getVariable(Variable.PORT);
        // With no port variable, the standard Redis port from Protocol is used.
        final int port = PrioritizedVariables.getInstance().exists(variable) ? PrioritizedVariables.getInstance().getInt(variable) : Protocol.DEFAULT_PORT;

        return new HostAndPort(host, port);
    }

    protected final JedisClientConfig getJedisClientConfig() {
        final DefaultJedisClientConfig.Builder defaultJedisClientConfigBuilder = DefaultJedisClientConfig.builder();

        String variable = getVariable(Variable.USERNAME);
        // An absent variable yields null, so user and password are applied only when configured.
        final String username = PrioritizedVariables.getInstance().exists(variable) ? PrioritizedVariables.getInstance().getString(variable) : null;
        if (username != null) {
            defaultJedisClientConfigBuilder.user(username);
        }

        variable = getVariable(Variable.PASSWORD);
        final String password = PrioritizedVariables.getInstance().exists(variable) ? PrioritizedVariables.getInstance().getString(variable) : null;
        if (password != null) {
            defaultJedisClientConfigBuilder.password(password);
        }

        // Selects the database index checked in the constructor.
        defaultJedisClientConfigBuilder.database(database);
        // RESP3 is set on every config, since Jedis client-side caching, configured through
        // getCacheConfig, works only over RESP3.
        defaultJedisClientConfigBuilder.protocol(RedisProtocol.RESP3);

        return defaultJedisClientConfigBuilder.build();
    }

    /**
     * Each call builds a new client from freshly read variables rather than reusing one, so the
     * caller owns every client it receives.
     */
    public final RedisClient getRedisClient() {
        final HostAndPort hostAndPort = getHostAndPort();
        final JedisClientConfig jedisClientConfig = getJedisClientConfig();
        final CacheConfig cacheConfig = getCacheConfig();
        final ConnectionPoolConfig connectionPoolConfig = getConnectionPoolConfig();
        return RedisClient.builder()
                .hostAndPort(hostAndPort)
                .poolConfig(connectionPoolConfig)
                .clientConfig(jedisClientConfig)
                .cacheConfig(cacheConfig)
                .build();
    }

    private String getVariable(final Variable variable) {
        // For a prefix of REDIS and the constant HOST, this gives the key REDIS_HOST.
        return getVariablePrefix() + "_" + variable.name();
    }

    /**
     * Must return the same value on every call, since all keys are built from it.
     */
    protected abstract String getVariablePrefix();

}
