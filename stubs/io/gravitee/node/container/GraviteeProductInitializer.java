// Stand-in for the node container's type of the same name; the container hands it in.
package io.gravitee.node.container;

/**
 * Tells which product the node runs, such as "gio-apim-gateway".
 */
public interface GraviteeProductInitializer {

    String productName();
}
