/*
 * Evaluates the pattern for each class by first splitting on top-level "||", then on top-level
 * "&&". Each remaining part is a negation, a parenthesized group that recurses into the same two
 * levels, or a type pattern compiled to a regular expression. Evaluation short-circuits: the first
 * true alternative and the first false conjunct end the check. A "+" part walks the super class
 * and interfaces by name, reading each through the cache.
 */
package bxm.instance.filter;

import bxm.instance.loader.support.ClassMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches classes against an AspectJ type pattern: "*" stands for any part of a name without
 * dots, ".." for any number of packages, a trailing "+" also matches the subtypes, and patterns
 * combine with "&&", "||" and a leading "!". Types are read by name through the metadata cache,
 * without loading them.
 */
public class AspectJTypeFilter implements TypeFilter {

	private final String typePatternExpression;

	private final ClassLoader classLoader;

	public AspectJTypeFilter(String typePatternExpression, ClassLoader classLoader) {
		this.typePatternExpression = typePatternExpression.trim();
		this.classLoader = classLoader;
	}

	@Override
	public boolean match(MetadataReader reader, MetadataReaderCache cache) throws IOException {
		return matchOr(typePatternExpression, reader.getClassMetadata(), cache);
	}

	private boolean matchOr(String expression, ClassMetadata metadata, MetadataReaderCache cache) throws IOException {
		// Alternatives are not trimmed here; matchAnd trims each of its parts before they reach
		// matchSingle.
		for (String alternative : splitTopLevel(expression, "||")) {
			if (matchAnd(alternative, metadata, cache)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchAnd(String expression, ClassMetadata metadata, MetadataReaderCache cache) throws IOException {
		for (String part : splitTopLevel(expression, "&&")) {
			if (!matchSingle(part.trim(), metadata, cache)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Separators inside parentheses stay in place, so "(a.X || b.Y) && c.Z" split on "&&" gives
	 * "(a.X || b.Y) " and " c.Z". An expression without the separator comes back as a one-element
	 * list.
	 */
	private static List<String> splitTopLevel(String expression, String separator) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && expression.startsWith(separator, i)) {
				parts.add(expression.substring(start, i));
				start = i + separator.length();
				// Setting i to start - 1 lets the loop's increment land on the first character
				// after the separator.
				i = start - 1;
			}
		}
		parts.add(expression.substring(start));
		return parts;
	}

	private boolean matchSingle(String pattern, ClassMetadata metadata, MetadataReaderCache cache) throws IOException {
		if (pattern.startsWith("!")) {
			// The split has already happened, so "!" negates only this part: "!a.B && c.D" means
			// not a.B, and c.D.
			return !matchSingle(pattern.substring(1).trim(), metadata, cache);
		}
		if (pattern.startsWith("(") && pattern.endsWith(")")) {
			// Stripping the outer parentheses and calling matchOr gives the group its own "||" and
			// "&&" levels.
			return matchOr(pattern.substring(1, pattern.length() - 1).trim(), metadata, cache);
		}
		boolean subtypes = pattern.endsWith("+");
		Pattern regex = toRegex(subtypes ? pattern.substring(0, pattern.length() - 1) : pattern);
		// Without "+" only the class's own name is tested.
		return subtypes ? matchType(regex, metadata, cache) : regex.matcher(metadata.getClassName()).matches();
	}

	/**
	 * The walk is depth-first: the super class chain is followed before any interface, and the
	 * first matching name ends it.
	 */
	private boolean matchType(Pattern regex, ClassMetadata metadata, MetadataReaderCache cache) throws IOException {
		if (regex.matcher(metadata.getClassName()).matches()) {
			return true;
		}
		String superClassName = metadata.getSuperClassName();
		if (superClassName != null && matchTypeName(regex, superClassName, cache)) {
			return true;
		}
		String[] interfaceNames = metadata.getInterfaceNames();
		if (interfaceNames != null) {
			for (String interfaceName : interfaceNames) {
				if (matchTypeName(regex, interfaceName, cache)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean matchTypeName(Pattern regex, String typeName, MetadataReaderCache cache) throws IOException {
		if (regex.matcher(typeName).matches()) {
			return true;
		}
		// Object ends the walk without asking the cache; its own name was already tested above.
		if ("java.lang.Object".equals(typeName)) {
			return false;
		}
		MetadataReader reader = cache.getMetadataReader(typeName);
		// A type the cache returns no reader for ends that branch as a non-match.
		return reader != null && matchType(regex, reader.getClassMetadata(), cache);
	}

	/**
	 * For example, "com..*Service" becomes com\.(?:.*\.)?[^.]*Service, which matches
	 * com.FooService and com.a.b.FooService. Callers use matches(), so the whole name must fit.
	 */
	private static Pattern toRegex(String typePattern) {
		StringBuilder sb = new StringBuilder();
		String p = typePattern.trim();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '.' && i + 1 < p.length() && p.charAt(i + 1) == '.') {
				// any number of packages in between
				sb.append("\\.(?:.*\\.)?");
				// Skips the second dot of "..", which the group above already covers.
				i++;
			} else if (c == '.') {
				sb.append("\\.");
			} else if (c == '*') {
				sb.append("[^.]*");
			} else if (c == '$') {
				// Escaped so a nested class name such as Outer$Inner matches literally.
				sb.append("\\$");
			} else {
				sb.append(c);
			}
		}
		return Pattern.compile(sb.toString());
	}

	@Override
	public String toString() {
		return "AspectJTypeFilter[" + typePatternExpression + ", " + classLoader + "]";
	}
}
