/*
 * Helpers for IOmm objects: copying field values from one object to another using cached field
 * descriptors, and deciding from class metadata whether a class is an IOmm type. The copy looks up
 * both classes' descriptors in one static cache, walks the source's fields, and recurses into
 * nested IOmm objects and collections when deep copying. The type check walks up the superclass
 * chain through the resource loader.
 */
package bxm.request.support;

import bxm.app.support.CachedIOmmFieldDescriptors;
import bxm.common.util.Assert;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.omm.format.wrapper.DateFormattedWrapper;
import bxm.omm.root.IOmmObject;
import bxm.service.ServiceDefinitions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IOmmTypeUtils {
	
	private static Logger logger = LoggerFactory.getLogger(IOmmTypeUtils.class);
	/**
	 * One cache shared by all copies, from which each class's descriptors are fetched by class
	 * name.
	 */
	private static CachedIOmmFieldDescriptors cachedIOmmFieldDescriptors = new CachedIOmmFieldDescriptors();
	
	
	/**
	 * deep copy or shallow copy from source object standard omm fields to target object field.
	 * for deep copy, IOmmObject fields and collections are copied recursively, 
	 * DateFormattedWrapper values are cloned, other values are copied by reference. 
	 * @param source
	 * @param target
	 * @param ommDeepCopy
	 * @throws IOException
	 */
	public static void copyIOmmValues(IOmmObject source, IOmmObject target, boolean ommDeepCopy) throws IOException{
		Assert.notNull(source, "copy source can not be null.");
		Assert.notNull(target, "copy target can not be null.");
		Map<String, IOmmFieldType> sourceFields = cachedIOmmFieldDescriptors.getFieldDescriptors(source.getClass().getName());
		// A class without descriptors fails the whole copy before any field is written.
		if(sourceFields==null){
			throw new IOException("can not prepare field descrioptions for ["+source.getClass().getName());
		}
		Map<String, IOmmFieldType> targetFields = cachedIOmmFieldDescriptors.getFieldDescriptors(target.getClass().getName());
		if(targetFields==null){
			throw new IOException("can not prepare field descrioptions for ["+target.getClass().getName());
		}
		for(IOmmFieldType fieldType : sourceFields.values()){
			String fieldName = fieldType.getName();
			Object value = null;
			// Only fields declared in both classes and non-null in the source are copied. A null
			// source value leaves the target's field as it was.
			if(targetFields.containsKey(fieldName)&&(value=source.get(fieldName))!=null){
				// The descriptor string gives the declared field type, not the runtime class of
				// the value.
				Type ftype = Type.getType(fieldType.getDescription());
				Class<?> typeClass = null;
				try{
					// An object field type is loaded through the source's class loader; primitive and
					// array fields are copied by reference. A field whose type cannot be loaded is skipped.
					typeClass = ftype.getSort()==Type.OBJECT ? source.getClass().getClassLoader().loadClass(ftype.getClassName()) : Object.class;
				}catch(Throwable th){
					// skip fields whose type can not be loaded
					continue;
				}
				// The branches are tried in the order IOmmObject, Collection,
				// DateFormattedWrapper, so a type matching more than one takes the first.
				if(ClassUtils.isAssignable(IOmmObject.class, typeClass)){
					if(!ommDeepCopy){
						target.set(fieldName, value);
					}else{
						try{
							// The new object is created from the declared field type with its
							// no-argument constructor. A value of a subclass is therefore copied
							// into an instance of the declared type.
							IOmmObject subOmm = (IOmmObject)typeClass.newInstance();
							copyIOmmValues((IOmmObject)value, subOmm, true);
							target.set(fieldName, subOmm);
						}catch(Throwable th){
							throw new IOException("can not create IOmmObject instance ["+typeClass.getName() + "].", th);
						}
					}
				}else if(ClassUtils.isAssignable(Collection.class, typeClass)){
					if(!ommDeepCopy){
						target.set(fieldName, value);
					}else{
						// Deep copy builds a new collection instead of sharing the source's.
						Collection collection = (Collection)value;
						Class<?> componentClass = null;
						Iterator iter = collection.iterator();
						Object elem = null;
						// element class is taken from the first non-null element
						while(iter.hasNext()&&(elem=iter.next())==null){
						}
						componentClass = elem!=null?elem.getClass():null;
						// An empty or all-null collection yields no element class. The field is
						// then skipped and the target keeps its old value.
						if(componentClass==null){
							continue;
						}
						
						// create similar collection and fill new Collection elements
						Collection ncollection = null;
						// The new collection follows the declared type: a List gives ArrayList, a
						// Set gives HashSet, and anything else, such as a plain Collection, gives
						// LinkedList.
						if(ClassUtils.isAssignable(List.class, typeClass)){
							ncollection = new ArrayList();
						}else if(ClassUtils.isAssignable(Set.class, typeClass)){
							ncollection = new HashSet();
						}else{
							ncollection = new LinkedList();
						}
						// Nulls are kept in place, and every other element is handled by the class
						// of the first non-null element. For example, in [null, a, b] with a an
						// IOmmObject, b is also deep-copied into a new instance of a's class.
						for(Object cEle : collection){
							if(cEle==null){
								ncollection.add(null);
								continue;
							}
							if(ClassUtils.isAssignable(IOmmObject.class, componentClass)){
								IOmmObject subOmmSource = (IOmmObject)cEle;
								try{
									IOmmObject subOmmTarget = (IOmmObject)componentClass.newInstance();
									copyIOmmValues(subOmmSource, subOmmTarget, true);
									ncollection.add(subOmmTarget);
								}catch(Throwable th){
									throw new IOException("can not craete IOmmObject instance ["+componentClass.getName() + "].", th);
								}
							} else if(ClassUtils.isAssignable(DateFormattedWrapper.class, componentClass)){
								try{
									ncollection.add(((DateFormattedWrapper)cEle).clone());
								}catch(CloneNotSupportedException e){
									// elements that can not be cloned are left out
								}
							}else{
								ncollection.add(cEle);
							}
						}
						target.set(fieldName, ncollection);
					}
				}else if(ClassUtils.isAssignable(DateFormattedWrapper.class, typeClass)){
					// The value is cloned through Date.clone, so the target gets its own copy even
					// when ommDeepCopy is false.
					target.set(fieldName, ((Date)value).clone());
				}else{
					target.set(fieldName, value);
				}
			}
		}
	}
	
	
	/**
	 * Returns true when the class, or any superclass above the platform packages, lists IOmmObject
	 * among the interfaces it declares directly.
	 */
	public static boolean isOmmType(ResourceLoader loader, MetadataReader reader) {
		String[] infNames = reader.getClassMetadata().getInterfaceNames();
		String superClassName = null;
		if(infNames!=null&&infNames.length>0){
			if(Arrays.asList(infNames).contains(ServiceDefinitions.AnnotatedConfig.IOMMOBJECT_CLASS.getName())){
				return true;
			}
		}
		// The chain ends at a missing superclass or one in java., sun., javax. or oracle. For
		// example, a class that extends java.lang.Object directly and lacks the interface gives
		// false.
		if(!StringUtils.hasText(superClassName = reader.getClassMetadata().getSuperClassName())||superClassName.startsWith("java.")
				||superClassName.startsWith("sun.")||superClassName.startsWith("javax.")||superClassName.startsWith("oracle.")){
			return false;
		}
		try{
			MetadataReader mreader = loader.getMetadataReader(superClassName);
			return isOmmType(loader, mreader);
		}catch(IOException e){
			// A superclass that cannot be read is logged and treated as not an IOmm type.
			logger.warn("resource[{}] can not be processed.", superClassName, e);
		}
		return false;
	}
	
}
