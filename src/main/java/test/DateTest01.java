/*
 * Turns a day count and a time of day into milliseconds, shifts the result by one day plus the
 * zone's raw offset and back, then recovers both numbers.
 */
package test;

import java.util.TimeZone;

public class DateTest01 {

	public static void main(String[] args) {
		final long ONEDATE = 3600000L*24L ;
		final long ATC_OFFSET = -62135802000000L ;
		int date  = 734711 ;
		int time = 35594000 ;	// 9:53:14.000
		// ONEDATE widens date to long, so the product of about 6.35e13 cannot overflow.
		long dd = date*ONEDATE+time+ATC_OFFSET ;
		TimeZone tz = TimeZone.getDefault() ;
		dd += ONEDATE + tz.getRawOffset() ;
		System.out.println(dd) ;
		dd -= ONEDATE + tz.getRawOffset() ;
		System.out.println(dd) ;
		// Dividing by 86,400,000 ms gives 734711 again, and the next line's remainder gives
		// 35594000.
		date = (int)((dd - ATC_OFFSET) / ONEDATE) ;
		time = (int)(dd - (date*ONEDATE+ATC_OFFSET)) ;
		System.out.println(date) ;
		System.out.println(time) ;
	}
}
