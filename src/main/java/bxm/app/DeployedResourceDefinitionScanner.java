/*
 * Finds class resources under given packages or in a given resource array, reads their metadata,
 * and sorts each class into a bean candidate, a registered service definition, or a discarded
 * cache entry. It also installs a filter on the application class loader that chooses bytecode
 * transformers for each class. Both paths share the type filters and transformer list built in the
 * constructor: a class counts as managed when it matches at least one type filter and is also
 * concrete and independent. While scanning, metadata cached by a legacy loader is reused when the
 * class timestamp is unchanged. When cacheIOProperties is set, the input and output types of each
 * service operation are parsed with ASM to record their field descriptors.
 */
package bxm.app;

import bxm.common.util.Assert;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemPropertyUtils;
import bxm.container.annotation.BxmDataAccess;
import bxm.container.annotation.DataAccess;
import bxm.instance.filter.AnnotationMemberTypeFilter;
import bxm.instance.filter.AnnotationTypeFilter;
import bxm.instance.filter.TypeFilter;
import bxm.instance.instrument.InstrumentTargetFilter;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.ClassResourceReader;
import bxm.instance.loader.classloading.instrument.ManagedBeanTransformer;
import bxm.instance.loader.classloading.instrument.ManagedServiceOperationTransfomer;
import bxm.instance.loader.classloading.instrument.TransactionalServiceOperationTransfomer;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.AnnotationMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.request.support.IOmmTypeClassVisitor;
import bxm.request.support.IOmmTypeUtils;
import bxm.service.DeployedService;
import bxm.service.ServiceDefinitions;
import bxm.service.ServiceOperation;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 클래스패스의 리소스 대상을 탐색합니다.
 */
public class DeployedResourceDefinitionScanner {
	
	/**
	 * This is a per-instance logger and is used only for the resolved scan path. Warnings from the
	 * other steps go to the logger of ApplicationResourceInitializer.
	 */
	private Logger logger = LoggerFactory.getLogger(DeployedResourceDefinitionScanner.class);
	/**
	 * This pattern is appended to each resolved base package path, so every .class file below that
	 * package is matched at any depth.
	 */
	private String resourcePattern = "**/*.class";
	/**
	 * A class passes when any one of these filters matches; see isCandidateManagedType.
	 */
	private final List<TypeFilter> typeFilters = new LinkedList<TypeFilter>();
	/**
	 * These act as prototypes. For the ManagedServiceOperationTransfomer entry, a fresh instance
	 * is built for each class, so this shared instance is never given operations or a name.
	 */
	private final List<ClassFileTransformer> managedServiceTransformers = new LinkedList<ClassFileTransformer>();
	/**
	 * These annotation names are checked only for classes that fail the managed-type checks, and
	 * both direct and meta-annotation matches count. A class that carries one of them is kept as a
	 * bean candidate without a service definition.
	 */
	private final Set<String> beanCandidateAnnotations = new HashSet<String>();
	
	/**
	 * 탐색 필터와 managed transformer 를 구성합니다.
	 * 
	 * @param transformer 트랜잭션 operation transformer (null 가능)
	 */
	public DeployedResourceDefinitionScanner(TransactionalServiceOperationTransfomer transformer) {
		
		// Spring's Component is given by name, so any stereotype that is meta-annotated with it
		// also qualifies through hasMetaAnnotation.
		this.beanCandidateAnnotations.add("org.springframework.stereotype.Component");
		this.beanCandidateAnnotations.add(DataAccess.class.getName());
		this.beanCandidateAnnotations.add(BxmDataAccess.class.getName());
		
		this.typeFilters.add(new AnnotationTypeFilter(ServiceDefinitions.AnnotatedConfig.MANAGED_OBJECT_ANNOTATION_CLASS, true));
		// The transactional operation annotation is matched only when a transactional transformer
		// is supplied. Without one, a class whose only marked methods are transactional does not
		// match this filter.
		this.typeFilters.add(new AnnotationMemberTypeFilter((transformer != null) ? 
				new Class[] {ServiceDefinitions.AnnotatedConfig.TRANSACTIONALOPERATION_ANNOTATION_CLASS, ServiceDefinitions.AnnotatedConfig.SERVICEOPERATION_ANNOTATION_CLASS}
				: new Class[] {ServiceDefinitions.AnnotatedConfig.SERVICEOPERATION_ANNOTATION_CLASS}, false));
		
		// The list order sets the order in which transformers are returned: the service operation
		// transformer comes first, then the transactional one if present.
		this.managedServiceTransformers.add(new ManagedServiceOperationTransfomer());
		if (transformer != null) {
			this.managedServiceTransformers.add(transformer);
		}
	}
	
