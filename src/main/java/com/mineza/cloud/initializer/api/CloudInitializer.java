package com.mineza.cloud.initializer.api;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Gives the settings that one product needs in cloud mode. CloudInitializerManager picks the
 * initializer by product name and pushes what it returns into the "cloud" property source.
 */
public interface CloudInitializer {

    Map<String, Object> initialize(ApplicationContext applicationContext, Environment environment);
}
