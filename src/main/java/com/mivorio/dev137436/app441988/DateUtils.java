package com.mivorio.dev137436.app441988;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as "yyyy-MM-dd HH:mm:ss" strings, which sort as they compare.
 */
public final class DateUtils
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtils()
	{
	}

	public static String getNow()
	{
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * The time of such a string, null when it is not one.
	 */
	public static Date parse(String date)
	{
		try
		{
			return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
