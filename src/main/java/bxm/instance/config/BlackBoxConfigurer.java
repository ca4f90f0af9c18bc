/*
 * Builds a BlackboxContext from a BlackboxType configuration after rejecting an unsupported
 * required type or config object with InstanceConfigurationException.
 */
package bxm.instance.config;

import bxm.common.instance.config.BlackboxType;
import bxm.common.util.TypeUtils;
import bxm.instance.bb.BlackboxContext;

public class BlackBoxConfigurer extends InstanceConfigurer {
	private static final long serialVersionUID = 3429686935356353231L;
	@Override
	public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {
		if(!TypeUtils.isAssignable(BlackboxContext.class, requiredType)) {
			throw new InstanceConfigurationException("not supported type ["+requiredType.getName()+"] "
					+"required type is ["+BlackboxContext.class.getName()+"]");
		}
		if(!(bindingConfig instanceof BlackboxType)) {
			throw new InstanceConfigurationException("requested binding config object ["+bindingConfig.getClass().getName() +"]" +" " +" is not supported.");
		}
		
		BlackboxType conf = (BlackboxType) bindingConfig;
		BlackboxContext bbCtx = new BlackboxContext();
		// Recording is the only setting transferred, the initialize flag is not used, and every
		// call returns a new context.
		bbCtx.setRecording(conf.isRecording());
		return (T) bbCtx;
	}

}
