/*
 * Declares the constant DEFAULT_DOMAIN_ID, whose value is DEFAULT.
 */
package bxm.container;

public interface EnableDomain {
  String DEFAULT_DOMAIN_ID = "DEFAULT";
  
  
}
