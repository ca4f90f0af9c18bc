/*
 * Value object pairing a method name with its JVM descriptor; equality and hashing cover both
 * parts and tolerate nulls, and toString joins them, e.g. "run()V".
 */
package bxm.instance.loader.support;

import bxm.common.util.ObjectUtils;

/**
 * Identifies a method to instrument by name and JVM descriptor.
 */
public class TargetMethodDefinition {

	private final String name;

	private final String descriptor;

	public TargetMethodDefinition(String methodName, String descriptor) {
		this.name = methodName;
		this.descriptor = descriptor;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TargetMethodDefinition)) {
			return false;
		}
		TargetMethodDefinition other = (TargetMethodDefinition) obj;
		return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(descriptor, other.descriptor);
	}

	@Override
	public int hashCode() {
		// A null part hashes as 0, so name "a" (hash 97) with a null descriptor gives 31 * 97 =
		// 3007.
		return 31 * (name == null ? 0 : name.hashCode()) + (descriptor == null ? 0 : descriptor.hashCode());
	}

	@Override
	public String toString() {
		return name + descriptor;
	}
}
