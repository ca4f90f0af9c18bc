/*
 * Event about a framework instance, stamped with its creation time in milliseconds.
 */
package bxm.instance.event;

import bxm.instance.FrameworkInstance;

import java.lang.ref.WeakReference;
import java.util.EventObject;

public class InstanceEvent extends EventObject {

	private static final long serialVersionUID = -314749306110239988L;
	public final long timestamp = System.currentTimeMillis();
	
	public InstanceEvent(FrameworkInstance source) {
		// getSource yields this WeakReference, not the instance, so the event does not keep the
		// instance reachable.
		super(new WeakReference<FrameworkInstance>(source));
	}
	
	public final long getTimestamp() {
		return timestamp;
	}

}
