package bxm.instance.filter;

import bxm.instance.loader.support.ClassMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;

/**
 * Matches classes that are, extend or implement the target type. Super classes and interfaces
 * are walked by name through the metadata cache, without loading them.
 */
public class AssignableTypeFilter implements TypeFilter {

	private final String targetTypeName;

	public AssignableTypeFilter(Class<?> targetType) {
		this.targetTypeName = targetType.getName();
	}

	@Override
	public boolean match(MetadataReader reader, MetadataReaderCache cache) throws IOException {
		return match(reader.getClassMetadata(), cache);
	}

	private boolean match(ClassMetadata metadata, MetadataReaderCache cache) throws IOException {
		if (targetTypeName.equals(metadata.getClassName())) {
			return true;
		}
		String superClassName = metadata.getSuperClassName();
		if (superClassName != null && matchTypeName(superClassName, cache)) {
			return true;
		}
		String[] interfaceNames = metadata.getInterfaceNames();
		if (interfaceNames != null) {
			for (String interfaceName : interfaceNames) {
				if (matchTypeName(interfaceName, cache)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean matchTypeName(String typeName, MetadataReaderCache cache) throws IOException {
		if (targetTypeName.equals(typeName)) {
			return true;
		}
		// a platform type only extends platform types, so its class file need not be read
		if ("java.lang.Object".equals(typeName) || (typeName.startsWith("java.") && !targetTypeName.startsWith("java."))) {
			return false;
		}
		MetadataReader reader = cache.getMetadataReader(typeName);
		return reader != null && match(reader.getClassMetadata(), cache);
	}
}
