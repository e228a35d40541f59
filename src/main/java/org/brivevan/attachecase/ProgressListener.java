/*
 * Lets workers report file names and progress and poll for cancellation.
 */
package org.brivevan.attachecase;

/**
 * 処理の経過を受け取る
 */
public interface ProgressListener {
	void publishFileName(String fileName);

	void publishProgress(int progress);

	boolean isCancel();
}
