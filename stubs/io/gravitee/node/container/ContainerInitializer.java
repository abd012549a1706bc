// Stand-in for the node container's type of the same name; the container is not rebuilt here.
package io.gravitee.node.container;

/**
 * Marks a bean that the node container runs at startup.
 */
public interface ContainerInitializer {
}
