package test;

import org.brivevan.attachecase.utility.Utility;

/**
 * Prints Utility.includeTrailingPathDelimiter applied to a path that already ends in a slash.
 */
public class Test03 {
	public static void main(String[] args) {
		System.out.println(Utility.includeTrailingPathDelimiter("~/Documents/")) ;
	}
}
