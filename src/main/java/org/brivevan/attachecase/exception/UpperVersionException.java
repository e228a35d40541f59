/*
 * Signals an encrypted file newer than supported, via its bundle key.
 */
package org.brivevan.attachecase.exception;

/**
 * 暗号化ファイルのバージョンが新しすぎる
 */
public class UpperVersionException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public UpperVersionException() {
		super("MSG_ERROR_UPPER_VERSION");
	}
}
