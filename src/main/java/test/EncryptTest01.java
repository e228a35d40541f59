/*
 * Passes the APP_FRAME_NAME resource string and "password" to Utility.encrypt, prints the result,
 * then prints what Utility.decrypt returns for that string and the result.
 */
package test;

import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.utility.Utility;

public class EncryptTest01 {
	public static void main(String[] args) {
		String cipher = Utility.encrypt(Confirm.resources.getString("APP_FRAME_NAME"), "password") ;
		System.out.println(cipher) ;
		System.out.println(Utility.decrypt(Confirm.resources.getString("APP_FRAME_NAME"), cipher)) ;
	}
}
