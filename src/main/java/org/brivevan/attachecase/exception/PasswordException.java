/*
 * Signals a wrong or missing password through the MSG_ERROR_PASSWORD key.
 */
package org.brivevan.attachecase.exception;

/**
 * パスワードが違う、または入力されなかった
 */
public class PasswordException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public PasswordException() {
		super("MSG_ERROR_PASSWORD");
	}
}
