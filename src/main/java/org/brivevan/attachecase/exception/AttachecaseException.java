/*
 * Base of the program's checked errors; the message text is a resource bundle key, MSG_ERROR when
 * none is given.
 */
package org.brivevan.attachecase.exception;

/**
 * 処理中のエラー。メッセージはリソースバンドルのキー
 */
public class AttachecaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public AttachecaseException() {
		this("MSG_ERROR");
	}

	protected AttachecaseException(String bundle) {
		super(bundle);
	}

	/**
	 * メッセージのリソースバンドルのキーを返す
	 */
	public String getBundle() {
		return getMessage();
	}
}
