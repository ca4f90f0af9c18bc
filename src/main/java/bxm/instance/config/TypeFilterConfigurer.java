/*
 * Turns a TypeFilterType configuration binding into a TypeFilterDefinition, copying its rule, type
 * and expression after checking that the requested type and the binding object are supported.
 */
package bxm.instance.config;

import bxm.common.instance.config.TypeFilterType;
import bxm.common.util.TypeUtils;
import bxm.instance.filter.TypeFilterDefinition;

public class TypeFilterConfigurer extends InstanceConfigurer {
    private static final long serialVersionUID = 4761703363824718044L;

	@Override
	@SuppressWarnings("unchecked")
	public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {
		// Rejects any requested type that does not pass this assignability check against
		// TypeFilterDefinition.
		if (!TypeUtils.isAssignable(TypeFilterDefinition.class, requiredType)) 
			 throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
					  + "required type is [" + TypeFilterDefinition.class.getName() + "]");
		
		if (!(bindingConfig instanceof TypeFilterType)) 
			throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName()
					 + "]  is not supported.");
		
		TypeFilterType conf = (TypeFilterType) bindingConfig;
		TypeFilterDefinition filter = new TypeFilterDefinition();
		// Rule and type strings are upper-cased to match the enum constant names, for example
		// "include" becomes INCLUDE; a name matching no constant makes valueOf throw
		// IllegalArgumentException.
		filter.setRule(TypeFilterExp.Rule.valueOf(conf.getRule().toUpperCase()));
		filter.setType(TypeFilterExp.Type.valueOf(conf.getType().toUpperCase()));
		filter.setExpression(conf.getExpression());
		
		// The unchecked cast is covered by the requiredType check above.
		return (T) filter;
	}

}
