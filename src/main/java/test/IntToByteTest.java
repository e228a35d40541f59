/*
 * Prints the four bytes of 1024, lowest first: 00 04 00 00.
 */
package test;

public class IntToByteTest {
	public static void main(String[] args) {
		int i = 1024 ;
		for (int j=0;j<4;j++) {
			System.out.printf("%02x ", i&0xff) ;
			i >>>= 8 ;
		}
	}

}
