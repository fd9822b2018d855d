/*
 * Builds one Jedis connection pool per instance from named settings looked up in
 * PrioritizedVariables. The constructor reads host, port and optional credentials, and calls
 * getGenericObjectPoolConfig for the pool tuning. Every lookup name comes from getVariable, which
 * joins the subclass prefix to an enum constant. A subclass supplies only that prefix, and callers
 * take the finished pool from getJedisPool.
 */
package io.welnetec.redis;

import io.welnetec.variable.PrioritizedVariables;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

abstract class AbstractJedisPool {
    /**
     * Assigned once in the constructor and never reassigned, so every getJedisPool call returns
     * the same pool.
     */
    private final JedisPool jedisPool;

    /**
     * Each constant name becomes the suffix of a lookup name, so renaming a constant changes which
     * setting is read.
     */
    private enum Variable {
        BLOCK_WHEN_EXHAUSTED,
        DURATION_BETWEEN_EVICTION_RUNS,
        HOST,
        LIFO,
        MAXIMUM_IDLE_CONNECTIONS,
        MAXIMUM_TOTAL_CONNECTIONS,
        MAXIMUM_WAIT_DURATION,
        MINIMUM_EVICTABLE_IDLE_DURATION,
        MINIMUM_IDLE_CONNECTIONS,
        NUMBER_TESTS_PER_EVICTION_RUN,
        PASSWORD,
        PORT,
        TEST_ON_BORROW,
        TEST_ON_CREATE,
        TEST_ON_RETURN,
        TEST_WHILE_IDLE,
        USERNAME
    }

    /**
     * Calls getVariablePrefix while the superclass is still being constructed, so a subclass
     * prefix must not depend on the subclass's own instance fields, which are not yet assigned at
     * that point.
     */
    protected AbstractJedisPool() {
        var genericObjectPoolConfig = getGenericObjectPoolConfig();
        var variable = getVariable(Variable.HOST);
        var host = PrioritizedVariables.getInstance().getString(variable);
        variable = getVariable(Variable.PORT);
        // When no port setting exists, Protocol.DEFAULT_PORT is used instead.
        var port = PrioritizedVariables.getInstance().exists(variable) ? PrioritizedVariables.getInstance().getInt(variable) : Protocol.DEFAULT_PORT;
        variable = getVariable(Variable.USERNAME);
        var username = PrioritizedVariables.getInstance().exists(variable) ? PrioritizedVariables.getInstance().getString(variable) : null;
        variable = getVariable(Variable.PASSWORD);
        var password = PrioritizedVariables.getInstance().exists(variable) ? PrioritizedVariables.getInstance().getString(variable) : null;

        // Credentials are passed only when both are set; a username alone or a password alone
        // falls to the host-and-port constructor and is dropped.
        if (username == null || password == null)
            this.jedisPool = new JedisPool(genericObjectPoolConfig, host, port);
        else
            this.jedisPool = new JedisPool(genericObjectPoolConfig, host, port, username, password);
    }

