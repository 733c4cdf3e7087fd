package com.cyvifen.util;

import com.cyvifen.enterprise.CertificateErrorListener;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.EnterpriseClient;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.security.CertificateManager;
import com.cyvifen.security.KeyringPasswords;
import com.cyvifen.xml.CertificateRequestBuilder;
import com.cyvifen.xml.ResponseParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public class ClientConfigImpl {
	/** The configuration client version string. */
	public static final String VERSION = "2.4.2";

	/** Used for displaying menu options. */
	static PrintWriter console;

	static DataInputStream consoleInput;

	/** Reads the user's lines from consoleInput; one for all prompts, so read-ahead is kept. */
	static BufferedReader consoleReader;

	static PipedOutputStream userInputPipe;

	static PipedInputStream userOutputPipe;

	/** Keyring used to derive certificate passwords. */
	KeyringPasswords keyring = null;

	/** Gateway from command prompt or default stored in configuration. */
	String gateway = null;

	/** CertificateID from command prompt or default stored in configuration. */
	String certificateId = null;

	/** ApplicationID from command prompt. */
	String applicationId = null;

	/** Mode Test or Live from command prompt. */
	String mode = null;

	/**
	 * Prints line breaks and flushes the console.
	 * 
	 * @param newLineCount
	 *            Number of line breaks to print.
	 */
	public static void display(int newLineCount) {
		for (int i = 0; i < newLineCount; i++)
			console.println();
		// Flushing every time is what makes a prompt printed with no line break (getInput) reach the
		// reader of the output pipe before the read blocks.
		console.flush();
	}

	/**
	 * Display the text.
	 * 
	 * @param newLineCount
	 *            Number of line breaks to print after the item is displayed.
	 * @param item
	 *            The value to display.
	 */
	public static void display(int newLineCount, String item) {
		console.print(item);
		display(newLineCount);
	}

	/**
	 * Display a ResultException to the console.
	 * 
	 * @param re
	 *            The ResultException to display.
	 */
	private static void showResultException(ResultException re) {
		display(1);
		display(1, "An error occurred : ");
		display(1, " Error Description : " + re.getDescription());
		display(1, "        Error Code : " + re.getCode());
		display(1, "      Error Source : " + re.getSource());
	}

	/**
	 * Performs one time initialisation. Constructor.
	 */
	public ClientConfigImpl() {

		CertificateErrorListener.allowUntrusted = true;

		// initialize console
		try {
			userOutputPipe = new PipedInputStream();
			PipedOutputStream uo = new PipedOutputStream(userOutputPipe);
			console = new PrintWriter(uo, false);
			userInputPipe = new PipedOutputStream();
			PipedInputStream ui = new PipedInputStream(userInputPipe);
			consoleInput = new DataInputStream(ui);
			consoleReader = new BufferedReader(new InputStreamReader(consoleInput));
		} catch (Exception e) {
		}
	}

	/**
	 * Ensures that the user enters a correct gateway setting and updates the
	 * gateway field if necessary. If the gateway has changed, the
	 * CertificateID, ApplicationID and Mode are cleared.
	 * 
	 * @return Gateway from command prompt.
	 */
	private String promptGateway() {
		String defaultGateway = CurrentSettings.getGateway(null);

		String currentGateway = gateway == null ? defaultGateway : gateway;

		String newGateway;
		// Blank or whitespace-only input re-prompts, and from then on the stored default gateway
		// is offered.
		for (;;) {
			newGateway = promptInputWithDefault("Gateway", currentGateway);
			newGateway = newGateway.trim();
			if (newGateway.length() != 0)
				break;

			// if no gateway was entered, offer the default gateway
			currentGateway = defaultGateway;
		}

		newGateway = CurrentSettings.getGateway(newGateway);
		// if the gateway has changed, we must clear the current settings
		if (!newGateway.equals(gateway)) {
			certificateId = null;
			applicationId = null;
			mode = null;
		}

		gateway = newGateway;

		return gateway;
	}

	/**
	 * Ensures that the user enters a correct certificateID setting and updates
	 * the certificateId field if necessary. If the certificateId has changed,
	 * the ApplicationID and Mode are cleared.
	 * 
	 * @return CertificateID from command prompt, or null if nothing was
	 *         entered.
	 */
	private String promptCertificateId() {
		String defaultId = CurrentSettings.getCertificateID(gateway, null);

		String currentId = certificateId == null ? defaultId : certificateId;

		// A change exists only when this session holds an ID that differs from the gateway's
		// stored default. It assumes the stored default is never null while certificateId is set.
		boolean changeExists = certificateId != null
				&& !defaultId.equals(certificateId);

		String newId;
		// The first pass offers the current or stored ID as the default. After an invalid entry
		// the offered default falls back to the stored ID, then to "". Once the default is "",
		// pressing Enter yields an empty string and leaves through the null return.
		for (;;) {
			if (changeExists) {
				newId = promptInputWithDefault("CertificateID", currentId);

				// Stop prompting once the input is valid
				if (isValidInput(newId, 3))
					break;
				// If the user hits enter without any input, just exit the menu
				if (newId.length() == 0)
					return null;
				// There exist a change and the input is not valid
				display(2, "  \"" + newId
						+ "\" is not a valid Certificate ID." +
								" Please re-enter it.");

				// set to null or "" so that we don't loop forever here
				currentId = defaultId;
				// there is no more change from here
				changeExists = false;
			} else {
				defaultId = "";
				changeExists = true;
			}
		}

		try {
			// Normalises the ID to the Guid's string form so that the comparison below and the
			// stored default use one spelling.
			Guid certId = new Guid(newId);
			newId = certId.toString();
		} catch (MalformedGuidException e) {
			// keep the value as entered
		}

		// The application ID and mode belong to a certificate, so a different certificate
		// invalidates them.
		if (!newId.equals(certificateId)) {
			applicationId = null;
			mode = null;
		}

		certificateId = newId;

		return certificateId;
	}

	private void saveDefaultCertificateId(String newId, boolean askFirst) {
		String defaultCertificateID = CurrentSettings.getCertificateID(gateway,
				null);

		// Assumes the stored ID comes back as "" rather than null when no default exists. The
		// first ID saved for a gateway becomes its default without asking.
		if (defaultCertificateID.length() == 0) {
			CurrentSettings.setCertificateID(gateway, newId);
			display(1);
			display(1, "Default CertificateID set to " + newId);
		} else {
			// Without askFirst, an existing default is never replaced. With it, the user must
			// answer Y, and the default answer is N.
			if (askFirst && !defaultCertificateID.equals(newId)) {
				display(1);
				String choice = getInput("Replace default CertificateID "
						+ defaultCertificateID + "? (Y/N)", "N", 1);

				if (choice.equalsIgnoreCase("Y")) {
					CurrentSettings.setCertificateID(gateway, newId);
					display(1, "Default CertificateID changed to " + newId);
				}
			}
		}

		// The session ID is updated whatever the user answered about the stored default.
		certificateId = newId;
	}

	/**
	 * Ensures that the user enters a valid ApplicationID and updates the
	 * applicationId field if necessary. If the applicationId has changed, the
	 * Mode is cleared.
	 * 
	 * @return ApplicationID from command prompt.
	 */
	private String promptApplicationId() {
		String currentId = applicationId == null ? "" : applicationId;
		String newId;
		for (;;) {
			newId = promptInputWithDefault("ApplicationID", currentId);
			// Stop prompting once the input is valid
			if (isValidInput(newId, 3)) {
				break;
			}
			// If the user hits enter without any input just exit the menu
			if (newId.length() == 0) {
				return null;
			} else {
				display(2,
						"  \"" + newId + "\" is not a valid Application ID."
								+ " Please re-enter it.");
				// After an invalid entry no default is offered, so pressing Enter cancels with
				// null instead of looping on the bad value.
				currentId = "";
			}

		}

		try {
			Guid appId = new Guid(newId);
			newId = appId.toString();
		} catch (MalformedGuidException e) {
			// keep the value as entered
		}

		if (!newId.equals(applicationId)) {
			mode = null;
		}
		applicationId = newId;
		return newId;
	}

	/**
	 * Ensures that the user types a correct operation mode and updates the mode
	 * field if necessary.
	 * 
	 * @return Mode from command prompt.
	 */
	private String promptMode() {
		do {
			// When no mode is set the default is Test. An invalid entry clears the field, so the
			// next prompt also defaults to Test.
			String currentMode = mode == null ? "Test" : mode;
			mode = promptInputWithDefault("Mode", currentMode);

			// Matching ignores case, but the stored value is always the canonical "Live" or
			// "Test".
			if (mode.equalsIgnoreCase("Live")) {
				mode = "Live";
			} else if (mode.equalsIgnoreCase("Test")) {
				mode = "Test";
			} else {
				display(1, "Invalid input. Please type 'Live' or 'Test'");
				mode = null;
			}
		} while (mode == null);

		return mode;
	}

	/** Pings the gateway with the ApplicationID */
	private void pingApplicationId() {
		display(1);
		display(2, "ApplicationID Ping cyviFen Gateway");

		// Locals shadow the fields set by the prompts.
		String gateway = promptGateway();

		String certId = promptCertificateId();
		if (certId == null) {
			return;
		}

		String appId = promptApplicationId();
		if (appId == null) {
			return;
		}

		String mode = promptMode();

		display(1);
		display(1, "Performing Gateway Ping. Please wait . . .");

		Enterprise enterprise = new Enterprise();

		try {
			enterprise
					.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);

			enterprise.setGateway(gateway);
			enterprise.setCertificateID(certId);
			enterprise.ping(appId, mode);
			enterprise.execute();

			display(1);
			display(1, "The Gateway Ping was successful:");
			display(1, "          Request ID : "
					+ enterprise.getAttribute("RequestID"));
		} catch (ResultException re) {
			display(1);
			display(1, "The Gateway Ping was unsuccesful:");
			display(1, "         Code : " + re.getCode());
			display(1, "       Source : " + re.getSource());
			display(2, "  Description : " + re.getDescription());
		}
	}

	/** Get the Track2 Session Key */
	private void showTrack2SessionKey() {
		display(1);
		display(2, "Get Track2 Session Key");

		String gateway = promptGateway();

		String mode = promptMode();

		display(1);
		display(1, "Please wait . . .");

		try {
			String track2SessionKey = CurrentSettings.getTrack2SessionKey(
					gateway, mode);

			display(1);
			display(1, "Track2 Session Key obtained succesfully:");
			display(1, "                " + track2SessionKey);
		} catch (ResultException re) {
			display(1);
			display(1, "Track2 Session Key could not be obtained:");
			display(1, "         Code : " + re.getCode());
			display(1, "       Source : " + re.getSource());
			display(2, "  Description : " + re.getDescription());
		}
	}

	/**
	 * Opens the keyring and determines the gateway to use. In user mode the
	 * user is asked for a default gateway if none is set; otherwise the
	 * program exits.
	 * 
	 * @throws ResultException
	 *             is thrown if the gateway settings could not be read.
	 */
	@SuppressWarnings("unqualified-field-access")
	public void checkConfigFile(String gatewayParam, boolean userMode)
			throws ResultException {

		try {
			keyring = new KeyringPasswords();

		} catch (Exception e) {
			display(1, "Unable to read/create cyviFen keyring file.");
			System.exit(-1);
		}

		String gatewayID;
		// In user mode a missing default gateway is prompted for and persisted. Otherwise the
		// program exits. The keyring is opened first because the certificate request and import
		// steps derive passwords from it.
		if ((gatewayID = CurrentSettings.getGateway(gatewayParam)) == null) {
			if (userMode) {
				gatewayID = promptDefaultGateway();
				CurrentSettings.setGateway(gatewayID);
			} else {
				display(1, "No default gateway set and none specified");
				System.exit(-1);
			}
		}
		gateway = gatewayID;
	}

	/**
	 * Performs a one cent transaction.
	 * 
	 * @param operation
	 *            Label used in the merchant reference and messages eg. Test
	 * @param transactionType
	 *            The transaction mode eg. Live
	 * @param trial
	 *            Trial transaction eg. True = Does not affect statements and
	 *            reports False = Affects statements and reports
	 */
	@SuppressWarnings("unqualified-field-access")
	private void performTransaction(String operation, String transactionType,
			String trial) {

		display(1);
		display(2, "Perform 1c " + transactionType + " Transaction");

		// For unique reference
		String merchantReference = "cyviFen " + operation + " Transaction "
				+ new Date().toString();

		String amount = "1"; // one cent

		// get gateway
		String gatewayID = promptGateway();

		// get certificate
		String certId = promptCertificateId();
		if (certId == null) {
			return;
		}

		// get application
		String appId = promptApplicationId();
		if (appId == null) {
			return;
		}

		String ccNumber = promptInputWithDefault("Credit Card Number",
				"4242424242424242");
		String expiryDate = promptInputWithDefault("Expiry Date (MMYYYY)",
				"052009");
		String currency = promptInputWithDefault("Currency (eg. ZAR)", "");

		display(1);
		display(1, "Performing " + operation + " Transaction. " + "Please wait . . .");

		ResultStatus status;

		Enterprise enterprise = new Enterprise();

		// No result exception action is set here, so the returned status is checked directly.
		try {
			enterprise.setGateway(gatewayID);
			enterprise.setCertificateID(certId);
			// Tags go between prepare and closeElement, which must precede execute.
			enterprise.prepare("Transaction", "Debit", appId, transactionType);
			enterprise.setAttribute("Trial", trial);
			enterprise.setTag("MerchantReference", merchantReference);
			enterprise.setTag("Amount", amount);
			enterprise.setTag("CCNumber", ccNumber);
			enterprise.setTag("ExpiryDate", expiryDate);

            // The currency may be left empty because its default is "".
            enterprise.setTag("Currency", currency.toUpperCase());

			enterprise.closeElement();
			status = enterprise.execute();
            
			if (status != ResultStatus.SUCCESSFUL) {
				display(1);
				display(1,
						"An error occurred while executing the transaction :");
				display(1, "  Return value : " + status.getValue());
				display(1, "          Code : " + enterprise.getResultCode());
				display(1, "        Source : "
						+ enterprise.getResultSource());
				display(2, "   Description : "
						+ enterprise.getResultDescription());
			} else {
				if (status != ResultStatus.SUCCESSFUL) {
					display(1);
					display(1, "The transaction was not successful :");
					display(1, "  Return value : " + status.getValue());
					display(1, "          Code : "
							+ enterprise.getResultCode());
					display(1, "        Source : "
							+ enterprise.getResultSource());
					display(2, "   Description : "
							+ enterprise.getResultDescription());
				} else {
					display(1);
					display(1, "The transaction was processed successfully :");
					display(1, "          Request ID : "
							+ enterprise.getAttribute("RequestID"));
					display(1, "      Application ID : "
							+ enterprise.getAttribute("ApplicationID"));
					display(1, "                Mode : "
							+ enterprise.getAttribute("Mode"));
					display(1, "       Acquirer Date : "
							+ enterprise.getTag("AcquirerDate"));
					display(1, "  Acquirer Reference : "
							+ enterprise.getTag("AcquirerReference"));
					display(1, "       Acquirer Time : "
							+ enterprise.getTag("AcquirerTime"));
					display(1, "              Amount : " + enterprise.getTag("Amount"));
					display(1, "  Authorisation Code : "
							+ enterprise.getTag("AuthorisationCode"));
					display(1, "     Recon Reference : "
							+ enterprise.getTag("ReconReference"));
					display(1, "            Terminal : "
							+ enterprise.getTag("Terminal"));
					display(1, "   Transaction Index : "
							+ enterprise.getTag("TransactionIndex"));
				}
			}
		} catch (ResultException re) {
			display(1);
			display(1, "An exception occurred while processing the transaction :");
			display(1, "         Code : " + re.getCode());
			display(1, "       Source : " + re.getSource());
			display(2, "  Description : " + re.getDescription());
		}
	}

	/**
	 * Prompts the user to enter a value and returns the value entered. Empty
	 * input is not accepted.
	 * 
	 * @param prompt
	 *            The prompt to display to the user.
	 * @return The entered value.
	 */
	private String promptInput(String prompt) {

		return getInput(prompt, null, -1);
	}

	/**
	 * Prompts the user to enter a value and returns the value entered. The
	 * default value is returned if the user simply presses the Enter key.
	 * 
	 * @param prompt
	 *            The prompt to display to the user.
	 * @param defaultValue
	 *            The default value to set if the user simply presses the Enter
	 *            key.
	 * @return The entered value.
	 */
	private String promptInputWithDefault(String prompt, String defaultValue) {

		return getInput(prompt, defaultValue, -1);
	}

	/**
	 * Prompts the user to enter a value and returns the value entered. The
	 * default value is returned if the user simply presses the Enter key.
	 * 
	 * @param prompt
	 *            The prompt to display to the user.
	 * @param defaultValue
	 *            The default value to set if the user simply presses the Enter
	 *            key.
	 * @param maxLength
	 *            The maximum number of characters allowed, or a value of zero
	 *            or less for no limit.
	 * @return The entered value.
	 */
	public String getInput(String prompt, String defaultValue, int maxLength) {

		BufferedReader reader;
		String answer = "";

		try {
			reader = consoleReader;
			boolean validationFailed = true;

			while (validationFailed) {
				validationFailed = false;
				String append = "";
				// The default is shown in brackets only when it is non-empty.
				if (defaultValue != null && !defaultValue.equals("")) {
					append = " [" + defaultValue + "]";
				}
				display(0, prompt + append + " : ");
				answer = reader.readLine();

				// Length is checked only when maxLength is positive. For example, maxLength 2
				// rejects "ZAF" and re-prompts.
				if (maxLength > 0 && maxLength < answer.length()) {
					display(2, "  The entered value is too long."
									+ " The maximum number of characters allowed is "
									+ String.valueOf(maxLength) + ".");
					validationFailed = true;
					continue;
				} else if (answer.equals("") && defaultValue == null) {
					validationFailed = true;
					continue;
				}
			}

			// With a default of "", pressing Enter returns "". Callers must treat that as "nothing
			// entered".
			if (answer.equals("")) {
				answer = defaultValue;
			}
		} catch (IOException ioe) {
			showFatalError("Could not read input.");
			System.exit(-1);
		}
		return answer;
	}

	/**
	 * Return input stream
	 * 
	 * @return input stream.
	 */
	public OutputStream getInputStream() {

		return userInputPipe;
	}

	/**
	 * Return output stream.
	 * 
	 * @return output stream.
	 */
	public InputStream getOutputStream() {

		return userOutputPipe;
	}

	/**
	 * Given a multi-valued X.500 field like "CN=foo, OU=PC Services" and the
	 * name of a sub field like "CN", the associated value is returned.
	 * 
	 * @param field
	 *            The X.500 field.
	 * @param subField
	 *            The sub field name.
	 * @return The value of the sub field name, or empty string if not found.
	 */
	public String getX500Value(String field, String subField) {
		// Splitting is on every comma and '=', and the first case-insensitive key match wins. For
		// "CN=foo, OU=PC Services" with "OU", the key " OU" is trimmed for comparison and "PC
		// Services" is returned. Returned values are not trimmed.
		String[] tokens = field.split("[,]");

		for (int i = 0; i < tokens.length; i++) {
			String pair[] = tokens[i].split("[=]");

			if (pair[0].trim().equalsIgnoreCase(subField)) {
				return pair[1];
			}
		}

		return "";
	}

	/**
	 * Shows the gateway address and port and ways to test connectivity.
	 */
	private void networkPing() {

		display(1);
		display(2, "Network Ping cyviFen Gateway");

		String gatewayID = promptGateway();

		try {
			String transport = CurrentSettings.isGatewayUseSecure(gatewayID) ? "https"
					: "http";
			String gatewayURL = CurrentSettings.getGatewayAddress(gatewayID);
			// The secure flag picks both the scheme and the port, so the two always agree.
			int port = Integer.parseInt((CurrentSettings
					.isGatewayUseSecure(gatewayID)) ? CurrentSettings
					.getGatewayPortSecure(gatewayID) : CurrentSettings
					.getGatewayPortClear(gatewayID));

			display(1);
			display(1, "URL: " + gatewayURL);
			display(1, "Port: " + port);
			display(1);
			display(1,
					"Some cyviFen Gateways disallow network pings (ICMP packets).");
			display(1, "Therefore a network ping should not be used to test");
			display(1, "network connectivity to the cyviFen Gateway.");
			display(1);
			display(1,
					"Network connectivity can be tested by any of the following methods:");
			display(1, "a) Open a browser and navigate to: '" + transport
					+ "://" + gatewayURL + ":" + port + "'");
			display(1, "b) Use telnet to connect to the above URL and port");
			// These option numbers must match the menu in run.
			display(1, "c) Select option 5 'Validate certificate'");
			display(2, "d) Select option 6 'ApplicationID Ping cyviFen Gateway'");

		} catch (ResultException re) {
			display(1);
			display(1, "The Gateway Ping was unsuccesful:");
			display(1, "         Code : " + re.getCode());
			display(1, "       Source : " + re.getSource());
			display(2, "  Description : " + re.getDescription());
		}
	}

	/**
	 * Prompts the user for a default gateway.
	 * 
	 * @return ID of gateway prompted for
	 */
	@SuppressWarnings("unqualified-field-access")
	private String promptDefaultGateway() throws ResultException {

		while (true) {
			display(1, "Please enter your default Gateway:");
			String[] gws = CurrentSettings.getAvailibleGateways();
			for (int i = 0; i < gws.length; i++)
				display(1, "\t" + gws[i]);
			String gw = promptInput("Gateway");
			// The entry must match a listed gateway exactly, including case. promptInput also
			// refuses blank input.
			for (int i = 0; i < gws.length; i++) {
				if (gw.equals(gws[i]))
					return gw;
			}
			display(1, "Invalid entry!");
			display(1, "");
		}

	}

	/** Menu Option 0 - Renewing an existing Client certificate. */
	private void renewCertificate() {
		runCertificateWizard(true);
	}

	/**
	 * Sends a renewal request for a given CertificateID.
	 * 
	 * @param certificateId
	 *            The CertificateID.
	 * @throws ResultException
	 *             if the request cannot be completed
	 */
	private static void renewCertificateId(String gateway, String userGroup,
			String certificateId) throws ResultException {

		CertificateRequestBuilder certReq = new CertificateRequestBuilder();
		certReq.renewCertificate(certificateId, userGroup);

		HttpURLConnection connection = null;
		URL address = EnterpriseClient.createUrl(gateway);

		connection = CertificateErrorListener.openConnection(address, null,
				CurrentSettings.getTimeout(), false);
		try {
			certReq.send(connection,
					ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		} finally {
			// The connection is closed even when send throws, and the confirmation is shown only
			// after a send completes without an exception.
			if (connection != null)
				connection.disconnect();
		}

		display(1, "Certificate ID " + certificateId + " renewal sent.");
	}

	/**
	 * Connects to the gateway to retrieve its root CA.
	 * 
	 *@throws ResultException
	 *             if the request cannot be completed
	 */
	private void renewRootCertificate(String gateway) throws ResultException {

		HttpURLConnection connection = null;

		if (gateway == null) {
			display(1);
			display(2, "Renew Root certificate");
			gateway = promptGateway();
		}

		try {
			URL address = EnterpriseClient.createUrl(gateway);

			connection = CertificateErrorListener.openConnection(address, null,
					CurrentSettings.getTimeout(), false);
			// Only the connection is made here. Reaching the next line without an exception is the
			// success condition, and any failure is wrapped in a ResultException.
			connection.connect();

			display(1, gateway + " CA Retrieved successfully");
		} catch (Exception e) {
			throw new ResultException("Error Renewing " + gateway
					+ "Root CA", e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Submit a certificate request that describes the user specified by the
	 * request parameters. Before the certificate request is submitted, keys
	 * and a self-signed entry for the certificate ID are created.
	 * <p>
	 * 
	 * @param gateway
	 *            The gateway to issue the request to.
	 * @param certificateId
	 *            The certificate ID.
	 * @param orgUnit
	 *            The user organizational unit name.
	 * @param organization
	 *            The user company/organization name.
	 * @param city
	 *            The user city or locality name.
	 * @param province
	 *            The user province or state name.
	 * @param country
	 *            The user 2 letter country code.
	 * @param email
	 *            The user Email address.
	 * @throws ResultException
	 *             if the request cannot be completed
	 */
	private void submitCertificateRequest(String gateway, String certificateId,
			String orgUnit, String organization, String city, String province,
			String country, String email) throws ResultException {

		display(1);
		display(1, "Generating keys for new certificate . . .");

		String request;

		try {
			// Keys and a self-signed entry are created locally under the certificate ID before the
			// request is sent. The private key then already exists when the issued reply is
			// imported into the same alias.
			CertificateManager certManager = new CertificateManager();

			// The password comes from the keyring opened in checkConfigFile. That method must have
			// run first, because keyring is null until then.
			char[] pw = keyring.derivePassword(this.getClass().getName()
					+ "@requestCertificate", certificateId);

			certManager.createSelfSignedEntry(certificateId, pw, certificateId,
					email, orgUnit, organization, city, province, country);
			request = certManager.createCertificateRequest(certificateId, pw);
		} catch (Exception e) {
			throw new ResultException("Unable to create certificate request", e);
		}

		display(1, "Keys generated.");
		display(1);
		display(1, "Submitting certificate signing request . . .");

		CertificateRequestBuilder certReq = new CertificateRequestBuilder();
		certReq.submitCertificateRequest(certificateId, request);

		HttpURLConnection connection = null;
		URL address = EnterpriseClient.createUrl(gateway);

		connection = CertificateErrorListener.openConnection(address, null,
				CurrentSettings.getTimeout(), false);
		try {
			certReq.send(connection,
					ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		display(1, "Certificate signing request submitted.");
	}

	/**
	 * Fetch a new CertificateID
	 * 
	 * @throws ResultException
	 *             if the request fails or no CertificateID is returned
	 */
	private static String fetchCertificateId(String gateway, String userGroup)
			throws ResultException {

		CertificateRequestBuilder certReq = new CertificateRequestBuilder();
		certReq.requestCertificateId(userGroup);

		HttpURLConnection connection = null;
		URL address = EnterpriseClient.createUrl(gateway);

		connection = CertificateErrorListener.openConnection(address, null,
				CurrentSettings.getTimeout(), false);
		try {
			ResponseParser response = certReq.send(connection,
					ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);

			// The response code is checked explicitly, and an empty CertificateID also counts as
			// failure.
			if (response.getCode() != 0)
				throw new ResultException(response.getDescription(), null);

			String newId = response.getAttribute("CertificateID")
					.toUpperCase();

			if (newId.length() == 0)
				throw new ResultException("Could not parse the Certificate ID", null);

			display(1, "Certificate ID " + newId + " received.");
			return newId;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Request a new cyviFen client certificate. The method prompts the user for
	 * various bits of information needed to request and track the
	 * certificate.
	 */
	private void requestNewCertificate() {
		runCertificateWizard(false);
	}

	private void runCertificateWizard(boolean renew) {
		int again = 1;

		String gatewayID;
		String certificateId;
		String userGroup = "";
		String emailAddress = "";
		String organizationalUnit = "";
		String organizationName = "";
		String cityName = "";
		String province = "";
		String country = "";

		display(1);
		if (renew)
			display(2, "Renew existing Certificate");
		else
			display(2, "Request New Certificate");
		certificateId = null;
		gatewayID = null;

		try {
			// Every prompt repeats until the summary is confirmed, and earlier answers become the
			// defaults on the next pass.
			while (again != 0) {
				again = 0;

				gatewayID = promptGateway();

				for (;;) {
					// prompt for user group
					userGroup = promptInputWithDefault("User Group", userGroup);

					if (isValidInput(userGroup, 2))
						break;

					display(2,"  \"" + userGroup + "\" is not a " + "valid User Group. Please re-enter it.");
				}

				// prompt for certID

				if (renew) {
					certificateId = promptCertificateId();
					if (certificateId == null)
						return;

					// A renewal requires the certificate to already be in the local store. Any
					// lookup failure is reported as "not found", while a ResultException is
					// rethrown so its own message is kept.
					try {
						Guid cert = new Guid(certificateId);
						certificateId = cert.toString();

						CertificateManager certManager = new CertificateManager();

						if (certManager.getCertificate(certificateId) == null) {
							throw new ResultException(
									"Cannot find existing Client Certificate: "
											+ certificateId, null);
						}
					} catch (ResultException re) {
						throw re;
					} catch (Exception e) {
						throw new ResultException(
								"Cannot find existing Client Certificate: "
										+ certificateId, null);
					}
				}

				display(1);
				display(2, "Certificate information");

				// prompt for rest of certificate information
				for (;;) {
					emailAddress = getInput(" Email Address (eg. person@xyz.com)", emailAddress, 128);

					if (isValidInput(emailAddress, 1))
						break;

					display(2,"  \"" + emailAddress + "\" is not a " +
							"valid Email Address. Please re-enter it.");
					// Cleared so that Enter cannot resubmit the invalid address. The empty default
					// then keeps the loop going until a valid one is typed.
					emailAddress = "";
				}
				organizationalUnit = getInput("  "
						+ " Organizational Unit (eg. Retail)",
						organizationalUnit, 64);
				organizationName = getInput("     Organization (eg. XYZ Company)",
						organizationName, 64);
				cityName = getInput("City or Locality (eg. Johannesburg)",
						cityName,
						128);
				province = getInput("    Province or State (eg. Gauteng)",
						province,
						128);
				// The country is limited to two characters and upper-cased.
				country = getInput("              Country Code (eg. ZA)",
						country,
						2).toUpperCase();

				display(1);
				display(2, "Verify information");
				display(1, "            Gateway : " + gatewayID);
				display(1, "         User Group : " + userGroup);
				display(1);
				display(1, "      Email Address : " + emailAddress);
				display(1, "Organisational Unit : " + organizationalUnit);
				display(1, "       Organisation : " + organizationName);
				display(1, "   City or Locality : " + cityName);
				display(1, "  Province or State : " + province);
				display(1, "       Country Code : " + country);
				display(1);

				String choice = getInput("Is this information correct? (Y/N)",
						"Y", 1);
				if (!choice.equalsIgnoreCase("Y")) {
					again = 1;
				}
			}

			// This runs before any Certificate ID is requested, so a failure here stops the wizard
			// with nothing sent.
			renewRootCertificate(gatewayID);

			if (renew) {
				display(1);
				display(1, "Resetting existing Certificate ID . . .");
				renewCertificateId(gatewayID, userGroup, certificateId);
			} else {
				display(1);
				display(1, "Requesting a new Certificate ID . . .");
				certificateId = fetchCertificateId(gatewayID, userGroup);
			}

			// submit certificate signing request
			submitCertificateRequest(gatewayID, certificateId, organizationalUnit,
					organizationName, cityName, province, country, emailAddress);

			// This is saved without asking, so an existing default for the gateway is kept.
			saveDefaultCertificateId(certificateId, false);
		} catch (ResultException re) {
			showResultException(re);
		}
	}

	/**
	 * Retrieve an issued certificate from the gateway and import it into the
	 * keyring.
	 */
	private void retrieveIssuedCertificate() {

		display(1);
		display(2, "Retrieved Issued Certificate");

		String gatewayId = promptGateway();
		String certificateId = promptCertificateId();

		if (certificateId == null)
			return;

		display(1);
		display(1, "Retrieving certificate . . .");

		HttpURLConnection connection = null;
		try {

			CertificateRequestBuilder certRequest = new CertificateRequestBuilder();
			certRequest.getCertificate(certificateId);

			URL address = EnterpriseClient.createUrl(gatewayId);
			connection = CertificateErrorListener.openConnection(
					address,
					null,
					CurrentSettings.getTimeout(),
					false);

			ResponseParser parser = certRequest.send(
					connection,
					ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);

			String encodedCertificate;

			// The certificate element name depends on the message format in use.
			if (CurrentSettings.isVXML2()) {
				encodedCertificate = parser.getElementText("Certificate");
			} else {
				encodedCertificate = parser.getElementText("CERTIFICATE");
			}

			CertificateManager certManager = new CertificateManager();
			char[] pw = keyring.derivePassword(getClass().getName()
					+ "@retrieveIssuedCertificate", certificateId);

			// The alias is upper-cased on import.
			certManager.importReplyText(certificateId.toUpperCase(), pw, encodedCertificate);

			display(1, "Certificate retrieved.");
			// Asks before replacing an existing default, unlike the request wizard.
			saveDefaultCertificateId(certificateId, true);

		} catch (CertificateException ce) {
			showFatalError("Corrupt certificate recieved. " + ce.getMessage());
		} catch (ResultException re) {
			showResultException(re);
		} catch (Exception e) {
			display(1, "Error importing certificate");
			display(1, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Iteratively displays menu options for user entry. The user entered
	 * command line arguments are acted on accordingly.
	 */
	@SuppressWarnings("fallthrough")
	public void run(String[] args) {

		try {
			display(1);
			display(1, "cyviFen Client Configuration Utility v"
					+ ClientConfigImpl.VERSION);
			display(1, "Copyright (c) Example Labs 2009");
			display(1);

			display(1, "Initialising...");
			display(1);

			switch (args.length) {
			case 0:
				checkConfigFile(null, true);

				String choice = "";
				String proposedChoice = "";
				// When nothing is typed, the menu proposes the next step after the last choice.
				// After 2 (request) or 0 (renew) it proposes 3, since an issued certificate is
				// retrieved next. Choices that are not recognised leave the proposal unchanged.
				while (!choice.equals("X")) {
					// Auto menu option selection
					if (choice.equals("")) {
						proposedChoice = "1";
					} else if (choice.equals("1")) {
						proposedChoice = "2";
					} else if (choice.equals("2") || choice.equals("0")) {
						proposedChoice = "3";
					} else if (choice.equals("3")) {
						proposedChoice = "4";
					} else if (choice.equals("4")) {
						proposedChoice = "5";
					} else if (choice.equals("5")) {
						proposedChoice = "6";
					} else if (choice.equals("6")) {
						proposedChoice = "7";
					} else if (choice.equals("7")) {
						proposedChoice = "8";
					} else if ("1234567890AB".indexOf(choice) >= 0) {
						proposedChoice = choice;
					}

					display(1);
					display(1, "Menu");
					display(1, "----");
					display(1, "1. Network Ping cyviFen Gateway");
					display(1, "2. Request new certificate");
					display(1, "3. Retrieve issued certificate");
					display(1, "4. Available CertificateIDs");
					display(1, "5. Validate Certificate");
					display(1, "6. ApplicationID Ping cyviFen Gateway");
					display(1, "7. Perform 1c Test Transaction");
					display(1, "8. Perform 1c Live Transaction");
					display(1, "9. Show Config file location");
					display(1, "0. Renew certificate");
					display(1, "A. Renew Root certificate");
					display(1, "B. Get Track2 Session Key");
					display(2, "X. Exit");

					// Choices are upper-cased, so "x", "a" and "b" work.
					choice = promptInputWithDefault("Choice", proposedChoice)
							.toUpperCase();

					if (choice.equals("1")) {
						networkPing();
					} else if (choice.equals("2")) {
						requestNewCertificate();
					} else if (choice.equals("3")) {
						retrieveIssuedCertificate();
					} else if (choice.equals("4")) {
						listCertificateIds();
					} else if (choice.equals("5")) {
						validateCertificate();
					} else if (choice.equals("6")) {
						pingApplicationId();
					} else if (choice.equals("7")) {
						performTransaction("Test", "Test", "False");
					} else if (choice.equals("8")) {
						performTransaction("Trial", "Live", "True");
					} else if (choice.equals("9")) {
						showConfigFilePath();
					} else if (choice.equals("0")) {
						renewCertificate();
					} else if (choice.equals("A")) {
						renewRootCertificate(null);
					} else if (choice.equals("B")) {
						showTrack2SessionKey();
					} else if (choice.equals("X")) {
						display(1, "Exit.");
					} else {
						display(1, "Invalid option!");
					}
				}
				break;

			default:
				// Evaluate command line parameters
				String option = args[0].toUpperCase();

				// The first argument's first character is the option. An optional second argument
				// names the gateway. Without it, the stored default is used, or the program exits.
				checkConfigFile(args.length == 1 ? null : args[1], false);

				// Only option A is acted on. Any other option finishes without doing anything.
				switch (option.charAt(0)) {

				case 'A': // Retrieve Root Certificate
					renewRootCertificate(gateway);
					break;
				}

			}
		} catch (ResultException e) {
			showFatalError(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Show the path to the config files.
	 */
	private static void showConfigFilePath() {

		display(1);
		display(1, "The configuration file location is: . . .");
		display(1, CurrentSettings.getConfigFilePath());
	}

	/**
	 * Display a list of certificateIds a user has
	 * 
	 */
	private void listCertificateIds() {
		int installed = 0;
		int invalid = 0;

		display(1);
		display(1, "The availible certificateIDs are:...");

		try {
			CertificateManager certManager = new CertificateManager();
			KeyStore keyStore = certManager.getKeyStore();

			if (keyStore.size() == 0) {
				display(1, "No certificates were found");
			} else {
				String newCertID = null;
				Enumeration aliasesEnum = keyStore.aliases();
				while (aliasesEnum.hasMoreElements()) {
					String alias = (String) aliasesEnum.nextElement();
					X509Certificate cert = (X509Certificate) certManager
							.getCertificate(alias);

					// When issuer and subject match, the entry is still the self-signed
					// placeholder from a request, so the certificate has not been issued yet.
					if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
						display(0, alias.toUpperCase() + " : Pending");
						String certCN;
						if ((newCertID == null || newCertID.length() == 0)
								&& installed == 0 && invalid == 0
								&& Guid.isValid(certCN = getX500Value(cert
										.getIssuerDN().toString(), "CN"))) {
							newCertID = certCN.toUpperCase();
							invalid = 1;
						}
					} else {
						display(0, alias.toUpperCase() + " : Issued");

						String iDN;
						if ((iDN = cert.getIssuerDN().toString()) != null
								&& iDN.length() > 0) {
							display(0, " : " + getX500Value(iDN, "CN"));
						}

						if ((newCertID == null || newCertID.length() == 0)
								&& installed == 0) {
							if (Guid.isValid(alias)) {
								newCertID = alias.toUpperCase();
								installed = 1;
							}
						}
					}
					display(1);
				}
			}
		} catch (Exception e) {
			EnterpriseClient.getLogger().severe("Error retriving Certificate IDs. " + e.getMessage());
			
			display(1, "Error retriving Certificate IDs");
			display(1, e.getMessage());
		}
		display(1);
	}

	/**
	 * Validate a certificate with the gateway by means of a gateway ping.
	 */
	private void validateCertificate() {

		display(1);
		display(2, "Validate Certificate");

		String gatewayID = promptGateway();
		String certId = promptCertificateId();
		if (certId == null) {
			return;
		}

		display(1);
		display(1, "Validating certificate with Gateway. Please wait . . .");

		Enterprise enterprise = new Enterprise();

		try {
			enterprise
					.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);

			enterprise.setGateway(gatewayID);
			enterprise.setCertificateID(certId);
			// re-use the gateway ping service to validate the certificate
			enterprise.prepare("System", "GatewayPing", "", "Live");
			enterprise.execute();

			// an unsuccessful result throws, so reaching here means the
			// certificate passed validation
            display(1, "The Certificate was validated succesfully.");
            // RequestID is shown only when the gateway returned a non-empty value.
            if(enterprise.getAttribute("RequestID") != null &&
                    !"".equals(enterprise.getAttribute("RequestID"))){
                display(1, "          Request ID : " + enterprise.getAttribute("RequestID"));
            }

			// Asks before replacing an existing default.
			saveDefaultCertificateId(certId, true);
		} catch (ResultException re) {
			display(1);
			display(1, "The Certificate was not validated with the Gateway:");
			display(1, "         Code : " + re.getCode());
			display(1, "       Source : " + re.getSource());
			display(2, "  Description : " + re.getDescription());
		}
	}

	/**
	 * Validates program input from the user. Return true if the input is valid
	 * 
	 * @param userInput
	 *            The user input.
	 * @param mode
	 *            1: Email Address
	 *            2: User Group
	 *            3: Certificate ID
	 * @return True if the input is valid.
	 */
	private static boolean isValidInput(String userInput, int mode) {

		// An unknown mode is never valid.
		boolean validInput = false;

		// Validate email address
		if (mode == 1) {
			int atPos = userInput.indexOf("@");
			int domainSeperatorPos = userInput.indexOf(".", atPos);
			if (atPos != -1 && domainSeperatorPos != -1) {
				validInput = true;
			}

			// validate User Group
		} else if (mode == 2) {
			// A user group must parse as an int. A leading sign is accepted, and values outside
			// the int range are rejected.
			try {
				Integer.parseInt(userInput);
				validInput = true;
			} catch (NumberFormatException nf) {
			}
		}
		// Validate CertificateID
		else if (mode == 3) {
			char ch;
			userInput = userInput.toLowerCase();

			if (!userInput.startsWith("{")) {
				userInput = "{" + userInput;
			}
			if (!userInput.endsWith("}")) {
				userInput = userInput + "}";
			}

			// Braces are added only when missing, so the check works on the braced form: 36 GUID
			// characters plus two braces make 38. For example,
			// "0123abcd-0123-4567-89ab-0123456789ab" becomes "{0123abcd-...}" with length 38.
			if (userInput.startsWith("{") && userInput.endsWith("}")
					&& userInput.length() == 38) {
				validInput = true;
				int i = 1;
				// Only indexes 1 to 36 between the braces are checked. Input was lower-cased above,
				// so upper-case hex digits are accepted too.
				while (i < 37 && validInput) {
					ch = userInput.charAt(i);
					if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')
							|| ch == '-') {
						i++;
						continue;
					}
					validInput = false;
				}
				if (validInput) {
					// In the braced string the dashes must sit at 9, 14, 19 and 24. That gives the
					// 8-4-4-4-12 grouping: hex at 1-8, 10-13, 15-18, 20-23 and 25-36.
					if (userInput.charAt(9) != '-'
							|| userInput.charAt(14) != '-'
							|| userInput.charAt(19) != '-'
							|| userInput.charAt(24) != '-') {
						validInput = false;
					}
				}
			}

		}

		return validInput;
	}

	/**
	 * This only prints the message. Each caller that needs to stop exits on its own.
	 */
	private static void showFatalError(String message) {
		display(1);
		display(1, "An error occurred : " + message);
		display(1, "Abnormal program termination.");
	}
}
