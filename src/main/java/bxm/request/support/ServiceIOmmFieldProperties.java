/*
 * Holds field descriptors per class name in a local map, and falls back to attached stores when a
 * class is not held locally. Lookups read only each attached store's local map, so the fallback
 * goes one level deep. The first attached store that holds the class answers, and the HashSet
 * gives no fixed order among them.
 */
package bxm.request.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ServiceIOmmFieldProperties implements IOmmFieldProperties{

	private Map<String, Map<String, IOmmFieldType>> iommFieldDescriptors;
	/**
	 * Only ServiceIOmmFieldProperties instances are kept; being a set, adding the same store twice
	 * leaves one entry.
	 */
	private Set<ServiceIOmmFieldProperties> referenceIOmmFieldProperties;

	public ServiceIOmmFieldProperties(){
		this.iommFieldDescriptors = new HashMap<String, Map<String,IOmmFieldType>>();
		this.referenceIOmmFieldProperties = new HashSet<ServiceIOmmFieldProperties>();
	}
	
	@Override
	public void addReferenceIOmmFieldProperties(IOmmFieldProperties properties) {
		// Other implementations are ignored without error.
		if(properties instanceof ServiceIOmmFieldProperties){
			referenceIOmmFieldProperties.add((ServiceIOmmFieldProperties)properties);
		}
	}


	@Override
	public void setFieldDescriptors(String className,
			Map<String, IOmmFieldType> descriptors) {
		// The given map is stored as is and replaces any earlier map for the class.
		iommFieldDescriptors.put(className, descriptors);
	}

	@Override
	public boolean hasFieldDescriptors(String className){
		// Checks the local map only, so a class reachable only through an attached store reports
		// false.
		return iommFieldDescriptors.containsKey(className);
	}
	
	@Override
	public Map<String, IOmmFieldType> getFieldDescriptors(String className) {
		Map<String, IOmmFieldType> descs = null;
		if((descs=iommFieldDescriptors.get(className))!=null){
			return descs;
		}else{
			for(ServiceIOmmFieldProperties ref : referenceIOmmFieldProperties){
				if((descs=ref.getLocalFieldDescriptors(className))!=null){
					return descs;
				}
			}
			return null;
		}
	}

	/**
	 * Called on attached stores so that their own references are not followed, which keeps lookups
	 * from looping between stores that reference each other.
	 */
	private Map<String, IOmmFieldType> getLocalFieldDescriptors(String className){
		Map<String, IOmmFieldType> descs = null;
		if((descs=iommFieldDescriptors.get(className))!=null){
			return descs;
		}else{
			return null;
		}
	}
	
	@Override
	public void setFieldDescriptor(String className, String name,
			IOmmFieldType typeDescriptor) {
		Map<String, IOmmFieldType> descriptors = iommFieldDescriptors.get(className);
		if(descriptors!=null){
			descriptors.put(name, typeDescriptor);
		}else{
			// A new map keeps insertion order, so fields come back in the order they were added.
			descriptors = new LinkedHashMap<String, IOmmFieldType>();
			descriptors.put(name, typeDescriptor);
			iommFieldDescriptors.put(className, descriptors);
		}
	}

	@Override
	public IOmmFieldType getFieldDescriptor(String className, String name) {
		Map<String, IOmmFieldType> descs = null;
		if((descs=iommFieldDescriptors.get(className))!=null){
			return descs.get(name);
		}else{
			for(ServiceIOmmFieldProperties ref : referenceIOmmFieldProperties){
				if((descs=ref.getLocalFieldDescriptors(className))!=null){
					return descs.get(name);
				}
			}
		}
		return null;	
	}

	
	
	@Override
	public Set<String> getFieldNames(String className) {
		Map<String, IOmmFieldType> descs = null;
		if((descs=iommFieldDescriptors.get(className))!=null){
			// The key set is a live view of the stored map, not a copy.
			return descs.keySet();
		}else{
			for(ServiceIOmmFieldProperties ref : referenceIOmmFieldProperties){
				if((descs=ref.getLocalFieldDescriptors(className))!=null){
					return descs.keySet();
				}
			}
		}
		return null;	
	}

	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("[IOmmFieldProperties:");
		buffer.append(" iommFieldDescriptors: ").append(iommFieldDescriptors);
		buffer.append("]");
		return buffer.toString();
	}
}
