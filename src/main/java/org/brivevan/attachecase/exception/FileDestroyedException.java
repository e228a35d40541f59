/*
 * Signals a damaged encrypted file through its bundle key.
 */
package org.brivevan.attachecase.exception;

/**
 * 暗号化ファイルが破壊されている
 */
public class FileDestroyedException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public FileDestroyedException() {
		super("MSG_ERROR_FILE_DESTROYED");
	}
}
