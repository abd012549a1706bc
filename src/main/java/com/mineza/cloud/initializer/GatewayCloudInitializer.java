/*
 * Builds the gateway's cloud property overrides. Management sync is forced over HTTP/2 with JWT
 * auth to the cloud endpoint, the cloud reporter is switched on and the Elasticsearch reporter is
 * switched off when the user left it unset. The rest reads user tuning values (log size,
 * keep-alive, retry, sync, and health, monitoring and heartbeat delays), clamps them to fixed
 * bounds and writes the result back. Every helper reads from the environment and writes into the
 * one map that initialize returns, so each clamped key always gets an explicit override.
 */
package com.mineza.cloud.initializer;

import com.mineza.cloud.initializer.api.CloudInitializer;

import io.gravitee.common.utils.SizeUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

public class GatewayCloudInitializer implements CloudInitializer {

    private static final Logger log = LoggerFactory.getLogger(GatewayCloudInitializer.class);

    protected static final String KEY_MANAGEMENT_TYPE = "management.type";
    protected static final String KEY_MANAGEMENT_HTTP_URL = "management.http.url";
    protected static final String KEY_MANAGEMENT_HTTP_APPEND_BRIDGE_PATH = "management.http.appendBridgeBasePath";
    protected static final String KEY_MANAGEMENT_HTTP_AUTHENTICATION_TYPE = "management.http.authentication.type";
    protected static final String KEY_MANAGEMENT_HTTP_AUTHENTICATION_JWT_TOKEN = "management.http.authentication.jwt.token";
    protected static final String KEY_MANAGEMENT_HTTP_VERSION = "management.http.version";
    protected static final String KEY_MANAGEMENT_HTTP_KEEP_ALIVE = "management.http.keepAlive";
    protected static final String KEY_MANAGEMENT_HTTP_KEEP_ALIVE_TIMEOUT = "management.http.keepAliveTimeout";
    protected static final String KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC = "management.http.connectionRetry.delaySec";
    protected static final String KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_MAX_DELAY_SEC = "management.http.connectionRetry.maxDelaySec";
    protected static final String KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_BACKOFF_FACTOR = "management.http.connectionRetry.backoffFactor";
    protected static final String KEY_REPORTERS_CLOUD_ENABLED = "reporters.cloud.enabled";
    protected static final String KEY_REPORTERS_ELASTICSEARCH_ENABLED = "reporters.elasticsearch.enabled";
    protected static final String KEY_REPORTERS_CLOUD_URL = "reporters.cloud.url";
    protected static final String KEY_REPORTERS_LOGGING_MAX_SIZE = "reporters.logging.max_size";
    protected static final String KEY_SERVICES_SYNC_REPOSITORY_ENABLED = "services.sync.repository.enabled";
    protected static final String KEY_SERVICES_SYNC_DELAY = "services.sync.delay";
    protected static final String KEY_SERVICES_SYNC_UNIT = "services.sync.unit";
    protected static final String KEY_SERVICES_SYNC_BULK_ITEMS = "services.sync.bulk_items";
    protected static final String KEY_SERVICES_SYNC_RETRY = "services.sync.retry";
    protected static final String KEY_SERVICES_HEALTH_DELAY = "services.health.delay";
    protected static final String KEY_SERVICES_HEALTH_UNIT = "services.health.unit";
    protected static final String KEY_SERVICES_MONITORING_DELAY = "services.monitoring.delay";
    protected static final String KEY_SERVICES_MONITORING_UNIT = "services.monitoring.unit";
    protected static final String KEY_SERVICES_HEARTBEAT_DELAY = "services.heartbeat.delay";
    protected static final String KEY_SERVICES_HEARTBEAT_UNIT = "services.heartbeat.unit";

    /**
     * Wrapped later in ${cloud.endpoint:...}, so an explicit endpoint wins; otherwise the
     * geography placeholder falls back to "eu".
     */
    protected static final String DEFAULT_CLOUD_URL = "https://${cloud.geography:eu}.cloudgate.gravitee.io";

    protected static final boolean DEFAULT_REPORTERS_CLOUD_ENABLED = true;
    protected static final String DEFAULT_REPORTERS_LOGGING_MAX_SIZE = "256KB";

