// Example standing in for the node container's startup, which is not rebuilt here: it does the
// container's part and runs CloudInitializerManager as the node would.
package com.mineza.cloud.initializer.node;

import com.mineza.cloud.initializer.CloudInitializerManager;

import io.gravitee.node.container.GraviteeProductInitializer;

import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

/**
 * Usage: NodeExample PRODUCT_NAME, with the settings as system properties or environment
 * variables. Prints the keys of the "cloud" property source, resolved through the environment.
 */
public class NodeExample {

    public static void main(String[] args) {
        String productName = args[0];
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(GraviteeProductInitializer.class, () -> () -> productName);
            context.registerBean(CloudInitializerManager.class);
            context.refresh();

            ConfigurableEnvironment environment = context.getEnvironment();
            if (environment.getPropertySources().get("cloud") instanceof EnumerablePropertySource<?> cloud) {
                Arrays.stream(cloud.getPropertyNames()).sorted()
                    .forEach(key -> System.out.println(key + "=" + environment.getProperty(key)));
            }
        }
    }
}