	/**
	 * 선언된 annotation 속성에 의해 managed name을 결정하여 반환합니다. 
	 * "name" 속성이 "value" 속성보다 우선하며, 둘 다 없으면 substitueName 을 반환합니다.
	 * 
	 * @param attributes
	 * @param substitueName
	 * @return
	 */
	public static String determineManagedName(Map<String, Object> attributes, String substitueName) {
		
		// A null or empty attribute map goes straight to the fallback.
		if ((attributes == null) || attributes.size() == 0) {
			return substitueName;
		}
		
		Object value = null;
		String managedName = null;
		
		//managed name value
		if (attributes.containsKey("value")) {
			value = attributes.get("value");
		}
		
		// Only a String with text counts. A non-String value, or an empty or blank string, leaves
		// managedName null.
		managedName = (value != null && value instanceof String && StringUtils.hasText(value.toString())) ? value.toString() : null;
		
		//managed name name
		if (attributes.containsKey("name")) {
			value = attributes.get("name");
		}
		
		// If "name" is absent, value still holds the "value" entry and this recomputes the same
		// result. For example, with value a and name b the result is b. With value a and an empty
		// name, the empty text fails and a is kept.
		managedName =  (value != null && value instanceof String && StringUtils.hasText(value.toString())) ? value.toString() : managedName;
		// If neither attribute gave text, for instance with value 42 (a non-String) and no name,
		// the substitute name is returned.
		managedName = (managedName != null && StringUtils.hasText(managedName)) ? managedName : substitueName;
		
		return managedName;
	}
	
	
	/**
	 * resource managed transformer 적용을 위한 filter 설정 
	 * 	
	 * @param registry
	 * @param loaderRef (non-null)
	 */
	public void applyResourceManagedTransformer(final ServiceRegistry registry, ClassLoaderRef loaderRef) {
		// The anonymous filter reads the same typeFilters and managedServiceTransformers as the
		// scan path, so it treats the same classes as managed.
		loaderRef.getClassLoader().setManagedResourceFilter(new InstrumentTargetFilter() {

			// This cache holds negative results only, so a rejected class name skips metadata
			// reading on later calls. The synchronized wrapper lets concurrent callers share it.
			private final Set<String> knownNotInstrumentables = Collections.synchronizedSet(new HashSet<String>());
			private ResourceLoader resourceLoader = loaderRef.getResourceLoader();
			
			@Override
			public List<ClassFileTransformer> checkIfInstrumentable(String name) {
				try {
					
					// The method returns null to mean that no transformer applies.
					if ((knownNotInstrumentables.contains(name)) || 
							(managedServiceTransformers.size() <= 0)) {
						return null;
					}
					
					List<ClassFileTransformer> transformers = new LinkedList<ClassFileTransformer>();
					DeployedService cdef = null;
					MetadataReader reader = resourceLoader.readMetadataReaderOnce(name);
					
					// The rule is the same two-part test used while scanning. A failure is cached
					// so the metadata is not read again for that name.
					if ((!isCandidateManagedType(reader, resourceLoader)) ||
							(!isCandidateManagedType(reader.getAnnotationMetadata()))) {
						knownNotInstrumentables.add(name);
						return null;
					}
					
					try {
						// If this throws an IOException, cdef stays null and the class is treated
						// as a plain bean below.
						cdef = AnnotatedDefinitionReader.defineAnnotatedResource(reader, registry);
					} catch (IOException e) {
						ApplicationResourceInitializer.logger.warn("annotated resource [{}] definition reading is failed.", name, e);
					}
					
					if (cdef == null) {
						// The managed name comes from the bean annotation's name or value
						// attribute, and the class name is the fallback. For example, a value of
						// orderDao with no name gives orderDao, and no attributes gives the class
						// name.
						String managedName = determineManagedName(reader.getAnnotationMetadata()
								.getAnnotationAttributes(ServiceDefinitions.AnnotatedConfig.BEAN_OBJECT_ANNOTATION_CLASSNAME), name);
						
						ManagedBeanTransformer beanTransformer = new ManagedBeanTransformer();
						beanTransformer.setManagedName(managedName);
						transformers.add(beanTransformer);
					} else if (cdef.isInstrumentable() || cdef.isExposed()) {
						for (ClassFileTransformer transformer : managedServiceTransformers) {
							if (transformer instanceof ManagedServiceOperationTransfomer) {
								// A new instance is built for each class so that operations and
								// service name are carried for that class alone.
								ManagedServiceOperationTransfomer serviceTransformer = new ManagedServiceOperationTransfomer();
								serviceTransformer.setServiceOperations(cdef.getOperations());
								serviceTransformer.setManagedName(cdef.getServiceName());
								transformer = serviceTransformer;
							} else if (transformer instanceof TransactionalServiceOperationTransfomer) {
								// forMethods narrows the shared transactional transformer to this
								// service's transaction-instrumentable methods.
								transformer = ((TransactionalServiceOperationTransfomer)transformer).forMethods(cdef.getTransactionInstrumentableMethods());
							}
							transformers.add(transformer);
						}
					} else {
						// A definition that is neither instrumentable nor exposed is not added to
						// the negative cache, so it is evaluated again on the next call.
						return null;
					}
					
					return transformers;
				} catch (Exception e) {}
				
				// This is reached only after an exception is swallowed above, so any failure marks
				// the name as not instrumentable from then on.
				knownNotInstrumentables.add(name);
				return null;
			}
			
		});
	}
	