    protected static final String DEFAULT_MANAGEMENT_TYPE = "http";
    protected static final boolean DEFAULT_MANAGEMENT_HTTP_APPEND_BRIDGE_PATH = false;
    protected static final String DEFAULT_MANAGEMENT_HTTP_VERSION = "HTTP_2";
    protected static final String DEFAULT_MANAGEMENT_HTTP_AUTHENTICATION_TYPE = "jwt";
    protected static final int DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC = 5;
    protected static final double DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_BACKOFF_FACTOR = 1.2D;
    protected static final boolean DEFAULT_MANAGEMENT_HTTP_KEEP_ALIVE = true;
    protected static final long DEFAULT_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT = 30000L;
    /**
     * 120 seconds in milliseconds, the same unit as the 30000 default.
     */
    protected static final long MAX_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT = 120L * 1000;

    protected static final int DEFAULT_SERVICES_DELAY = 30_000;
    protected static final TimeUnit DEFAULT_SERVICES_UNIT = TimeUnit.MILLISECONDS;

    public static final boolean DEFAULT_SERVICES_SYNC_REPOSITORY_ENABLED = true;
    protected static final int DEFAULT_SERVICES_SYNC_DELAY = 10_000;
    protected static final int MIN_SERVICES_SYNC_DELAY = 5_000;
    protected static final int DEFAULT_SERVICES_SYNC_BULK_ITEMS = 100;
    protected static final int MIN_SERVICES_SYNC_BULK_ITEMS = 10;
    protected static final int MAX_SERVICES_SYNC_BULK_ITEMS = 200;
    public static final int DEFAULT_SERVICES_SYNC_RETRY = 3;

    @Override
    public Map<String, Object> initialize(final ApplicationContext context, final Environment environment) {

        final Map<String, Object> cloudConfig = new HashMap<>();

        // APPLY Cloud default values for HTTP / ES repositories
        cloudConfig.put(KEY_MANAGEMENT_TYPE, DEFAULT_MANAGEMENT_TYPE);
        cloudConfig.put(KEY_MANAGEMENT_HTTP_APPEND_BRIDGE_PATH, DEFAULT_MANAGEMENT_HTTP_APPEND_BRIDGE_PATH);
        // For example, with cloud.endpoint unset and cloud.geography=us, this resolves to the
        // default URL for "us" followed by /apim/sync.
        cloudConfig.put(KEY_MANAGEMENT_HTTP_URL, "${cloud.endpoint:" + DEFAULT_CLOUD_URL + "}/apim/sync");
        cloudConfig.put(KEY_MANAGEMENT_HTTP_AUTHENTICATION_TYPE, DEFAULT_MANAGEMENT_HTTP_AUTHENTICATION_TYPE);
        // Left as a placeholder, so the token is resolved from the environment when the property
        // is read.
        cloudConfig.put(KEY_MANAGEMENT_HTTP_AUTHENTICATION_JWT_TOKEN, "${cloud.token}");
        cloudConfig.put(KEY_MANAGEMENT_HTTP_VERSION, DEFAULT_MANAGEMENT_HTTP_VERSION);
        cloudConfig.put(KEY_MANAGEMENT_HTTP_KEEP_ALIVE, DEFAULT_MANAGEMENT_HTTP_KEEP_ALIVE);
        cloudConfig.put(KEY_SERVICES_SYNC_REPOSITORY_ENABLED, DEFAULT_SERVICES_SYNC_REPOSITORY_ENABLED);

        // Only a missing value is overridden; an explicit true or false from the user is kept.
        Boolean elasticReporterEnabled = environment.getProperty(KEY_REPORTERS_ELASTICSEARCH_ENABLED, Boolean.class);
        if (elasticReporterEnabled == null) {
            cloudConfig.put(KEY_REPORTERS_ELASTICSEARCH_ENABLED, false);
        }

        // CUSTOM CLOUD PART
        cloudConfig.put(KEY_REPORTERS_CLOUD_ENABLED, DEFAULT_REPORTERS_CLOUD_ENABLED);
        // Same endpoint fallback as the management URL, but with the /apim/reports path.
        cloudConfig.put(KEY_REPORTERS_CLOUD_URL, "${cloud.endpoint:" + DEFAULT_CLOUD_URL + "}/apim/reports");

        applyLoggingSizeBoundary(environment, cloudConfig);
        applyHttpRepositoryBoundaries(environment, cloudConfig);
        applySyncBoundaries(environment, cloudConfig);
        applyServiceDelayBoundaries(KEY_SERVICES_HEALTH_DELAY, KEY_SERVICES_HEALTH_UNIT, environment, cloudConfig);
        applyServiceDelayBoundaries(KEY_SERVICES_MONITORING_DELAY, KEY_SERVICES_MONITORING_UNIT, environment, cloudConfig);
        applyServiceDelayBoundaries(KEY_SERVICES_HEARTBEAT_DELAY, KEY_SERVICES_HEARTBEAT_UNIT, environment, cloudConfig);

        return cloudConfig;
    }

