/*
 * Signals that processing was stopped, via its bundle key.
 */
package org.brivevan.attachecase.exception;

/**
 * 処理の中断
 */
public class ProcessBreakException extends AttachecaseException {
	private static final long serialVersionUID = 1L;

	public ProcessBreakException() {
		super("MSG_PROCESS_CANCELED");
	}
}
