/*
 * Feeds a six-byte array into a 32-byte ByteBufferManager ten times, reading 32 bytes whenever
 * isAvailable is true, then drains the rest in ten-byte reads until isFinished.
 */
package test;

import org.brivevan.attachecase.entity.ByteBufferManager;

public class BMtest01 {
	public static void main(String[] args) {
		// Ten adds of six bytes put 60 bytes in over the loop.
		ByteBufferManager manager = new ByteBufferManager(32) ;
		byte[] exp = new byte[]{' ', '\"', 30, 30, 30, '\f'} ;

		for (int i=0;i<10;i++) {
			manager.add(exp) ;

			// バッファが溜まったら読む
			if (manager.isAvailable()) {
				byte[] def = new byte[32] ;
				int ret = manager.read(def) ;
				System.out.printf("%d %d\n", i, ret) ;
				for (byte d : def)
					System.out.printf("%d ", d) ;
				System.out.println() ;
			}
		}

		// 以下、読める分だけ 10byte ずつ読む
		while (!manager.isFinished()) {
			byte[] buf = new byte[10] ;
			int ret = manager.read(buf) ;
			for (byte b : buf)
				System.out.printf("%2d ", b) ;
			System.out.println("count : " + ret) ;
		}
	}	
}
