package bxm.common.event.scheduling;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;

/**
 * A trigger from a cron expression with six fields, "second minute hour day-of-month month
 * day-of-week", in the default time zone. Five fields are read as the same without the second,
 * which is then 0. A field is "*", "?", a value, a range "a-b" or a list of these separated by
 * ",", each optionally with a step "/n". Months and days of week also take the names JAN-DEC and
 * SUN-SAT; day of week 0 and 7 are both Sunday. A time must match both the day of month and the
 * day of week. The next run is the first match after the last completion.
 */
public class CronTrigger implements Trigger {

	private static final String[] MONTH_NAMES = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	private static final String[] DAY_NAMES = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	/** A time that does not match within this many years never matches, as "0 0 0 30 2 *". */
	private static final int SEARCH_YEARS = 5;

	private final String expression;

	private final ZoneId zone = ZoneId.systemDefault();

	private final BitSet seconds = new BitSet(60);

	private final BitSet minutes = new BitSet(60);

	private final BitSet hours = new BitSet(24);

	private final BitSet daysOfMonth = new BitSet(32);

	private final BitSet months = new BitSet(13);

	private final BitSet daysOfWeek = new BitSet(8);

	public CronTrigger(String expression) {
		this.expression = expression;
		String[] fields = expression.trim().split("\\s+");
		if (fields.length == 5) {
			String[] withSeconds = new String[6];
			withSeconds[0] = "0";
			System.arraycopy(fields, 0, withSeconds, 1, 5);
			fields = withSeconds;
		}
		if (fields.length != 6) {
			throw new IllegalArgumentException("cron expression must consist of 5 or 6 fields (found " + fields.length + " in \"" + expression + "\")");
		}
		setBits(seconds, fields[0], 0, 59, null);
		setBits(minutes, fields[1], 0, 59, null);
		setBits(hours, fields[2], 0, 23, null);
		setBits(daysOfMonth, fields[3], 1, 31, null);
		setBits(months, fields[4], 1, 12, MONTH_NAMES);
		setBits(daysOfWeek, fields[5], 0, 7, DAY_NAMES);
		if (daysOfWeek.get(7)) {
			daysOfWeek.set(0);
		}
	}

	public long nextExecutionTime(long lastScheduledTime, long lastCompletionTime) {
		long after = Math.max(System.currentTimeMillis(), Math.max(lastScheduledTime, lastCompletionTime));
		return next(after);
	}

	/** The first matching time after the given epoch ms, or -1. */
	private long next(long after) {
		ZonedDateTime t = Instant.ofEpochMilli(after).atZone(zone).truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
		ZonedDateTime limit = t.plusYears(SEARCH_YEARS);
		while (t.isBefore(limit)) {
			if (!months.get(t.getMonthValue())) {
				t = t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMonths(1);
			} else if (!daysOfMonth.get(t.getDayOfMonth()) || !daysOfWeek.get(t.getDayOfWeek().getValue() % 7)) {
				t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
			} else if (!hours.get(t.getHour())) {
				t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
			} else if (!minutes.get(t.getMinute())) {
				t = t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
			} else if (!seconds.get(t.getSecond())) {
				t = t.plusSeconds(1);
			} else {
				return t.toInstant().toEpochMilli();
			}
		}
		return -1;
	}

	private void setBits(BitSet bits, String field, int min, int max, String[] names) {
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				step = parseValue(part.substring(slash + 1), 1, Integer.MAX_VALUE, null);
				part = part.substring(0, slash);
			}
			int start;
			int end;
			if ("*".equals(part) || "?".equals(part)) {
				start = min;
				end = max;
			} else {
				int dash = part.indexOf('-');
				if (dash > 0) {
					start = parseValue(part.substring(0, dash), min, max, names);
					end = parseValue(part.substring(dash + 1), min, max, names);
				} else {
					start = parseValue(part, min, max, names);
					// "a/n" runs from a to the end of the range.
					end = (slash >= 0) ? max : start;
				}
			}
			if (start > end) {
				throw new IllegalArgumentException("invalid range [" + part + "] in cron expression \"" + expression + "\"");
			}
			for (int i = start; i <= end; i += step) {
				bits.set(i);
			}
		}
	}

	/** names[0] stands for min, names[1] for min + 1, and so on. */
	private int parseValue(String value, int min, int max, String[] names) {
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(value)) {
					return min + i;
				}
			}
		}
		int result;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid value [" + value + "] in cron expression \"" + expression + "\"");
		}
		if (result < min || result > max) {
			throw new IllegalArgumentException("value [" + value + "] out of range " + min + "-" + max + " in cron expression \"" + expression + "\"");
		}
		return result;
	}
}
