package bxm.instance.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegExPatternsNameFilter {

	private Pattern[] patterns = null;

	/**
	 * @param expressions
	 *            RegEx pattern to filter the string in match method
	 */
	public RegExPatternsNameFilter(String[] expressions) {
		// Null or empty input leaves patterns null, so match always returns false. An invalid
		// expression throws PatternSyntaxException here.
		if (expressions != null && expressions.length > 0) {
			List<Pattern> patternList = new ArrayList<Pattern>();
			for (String expression : expressions) {
				patternList.add(Pattern.compile(expression));
			}
			patterns = patternList.toArray(new Pattern[patternList.size()]);
		}
	}

	/**
	 * 
	 * @param nameOrClassName
	 *            the name checked against the RegEx patterns
	 * @return True if the nameOrClassName matches one of the RegEx patterns.
	 */
	public boolean match(String nameOrClassName) {
		if (nameOrClassName == null || this.patterns == null) {
			return false;
		}
		for (Pattern pattern : this.patterns) {
			// matches() needs the whole name to match, so pattern "Foo" does not match "a.b.Foo".
			if (pattern.matcher(nameOrClassName).matches()) {
				return true;
			}
		}
		return false;
	}

}
