/*
 * Scans the text left to right for ${...} placeholders, resolves each name through
 * resolvePlaceholder, and replaces the whole placeholder in the StringBuilder with the value or
 * its default. The scan then resumes after whatever was inserted or skipped.
 */
package bxm.common.util;

/**
 * Resolves ${name} and ${name:default} placeholders against system properties, then environment
 * variables.
 */
public abstract class SystemPropertyUtils {

	private static final String PLACEHOLDER_PREFIX = "${";

	private static final String PLACEHOLDER_SUFFIX = "}";

	private static final String VALUE_SEPARATOR = ":";

	/**
	 * An unresolvable placeholder without a default throws IllegalArgumentException.
	 */
	public static String resolvePlaceholders(String text) {
		return resolvePlaceholders(text, false);
	}

	/**
	 * With ignoreUnresolvablePlaceholders, an unresolvable placeholder without a default is left
	 * as it is.
	 */
	public static String resolvePlaceholders(String text, boolean ignoreUnresolvablePlaceholders) {
		StringBuilder result = new StringBuilder(text);
		int startIndex = result.indexOf(PLACEHOLDER_PREFIX);
		while (startIndex != -1) {
			int endIndex = result.indexOf(PLACEHOLDER_SUFFIX, startIndex + PLACEHOLDER_PREFIX.length());
			if (endIndex == -1) {
				// A "${" with no closing "}" ends the scan and leaves the rest of the text
				// unchanged.
				break;
			}
			String placeholder = result.substring(startIndex + PLACEHOLDER_PREFIX.length(), endIndex);
			String defaultValue = null;
			// Only the first colon separates name from default, so "${url:jdbc:x}" looks up "url"
			// with default "jdbc:x".
			int separatorIndex = placeholder.indexOf(VALUE_SEPARATOR);
			if (separatorIndex != -1) {
				defaultValue = placeholder.substring(separatorIndex + VALUE_SEPARATOR.length());
				placeholder = placeholder.substring(0, separatorIndex);
			}
			String value = resolvePlaceholder(placeholder);
			if (value == null) {
				value = defaultValue;
			}
			if (value != null) {
				result.replace(startIndex, endIndex + PLACEHOLDER_SUFFIX.length(), value);
				// Resuming after the inserted value means a value that itself contains "${" is not
				// resolved again.
				startIndex = result.indexOf(PLACEHOLDER_PREFIX, startIndex + value.length());
			} else if (ignoreUnresolvablePlaceholders) {
				// The unresolved placeholder stays in the text and the search continues past its
				// "}".
				startIndex = result.indexOf(PLACEHOLDER_PREFIX, endIndex + PLACEHOLDER_SUFFIX.length());
			} else {
				throw new IllegalArgumentException("Could not resolve placeholder '" + placeholder + "' in string value \"" + text + "\"");
			}
		}
		return result.toString();
	}

	private static String resolvePlaceholder(String name) {
		try {
			String value = System.getProperty(name);
			if (value == null) {
				value = System.getenv(name);
			}
			return value;
		} catch (Throwable ex) {
			return null;
		}
	}
}
