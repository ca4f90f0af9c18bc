/*
 * Declares a configured holder that, once initialized, hands out ControlParameters objects and
 * reports the implementation class name.
 */
package bxm.instance.context;

import bxm.Initializable;
import bxm.instance.context.control.ControlParameters;

public interface ConfigedControlParameters extends Initializable {

	ControlParameters getControlParameterInstance();

	/**
	 * [GETTER] ControlParametersImpl의 클래스명.
	 * @return ControlParametersImpl의 클래스명.
	 */
	String getClassName();
}