    /**
     * Keeps the user's size string as written when it parses to between 0 and 256KB; "128KB"
     * stays, while "1MB" or a negative parse result is replaced with "256KB".
     */
    private static void applyLoggingSizeBoundary(Environment environment, Map<String, Object> cloudConfig) {
        String loggingMaxSizeProperty = environment.getProperty(KEY_REPORTERS_LOGGING_MAX_SIZE, DEFAULT_REPORTERS_LOGGING_MAX_SIZE);
        long loggingMaxSize = SizeUtils.toBytes(loggingMaxSizeProperty);

        // The cap equals the default, so the default is also the largest allowed size.
        long cappedMaxSize = SizeUtils.toBytes(DEFAULT_REPORTERS_LOGGING_MAX_SIZE);
        if (loggingMaxSize < 0 || loggingMaxSize > cappedMaxSize) {
            loggingMaxSizeProperty = DEFAULT_REPORTERS_LOGGING_MAX_SIZE;
        }

        cloudConfig.put(KEY_REPORTERS_LOGGING_MAX_SIZE, loggingMaxSizeProperty);
    }

    private static void applyHttpRepositoryBoundaries(Environment environment, Map<String, Object> cloudConfig) {
        // Clamped to the range 30000 to 120000; for example, 10000 becomes 30000 and 200000
        // becomes 120000.
        long keepAliveTimeout = environment.getProperty(KEY_MANAGEMENT_HTTP_KEEP_ALIVE_TIMEOUT, Long.class, DEFAULT_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT);
        if (keepAliveTimeout < DEFAULT_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT) {
            keepAliveTimeout = DEFAULT_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT;
        } else if (keepAliveTimeout > MAX_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT) {
            keepAliveTimeout = MAX_MANAGEMENT_HTTP_CONNECTION_KEEP_ALIVE_TIMEOUT;
        }
        cloudConfig.put(KEY_MANAGEMENT_HTTP_KEEP_ALIVE_TIMEOUT, keepAliveTimeout);

        int retryDelaySec = environment.getProperty(KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC, Integer.class, DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC);
        double retryBackoffFactor = environment.getProperty(KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_BACKOFF_FACTOR, Double.class, DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_BACKOFF_FACTOR);
        // When unset, the max delay defaults to the same 5 seconds as the base retry delay.
        int maxRetrySec = environment.getProperty(KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_MAX_DELAY_SEC, Integer.class, DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC);

        // Lower bound only: 2 becomes 5, while 60 is kept.
        if (retryDelaySec < DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC) {
            retryDelaySec = DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC;
        }
        cloudConfig.put(KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC, retryDelaySec);

        // The max retry delay has the same 5-second floor; it is not compared with retryDelaySec.
        if (maxRetrySec < DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC) {
            maxRetrySec = DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_DELAY_SEC;
        }
        cloudConfig.put(KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_MAX_DELAY_SEC, maxRetrySec);

        // A factor below 1 is reset to the 1.2 default, not to 1; for example, 0.5 becomes 1.2.
        if (retryBackoffFactor < 1D) {
            retryBackoffFactor = DEFAULT_MANAGEMENT_HTTP_CONNECTION_RETRY_BACKOFF_FACTOR;
        }
        cloudConfig.put(KEY_MANAGEMENT_HTTP_CONNECTION_RETRY_BACKOFF_FACTOR, retryBackoffFactor);
    }

