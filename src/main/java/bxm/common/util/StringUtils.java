package bxm.common.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String utilities. Woven classes call hasText(String) by its descriptor, so its parameter type
 * stays String.
 */
public abstract class StringUtils {

	private static final String FOLDER_SEPARATOR = "/";

	private static final String WINDOWS_FOLDER_SEPARATOR = "\\";

	private static final String TOP_PATH = "..";

	private static final String CURRENT_PATH = ".";

	/** true when not null and not empty. */
	public static boolean hasLength(String str) {
		return str != null && str.length() > 0;
	}

	/** true when not null and containing at least one non-whitespace character. */
	public static boolean hasText(String str) {
		if (!hasLength(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** true when null or empty. */
	public static boolean isEmpty(String str) {
		return !hasLength(str);
	}

	/** true only for a non-empty string of the digits 0 to 9. */
	public static boolean isDigit(String str) {
		if (!hasLength(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/** null becomes "", any other value is returned as is. */
	public static String nvl(String str) {
		return str == null ? "" : str;
	}

	/** Removes every whitespace character. */
	public static String trimAllWhitespace(String str) {
		if (!hasLength(str)) {
			return str;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Replaces every occurrence of oldPattern, literally. */
	public static String replace(String inString, String oldPattern, String newPattern) {
		if (!hasLength(inString) || !hasLength(oldPattern) || newPattern == null) {
			return inString;
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int index = inString.indexOf(oldPattern);
		int patLen = oldPattern.length();
		while (index >= 0) {
			sb.append(inString, pos, index);
			sb.append(newPattern);
			pos = index + patLen;
			index = inString.indexOf(oldPattern, pos);
		}
		sb.append(inString, pos, inString.length());
		return sb.toString();
	}

	/**
	 * Splits at every occurrence of the delimiter, so "a=b=c" gives three parts. Returns null when
	 * either argument is empty or the delimiter does not occur.
	 */
	public static String[] split(String toSplit, String delimiter) {
		if (!hasLength(toSplit) || !hasLength(delimiter)) {
			return null;
		}
		int index = toSplit.indexOf(delimiter);
		if (index < 0) {
			return null;
		}
		List<String> parts = new ArrayList<String>();
		int pos = 0;
		while (index >= 0) {
			parts.add(toSplit.substring(pos, index));
			pos = index + delimiter.length();
			index = toSplit.indexOf(delimiter, pos);
		}
		parts.add(toSplit.substring(pos));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Tokenizes on any of the delimiter characters, trims the tokens and drops empty ones. A null
	 * string gives null.
	 */
	public static String[] tokenizeToStringArray(String str, String delimiters) {
		return tokenizeToStringArray(str, delimiters, true, true);
	}

	public static String[] tokenizeToStringArray(String str, String delimiters, boolean trimTokens, boolean ignoreEmptyTokens) {
		if (str == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(str, delimiters);
		List<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (trimTokens) {
				token = token.trim();
			}
			if (!ignoreEmptyTokens || token.length() > 0) {
				tokens.add(token);
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Normalizes a path: backslashes become slashes, and "." and ".." segments are folded. A
	 * prefix such as "file:" or "C:" is kept.
	 */
	public static String cleanPath(String path) {
		if (path == null) {
			return null;
		}
		String pathToUse = replace(path, WINDOWS_FOLDER_SEPARATOR, FOLDER_SEPARATOR);

		int prefixIndex = pathToUse.indexOf(':');
		String prefix = "";
		if (prefixIndex != -1) {
			prefix = pathToUse.substring(0, prefixIndex + 1);
			if (prefix.contains(FOLDER_SEPARATOR)) {
				prefix = "";
			} else {
				pathToUse = pathToUse.substring(prefixIndex + 1);
			}
		}
		if (pathToUse.startsWith(FOLDER_SEPARATOR)) {
			prefix = prefix + FOLDER_SEPARATOR;
			pathToUse = pathToUse.substring(1);
		}

		String[] pathArray = pathToUse.split(FOLDER_SEPARATOR, -1);
		LinkedList<String> pathElements = new LinkedList<String>();
		int tops = 0;

		for (int i = pathArray.length - 1; i >= 0; i--) {
			String element = pathArray[i];
			if (CURRENT_PATH.equals(element)) {
				// Points to the current directory, drop it.
			} else if (TOP_PATH.equals(element)) {
				tops++;
			} else if (tops > 0) {
				// Merged with a ".." found above.
				tops--;
			} else {
				pathElements.add(0, element);
			}
		}
		// Remaining ".." segments cannot be resolved and are kept.
		for (int i = 0; i < tops; i++) {
			pathElements.add(0, TOP_PATH);
		}

		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < pathElements.size(); i++) {
			if (i > 0) {
				sb.append(FOLDER_SEPARATOR);
			}
			sb.append(pathElements.get(i));
		}
		return sb.toString();
	}
}
