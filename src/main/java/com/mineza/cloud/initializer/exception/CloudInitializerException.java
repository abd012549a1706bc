package com.mineza.cloud.initializer.exception;

/**
 * Thrown when the cloud initialization fails, so that the node's startup fails.
 */
public class CloudInitializerException extends RuntimeException {

    public CloudInitializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
