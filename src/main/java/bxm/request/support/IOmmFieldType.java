package bxm.request.support;

/**
 * Descriptor of one annotated field of a message class, read from the class bytes: its name, its
 * JVM descriptor and generic signature, and the annotation values the scan copies. The ASM scan
 * reports only the values written in the source, so every value starts at the annotation default.
 */
public class IOmmFieldType {

	private final String name;

	/** JVM field descriptor, e.g. "Ljava/lang/String;" */
	private final String description;

	/** generic signature, or null */
	private final String signature;

	private int length;

	private String format = "";

	private String formatType = "";

	private String encrypt = "";

	private String validationRule = "";

	private String ommDescription = "";

	/** dotted name of the collection type, null when the field is not a collection */
	private String collectionType;

	/** dotted name of the element type of a generic field */
	private String componentType;

	public IOmmFieldType(String name, String description, String signature, int length) {
		this.name = name;
		this.description = description;
		this.signature = signature;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the JVM field descriptor
	 */
	public String getDescription() {
		return description;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public String getValidationRule() {
		return validationRule;
	}

	public void setValidationRule(String validationRule) {
		this.validationRule = validationRule;
	}

	/**
	 * Sets the description written in the annotation (getDescription gives the JVM descriptor).
	 */
	public void setOmmDescription(String ommDescription) {
		this.ommDescription = ommDescription;
	}

	/**
	 * @return dotted name of the collection type, or null when the field is not a collection
	 */
	public String getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	@Override
	public String toString() {
		return "IOmmFieldType [name=" + name + ", description=" + description + ", signature=" + signature + ", length=" + length
				+ ", format=" + format + ", formatType=" + formatType + ", encrypt=" + encrypt + ", validationRule=" + validationRule
				+ ", ommDescription=" + ommDescription + ", collectionType=" + collectionType + ", componentType=" + componentType + "]";
	}
}
