/*
 * Sets the domain id on the framework instance behind the current application container, but only
 * in a batch context and only when that container is a FrameworkInstanceApplicationContainer;
 * otherwise it does nothing.
 */
package bxm.container;

import bxm.container.support.ApplicationContainerUtils;

public class BatchApplicationContainerSetter {
  public static void setDomainId(String domainId) {
    if (!LApplicationContext.isBatchContext())
      return;

    if (ApplicationContainerUtils.getApplicationContainer() != null
        && ApplicationContainerUtils.getApplicationContainer() instanceof FrameworkInstanceApplicationContainer) {

      FrameworkInstanceApplicationContainer container = (FrameworkInstanceApplicationContainer) ApplicationContainerUtils
          .getApplicationContainer();

      container.getFrameworkInstance().setDomainId(domainId);
    }
  }
}
