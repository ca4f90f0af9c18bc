package bxm.instance.loader.resource;

/**
 * Resource that can report its location relative to an enclosing context root.
 */
public interface ContextResource {
    /**
     * Return the path within the enclosing 'context'.
     * <p>This is typically path relative to a context-specific root directory, e.g. a ServletContext root or a PortletContext root.
     */
    String getPathWithinContext();
}
