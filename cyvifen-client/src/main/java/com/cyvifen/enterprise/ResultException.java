/*
 * Exception carrying a numeric result code, a source and a description, thrown when a request
 * cannot be made or fails. Its message takes the form "[code] description", e.g. "[255] Command is
 * not set". The static addText helpers build the description text from a cause.
 */
package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ResultException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;
	private String source;
	private String description;
	private boolean previousResult = false;

	public static final String LS = System.getProperty("line.separator");

	/**
	 * Client-raised errors default to source "cyviFen.Client", and constructors without a code use
	 * 255.
	 */
	public ResultException(int code, String description) {
		this(code, "cyviFen.Client", description, false);
	}

	public ResultException(String description) {
		this("cyviFen.Client", description);
	}
	
	/**
	 * The cause is folded into the description text and not kept as the chained cause; how much of
	 * it is included follows CurrentSettings.isDebug.
	 */
	public ResultException(String description, Throwable t) {
		this(addText(description, t));
	}
	
	/**
	 * Passes a null description, so the text is the cause's own text alone.
	 */
	public ResultException(Throwable t) {
		this(null, t);
	}

	private ResultException(String source, String description) {
		this(ResultCodeConstants.GENERAL_ERROR, source, description, false);
	}

	public ResultException(int code, String source, String description,
			boolean previousResult) {
		super("[" + code + "] " + description);
		this.code = code;
		this.source = source;
		this.description = description;
		this.previousResult = previousResult;
	}
	
	public String getSource() {
		return source;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Codes 1 to 255 give a hex-style number, with a fixed string for GENERAL_ERROR; zero,
	 * negative and larger codes return the invalid-code text followed by the code.
	 */
	public String getNumber() {
		String retVal = "Invalid Exception Result Code:";
		if (code > 0x00000000 && code <= 0x000000ff) {

			if (code == ResultCodeConstants.GENERAL_ERROR) {
				retVal = "0x80046000";
			} else {
				retVal = 524361
						+ Integer.toHexString(code);
			}
		} else {
			retVal += code;
		}
		return retVal;
	}

	public boolean isPreviousResult() {
		return this.previousResult;
	}

	public static String getText(Throwable t) {
		// A ResultException contributes its description; any other throwable gives its full stack
		// trace, or toString if printing fails.
		if (t instanceof ResultException)
			return ((ResultException) t).description;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.close();
			return sw.toString();
		} catch (Exception x) {
			return t.toString();
		}
	}

	public static String addText(String message, Throwable cause) {
		return addText(message, cause, CurrentSettings.isDebug());
	}
	
	/**
	 * Joins with " +> ", e.g. ("Upload failed", IOException("reset"), false) gives "Upload failed
	 * +> reset"; a null or empty message yields the cause text alone.
	 */
	public static String addText(String message, Throwable cause, boolean verbose) {
		if (cause == null)
			return message;
		else {
			String text = (verbose) ? getText(cause)
					: (cause.getMessage() == null || cause.getMessage().length() == 0) ? cause
							.toString()
							: cause.getMessage();
			return (message == null || message.length() == 0) ? text : message
					+ " +> " + text;
		}
	}
}
