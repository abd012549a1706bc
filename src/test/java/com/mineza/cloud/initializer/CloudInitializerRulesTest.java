/*
 * Calls each initializer directly, with a null ApplicationContext and an environment holding the
 * user's settings, and checks the map it returns rather than any property source. Inputs are
 * strings, but the map holds typed values such as Long, Integer, Double and TimeUnit, so the
 * assertions compare types too. Gateway values are clamped into cloud bounds: values below a floor
 * are raised, values above a ceiling are capped, and values in range are kept with their own unit.
 */
package com.mineza.cloud.initializer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * The rules the jobs rest on: the gateway's cloud bounds and the agent's Authorization header index.
 */
class CloudInitializerRulesTest {

    /**
     * The user source goes first, so it is consulted before the system properties and environment
     * variables that StandardEnvironment already holds.
     */
    static StandardEnvironment environment(Map<String, Object> settings) {
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("user", settings));
        return environment;
    }

    static void assertContains(Map<String, Object> expected, Map<String, Object> config) {
        // Only the listed keys are checked, and each key is the failure message; equals makes
        // 30000L and 30000 different.
        expected.forEach((key, value) -> assertEquals(value, config.get(key), key));
    }

    @Test
    void gatewayRaisesValuesBelowTheCloudFloors() {
        // The null context works because these cases only need the environment.
        Map<String, Object> config = new GatewayCloudInitializer().initialize(null, environment(Map.ofEntries(
            Map.entry("reporters.logging.max_size", "1MB"),
            Map.entry("management.http.keepAliveTimeout", "10000"),
            Map.entry("management.http.connectionRetry.delaySec", "1"),
            Map.entry("management.http.connectionRetry.maxDelaySec", "1"),
            Map.entry("management.http.connectionRetry.backoffFactor", "0.5"),
            Map.entry("services.sync.delay", "2"), Map.entry("services.sync.unit", "SECONDS"),
            Map.entry("services.sync.bulk_items", "5"),
            Map.entry("services.sync.retry", "5"),
            Map.entry("services.health.delay", "10"), Map.entry("services.health.unit", "SECONDS"),
            Map.entry("services.monitoring.delay", "10"), Map.entry("services.monitoring.unit", "SECONDS"),
            Map.entry("services.heartbeat.delay", "10"), Map.entry("services.heartbeat.unit", "SECONDS"))));

        // Worked bounds: 1MB (1048576 bytes) is capped to 256KB, 10000 ms keep-alive is raised to
        // 30000, 2 s sync delay is raised to 5000 ms, 5 retries are capped to 3, and 0.5 backoff
        // is raised to 1.2. With no user value, Elasticsearch reporting is set to false.
        assertContains(Map.ofEntries(
            Map.entry("reporters.logging.max_size", "256KB"),
            Map.entry("management.http.keepAliveTimeout", 30000L),
            Map.entry("management.http.connectionRetry.delaySec", 5),
            Map.entry("management.http.connectionRetry.maxDelaySec", 5),
            Map.entry("management.http.connectionRetry.backoffFactor", 1.2D),
            Map.entry("services.sync.delay", 5000), Map.entry("services.sync.unit", TimeUnit.MILLISECONDS),
            Map.entry("services.sync.bulk_items", 10),
            Map.entry("services.sync.retry", 3),
            Map.entry("services.health.delay", 30000), Map.entry("services.health.unit", TimeUnit.MILLISECONDS),
            Map.entry("services.monitoring.delay", 30000), Map.entry("services.monitoring.unit", TimeUnit.MILLISECONDS),
            Map.entry("services.heartbeat.delay", 30000), Map.entry("services.heartbeat.unit", TimeUnit.MILLISECONDS),
            Map.entry("reporters.elasticsearch.enabled", false)), config);
    }

    @Test
    void gatewayCapsValuesAboveTheCloudCeilingsAndKeepsThoseInRange() {
        // 100KB is under the 256KB cap, 200000 ms is over the 120000 ceiling, and 1 minute of
        // health delay is over its 30 s floor.
        Map<String, Object> config = new GatewayCloudInitializer().initialize(null, environment(Map.of(
            "reporters.logging.max_size", "100KB",
            "management.http.keepAliveTimeout", "200000",
            "services.sync.delay", "10", "services.sync.unit", "SECONDS",
            "services.sync.bulk_items", "500",
            "services.sync.retry", "0",
            "services.health.delay", "1", "services.health.unit", "MINUTES",
            "reporters.elasticsearch.enabled", "true")));

        assertContains(Map.of(
            "reporters.logging.max_size", "100KB",
            "management.http.keepAliveTimeout", 120000L,
            "services.sync.delay", 10, "services.sync.unit", TimeUnit.SECONDS,
            "services.sync.bulk_items", 200,
            "services.sync.retry", 0,
            "services.health.delay", 1, "services.health.unit", TimeUnit.MINUTES), config);
        // When the user set Elasticsearch reporting to true, the map leaves that key out rather
        // than overriding it.
        assertFalse(config.containsKey("reporters.elasticsearch.enabled"));
    }

    @Test
    void federationAgentReusesTheIndexOfAnExistingAuthorizationHeader() {
        // An Authorization header already sits at index 1 among the user's headers.
        Map<String, Object> config = new FederationAgentCloudInitializer().initialize(null, environment(Map.of(
            "integration.connector.ws.headers[0].name", "X-A",
            "integration.connector.ws.headers[1].name", "Authorization",
            "integration.connector.ws.headers[2].name", "X-B")));

        // The value stays as a placeholder here, and the environment resolves it to the real
        // token, as the manager test's Bearer check shows.
        assertEquals("Bearer ${cloud.token}", config.get("integration.connector.ws.headers[1].value"));
        assertFalse(config.containsKey("integration.connector.ws.headers[0].name"));
        // Headers other than Authorization are not rewritten.
        assertFalse(config.containsKey("integration.connector.ws.headers[2].name"));
    }
}
