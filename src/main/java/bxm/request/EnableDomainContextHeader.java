package bxm.request;

import bxm.container.EnableDomain;

/** 
 * EnableDomain.
 */
public interface EnableDomainContextHeader extends EnableDomain {
	/**
	 * @return domain id.
	 */
	public String getDomainId();
}
