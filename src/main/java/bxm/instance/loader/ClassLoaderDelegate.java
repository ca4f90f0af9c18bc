package bxm.instance.loader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Decides per class name whether an application class loader asks its parent first.
 * Without parent-first every class is looked up in the application first. With parent-first
 * a class goes to the parent first when it matches an include pattern (or no include pattern
 * is given) and matches no exclude pattern; other classes are looked up in the application first.
 */
public class ClassLoaderDelegate {

	private boolean parentFirst = false;

	private final List<Pattern> includeClassNamePatterns = new CopyOnWriteArrayList<Pattern>();

	private final List<Pattern> excludeClassNamePatterns = new CopyOnWriteArrayList<Pattern>();

	public ClassLoaderDelegate() {
	}

	public void setParentFirst(boolean parentFirst) {
		this.parentFirst = parentFirst;
	}

	public void addIncludeClassNamePattern(Pattern pattern) {
		this.includeClassNamePatterns.add(pattern);
	}

	public void addExcludeClassNamePattern(Pattern pattern) {
		this.excludeClassNamePatterns.add(pattern);
	}

	/**
	 * True when the class of the given binary name is to be loaded by the parent first.
	 */
	public boolean isParentFirst(String className) {
		if (!parentFirst) {
			return false;
		}
		for (Pattern exclude : excludeClassNamePatterns) {
			if (exclude.matcher(className).matches()) {
				return false;
			}
		}
		if (includeClassNamePatterns.isEmpty()) {
			return true;
		}
		for (Pattern include : includeClassNamePatterns) {
			if (include.matcher(className).matches()) {
				return true;
			}
		}
		return false;
	}
}
