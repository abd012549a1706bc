/*
 * Builds property overrides that point the WebSocket integration connector at the cloud. It turns
 * trust-all off and host verification on, puts the cloud URL placeholder at endpoint index 0 and
 * blanks every later endpoint index that is already configured. It then writes an Authorization
 * bearer header, reusing an existing Authorization slot or appending after the last header. The
 * environment is only read to find existing indices; all values go into the returned map.
 */
package com.mineza.cloud.initializer;

import com.mineza.cloud.initializer.api.CloudInitializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

public class FederationAgentCloudInitializer implements CloudInitializer {

    private static final Logger log = LoggerFactory.getLogger(FederationAgentCloudInitializer.class);

    static final String KEY_WS_SSL_TRUST_ALL = "integration.connector.ws.ssl.trustAll";
    static final String KEY_WS_SSL_VERIFY_HOST = "integration.connector.ws.ssl.verifyHost";
    static final String KEY_WS_HEADERS_NAME_FORMAT = "integration.connector.ws.headers[%d].name";
    static final String KEY_WS_HEADERS_VALUE_FORMAT = "integration.connector.ws.headers[%d].value";
    static final String KEY_WS_ENDPOINTS_FORMAT = "integration.connector.ws.endpoints[%d]";

    static final boolean DEFAULT_WS_SSL_TRUST_ALL = false;
    static final boolean DEFAULT_WS_SSL_VERIFY_HOST = true;

    /**
     * Uses cloud.endpoint when that property is set; otherwise builds the URL from the geography,
     * which falls back to "eu". The integration path is appended in both cases.
     */
    static final String CLOUD_ENDPOINT = "${cloud.endpoint:https://${cloud.geography:eu}.cloudgate.gravitee.io}/apim/integration";

    static final String AUTH_HEADER_NAME = "Authorization";
    /**
     * Stored unresolved; the token is substituted when the property is read from the environment.
     */
    static final String AUTH_HEADER_VALUE = "Bearer ${cloud.token}";

    @Override
    public Map<String, Object> initialize(ApplicationContext applicationContext, Environment environment) {

        final Map<String, Object> cloudConfig = new HashMap<>();

        // (RE-)APPLY Cloud default values for HTTP / WS repositories
        cloudConfig.put(KEY_WS_SSL_TRUST_ALL, DEFAULT_WS_SSL_TRUST_ALL);
        cloudConfig.put(KEY_WS_SSL_VERIFY_HOST, DEFAULT_WS_SSL_VERIFY_HOST);

        // Clear all configured ws endpoints and add cloud one
        clearAllEndpoints(environment, cloudConfig);
        cloudConfig.put(KEY_WS_ENDPOINTS_FORMAT.formatted(0), CLOUD_ENDPOINT);

        // Set Authorization Header
        setAuthorizationHeader(environment, cloudConfig);

        return cloudConfig;
    }

    private void clearAllEndpoints(Environment environment, Map<String, Object> cloudConfig) {
        // Put empty endpoint to clear
        for (int i = 1; environment.containsProperty(KEY_WS_ENDPOINTS_FORMAT.formatted(i)); i++) {
            cloudConfig.put(KEY_WS_ENDPOINTS_FORMAT.formatted(i), "");
        }
    }


    private void setAuthorizationHeader(Environment environment, Map<String, Object> cloudConfig) {

        int i = 0;
        boolean found = false;
        // The scan stops at the first missing name or at an exact, case-sensitive "Authorization"
        // match. Headers [X-Foo, Authorization] give i=1 (overwrite), [X-Foo] alone gives i=1 (new
        // slot) and no headers give i=0.
        do {
            String headerName = environment.getProperty(KEY_WS_HEADERS_NAME_FORMAT.formatted(i));
            if (headerName == null) {
                // when no headers, then i=0, otherwise the current number of headers
                break;
            } else if (Objects.equals(headerName, AUTH_HEADER_NAME)) {
                found = true;
            } else {
                i++;
            }
        } while (!found);


        cloudConfig.put(KEY_WS_HEADERS_NAME_FORMAT.formatted(i), AUTH_HEADER_NAME);
        cloudConfig.put(KEY_WS_HEADERS_VALUE_FORMAT.formatted(i), AUTH_HEADER_VALUE);
    }
}
