/*
 * Raised with the bundle key for a checksum mismatch after decryption.
 */
package org.brivevan.attachecase.exception;

/**
 * 復号したファイルのチェックサムが一致しない
 */
public class ChecksumErrorException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public ChecksumErrorException() {
		super("MSG_ERROR_CHECKSUM");
	}
}
