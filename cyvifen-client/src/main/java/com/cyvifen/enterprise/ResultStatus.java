/*
 * Closed set of three result statuses with values -1, 0 and 1, held as constants of a final class,
 * so instances can be compared with ==; FileTransfer returns them from download and
 * getResultStatus.
 */
package com.cyvifen.enterprise;

public final class ResultStatus {
	private int value;

	private ResultStatus(int value) {
		this.value = value;
	}

	public final static ResultStatus UNSUCCESSFUL = new ResultStatus(-1);
	public final static ResultStatus Unsuccessful = UNSUCCESSFUL;

	public final static ResultStatus SUCCESSFUL = new ResultStatus(0);
	public final static ResultStatus Successful = SUCCESSFUL;

	public final static ResultStatus SUCCESSFUL_WITH_WARNING = new ResultStatus(
			1);
	public final static ResultStatus SuccessfulWithWarning = SUCCESSFUL_WITH_WARNING;

	public final int getValue() {
		return this.value;
	}

	/**
	 * An unknown value gives null, not a default status.
	 */
	public static ResultStatus getResultStatus(int value) {
		switch (value) {
		case -1:
			return UNSUCCESSFUL;
		case 0:
			return SUCCESSFUL;
		case 1:
			return SUCCESSFUL_WITH_WARNING;
		default:
			return null;
		}
	}

	public final String ToString() {
		switch (value) {
		case -1:
			return "Unsuccessful";
		case 0:
			return "Successful";
		case 1:
			return "SuccessfulWithWarning";
		default:
			return "";
		}
	}
}
