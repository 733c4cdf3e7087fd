/*
 * Integer result codes carried in replies and in ResultException. Codes up to 21 name transaction
 * outcomes, and 100 and 101 name file download and upload outcomes. GENERAL_ERROR is the code the
 * client assigns to its own failures, both in FileTransfer and in the ResultException constructors
 * that take no code.
 */
package com.cyvifen.enterprise;

public class ResultCodeConstants {

	public static final int SUCCESSFULL = 0;
	public static final int TIMEOUT_WAITING_FOR_RESPONSE = 1;// 0x00000001;

	public static final int HOTCARD = 3;// 0x00000003;
	public static final int DENIED = 4;// 0x00000004;
	public static final int PLEASE_CALL = 5;// 0x00000005;
	public static final int CARD_ADDRESS_FAILURE = 6;// 0x00000006;
	public static final int CARD_SECURITY_CODE_FAILURE = 7;// 0x00000007;
	public static final int CARD_TYPE_NOT_ACCEPTED = 8;// 0x00000008;
	public static final int UNABLE_TO_PROCESS_TRANSACTION = 9;// 0x00000009;
	public static final int CARD_BLOCKED = 10;// 0x0000000a;
	public static final int INVALID_AMOUNT = 11;// 0x0000000b;
	public static final int INVALID_BUDGET_PERIOD = 12;// 0x0000000c;
	public static final int VOID_UNSUCCESSFUL = 13;// 0x0000000d;
	public static final int INVALID_CARD_NUMBER = 14;// 0x0000000e;
	public static final int INVALID_TRACK2 = 15;// 0x0000000f;
	public static final int INVALID_EXPIRYDATE_OR_CARD_PERIOD = 16;// 0x00000010;
	public static final int INVALID_AUTHORISATION_CODE = 18;// 0x00000012;
	public static final int INCORRECT_PIN = 19;
	public static final int DEVICE_PIN_KEY_EXPIRED = 20;
	public static final int APPROVED_BUT_WITH_CASH_DENIED_WARNING = 21;

	public static final int REQUESTED_FILE_NOT_AVAILIBLE_FOR_DOWNLOAD = 100;// 0x00000064;
	public static final int FILE_HAS_ALREADY_BEEN_UPLOADED = 101;// 0x00000065;

	/**
	 * Also the only code that ResultException.getNumber maps to a fixed string.
	 */
	public static final int GENERAL_ERROR = 255;

}
