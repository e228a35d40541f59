/*
 * Passes the first argument to Digest.getHash, prints the returned entity's hash bytes one per
 * line, then prints its header bytes on one line.
 */
package test;

import java.io.IOException;

import org.brivevan.attachecase.entity.ShaEntity;
import org.brivevan.attachecase.utility.Digest;

public class MessageDigestTest01 {
	public static void main(String[] args) {
		if (args.length==0) {
			System.out.println("/");
			System.exit(1);
		}
		try {
			Digest md = new Digest() ;
			ShaEntity entity = md.getHash(args[0]) ;
			byte[]  b = entity.getHashArray() ;

			// %x prints a negative byte as unsigned, so -1 shows as ff.
			for (byte c : b)
				System.out.printf("%x\n", c);

			b = entity.getHeaderArray() ;
			for (byte c : b)
				System.out.printf("%x ", c);
			System.out.printf("\n") ;

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