    private void applySyncBoundaries(Environment environment, Map<String, Object> cloudConfig) {
        int syncDelay = environment.getProperty(KEY_SERVICES_SYNC_DELAY, Integer.class, DEFAULT_SERVICES_SYNC_DELAY);
        TimeUnit syncDelayUnit = environment.getProperty(KEY_SERVICES_SYNC_UNIT, TimeUnit.class, DEFAULT_SERVICES_UNIT);

        // Converting to a Duration makes the minimum check independent of the unit; 2 SECONDS is
        // 2000 ms, below 5000.
        Duration syncDuration = Duration.of(syncDelay, syncDelayUnit.toChronoUnit());
        if (syncDuration.toMillis() < MIN_SERVICES_SYNC_DELAY) {
            log.warn("The value for [{}] can't be below {} {}. Replaced with that value.", KEY_SERVICES_SYNC_DELAY, MIN_SERVICES_SYNC_DELAY, DEFAULT_SERVICES_UNIT);
            // The unit is reset together with the value, because the 5000 minimum is in
            // milliseconds; 2 SECONDS becomes 5000 MILLISECONDS, while 10 SECONDS is kept as
            // written.
            syncDelay = MIN_SERVICES_SYNC_DELAY;
            syncDelayUnit = DEFAULT_SERVICES_UNIT;
        }
        cloudConfig.put(KEY_SERVICES_SYNC_DELAY, syncDelay);
        cloudConfig.put(KEY_SERVICES_SYNC_UNIT, syncDelayUnit);

        int bulkItems = environment.getProperty(KEY_SERVICES_SYNC_BULK_ITEMS, Integer.class, DEFAULT_SERVICES_SYNC_BULK_ITEMS);
        // Clamped to 10..200; for example, 5 becomes 10 and 500 becomes 200.
        if (bulkItems < MIN_SERVICES_SYNC_BULK_ITEMS) {
            bulkItems = MIN_SERVICES_SYNC_BULK_ITEMS;
        } else if (bulkItems > MAX_SERVICES_SYNC_BULK_ITEMS) {
            bulkItems = MAX_SERVICES_SYNC_BULK_ITEMS;
        }
        cloudConfig.put(KEY_SERVICES_SYNC_BULK_ITEMS, bulkItems);

        int syncRetry = environment.getProperty(KEY_SERVICES_SYNC_RETRY, Integer.class, DEFAULT_SERVICES_SYNC_RETRY);
        // Upper bound only: 5 becomes 3, while lower values, including 0, are kept.
        if (syncRetry > DEFAULT_SERVICES_SYNC_RETRY) {
            syncRetry = DEFAULT_SERVICES_SYNC_RETRY;
        }
        cloudConfig.put(KEY_SERVICES_SYNC_RETRY, syncRetry);
    }

    /**
     * Shared by the health, monitoring and heartbeat services, each with its own delay and unit
     * keys, and all with the same 30000 ms floor.
     */
    private void applyServiceDelayBoundaries(String configDelay, String configDelayUnit, Environment environment, Map<String, Object> cloudConfig) {
        int delay = environment.getProperty(configDelay, Integer.class, DEFAULT_SERVICES_DELAY);
        TimeUnit delayUnit = environment.getProperty(configDelayUnit, TimeUnit.class, DEFAULT_SERVICES_UNIT);

        Duration delayDuration = Duration.of(delay, delayUnit.toChronoUnit());

        // For example, 1 MINUTES (60000 ms) is kept as written, while 10 SECONDS (10000 ms) is
        // replaced by 30000 MILLISECONDS.
        if (delayDuration.toMillis() < DEFAULT_SERVICES_DELAY) {
            log.warn("The value for [{}] can't be below {} {}. Replaced with that value.", configDelay, DEFAULT_SERVICES_DELAY, DEFAULT_SERVICES_UNIT);
            delay = DEFAULT_SERVICES_DELAY;
            delayUnit = DEFAULT_SERVICES_UNIT;
        }
        cloudConfig.put(configDelay, delay);
        cloudConfig.put(configDelayUnit, delayUnit);
    }


}
