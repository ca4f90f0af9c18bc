/*
 * Holds the list of DeferredContextService entries and passes a framework instance, with the
 * initialize flag, to each one in list order.
 */
package bxm.deferred;

import bxm.instance.FrameworkInstance;

import java.util.ArrayList;
import java.util.List;

public class DeferredContext {

	/**
	 * The getter returns this same list, so callers fill it before setFrameworkInstance runs.
	 */
	private List<DeferredContextService> deferredContextServices	= new ArrayList<DeferredContextService>();

	public List<DeferredContextService> getDeferredContextServices() {
		return deferredContextServices;
	}
	
	public void setFrameworkInstance( FrameworkInstance instance , boolean initialize ) {
		
		for(DeferredContextService dservice : deferredContextServices) 
			dservice.setFrameworkInstance(instance, initialize);
	}
}
