/*
 * Carries the free and needed byte counts so the message can show both.
 */
package org.brivevan.attachecase.exception;

import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.utility.Utility;

/**
 * 出力先の空き容量不足
 */
public class DiskSpaceException extends AttachecaseException {
	private static final long serialVersionUID = 1L;
	private long freeSpace;
	private long neededSpace;

	public DiskSpaceException(long freeSpace, long neededSpace) {
		super("MSG_ERROR_DISK_SPACE");
		this.freeSpace = freeSpace;
		this.neededSpace = neededSpace;
	}

	/**
	 * Fills {0} with the free and {1} with the needed space in the bundle text.
	 */
	public String getErrorMessage() {
		Object[] values = {freeSpace, neededSpace};
		return Utility.replacePlaceHolder(Confirm.resources.getString(getBundle()), values);
	}
}
