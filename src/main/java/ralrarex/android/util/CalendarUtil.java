package ralrarex.android.util;

import java.util.Calendar;

public final class CalendarUtil
{
	private CalendarUtil()
	{
	}

	/** A calendar in the default time zone set to the given time (ms since the epoch). */
	public static Calendar getCalendar(long ms)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c;
	}
}