    /**
     * Starts from the GenericObjectPoolConfig defaults and overrides a setting only when its
     * variable exists, so any unset value keeps the library default.
     */
    protected final GenericObjectPoolConfig<Jedis> getGenericObjectPoolConfig() {
        var genericObjectPoolConfig = new GenericObjectPoolConfig<Jedis>();
        var variable = getVariable(Variable.BLOCK_WHEN_EXHAUSTED);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var blockWhenExhausted = PrioritizedVariables.getInstance().getBoolean(variable);
            genericObjectPoolConfig.setBlockWhenExhausted(blockWhenExhausted);
        }
        // Duration settings are whole milliseconds read as an int; for example,
        // REDIS_DURATION_BETWEEN_EVICTION_RUNS set to 30000 becomes Duration.ofMillis(30000),
        // which is 30 seconds.
        variable = getVariable(Variable.DURATION_BETWEEN_EVICTION_RUNS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var milliseconds = PrioritizedVariables.getInstance().getInt(variable);
            var duration = Duration.ofMillis(milliseconds);
            genericObjectPoolConfig.setTimeBetweenEvictionRuns(duration);
        }
        variable = getVariable(Variable.LIFO);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var lifo = PrioritizedVariables.getInstance().getBoolean(variable);
            genericObjectPoolConfig.setLifo(lifo);
        }
        // Nothing here checks the idle and total counts against each other; each value passes
        // straight to the config.
        variable = getVariable(Variable.MAXIMUM_IDLE_CONNECTIONS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var maximumIdleConnections = PrioritizedVariables.getInstance().getInt(variable);
            genericObjectPoolConfig.setMaxIdle(maximumIdleConnections);
        }
        variable = getVariable(Variable.MAXIMUM_TOTAL_CONNECTIONS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var maximumTotalConnections = PrioritizedVariables.getInstance().getInt(variable);
            genericObjectPoolConfig.setMaxTotal(maximumTotalConnections);
        }
        // The maximum wait bounds how long a borrow waits for a free connection, and it applies
        // only while blocking on exhaustion is enabled.
        variable = getVariable(Variable.MAXIMUM_WAIT_DURATION);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var milliseconds = PrioritizedVariables.getInstance().getInt(variable);
            var duration = Duration.ofMillis(milliseconds);
            genericObjectPoolConfig.setMaxWait(duration);
        }
        variable = getVariable(Variable.MINIMUM_EVICTABLE_IDLE_DURATION);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var milliseconds = PrioritizedVariables.getInstance().getInt(variable);
            var duration = Duration.ofMillis(milliseconds);
            genericObjectPoolConfig.setMinEvictableIdleDuration(duration);
        }
        variable = getVariable(Variable.MINIMUM_IDLE_CONNECTIONS);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var minimumIdleConnections = PrioritizedVariables.getInstance().getInt(variable);
            genericObjectPoolConfig.setMinIdle(minimumIdleConnections);
        }
        variable = getVariable(Variable.NUMBER_TESTS_PER_EVICTION_RUN);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var numberTestsPerEvictionRun = PrioritizedVariables.getInstance().getInt(variable);
            genericObjectPoolConfig.setNumTestsPerEvictionRun(numberTestsPerEvictionRun);
        }
        variable = getVariable(Variable.TEST_ON_BORROW);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var testOnBorrow = PrioritizedVariables.getInstance().getBoolean(variable);
            genericObjectPoolConfig.setTestOnBorrow(testOnBorrow);
        }
        variable = getVariable(Variable.TEST_ON_CREATE);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var testOnCreate = PrioritizedVariables.getInstance().getBoolean(variable);
            genericObjectPoolConfig.setTestOnCreate(testOnCreate);
        }
        variable = getVariable(Variable.TEST_ON_RETURN);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var testOnReturn = PrioritizedVariables.getInstance().getBoolean(variable);
            genericObjectPoolConfig.setTestOnReturn(testOnReturn);
        }
        variable = getVariable(Variable.TEST_WHILE_IDLE);
        if (PrioritizedVariables.getInstance().exists(variable)) {
            var testWhileIdle = PrioritizedVariables.getInstance().getBoolean(variable);
            genericObjectPoolConfig.setTestWhileIdle(testWhileIdle);
        }
        return genericObjectPoolConfig;
    }

    /**
     * Exposes the pool built in the constructor; callers borrow connections from it and must
     * return them.
     */
    public final JedisPool getJedisPool() {
        return this.jedisPool;
    }

    /**
     * With the prefix REDIS, Variable.MAXIMUM_WAIT_DURATION becomes the lookup name
     * REDIS_MAXIMUM_WAIT_DURATION.
     */
    private String getVariable(Variable variable) {
        return getVariablePrefix() + "_" + variable.name();
    }

    /**
     * Supplies the first part of every lookup name; the result must stay the same on each call so
     * that all names share one prefix.
     */
    protected abstract String getVariablePrefix();
}
