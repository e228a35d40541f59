package test;

import org.brivevan.attachecase.Options;

/**
 * Creates an Options and prints its getMaxMistake value; any exception is printed as a stack
 * trace.
 */
public class PropertyTest {

	public static void main(String[] args) {

		try {
			Options op = new Options() ;
			System.out.println(op.getMaxMistake()) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
