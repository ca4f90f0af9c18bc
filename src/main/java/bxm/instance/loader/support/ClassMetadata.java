package bxm.instance.loader.support;

/**
 * Class-loading-free view of one class: names are dotted binary names.
 */
public interface ClassMetadata {

	String getClassName();

	/**
	 * Dotted super class name, null for an interface or java.lang.Object.
	 */
	String getSuperClassName();

	/**
	 * Dotted names of the directly implemented interfaces.
	 */
	String[] getInterfaceNames();

	/**
	 * True when the class is neither an interface nor abstract.
	 */
	boolean isConcrete();

	/**
	 * True for a top level class or a static nested class.
	 */
	boolean isIndependent();
}