	/**
	 * 주어진 resources 를 탐색하여 bean 후보 메타데이터를 수집합니다.
	 *  
	 * @param registry (non-null)
	 * @param loaderRef (non-null)
	 * @param cacheIOProperties
	 * @param legacyLoader
	 * @param resources
	 * @return
	 */
	public Set<MetadataReader> scanResources(ServiceRegistry registry, ClassLoaderRef loaderRef,
			boolean cacheIOProperties, ResourceLoader legacyLoader, Resource[] resources) {
		
		Assert.notNull(registry, "registry can not be null");
		Assert.notNull(loaderRef, "loaderRef can not be null");
		
		// A LinkedHashSet keeps scan order and ignores readers that are already present by
		// MetadataReader equality.
		Set<MetadataReader> beanCandidates = new LinkedHashSet<MetadataReader>();
		// The caller's resources array is walked as given. A null array is not guarded here and
		// would fail in the loop.
		collectBeanCandidates(registry, loaderRef, resources, beanCandidates, cacheIOProperties, legacyLoader);
		
		return beanCandidates;
	}
	

	/**
	 * 주어진 base package 들의 .class 리소스를 탐색하여 bean 후보 메타데이터를 수집합니다.
	 * 
	 * @param registry (non-null)
	 * @param loaderRef (non-null)
	 * @param cacheIOProperties
	 * @param legacyLoader
	 * @param basePackages
	 * @return
	 */
	
