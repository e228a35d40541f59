/*
 * Signals an encrypted file older than supported, via its bundle key.
 */
package org.brivevan.attachecase.exception;

/**
 * 暗号化ファイルのバージョンが古すぎる
 */
public class LowerVersionException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public LowerVersionException() {
		super("MSG_ERROR_LOWER_VERSION");
	}
}
