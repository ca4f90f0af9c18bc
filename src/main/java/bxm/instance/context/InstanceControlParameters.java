/*
 * Turns a configured class name into ControlParameters objects. initialize loads the class named
 * by className through the default class loader and keeps one prototype. Each later
 * getControlParameterInstance call builds a fresh object of that prototype's class, so
 * setClassName must come before initialize.
 */
package bxm.instance.context;

import bxm.common.util.ClassUtils;
import bxm.instance.context.control.ControlParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceControlParameters implements ConfigedControlParameters {

	private Logger logger = LoggerFactory.getLogger(InstanceControlParameters.class);

	private String className;

	private ControlParameters controlParam;

	@Override
	public String getClassName() {

		return this.className;
	}

	public void setClassName(String classname) {
		this.className = classname;
	}

	@Override
	public boolean initialize() {
		ClassLoader loaderToUse = ClassUtils.getDefaultClassLoader();

		try {
			// A missing class, one without a usable no-arg constructor, or one that is not a
			// ControlParameters all land in the catch, so initialize returns false.
			this.controlParam = (ControlParameters) loaderToUse.loadClass(this.className).newInstance();
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public ControlParameters getControlParameterInstance() {
		ControlParameters instance = null;
		try {
			// If the prototype is null because initialize failed or never ran, the resulting
			// exception is caught here too, and the method returns null.
			instance = (ControlParameters) this.controlParam.getClass().newInstance();
		} catch (Exception e) {
			this.logger.error("can not create controlparameter instance.", e);
		}
		return instance;
	}
}
