/*
 * Prints the epoch milliseconds for year 1 parsed in the default time zone, then that date
 * reformatted, then the current time.
 */
package test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTest {
	public static void main(String[] args) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		try 
		{
			Date day = sdf1.parse("0001/01/01 00:00");
			System.out.println(day.getTime());
			System.out.println(sdf1.format(day));

			TimeZone tz = TimeZone.getTimeZone("UTC");
			Calendar cal = Calendar.getInstance(tz);
			// The calendar's UTC zone does not change these milliseconds, and sdf1 still formats
			// them in the default zone.
			long l = cal.getTimeInMillis();
			System.out.println(sdf1.format(l)) ;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
