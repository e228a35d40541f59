package test;

import java.io.File;

/**
 * Prints the parent path of the first argument, or null if it has none.
 */
public class PathTest02 {
	public static void main(String[] args) {
		if (args.length==0)
			return ;
		
		File f = new File(args[0]) ;
		
		System.out.println(f.getParent()) ;
		
	}
}
