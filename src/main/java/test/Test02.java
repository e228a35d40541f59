/*
 * Runs FileDecrypt2 with a password file name from the first argument and file names from the
 * second; any exception is printed as a stack trace.
 */
package test;

import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.encrypt.FileDecrypt2;

public class Test02 {
	public static void main(String[] args) {
		// Any count other than exactly two arguments prints "/" and exits with 1.
		if (args.length!=2) {
			System.out.println("/");
			System.exit(1);
		}
		try {
			Options op = new Options() ;
			op.setDecryptPasswordFileName(args[0]) ;
			op.setDecryptFilenames(args[1]) ;
			// ロジックテスト
			FileDecrypt2 decrypt = new FileDecrypt2(false, op) ;
			decrypt.run(null) ;
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	
}
