/*
 * Signals input that is not an encrypted file, via its bundle key.
 */
package org.brivevan.attachecase.exception;

/**
 * 暗号化ファイルではない
 */
public class NotEncryptFileException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public NotEncryptFileException() {
		super("MSG_ERROR_NOT_ENCRYPT_FILE");
	}
}
