package com.cyvifen.util;

/**
 * GUID exception class
 */
public final class MalformedGuidException extends Exception {
	/** serialVersionUID */	
	private static final long serialVersionUID = 1L;

	/**
	 * Default Constructor.
	 */
	public MalformedGuidException() {
		// Fixed message; the rejected value is not carried by the exception.
		super("Malformed guid");
	}
}
