/*
 * Turns a cloud token into Spring properties once the bean's properties are set. If cloud mode is
 * on, which it is by default, and a non-blank token is set, the token is parsed as a JWT and three
 * string claims plus the entries of its "meta" object are copied into property keys. The running
 * product's name then picks a registered CloudInitializer, whose overrides are merged with the
 * claim values. The merged map goes in as the highest-precedence property source. Any failure
 * along the way is rethrown as a CloudInitializerException.
 */
package com.mineza.cloud.initializer;

import com.mineza.cloud.initializer.api.CloudInitializer;
import com.mineza.cloud.initializer.exception.CloudInitializerException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import io.gravitee.node.container.ContainerInitializer;
import io.gravitee.node.container.GraviteeProductInitializer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class CloudInitializerManager implements InitializingBean, ContainerInitializer {

    protected static final String KEY_CLOUD_ENABLED = "cloud.enabled";
    protected static final String KEY_CLOUD_TOKEN = "cloud.token";
    protected static final String KEY_CLOUD_ENDPOINT = "cloud.endpoint";
    protected static final String KEY_CLOUD_GEOGRAPHY = "cloud.geography";
    protected static final String KEY_CLOUD_REGION = "cloud.region";
    protected static final String KEY_CLOUD_PROVIDER = "cloud.provider";
    protected static final String KEY_CLOUD_METADATA = "cloud.metadata";
    protected static final String KEY_METADATA = "metadata";

    protected static final boolean DEFAULT_CLOUD_ENABLED = true;
    /**
     * Spring resolves this later to the geography property's value, or to "eu" when that property
     * is absent, followed by the fixed host suffix.
     */
    protected static final String DEFAULT_CLOUD_HOST = "${%s}.cloudgate.gravitee.io".formatted(KEY_CLOUD_GEOGRAPHY + ":eu");

    private final ApplicationContext applicationContext;
    private final GraviteeProductInitializer graviteeProductInitializer;
    /**
     * Keyed by the value GraviteeProductInitializer.productName() returns for the running product;
     * filled in the constructor, so it is complete before afterPropertiesSet runs.
     */
    private final Map<String, CloudInitializer> cloudInitializers;

    @Autowired
    public CloudInitializerManager(ApplicationContext applicationContext, GraviteeProductInitializer graviteeProductInitializer) {
        this.applicationContext = applicationContext;
        this.graviteeProductInitializer = graviteeProductInitializer;
        this.cloudInitializers = new HashMap<>();
        registerInitializers();
    }

    private void registerInitializers() {
        // These keys must match productName() exactly, or afterPropertiesSet fails with "No cloud
        // initializer implementation".
        cloudInitializers.put("gio-apim-gateway", new GatewayCloudInitializer());
        cloudInitializers.put("gio-federation-agent", new FederationAgentCloudInitializer());
    }

    public void afterPropertiesSet() throws Exception {
        try {
            ConfigurableEnvironment configurableEnvironment = (ConfigurableEnvironment) applicationContext.getEnvironment();

            // An absent property counts as enabled, but nothing is applied unless a token is also
            // present.
            boolean cloudEnabled = configurableEnvironment.getProperty(KEY_CLOUD_ENABLED, Boolean.class, DEFAULT_CLOUD_ENABLED);
            String cloudToken = configurableEnvironment.getProperty(KEY_CLOUD_TOKEN);

            Map<String, Object> jwtClaims = new HashMap<>();
            // With cloud disabled or a blank token, no property source is added and the
            // environment is left as it was.
            if (cloudEnabled && cloudToken != null && !cloudToken.isBlank()) {
                JWT jwt = JWTParser.parse(cloudToken);
                // A claim missing from the token stores null under its key.
                jwtClaims.put(KEY_CLOUD_GEOGRAPHY, jwt.getJWTClaimsSet().getStringClaim("cpg"));
                jwtClaims.put(KEY_CLOUD_REGION,  jwt.getJWTClaimsSet().getStringClaim("cpr"));
                jwtClaims.put(KEY_CLOUD_PROVIDER,  jwt.getJWTClaimsSet().getStringClaim("cpp"));

                // Each meta entry gets its own index under both prefixes, following the map's
                // iteration order; for example meta {a:1, b:2} yields cloud.metadata[0].a=1,
                // metadata[0].a=1, cloud.metadata[1].b=2 and metadata[1].b=2.
                Map<String, Object> meta = jwt.getJWTClaimsSet().getJSONObjectClaim("meta");
                if (meta != null) {
                    int index = 0;
                    for (String key : meta.keySet()) {
                        jwtClaims.put("%s[%s].%s".formatted(KEY_CLOUD_METADATA, index, key), meta.get(key));
                        jwtClaims.put("%s[%s].%s".formatted(KEY_METADATA, index, key), meta.get(key));
                        index ++;
                    }
                }

                // Get the dedicated cloud initializer for the running product before calling it
                final var cloudInitializer = cloudInitializers.get(graviteeProductInitializer.productName());
                if (cloudInitializer == null) {
                    // Thrown inside the try block, so callers receive it wrapped as the cause of a
                    // CloudInitializerException.
                    throw new IllegalStateException("No cloud initializer implementation for product: '%s'".formatted(graviteeProductInitializer.productName()));
                }
                Map<String, Object> cloudConfig = cloudInitializer.initialize(applicationContext, configurableEnvironment);
                // Copying into a HashMap lets putAll work whatever map type the initializer
                // returned.
                cloudConfig = new HashMap<>(cloudConfig);
                // On a key clash the token-derived value overwrites the initializer's value.
                cloudConfig.putAll(jwtClaims);

                // addFirst puts these values ahead of every existing source, so they override user
                // configuration, and placeholders such as ${cloud.token} inside them are resolved
                // against the whole environment when read.
                configurableEnvironment.getPropertySources().addFirst(new MapPropertySource("cloud", cloudConfig));
            }
        } catch (Exception e) {
            throw new CloudInitializerException("Unable to perform initialization for cloud.", e);
        }
    }

    // VisibleForTesting
    void addCloudInitializerForTest(String productName, CloudInitializer testInitializer) {
        // Replaces any initializer already registered under that product name, including the
        // built-in ones.
        this.cloudInitializers.put(productName, testInitializer);
    }
}
