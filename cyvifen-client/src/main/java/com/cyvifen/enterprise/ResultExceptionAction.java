/*
 * Fixed set of three modes that is passed to ResponseParser along with a result. The private
 * constructor means only the constants declared here exist, so modes can be compared with ==. Each
 * mixed-case field is another name for the same object as the upper-case constant above it.
 */
package com.cyvifen.enterprise;

public class ResultExceptionAction {
	private int value;
	
	private ResultExceptionAction(int value){
		this.value=value;
	}
	
	public static final ResultExceptionAction RESULT_EXCEPTION_THROWING_OFF = new ResultExceptionAction(0);
	public static final ResultExceptionAction ResultExceptionThrowingOff = RESULT_EXCEPTION_THROWING_OFF;
	
	public static final ResultExceptionAction RESULT_EXCEPTION_ON_GENERAL_ERROR = new ResultExceptionAction(1);
	public static final ResultExceptionAction ResultExceptionOnGeneralError = RESULT_EXCEPTION_ON_GENERAL_ERROR;
	
	public static final ResultExceptionAction RESULT_EXCEPTION_ON_UNSUCCESSFUL = new ResultExceptionAction(2);
	public static final ResultExceptionAction ResultExceptionOnUnsuccessful = RESULT_EXCEPTION_ON_UNSUCCESSFUL;

	public int getValue() {
		return this.value;
	}

	/**
	 * Any value other than 0 or 1 maps to RESULT_EXCEPTION_ON_UNSUCCESSFUL, e.g. 7.
	 */
	public static ResultExceptionAction getResultExceptionAction(int value) {
		switch (value) {
		case 0:
			return RESULT_EXCEPTION_THROWING_OFF;
		case 1:
			return RESULT_EXCEPTION_ON_GENERAL_ERROR;
		default:
			return RESULT_EXCEPTION_ON_UNSUCCESSFUL;
		}
	}
	
	/**
	 * The capital T makes this a separate method from Object.toString, so string concatenation
	 * does not call it.
	 */
	public String ToString(){
		switch (value)
        {
            case 0:
                return "ResultExceptionThrowingOff";
            case 1:
                return "ResultExceptionOnGeneralError";
            case 2:
                return "ResultExceptionOnUnsuccessful";
            default:
                return "";
        }
	}

}
