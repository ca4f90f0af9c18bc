/*
 * Plain mutable implementation of EndpointContext. Each setter stores its argument in a
 * package-visible field, and each getter returns that field, which is null until set. toString
 * prints both objects.
 */
package bxm.container;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndpointContextImpl implements EndpointContext {
  HttpServletRequest httpServletRequest;

  HttpServletResponse httpServletResponse;

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return httpServletRequest;
  }

  @Override
  public HttpServletResponse getHttpServletResponse() {
    return httpServletResponse;
  }

  @Override
  public void setHttpServletRequest(HttpServletRequest request) {
    httpServletRequest = request;
  }

  @Override
  public void setHttpServletResponse(HttpServletResponse response) {
    httpServletResponse = response;
  }

  @Override
  public String toString() {
    // Appends each object through StringBuilder, so an unset field prints as null.
    StringBuilder builder = new StringBuilder();
    builder.append("EndpointContextImpl [httpServletRequest=");
    builder.append(httpServletRequest);
    builder.append(", httpServletResponse=");
    builder.append(httpServletResponse);
    builder.append("]");
    return builder.toString();
  }

}
