/*
 * Base for the configurers: subclasses implement configure to build an object from a bound
 * configuration element, and applyConfiguration wraps that call, initializing the result when
 * asked.
 */
package bxm.instance.config;

import bxm.Configurable;
import bxm.Initializable;
import bxm.LoadAndInitializable;
import bxm.instance.NestedRuntimeException;

import java.io.Serializable;

public abstract class InstanceConfigurer implements Configurable, Serializable {

	private static final long serialVersionUID = -5786058667958229006L;

	/**
	 * LoadAndInitializable is tested before Initializable, so an object matching both is
	 * initialized once, through the first branch. A false result throws NestedRuntimeException
	 * naming the required type; with initialize false the object is returned untouched.
	 */
	public <T> T applyConfiguration(final Object conf, final Class<T> requiredType, final boolean initialize)
			throws NestedRuntimeException {
		T target = configure(conf, requiredType, initialize);
		if (initialize
				&& target instanceof LoadAndInitializable) {
			if (!((LoadAndInitializable) target).initialize()) {
				throw new NestedRuntimeException("requested [" + requiredType.getName()
						+ "] initialization failed.");
			}
		} else if (initialize
				&& target instanceof Initializable) {
			if (!((Initializable) target).initialize()) {
				throw new NestedRuntimeException("requested [" + requiredType.getName()
						+ "] initialization failed.");
			}
		}

		return target;
	}

}
