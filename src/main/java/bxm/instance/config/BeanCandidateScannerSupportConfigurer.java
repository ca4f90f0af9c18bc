/*
 * Turns a ScannerSupport configuration into a BeanCandidateScannerSupport. Each base package
 * becomes a BasePackageFilter with its include and exclude class-name patterns. Each complete
 * candidate addition becomes an AdditionalBeanCandidatePatternResolver. The initialize flag is not
 * consulted.
 */
package bxm.instance.config;

import bxm.common.instance.config.EnvironmentType;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.instance.loader.AdditionalBeanCandidatePatternResolver;
import bxm.instance.loader.BeanCandidateScannerSupport;
import bxm.instance.support.BasePackageFilter;

import java.util.List;

public class BeanCandidateScannerSupportConfigurer extends InstanceConfigurer {

	private static final long serialVersionUID = -7211329571165130776L;

	@Override
	public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {
		// The required type is checked before the config object is examined, so an unsupported
		// type is reported first even when the config object is also of the wrong class.
		if(!TypeUtils.isAssignable(BeanCandidateScannerSupport.class, requiredType)) {
			throw new InstanceConfigurationException("not supported type ["+requiredType.getName()+"] "
					+"required type is ["+BeanCandidateScannerSupport.class.getName()+"]");
		}
		if(!(bindingConfig instanceof EnvironmentType.ScannerSupport)) {
			throw new InstanceConfigurationException("requested binding config object ["+bindingConfig.getClass().getName() +"]" +" " +" is not supported.");
		}
		
		EnvironmentType.ScannerSupport conf = (EnvironmentType.ScannerSupport) bindingConfig;
		BeanCandidateScannerSupport support = new BeanCandidateScannerSupport();
		List<EnvironmentType.ScannerSupport.BasePackage> basePackageConfs = conf.getBasePackage();
		// Null or empty lists are skipped, which leaves a support object with no filters. Patterns
		// are added in configuration order, with one filter per base package entry.
		if(basePackageConfs != null && basePackageConfs.size() > 0) {
			for(EnvironmentType.ScannerSupport.BasePackage basePackageConf : basePackageConfs) {
				BasePackageFilter basePackage = new BasePackageFilter(basePackageConf.getName());
				List<EnvironmentType.ScannerSupport.BasePackage.Include> includes = basePackageConf.getInclude();
				if(includes != null && includes.size() > 0) {
					for(EnvironmentType.ScannerSupport.BasePackage.Include include : includes) {
						basePackage.addIncludeClassNamePattern(include.getName());
					}
				}
				List<EnvironmentType.ScannerSupport.BasePackage.Exclude> excludes = basePackageConf.getExclude();
				if(excludes != null && excludes.size() > 0) {
					for(EnvironmentType.ScannerSupport.BasePackage.Exclude exclude : excludes) {
						basePackage.addExcludeClassNamePattern(exclude.getName());
					}
				}
				support.addBasePackageFilter(basePackage);
			}
		}
		List<EnvironmentType.ScannerSupport.CandidateAddition> additions = conf.getCandidateAddition();
		if(additions != null && additions.size() > 0) {
			for(EnvironmentType.ScannerSupport.CandidateAddition addition : additions) {
				// An addition is kept only when both its pattern and its addition text are
				// non-blank; for example, a pattern with an empty addition is silently dropped.
				if(StringUtils.hasText(addition.getResourcePattern()) && StringUtils.hasText(addition.getResourceAddition())) {
					support.addPatternResolver(new AdditionalBeanCandidatePatternResolver(addition.getResourcePattern(), addition.getResourceAddition()));
				}
			}
		}
		// The cast to T is unchecked; callers rely on the type check at the top of this method.
		return (T) support;
	}



}
