/*
 * Matches "/"-separated paths against Ant-style patterns by splitting both into segments, pairing
 * them one by one and turning each pattern segment into a regular expression. "**" segments are
 * handled by backtracking over how many path segments they absorb. Full matching (match) and
 * prefix matching (matchStart) share one routine, and the same routine fills a name-to-value map
 * when template variables are wanted. The class also derives paths and patterns from other
 * patterns and orders patterns by specificity. It keeps no state between calls.
 */
package bxm.instance.loader.resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ant-style path matching with "/" separators: "?" matches one character, "*" zero or more
 * characters within a segment, "**" zero or more segments, and "{name}" a template variable
 * matching one segment part.
 */
public class AntPathMatcher implements PathMatcher {

	private static final String PATH_SEPARATOR = "/";

	/**
	 * The variable name runs from "{" to the first "}" that follows and may not contain "/".
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{([^/]+?)\\}");

	@Override
	public boolean isPattern(String path) {
		// Any one of the three characters marks a pattern, so "{id}" alone counts as one even
		// without a wildcard.
		return (path.indexOf('*') != -1 || path.indexOf('?') != -1 || path.indexOf('{') != -1);
	}

	@Override
	public boolean match(String pattern, String path) {
		return doMatch(pattern, path, true, null);
	}

	@Override
	public boolean matchStart(String pattern, String path) {
		return doMatch(pattern, path, false, null);
	}

	/**
	 * When variables is null, nothing is captured; otherwise each matched template variable is put
	 * into the map.
	 */
	private boolean doMatch(String pattern, String path, boolean fullMatch, Map<String, String> variables) {
		// A leading "/" on only one side fails at once, e.g. pattern "/a" against path "a".
		if (path.startsWith(PATH_SEPARATOR) != pattern.startsWith(PATH_SEPARATOR)) {
			return false;
		}
		String[] pattDirs = tokenize(pattern);
		String[] pathDirs = tokenize(path);
		return matchSegments(pattDirs, 0, pathDirs, 0, fullMatch, variables)
				&& (!fullMatch || pattern.endsWith(PATH_SEPARATOR) == path.endsWith(PATH_SEPARATOR)
						|| pattern.endsWith("**"));
	}

	private boolean matchSegments(String[] patt, int pi, String[] path, int si, boolean fullMatch, Map<String, String> variables) {
		while (pi < patt.length && si < path.length) {
			if ("**".equals(patt[pi])) {
				// "**" takes zero or more segments
				for (int k = si; k <= path.length; k++) {
					if (matchSegments(patt, pi + 1, path, k, fullMatch, variables)) {
						return true;
					}
				}
				return false;
			}
			if (!matchStrings(patt[pi], path[si], variables)) {
				return false;
			}
			pi++;
			si++;
		}
		// Path segments left over after the pattern ran out mean no match in both modes.
		if (si < path.length) {
			return false;
		}
		// Pattern segments may remain here; for matchStart that is enough, which lets directory
		// searches descend before the full path is known.
		if (!fullMatch) {
			// the path is a leading part of something the pattern may match
			return true;
		}
		// With full matching, leftover pattern segments are allowed only if each is "**", as "**"
		// can match zero segments.
		for (int i = pi; i < patt.length; i++) {
			if (!"**".equals(patt[i])) {
				return false;
			}
		}
		return true;
	}

	private boolean matchStrings(String pattern, String str, Map<String, String> variables) {
		List<String> names = new ArrayList<String>();
		Matcher matcher = toRegex(pattern, names).matcher(str);
		if (!matcher.matches()) {
			return false;
		}
		if (variables != null) {
			for (int i = 0; i < names.size(); i++) {
				// Only template variables become capturing groups ("*" and "?" do not), so group
				// i+1 belongs to the i-th name; a repeated name keeps the value of its last
				// occurrence.
				variables.put(names.get(i), matcher.group(i + 1));
			}
		}
		return true;
	}