	public Set<MetadataReader> scanResources(ServiceRegistry registry, ClassLoaderRef loaderRef, 
			boolean cacheIOProperties, ResourceLoader legacyLoader, String ... basePackages) throws IOException {
		
		Assert.notNull(registry, "registry can not be null");
		Assert.notNull(loaderRef, "loaderRef can not be null");
		
		// One set is shared across all base packages, so the returned set holds the candidates
		// from every package.
		Set<MetadataReader> beanCandidates = new LinkedHashSet<MetadataReader>();
		
		for (String basePackage : basePackages) {
			// Placeholders in the package are resolved before it is converted to a resource path.
			// The classpath*: prefix lets getLocalResources gather matches from more than one
			// root.
			String path = "classpath*:" + 
					resolveBasePackage(basePackage) + "/" + this.resourcePattern;
			
			logger.debug("path is {}", path);
			
			Resource[] resources = loaderRef.getResourceLoader().getLocalResources(path);
			collectBeanCandidates(registry, loaderRef, resources, beanCandidates, cacheIOProperties, legacyLoader);
		}
		
		return beanCandidates;
	}
	
	
	/**
	 * @param registry
	 * @param loaderRef
	 * @param resources
	 * @param beanCandidates
	 * @param cacheIOProperties
	 * @param legacyLoader
	 */
	private void collectBeanCandidates(ServiceRegistry registry, ClassLoaderRef loaderRef, 
			Resource[] resources, Set<MetadataReader> beanCandidates, 
			boolean cacheIOProperties, ResourceLoader legacyLoader) {
		
		List<Pattern> localPathPatterns = null;
		URL[] applocalpaths = null;
		
		// Reuse of the legacy cache is tried only when a legacy loader is given and the class
		// loader reports local application classpaths. The assignment inside the condition
		// captures those paths.
		if ((legacyLoader != null) && 
				((applocalpaths = loaderRef.getClassLoader().getLocalApplicationClasspaths()) != null)) {
			
			localPathPatterns = new ArrayList<Pattern>();
			Pattern pattern = null;
			
			// classes/bin 디렉터리 기반 로컬 클래스패스만 대상으로 함
			for (URL applocalpath : applocalpaths) {
				// Only classpath roots whose URL text ends in "classes" or "bin" get a pattern, so
				// jar entries never use the legacy cache.
				if (applocalpath.toExternalForm().endsWith("classes") || 
						applocalpath.toExternalForm().endsWith("bin")) {
					
					// The root URL text is placed in group 1 and the class path relative to it in
					// group 3. For example, a root of file:/app/classes and a resource of
					// file:/app/classes/a/b/C.class gives group 3 as a/b/C.
					pattern = Pattern.compile("(" + applocalpath.toExternalForm() + ")(/)(.*)(.class)");
					localPathPatterns.add(pattern);
				}
			}
		}
		
		for (Resource resource : resources) {
			if (resource.isReadable()) {
				//Metadata Resource Reading..
				DeployedService def = null;
				MetadataReader reader = null;
				String className = null;
				URL resourceUrl = null;
				Long lastModified = null;
				
				// Failures here are ignored. A null URL or timestamp then disables cache reuse,
				// and the warning below falls back to the file name.
				try {
					resourceUrl = resource.getURL();
					lastModified = resource.lastModified();
				} catch (IOException ioe) {}
				
				if ((resourceUrl != null) && (localPathPatterns != null)) {
					//legacy loader 의 MetadataReader 메타 데이터 캐쉬를 재사용
					try {
						for (Pattern pathPattern : localPathPatterns) {
							Matcher matcher = pathPattern.matcher(resourceUrl.toExternalForm());
							
							if (matcher.matches()) {
								// Because matches() spans the whole URL, replacing the first match
								// with $3 leaves just the relative path, which is then turned into
								// a class name.
								className = ClassUtils.convertResourcePathToClassName(matcher.replaceFirst("$3"));
								// The entry is taken out of the legacy cache whether or not it is
								// reused.
								MetadataReader cached = legacyLoader.removeMetadataReaderCache(className);
								
								// A cached reader is reused only when both timestamps are known
								// and equal. It is then pointed at the current URL and registered
								// in the current loader, and the first such hit ends the pattern
								// loop.
								if ((cached != null) &&
										(cached.lastModified() != null) && 
										(lastModified != null) &&
										(cached.lastModified().equals(lastModified))) {
									
									reader = cached;
									reader.setResourceURL(resource.getURL());
									loaderRef.getResourceLoader().putMetadataReader(className, reader);
									break;
								}
							}
						}
					} catch (Throwable th) {}
				}
				
				// If no cached reader was taken, the resource is read afresh. A read failure is
				// logged and that resource is skipped.
				if (reader == null) {
					try {
						reader = loaderRef.getResourceLoader().getMetadataReader(resource);
					} catch (Throwable th) {
						ApplicationResourceInitializer.logger.warn("metadata reading for resource [{}] is failed.", 
								(resourceUrl != null) ? resourceUrl : resource.getFileName(), th);
						
						continue;
					}
				}
				
				// OMM model types are checked only when the registry is an Application. They are
				// dropped from the cache and never become candidates.
				if ((registry instanceof Application) && 
						(IOmmTypeUtils.isOmmType(loaderRef.getResourceLoader(), reader))) {
					//IOMModel 타입은 bean candidate 대상이 아니므로 cache 에서 제거
					loaderRef.getResourceLoader().removeMetadataReaderCache(resource);
					continue;
				}
				
				// The test is the same as the installed filter's: match a type filter and be
				// concrete and independent. A class that fails may still be kept through
				// beanCandidateAnnotations, but it never gets a service definition.
				if((!isCandidateManagedType(reader, loaderRef.getResourceLoader())) ||
						(!isCandidateManagedType(reader.getAnnotationMetadata()))) {
					
					boolean additionalChecked = false;
					for (String candidateAnnotattion : beanCandidateAnnotations) {
						if (reader.getAnnotationMetadata().hasAnnotation(candidateAnnotattion) ||
								reader.getAnnotationMetadata().hasMetaAnnotation(candidateAnnotattion)) {
							
							beanCandidates.add(reader);
							additionalChecked = true;
							break;
						}
					}
					
					//bean candidate 로 처리되지 않는 classes 
					if (!additionalChecked) {
						// A class that is neither managed nor annotated as a bean is removed from
						// the loader's metadata cache.
						loaderRef.getResourceLoader().removeMetadataReaderCache(resource);
					}
					
					continue;
					
				} else {
					// Only a managed type goes on to the definition step below.
					beanCandidates.add(reader);
				}
				
				//Managed Resource Reading..
				try {
					// An IOException here is logged and leaves def null, so no class name is
					// stored and no IO types are read.
					def = AnnotatedDefinitionReader.defineAnnotatedResource(reader, registry);
				} catch (IOException e) {
					ApplicationResourceInitializer.logger.warn("annotated resource[{}] definition is failed.", 
							new Object[] {(resourceUrl != null) ? resourceUrl : resource.getFileName(), e});
				}
				
				if (def != null) {
					//definition 에 className 을 저장.
					def.setClassName(reader.getClassMetadata().getClassName());
					// With this flag set, the registry is cast to Application without a check.
					if (cacheIOProperties) {
						for (ServiceOperation operation : def.getOperations().values()) {
							// The input type's class is parsed only when it has a name and no
							// field descriptors are recorded for it yet, so each type is parsed at
							// most once across operations.
							if (StringUtils.hasText(operation.getInputTypeName()) &&
									(!((Application)registry).getIommFieldProperties().hasFieldDescriptors(operation.getInputTypeName()))) {
								try {
									// The class name is turned into a classpath resource path
									// ending in .class, then read into a byte array.
									String inputTypeName = "classpath:" + 
											ClassUtils.convertClassNameToResourcePath(operation.getInputTypeName()) + ".class";
									
									byte[] classbytes = ClassResourceReader.readClassResource(loaderRef.getResourceLoader()
											.getResource(inputTypeName).getInputStream());
									
									// A class file needs at least 8 bytes for its magic number and
									// version. Shorter content is rejected before ASM reads it.
									if (classbytes.length < 8) {
										throw new IOException("insufficient class bytes length.");
									}

									ClassReader clsReader = new ClassReader(classbytes);
									// The visitor records the type's field descriptors into the
									// application's IOMM field properties. Debug info and stack
									// map frames are skipped; the two flags are distinct bits, so
									// adding them equals OR-ing them.
									clsReader.accept(new IOmmTypeClassVisitor(
											loaderRef.getResourceLoader(), ((Application)registry).getIommFieldProperties(),
											null), ClassReader.SKIP_DEBUG + ClassReader.SKIP_FRAMES);									
								} catch (Throwable th) {
									ApplicationResourceInitializer.logger.warn("invalid input type[{}] resource.", operation.getInputTypeName(), th);
								}
							}
							
							// This follows the same rule as the input type, and is additionally
							// skipped when the operation's return type is void.
							if (StringUtils.hasText(operation.getOutputTypeName()) &&
									(Type.VOID_TYPE != operation.getReturnType()) &&
									(!((Application)registry).getIommFieldProperties().hasFieldDescriptors(operation.getOutputTypeName()))) {
								try {
									String outputTypeName = "classpath:" + 
											ClassUtils.convertClassNameToResourcePath(operation.getOutputTypeName()) + ".class";
									
									byte[] classbytes = ClassResourceReader.readClassResource(loaderRef.getResourceLoader()
											.getResource(outputTypeName).getInputStream());
									
									if (classbytes.length < 8) {
										throw new IOException("insufficient class bytes length.");
									}

									ClassReader clsReader = new ClassReader(classbytes);
									clsReader.accept(new IOmmTypeClassVisitor(
											loaderRef.getResourceLoader(), ((Application)registry).getIommFieldProperties(),
											null), ClassReader.SKIP_DEBUG + ClassReader.SKIP_FRAMES);									
								} catch (Throwable th) {
									ApplicationResourceInitializer.logger.warn("invalid output type[{}] resource.", operation.getOutputTypeName(), th);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param reader
	 * @param resourceLoader
	 * @return
	 */
	private boolean isCandidateManagedType(MetadataReader reader, ResourceLoader resourceLoader) {
		// The filters are tried in insertion order, and the first match returns true.
		for (TypeFilter filter : typeFilters) {
			try {
				if (filter.match(reader, resourceLoader)) {
					return true;
				}
			} catch (IOException e) {
				// An IOException from any filter rejects the class at once, without trying the
				// filters that follow.
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * 대상 객체가 생성 가능한 class 인지 판별하여 true 반환. 
	 *  
	 * @param metadata
	 * @return
	 */
	private boolean isCandidateManagedType(AnnotationMetadata metadata) {
		// Both conditions must hold. This check is applied after a type filter has already
		// matched.
		return metadata.isConcrete() && metadata.isIndependent();
	}
	
	/**
	 * @param base
	 * @return
	 */
	private String resolveBasePackage(String base) {
		// Placeholders in the package name are resolved first, then the result is converted from a
		// class name to a resource path.
		return ClassUtils.convertClassNameToResourcePath(SystemPropertyUtils.resolvePlaceholders(base, true));
	}
}
