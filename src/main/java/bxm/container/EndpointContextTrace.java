/*
 * Keeps one EndpointContext per thread; removeEndpointContext clears it, so a reused thread does
 * not keep the previous context.
 */
package bxm.container;

public class EndpointContextTrace {
  private static ThreadLocal<EndpointContext> endpointContext = new ThreadLocal<EndpointContext>();

  public static void setEndpointContext(EndpointContext context) {
    endpointContext.set(context);
  }
  
  public static EndpointContext getEndpointContext() {
    return endpointContext.get();
  }
  
  public static void removeEndpointContext() {
    endpointContext.remove();
  }
  
  
}
