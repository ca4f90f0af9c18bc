/*
 * Holds a servlet request and response pair, each readable and replaceable through its own getter
 * and setter.
 */
package bxm.container;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface EndpointContext {
  HttpServletRequest getHttpServletRequest();

  void setHttpServletRequest(HttpServletRequest request);

  HttpServletResponse getHttpServletResponse();

  void setHttpServletResponse(HttpServletResponse response);
}
