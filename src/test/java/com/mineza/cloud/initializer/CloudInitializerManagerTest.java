/*
 * Each case builds a real Spring context with a lambda product initializer and the manager bean,
 * puts the user's settings in front, refreshes, and reads the resulting environment. The cases
 * cover the gateway's overrides, the federation agent's connector rewrite, the two skip cases and
 * the two failure cases. All of them share one unsigned token whose claims the manager is expected
 * to copy into cloud.* keys.
 */
package com.mineza.cloud.initializer;

import static org.junit.jupiter.api.Assertions.*;

import com.mineza.cloud.initializer.exception.CloudInitializerException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import io.gravitee.node.container.GraviteeProductInitializer;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Each job through the manager as the node joins it: a refreshed Spring context holding the
 * product's GraviteeProductInitializer and the manager, with the user's settings in its environment.
 */
class CloudInitializerManagerTest {

    /**
     * The claims are expected to come back as cloud.geography "us", cloud.region "us-east",
     * cloud.provider "aws", and as metadata entries from the meta map.
     */
    static final String TOKEN = new PlainJWT(new JWTClaimsSet.Builder()
        .claim("cpg", "us").claim("cpr", "us-east").claim("cpp", "aws").claim("meta", Map.of("team", "core"))
        .build()).serialize();

    /**
     * The user source is added first, so anything the manager wants to override must land in a
     * source ranked above it. The manager runs while refresh creates beans. Its failures therefore
     * surface from refresh, and the environment is read after try-with-resources has closed the
     * context.
     */
    static ConfigurableEnvironment start(String product, Map<String, Object> settings) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("user", settings));
            // The outer lambda is the bean supplier, and the inner one implements the single
            // productName method.
            context.registerBean(GraviteeProductInitializer.class, () -> () -> product);
            context.registerBean(CloudInitializerManager.class);
            context.refresh();
            return context.getEnvironment();
        }
    }

    @Test
    void gatewayGetsItsCloudSettingsAndTheClaimsOverTheUsersValues() {
        ConfigurableEnvironment env = start("gio-apim-gateway", Map.of("cloud.token", TOKEN, "management.type", "jdbc"));

        // The cloud source outranks "user", which is why the user's jdbc management type reads as
        // http below.
        assertEquals("cloud", env.getPropertySources().iterator().next().getName());
        assertEquals("http", env.getProperty("management.type"));
        assertEquals("https://us.cloudgate.gravitee.io/apim/sync", env.getProperty("management.http.url"));
        assertEquals("https://us.cloudgate.gravitee.io/apim/reports", env.getProperty("reporters.cloud.url"));
        assertEquals(TOKEN, env.getProperty("management.http.authentication.jwt.token"));
        assertEquals("us", env.getProperty("cloud.geography"));
        assertEquals("us-east", env.getProperty("cloud.region"));
        assertEquals("aws", env.getProperty("cloud.provider"));
        // The meta claim is expected both under cloud.metadata and under the top-level metadata
        // list.
        assertEquals("core", env.getProperty("cloud.metadata[0].team"));
        assertEquals("core", env.getProperty("metadata[0].team"));
    }

    @Test
    void federationAgentConnectsToTheCloudEndpointWithTheToken() {
        ConfigurableEnvironment env = start("gio-federation-agent", Map.of("cloud.token", TOKEN,
            "integration.connector.ws.endpoints[0]", "wss://a", "integration.connector.ws.endpoints[1]", "wss://b",
            "integration.connector.ws.ssl.trustAll", "true", "integration.connector.ws.headers[0].name", "X-A"));

        assertEquals("https://us.cloudgate.gravitee.io/apim/integration", env.getProperty("integration.connector.ws.endpoints[0]"));
        // The user's second endpoint is blanked, not removed, so only the cloud endpoint stays
        // usable.
        assertEquals("", env.getProperty("integration.connector.ws.endpoints[1]"));
        assertEquals("false", env.getProperty("integration.connector.ws.ssl.trustAll"));
        assertEquals("true", env.getProperty("integration.connector.ws.ssl.verifyHost"));
        assertEquals("X-A", env.getProperty("integration.connector.ws.headers[0].name"));
        // The user's header keeps index 0, and Authorization takes the next free index, 1.
        assertEquals("Authorization", env.getProperty("integration.connector.ws.headers[1].name"));
        assertEquals("Bearer " + TOKEN, env.getProperty("integration.connector.ws.headers[1].value"));
    }

    @Test
    void disabledCloudOrBlankTokenLeavesTheEnvironmentAlone() {
        assertNull(start("gio-apim-gateway", Map.of("cloud.enabled", "false", "cloud.token", TOKEN)).getPropertySources().get("cloud"));
        // A token of only whitespace counts as blank.
        assertNull(start("gio-apim-gateway", Map.of("cloud.token", " ")).getPropertySources().get("cloud"));
    }

    @Test
    void unknownProductOrMalformedTokenFailsStartup() {
        // One case has an unknown product with a good token, and the other has a known product
        // with a token that is not a JWT.
        for (var startup : Map.of("gio-unknown", TOKEN, "gio-apim-gateway", "not-a-jwt").entrySet()) {
            BeanCreationException e = assertThrows(BeanCreationException.class,
                () -> start(startup.getKey(), Map.of("cloud.token", startup.getValue())));
            // Spring wraps the manager's exception as the cause of the bean creation failure.
            assertInstanceOf(CloudInitializerException.class, e.getCause());
        }
    }
}