	/**
	 * Builds the regex of one segment, e.g. "*-{id}.xml" becomes ".*" + quote("-") + "(.*)" +
	 * quote(".xml"), with the name "id" appended to names.
	 */
	private static Pattern toRegex(String pattern, List<String> names) {
		StringBuilder sb = new StringBuilder();
		int end = 0;
		Matcher m = VARIABLE_PATTERN.matcher(pattern);
		while (m.find()) {
			sb.append(wildcards(pattern.substring(end, m.start())));
			names.add(m.group(1));
			sb.append("(.*)");
			end = m.end();
		}
		sb.append(wildcards(pattern.substring(end)));
		// DOTALL lets "?" and "*" match line terminators too, since the segment is plain text.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	/**
	 * Quotes literal runs with Pattern.quote so regex characters such as "." stay literal, and
	 * maps "*" to ".*" and "?" to ".".
	 */
	private static String wildcards(String s) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '*' || c == '?') {
				if (i > start) {
					sb.append(Pattern.quote(s.substring(start, i)));
				}
				sb.append(c == '*' ? ".*" : ".");
				start = i + 1;
			}
		}
		if (start < s.length()) {
			sb.append(Pattern.quote(s.substring(start)));
		}
		return sb.toString();
	}

	/**
	 * Tokens are trimmed and empty ones dropped, so "/a//b/" gives [a, b]; leading and trailing
	 * "/" are checked separately in doMatch.
	 */
	private String[] tokenize(String path) {
		List<String> tokens = new ArrayList<String>();
		for (String token : path.split(Pattern.quote(PATH_SEPARATOR))) {
			token = token.trim();
			if (token.length() > 0) {
				tokens.add(token);
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * The part of the path matched by the wildcard part of the pattern, e.g. "/docs/*" with
	 * "/docs/cvs/commit" gives "cvs/commit".
	 */
	@Override
	public String extractPathWithinPattern(String pattern, String path) {
		String[] pattDirs = tokenize(pattern);
		String[] pathDirs = tokenize(path);
		StringBuilder sb = new StringBuilder();
		boolean patternPartFound = false;
		for (int i = 0; i < pattDirs.length && i < pathDirs.length; i++) {
			if (patternPartFound || isPattern(pattDirs[i])) {
				patternPartFound = true;
				if (sb.length() > 0) {
					sb.append(PATH_SEPARATOR);
				}
				sb.append(pathDirs[i]);
			}
		}
		for (int i = pattDirs.length; i < pathDirs.length; i++) {
			// i > 0 puts a separator before the first extra segment when nothing was copied yet,
			// e.g. pattern "/docs" against "/docs/a/b" builds "/a/b", which the next step trims to
			// "a/b".
			if (sb.length() > 0 || i > 0) {
				sb.append(PATH_SEPARATOR);
			}
			sb.append(pathDirs[i]);
		}
		String result = sb.toString();
		return result.startsWith(PATH_SEPARATOR) ? result.substring(1) : result;
	}

	@Override
	public Map<String, String> extractUriTemplateVariables(String pattern, String path) {
		Map<String, String> variables = new LinkedHashMap<String, String>();
		// A failed full match throws instead of returning an empty map, so callers can tell no
		// variables from no match.
		if (!doMatch(pattern, path, true, variables)) {
			throw new IllegalStateException("Pattern \"" + pattern + "\" is not a match for \"" + path + "\"");
		}
		return variables;
	}

	/**
	 * Orders patterns from the most specific to the most generic for the given path: an exact
	 * match first, then by fewer variables and wildcards, then by length.
	 */
	@Override
	public Comparator<String> getPatternComparator(final String path) {
		return new Comparator<String>() {
			@Override
			public int compare(String p1, String p2) {
				if (p1 == null && p2 == null) {
					return 0;
				} else if (p1 == null) {
					return 1;
				} else if (p2 == null) {
					return -1;
				}
				boolean p1Equals = p1.equals(path);
				boolean p2Equals = p2.equals(path);
				if (p1Equals != p2Equals) {
					return p1Equals ? -1 : 1;
				}
				int c1 = count(p1, "**") * 2 + count(p1, "*") + count(p1, "{");
				int c2 = count(p2, "**") * 2 + count(p2, "*") + count(p2, "{");
				if (c1 != c2) {
					return c1 - c2;
				}
				// Ties go to the longer pattern, taken as the more specific one.
				return p2.length() - p1.length();
			}
		};
	}

	private static int count(String s, String sub) {
		int cnt = 0;
		int idx = 0;
		// Counts occurrences that do not overlap, so "**" holds two "*" and one "**".
		while ((idx = s.indexOf(sub, idx)) != -1) {
			cnt++;
			idx += sub.length();
		}
		return cnt;
	}

	/**
	 * Combines two patterns, e.g. "/hotels/*" and "booking" give "/hotels/booking".
	 */
	@Override
	public String combine(String pattern1, String pattern2) {
		boolean has1 = pattern1 != null && pattern1.length() > 0;
		boolean has2 = pattern2 != null && pattern2.length() > 0;
		if (!has1 && !has2) {
			return "";
		} else if (!has1) {
			return pattern2;
		} else if (!has2) {
			return pattern1;
		}
		// pattern2 is tried as a plain path here; when pattern1 already matches it, pattern2 is
		// the more specific result.
		if (match(pattern1, pattern2)) {
			return pattern2;
		}
		if (pattern1.endsWith("/*") || pattern1.endsWith("/**")) {
			pattern1 = pattern1.substring(0, pattern1.lastIndexOf('/'));
		}
		if (pattern1.endsWith(PATH_SEPARATOR)) {
			// Joins with exactly one "/" whether or not either side has one at the join.
			return pattern2.startsWith(PATH_SEPARATOR) ? pattern1 + pattern2.substring(1) : pattern1 + pattern2;
		}
		return pattern2.startsWith(PATH_SEPARATOR) ? pattern1 + pattern2 : pattern1 + PATH_SEPARATOR + pattern2;
	}
}
