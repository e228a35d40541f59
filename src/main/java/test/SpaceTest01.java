/*
 * Prints the free space of the current directory in whole gigabytes.
 */
package test;

import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;

public class SpaceTest01 {
	public static void main(String[] args) {
		try {
			// For example, 5,242,880 KB / 1024 / 1024 gives 5; any remainder is truncated.
			long l = FileSystemUtils.freeSpaceKb(".") / 1024L / 1024L ;
			System.out.println(l) ;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
