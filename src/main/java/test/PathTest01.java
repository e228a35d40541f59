/*
 * Drops everything up to the end of the first run of backslashes, so here it prints My
 * Documents\hoge\hoge.doc.
 */
package test;

public class PathTest01 {

	public static void main(String[] args) {
		String s  = "c:\\My Documents\\hoge\\hoge.doc" ;
		int p ;
		for (p=s.indexOf('\\',0); s.charAt(p+1)=='\\'; p=s.indexOf('\\',p+1)) ;
		s = s.substring(p+1) ;
		System.out.println(s) ;
	}
}
