package bxm.common.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A date format that may be shared between threads. Only the pattern is kept in the object, so
 * construction is cheap and the object serializes as its pattern. Each thread formats with its
 * own SimpleDateFormat per pattern.
 */
public class ThreadSafeSimpleDateFormat implements Serializable {

	private static final long serialVersionUID = -4307745427395587135L;

	private static final ThreadLocal<Map<String, SimpleDateFormat>> formats = new ThreadLocal<Map<String, SimpleDateFormat>>() {
		@Override
		protected Map<String, SimpleDateFormat> initialValue() {
			return new HashMap<String, SimpleDateFormat>();
		}
	};

	private final String pattern;

	public ThreadSafeSimpleDateFormat(String pattern) {
		// Fails at once on an invalid pattern, as SimpleDateFormat does.
		getFormat(pattern);
		this.pattern = pattern;
	}

	public String format(Date date) {
		return getFormat(pattern).format(date);
	}

	private static SimpleDateFormat getFormat(String pattern) {
		Map<String, SimpleDateFormat> map = formats.get();
		SimpleDateFormat format = map.get(pattern);
		if (format == null) {
			format = new SimpleDateFormat(pattern);
			map.put(pattern, format);
		}
		return format;
	}
}
