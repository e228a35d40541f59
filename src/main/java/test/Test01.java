/*
 * Runs FileDecrypt2 on the file names in the first argument, with setTimestampNow(true) and the
 * password "password"; with no argument it prints "/" and exits with 1.
 */
package test;

import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.encrypt.FileDecrypt2;

public class Test01 {
	public static void main(String[] args) {
		if (args.length==0) {
			System.out.println("/");
			System.exit(1);
		}
		Options op = new Options() ;
		op.setTimestampNow(true);
		op.setDecryptFilenames(args[0]) ;
		// ロジックテスト
		FileDecrypt2 decrypt = new FileDecrypt2(false, op) ;
		decrypt.setPassword("password") ;
		decrypt.run(null);
	}
	
}
