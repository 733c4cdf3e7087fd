package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.util.MalformedGuidException;
import com.cyvifen.xml.ResponseParser;
import com.cyvifen.xml.XmlRequestBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Builds one request at a time, sends it to the gateway and holds the response. A non-null builder
 * means a request can be built; a non-null response means results can be read.
 */
public class Enterprise {

	/**
	 * Construct an Enterprise component for communication with the gateway.
	 */
	public Enterprise() {

	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Applied on the next execute() through openConnection, and to the wait of fetch();
	 * executeAsync() does not pass it to its connection.
	 */
	public void setTimeout(int value) {
		timeout = value;
	}

	private static final String DIR_LIB = "lib";

	private static final String DIR_USER = "cyvifen";

	private static final String FILE_KEYS = "cyviFen.keys";

	private static final String PASSPHRASE = "KEYSTORE_PASSPHRASE";

	private static final String DIR_SECURITY = "security";

	private static final String FILE_CA_KEYS = "cacerts";

	private static final File CYVIFEN_KEYS = new File(System.getProperty("java.home") + File.separator + DIR_LIB + File.separator + DIR_USER
			+ File.separator + DIR_SECURITY + File.separator + FILE_KEYS);

	private static final char[] PASSPHRASE_CA = PASSPHRASE.toCharArray();

	private static final File CA_KEYS = new File(System.getProperty("java.home") + File.separator + DIR_LIB + File.separator + DIR_SECURITY + File.separator
			+ FILE_CA_KEYS);

	boolean keepAlive = true;

	/**
	 * Read once per instance at construction.
	 */
	int timeout = CurrentSettings.getTimeout();

	XmlRequestBuilder builder = null;

	ResponseParser response = null;

	String gateway = null;

	/**
	 * Set by fetch() so one response is fetched once; cleared again by each send and by reset().
	 */
	boolean endOfFile = false;

	Guid certificateId = null;

	ResultExceptionAction resultExceptionAction = ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR;

	ResultException exception = null;

	/**
	 * Listeners run in registration order and are never removed.
	 */
	Vector listeners = new Vector();

	/**
	 * Construct an Enterprise component using the default gateway and
	 * certificate ID from CurrentSettings.
	 * 
	 * @param action
	 *            ResultExceptionAction options, for example: <li>
	 *            ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF <li>
	 *            ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR
	 * 
	 * @throws ResultException
	 */
	public Enterprise(ResultExceptionAction action) throws ResultException {
		// Null gateway and certificate fall back to the CurrentSettings defaults, if any.
		this(null, null, action);
	}

	/**
	 * Construct an Enterprise component for the given gateway and certificate ID.
	 */
	public Enterprise(String gateway, String certificate, ResultExceptionAction action) throws ResultException {
		// Gateway must be set first: setCertificateID looks the certificate up by gateway.
		setGateway(gateway);
		setCertificateID(certificate);
		setResultExceptionAction(action);
	}

	/**
	 * Construct an Enterprise component for the given gateway and certificate ID.
	 */
	public Enterprise(String gateway, String certificate) throws ResultException {
		this(gateway, certificate, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
	}

	/**
	 * Adds a listener that will be notified when responses are received from
	 * executeAsync method calls
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise ent = new Enterprise(GATEWAY, CERTIFICATE_ID);
	 * ent.addEnterpriseEventHandler(new MyEnterpriseListener());
	 * ...
	 * </pre>
	 * 
	 * @param listener
	 *            class/object that implements EnterpriseListener
	 */
	public void addEnterpriseEventHandler(EnterpriseListener listener) {
		// No duplicate check; a listener added twice is notified twice.
		listeners.add(listener);
	}

	/**
	 * Returns the version of the Enterprise component with which your client
	 * application is linked.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return CurrentSettings.getVersion();
	}

	/**
	 * Resets the Enterprise object ready for reuse
	 */
	public void reset() {
		// Rebuilds from the certificate already accepted, so it need not be set again; without
		// one, the next action setup tries the default certificate.
		if (certificateId != null)
			builder = new XmlRequestBuilder(certificateId);
		else
			builder = null;
		endOfFile = false;
		exception = null;
		response = null;
	}

	/**
	 * Set up an Authorisation action.
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise ent = new Enterprise(GATEWAY, CERTIFICATE_ID);
	 * ent.authorisation(APPLICATION_ID, REQUEST_ID, MERCHANT_REFERENCE);
	 * ....
	 * ResultStatus status = ent.execute();
	 * ...
	 * </pre>
	 * 
	 * @param applicationId
	 *            A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @param merchantReference
	 *            Your reference for the transaction.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */
	public void authorisation(String applicationId, String mode, String merchantReference) throws ResultException {
		// Creates the builder from the default certificate if none exists yet, or throws.
		ensureState(STATE_INITIALIZED);
		try {
			// A malformed ID is logged and rethrown as ResultException, so callers see a single
			// exception type.
			Guid id = new Guid(applicationId);
			builder.prepareAction("Transaction", "Authorisation", id, mode);
			// Added after prepareAction so it goes into the action just prepared.
			setMerchantReference(merchantReference);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}
	}

	/**
	 * Set up an Authorisation Reversal action.
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise ent = new Enterprise(GATEWAY, CERTIFICATE_ID);
	 * ent.authorisationReversal(APPLICATION_ID, REQUEST_ID, MERCHANT_REFERENCE);
	 * ....
	 * ResultStatus status = ent.execute();
	 * ...
	 * </pre>
	 * 
	 * @param applicationId
	 *            A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @param merchantReference
	 *            Your reference for the transaction.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */
	public void authorisationReversal(String applicationId, String mode, String merchantReference) throws ResultException {
		// Same sequence as authorisation(); only the action name differs.
		ensureState(STATE_INITIALIZED);
		try {
			Guid id = new Guid(applicationId);
			builder.prepareAction("Transaction", "AuthorisationReversal", id, mode);
			setMerchantReference(merchantReference);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}

	}

	/**
	 * Set up a Debit action.
	 * 
	 * @param applicationId
	 *            A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @param merchantReference
	 *            Your reference for the transaction.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */
	public void debit(String applicationId, String mode, String merchantReference) throws ResultException {
		// Same sequence as authorisation(); only the action name differs.
		ensureState(STATE_INITIALIZED);
		try {
			Guid id = new Guid(applicationId);
			builder.prepareAction("Transaction", "Debit", id, mode);
			setMerchantReference(merchantReference);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}

	}

	/**
	 * Set up a Credit action.
	 * 
	 * @param applicationId
	 *           A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @param merchantReference
	 *            Your reference for the transaction.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */

	public void credit(String applicationId, String mode, String merchantReference) throws ResultException {
		// Same sequence as authorisation(); only the action name differs.
		ensureState(STATE_INITIALIZED);
		try {
			Guid id = new Guid(applicationId);
			builder.prepareAction("Transaction", "Credit", id, mode);
			setMerchantReference(merchantReference);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}
	}

	private void setMerchantReference(String merchantReference) throws ResultException {
		// VXML2 carries the reference as a child element, otherwise as an attribute.
		if (CurrentSettings.isVXML2())
			builder.addElement("MerchantReference", merchantReference);
		else
			builder.setAttribute("MerchantReference", merchantReference);
	}

	/**
	 * Set up a Pan Enquiry action.
	 * 
	 * @param applicationId
	 *            A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */
	public void enquiryPAN(String applicationId, String mode) throws ResultException {
		ensureState(STATE_INITIALIZED);
		try {
			Guid id = new Guid(applicationId);

			// VXML2 uses a separate Enquiry service with action PAN; otherwise EnquiryPAN stays
			// under Transaction.
			if (CurrentSettings.isVXML2())
				builder.prepareAction("Enquiry", "PAN", id, mode);
			else
				builder.prepareAction("Transaction", "EnquiryPAN", id, mode);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}
	}

	/**
	 * Set up a Ping action.
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise svc = new Enterprise();
	 * svc.setGateway(GATEWAY);
	 * svc.setCertificateID(CERTIFICATE);
	 * svc.ping(APPLICATION_ID, REQUEST_ID);
	 * ....
	 * ResultStatus status = svc.execute();
	 * ...
	 * </pre>
	 * 
	 * @param applicationId
	 *            A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */
	public void ping(String applicationId, String mode) throws ResultException {
		ensureState(STATE_INITIALIZED);
		try {
			Guid id = new Guid(applicationId);

			builder.prepareAction("System", "Ping", id, mode);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}
	}

	/**
	 * This allows you to prepare a message for any service and action.
	 * You supply the service, action and Guid.
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise svc = new Enterprise();
	 * svc.setGateway(GATEWAY);
	 * svc.setCertificateID(CERTIFICATE);
	 * svc.prepare(SERVICE, ACTION, APPLICATION_ID, REQUEST_ID);
	 * ...
	 * ResultStatus status = svc.execute();
	 * ...
	 * </pre>
	 * 
	 * @param service
	 *            e.g. Transaction, System, Security.
	 * @param action
	 *            The action being requested, for example, Ping.
	 * @param applicationId
	 *            A valid 128-bit GUID in hex dashed format: 00000000-0000-0000-0000-000000000000.
	 * @param mode
	 *            The transaction mode, Test or Live, which the gateway
	 *            returns back to you in its response.
	 * @throws ResultException
	 *             The ApplicationID is malformed AND/OR no certificate ID is set
	 */
	public void prepare(String service, String action, String applicationId, String mode) throws ResultException {
		// Security requests need no certificate: an empty builder is created instead. service must
		// not be null.
		ensureState("Security".equals(service) ? STATE_DEINITIALIZED : STATE_INITIALIZED);
		try {
			// Maps Transaction/EnquiryPAN to Enquiry/PAN whatever the format setting, unlike
			// enquiryPAN().
			if (service.equals("Transaction") && action.equals("EnquiryPAN")) {
				service = "Enquiry";
				action = "PAN";
			}

			builder.prepareAction(service, action, new Guid(applicationId), mode);
		} catch (MalformedGuidException mgex) {
			EnterpriseClient.getLogger().warning("ApplicationID Error [" + mgex.getMessage() + "]");
			throw new ResultException("ApplicationID Error", mgex);
		}
	}

	/**
	 * Returns the Track 2 session key of the given type (Test or Live) on the current gateway.
	 * 
	 * @param type
	 * @return the session key
	 */
	public String getTrack2SessionKey(String type) throws ResultException {
		// Uses the gateway field as it stands, which is null if none was ever resolved.
		return CurrentSettings.getTrack2SessionKey(gateway, type);
	}

	/**
	 * Retrieves the Result Code returned by the gateway in response to an
	 * Enterprise request
	 * 
	 * @return Result Code returned by the gateway. If no response is available,
	 *         returns the code of the resulting ResultException.
	 * @see #getResultNumber()
	 * @see #getResultStatus()
	 */
	public int getResultCode() {
		try {
			// With no response yet, returns the code of the state exception instead of throwing.
			ensureState(STATE_EOF);

			return response.getCode();
		} catch (ResultException ex) {
			return ex.getCode();
		}
	}

	/**
	 * Retrieves the name of the gateway node providing the Result Description
	 * returned in response to an Enterprise request
	 * 
	 * @return The name of the gateway node providing the Result Description,
	 *         or null if there is no response.
	 */
	public String getResultSource() {
		if (response == null)
			return null;
		return response.getSource();
	}

	/**
	 * Checks the current response status for a previous response, rather than a
	 * response to the current request.
	 * 
	 * @return True if the response was returned as a result of a duplicate
	 *         request.
	 */
	public boolean isResultPrevious() {
		if (response == null)
			return false;

		return response.isPrevious();
	}

	/**
	 * Retrieves the Result Description returned by the gateway in response to
	 * an Enterprise request
	 * 
	 * @return The Result Description returned by the gateway, or null if there
	 *         is no response.
	 */
	public String getResultDescription() {
		if (response == null)
			return null;
		return response.getDescription();
	}

	/**
	 * Retrieves the gateway to which your Enterprise request should be sent
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * ent.setGateway(GATEWAY);
	 * ...
	 * ...
	 * if (ent.getGateway() != null)
	 *     System.out.println("&lt;p&gt;The Gateway used was " + ent.getGateway() + ".&lt;/p&gt;");
	 *     ...
	 * </pre>
	 * 
	 * @return The gateway to which your Enterprise request should be sent
	 */
	public String getGateway() {
		// Retries the default gateway on each call; still null if CurrentSettings has none.
		if (gateway == null)
			setGateway(null);

		return gateway;
	}

	/**
	 * Specifies the gateway to which your Enterprise request should be sent
	 * <p>
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ent.setGateway(GATEWAY);
	 * ...
	 * if (ent.getGateway() != null)
	 *     System.out.println(&quot;&lt;p&gt;The Gateway used was &quot; + ent.getGateway() + &quot;.&lt;/p&gt;&quot;);
	 * ...
	 * </pre>
	 */
	public void setGateway(String gatewayName) {
		String str = CurrentSettings.getGateway(gatewayName);

		// A null lookup leaves the existing gateway unchanged, so this never clears it.
		if (str != null) {
			gateway = str;
		}
	}

	private void checkGateway() throws ResultException {
		if (getGateway() == null) {
			EnterpriseClient.getLogger().severe("Gateway not set and no default gateway specified.");
			throw new ResultException("Gateway not set and no default gateway specified.", null);
		}
	}

	/**
	 * Retries the default certificate first, so a caller who never set one still works when a
	 * default exists.
	 */
	private void checkCertificate() throws ResultException {
		if (this.builder == null) {
			setCertificateID(null);

			if (this.builder == null) {
				EnterpriseClient.getLogger().severe("CertificateID not set and no default certificate ID specified.");
				throw new ResultException("CertificateID not set and no default certificate ID specified.", null);
			}
		}
	}

	/**
	 * Specifies the Certificate GUID to be used to authenticate your system
	 * with the gateway. The certificate ID can only be set once.
	 * 
	 * @param certificate
	 *            A String representing a 128-bit guid, formatted in the form
	 *            00000000-0000-0000-0000-000000000000.
	 * @throws ResultException
	 */
	public void setCertificateID(String certificate) throws ResultException {

		// The lookup depends on the gateway field, so set the gateway before this.
		Guid id = CurrentSettings.getCertificateGuid(gateway, certificate);

		// An unresolvable ID is a silent no-op; callers notice only through builder staying null.
		if (id == null)
			return;

		// The first successful call fixes certificateId and creates the builder.
		if (this.builder == null) {
			if (!CertificateErrorListener.hasCertificate(id)) {
				EnterpriseClient.getLogger().severe(id + " certificate not installed.");
				throw new ResultException(id + " certificate not installed.", null);
			}
			this.certificateId = id;
			this.builder = new XmlRequestBuilder(id);
		} else
			if (!id.isSameAs(certificateId) && (certificate != null && certificate.trim().length() != 0)) {
				// certificateId is null here only when the builder was created without one, as by
				// a Security prepare().
				String s = (certificateId == null) ? "The CertificateID cannot be set - Reset required" : "The CertificateID can only be set once, and cannot be changed thereafter";
				EnterpriseClient.getLogger().severe(s);
				throw new ResultException(s, null);
			}
	}

	/**
	 * Open a complex element in the request message.
	 * 
	 * @param type
	 *            The type of element being added to the request message.
	 * @throws ResultException
	 *             No certificate ID is set
	 */
	public void openElement(String type) throws ResultException {
		ensureState(STATE_INITIALIZED);
		builder.startElement(type);
	}

	/**
	 * Set an attribute in the request message.
	 * 
	 * @param name
	 *            The name of the attribute being added to the request message.
	 * @param value
	 *            The value of the attribute.
	 * @throws ResultException
	 *             No certificate ID is set AND/OR Currency is set as an attribute
	 */
	public void setAttribute(String name, String value) throws ResultException {
		ensureState(STATE_INITIALIZED);

		// VXML2 moves MerchantReference from attribute to element, matching setMerchantReference.
		if (name.equals("MerchantReference") && CurrentSettings.isVXML2())
			builder.addElement(name, value);
		else
			if (name.equals("Currency") && CurrentSettings.isVXML2()) {
				if ((value != null && value.trim().length() != 0)) {
					EnterpriseClient.getLogger().severe("Currency is a tag, not an attribute. Currency is no longer a child of Amount.");
					throw new ResultException("Currency is a tag, not an attribute. Currency is no longer a child of Amount.", null);
				}
			} else
				builder.setAttribute(name, value);
	}

	/**
	 * Set the text content of the current element in the request message.
	 * 
	 * @param data
	 *            The data content
	 * @throws ResultException
	 *             No certificate ID is set
	 */
	public void setValue(String data) throws ResultException {
		ensureState(STATE_INITIALIZED);
		builder.setText(data);
	}

	/**
	 * Sets a simple (non-complex) element in the request message.
	 * 
	 * @param element
	 *            The element name.
	 * @param value
	 *            The value of the element.
	 * @throws ResultException
	 *             No certificate ID is set
	 */
	public void setTag(String element, String value) throws ResultException {
		ensureState(STATE_INITIALIZED);

		// VXML2 spells this tag CardZIPCode; the older name is translated.
		if (element.equals("CardZipCode") && CurrentSettings.isVXML2())
			element = "CardZIPCode";

		builder.addElement(element, value);
	}

	/**
	 * Close the currently open element.
	 * 
	 * @throws ResultException
	 *             No certificate ID is set
	 */
	public void closeElement() throws ResultException {
		ensureState(STATE_INITIALIZED);
		builder.endElement();
	}

	/**
	 * Sends the XML data to the gateway, receives the response, and makes it available.
	 * This is a blocking call that waits until the result is returned, or the operation times out.
	 * 
	 * @throws ResultException
	 *             Unable to send remote request AND/OR Error creating XML data AND/OR
	 *             XML code not found in response AND/OR Unable to send response data to the calling program
	 */
	public ResultStatus execute() throws ResultException {
		// Both checks may resolve defaults before sending; either throws if nothing is available.
		checkGateway();
		checkCertificate();
		HttpURLConnection connection = null;
		ResultStatus status = null;
		try {
			// Clear the previous result so fetch() below cannot return stale data.
			response = null;
			exception = null;
			endOfFile = false;

			URL url = EnterpriseClient.createUrl(gateway);
			connection = CertificateErrorListener.openConnection(url, certificateId, timeout, keepAlive);
			response = builder.send(connection, resultExceptionAction);

		} catch (ResultException ex) {
			EnterpriseClient.getLogger().severe(ex.getMessage());
			response = null;
			throw ex;
		} finally {
			// The builder is dropped even on failure, so every execute() needs a fresh action
			// setup or reset().
			if (connection != null)
				connection.disconnect();
			builder = null;
		}

		// Returns at once because response is set. endOfFile is then cleared so an isEOF()/fetch()
		// loop reads this response once more.
		status = fetch();
		endOfFile = false;
		return status;
	}

	/**
	 * Sends authentication information, transaction data and any information on
	 * optional parameters set earlier with setAttribute to the gateway
	 * for processing without waiting for the response. Registered listeners
	 * are notified when the request completes.
	 * <p>
	 * 
	 * @throws ResultException
	 *             Unable to send remote request AND/OR Error creating XML data AND/OR
	 *             XML code not found in response AND/OR Unable to send response data to the calling program
	 */
	public void executeAsync() throws ResultException {
		checkGateway();
		checkCertificate();
		try {
			response = null;
			exception = null;
			endOfFile = false;

			// The builder reports back through notifyResponse or notifyFailure; it is dropped only
			// if this call returns without throwing.
			builder.execute(this, resultExceptionAction);
			builder = null;
		} catch (ResultException ex) {
			EnterpriseClient.getLogger().severe(ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Waits for the response from the gateway and returns its ResultStatus.
	 * 
	 * @return The current response status for the last response received.
	 * @throws ResultException
	 *             Called after the end-of-file was reached AND/OR the request failed
	 */
	public ResultStatus fetch() throws ResultException {
		// Each response may be fetched once; a second call throws until a new send clears
		// endOfFile.
		if (endOfFile) {
			EnterpriseClient.getLogger().severe("A fetch() was called after the end-of-file was reached");
			throw new ResultException("A fetch() was called after the end-of-file was reached", null);
		}
		endOfFile = true;

		if (!(response != null | this.exception != null)) {
			long elapsed = 0;

			try {
				// Waits in 500 ms steps until notifyResponse or notifyFailure sets a field; an
				// interrupt, or the timeout passing first, ends the wait with a ResultException.
				while (!(response != null | this.exception != null)) {
					if (elapsed >= timeout * 1000L)
						throw new ResultException("Timeout waiting for response", null);
					try {
						Thread.sleep(500);
						elapsed += 500;

					} catch (InterruptedException e) {
						throw new ResultException("Timeout waiting for response", e);
					}
				}
			} catch (ResultException ex) {
				EnterpriseClient.getLogger().severe(ex.getMessage());
				throw ex;
			}
		}

		// A failure is thrown once and then cleared; getResultCode() afterwards reads the response
		// notifyFailure built.
		if (this.exception != null) {
			ResultException ex = this.exception;
			this.exception = null;
			throw ex;
		}

		ensureState(STATE_EOF);
		return response.getStatus();
	}

	/**
	 * Returns the value of an attribute from the response.
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise ent = new Enterprise(GATEWAY, CERTIFICATE_ID);
	 * ent.setAttribute(&quot;MerchantReference&quot;, MERCHANT_REFERENCE);
	 * ...
	 * ResultStatus prestat = ent.execute();
	 * 
	 * String s = ent.getAttribute(&quot;MerchantReference&quot;);
	 * System.out.println(&quot;&lt;p&gt;The original merchant reference is &quot; + s + &quot;&lt;/p&gt;&quot;);
	 * </pre>
	 * 
	 * @param name
	 *            The name of the attribute.
	 * @return The value of the given attribute.
	 */
	public String getAttribute(String name) {
		// Call only after a response exists. Currency is always read as element text,
		// MerchantReference only under VXML2.
		if ((CurrentSettings.isVXML2() && name.equals("MerchantReference")) | name.equals("Currency"))
			return response.getElementText(name);
		else
			return response.getAttribute(name);
	}

	/**
	 * Gets the value of a particular tag from the response XML returned by the
	 * gateway
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * Enterprise ent = new Enterprise(GATEWAY, CERTIFICATE_ID);
	 * ...
	 * 
	 * ...
	 * ResultStatus stat_ = ent.execute();
	 * System.out.println(&quot;&lt;p&gt;The transaction was successfully created or validated with authorisation data.&lt;/p&gt;&quot;);
	 * System.out.println(&quot;&lt;p&gt;Authorisation Code: &quot; + ent.getTag(&quot;AuthorisationNumber&quot;));
	 * ...
	 * </pre>
	 * 
	 * @param tag
	 *            The name of the tag
	 * @return The value of that tag.
	 */
	public String getTag(String tag) {
		// These three are attributes of the response message; every other tag is element text.
		if (tag.equals("RequestID") || tag.equals("Mode") || tag.equals("ApplicationID"))
			return response.getAttribute(tag);
		else
			return response.getElementText(tag);
	}

	/**
	 * Checks for the end of the current response if there were more than 1
	 * response handled
	 * 
	 * <p>
	 * 
	 * <b>Example</b>
	 * 
	 * <pre>
	 * ...
	 * while (!ent.isEOF())
	 *     {
	 *     ResultStatus stat_ = ent.fetch();
	 *     switch (stat_)
	 *     {
	 *         ...
	 * </pre>
	 * 
	 * @return Returns a Boolean value indicating whether or not the end of file
	 *         has been reached
	 */
	public boolean isEOF() throws ResultException {
		// Throws before any response instead of returning false.
		ensureState(STATE_EOF);
		return endOfFile;
	}

	/**
	 * Checks whether neither a response nor an error has been received yet
	 * 
	 * @return Returns a Boolean value indicating that the result is still outstanding
	 */
	public boolean mustWait() {
		// True from the start of a send until either notify method runs.
		return (response == null & this.exception == null);
	}

	/**
	 * Does nothing.
	 */
	public void disconnect() {
		// We don't need to do anything here.
	}

	/**
	 * Only compared in ensureState; DEINITIALIZED allows a builder with no certificate.
	 */
	private final static int STATE_DEINITIALIZED = 5;

	private final static int STATE_INITIALIZED = 2;

	private final static int STATE_EOF = 4;

	/**
	 * INITIALIZED needs a certificate builder, resolving the default if needed; EOF needs a
	 * response; DEINITIALIZED creates an empty builder if none exists. Any other value checks
	 * nothing. Failures are logged, then thrown.
	 */
	private void ensureState(int state) throws ResultException {
		try {
			switch (state) {
				case STATE_INITIALIZED:

					if (builder == null) {
						setCertificateID(null);

						if (builder == null) {
							EnterpriseClient.getLogger().warning("setCertificateID() must be called before this method is allowed");
							throw new ResultException("setCertificateID() must be called before this method is allowed", null);
						}
					}
					break;

				case STATE_EOF:

					if (response == null) {
						EnterpriseClient.getLogger().warning("execute() or executeAsync() must be called before this method is allowed");
						throw new ResultException("execute() or executeAsync() must be called before this method is allowed", null);
					}
					break;

				case STATE_DEINITIALIZED:

					if (builder == null) {
						builder = new XmlRequestBuilder();
					}
					break;

			}
		} catch (ResultException ex) {
			EnterpriseClient.getLogger().severe(ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Returns the request as a String representation of the XML.
	 * 
	 * @return XML of the request.
	 * @throws ResultException
	 */
	public String getLoggableRequest() throws ResultException {
		if (builder == null)
			throw new ResultException("Writer not initialized", null);
		return builder.getXml();
	}

	/**
	 * Returns the response as a String representation of the XML. Equivalent to getXml().
	 * 
	 * @return XML of the response.
	 * @throws TransformerException
	 * @throws TransformerConfigurationException
	 */
	public String getLoggableResponse() throws TransformerConfigurationException, TransformerException {
		try {
			return response.toXml();
		} catch (TransformerConfigurationException ex) {
			EnterpriseClient.getLogger().severe(ex.getMessage());
			throw ex;
		} catch (TransformerException ex) {
			EnterpriseClient.getLogger().severe(ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Returns the response as a String representation of the XML. Equivalent to getLoggableResponse().
	 * 
	 * @return XML of the response.
	 * @throws TransformerException
	 * @throws TransformerConfigurationException
	 * 
	 */
	public String getXml() throws TransformerConfigurationException, TransformerException {
		return getLoggableResponse();
	}

	/**
	 * Sets the request XML directly. The certificate ID is taken from the
	 * document's CertificateID attribute.
	 * 
	 * @param xml
	 * @throws ResultException
	 * 
	 */
	public void setXml(String xml) throws ResultException {
		if (CurrentSettings.allowSetXml()) {
			Document doc = XmlRequestBuilder.parseDocument(xml);
			// A missing CertificateID attribute comes back as an empty string, which never
			// triggers the change check.
			setCertificateID(doc.getDocumentElement().getAttribute("CertificateID"));
			// If no certificate produced a builder, a certificate-less one takes the document.
			ensureState(STATE_DEINITIALIZED);
			builder.setXml(doc);
		} else {
			String s = "Method not implemented";
			EnterpriseClient.getLogger().severe(s);
			throw new ResultException(s, null);
		}
	}

	public ResultExceptionAction getResultExceptionAction() {
		return this.resultExceptionAction;
	}

	public void setResultExceptionAction(ResultExceptionAction action) {
		this.resultExceptionAction = action;
	}

	final void notifyResponse(ResponseParser rp) {

		// A nonzero code is logged but still delivered as a normal response.
		if (rp.getCode() != 0)
			EnterpriseClient.getLogger().severe(rp.getSource() + " : " + rp.getDescription());
		// Set before listeners run, so they can read results from the sender.
		response = rp;

		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			EnterpriseListener listener = (EnterpriseListener) i.next();
			listener.executeCompleted(this);
		}
	}

	final void notifyFailure(ResultException e) {
		EnterpriseClient.getLogger().severe(e.getMessage());
		this.exception = e;

		try {
			// Builds a response from the exception's fields so the result getters work after a
			// failure; if that throws, response is left unchanged.
			response = new ResponseParser(e.getSource(), e.getCode(), e.getDescription(), ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
		} catch (ResultException e2) {
		}

		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			EnterpriseListener listener = (EnterpriseListener) i.next();
			listener.executeCompleted(this);
		}
	}

	public ResultStatus getResultStatus() throws ResultException {
		ensureState(STATE_EOF);
		return response.getStatus();
	}

	public String getResultNumber() throws ResultException {
		ensureState(STATE_EOF);
		return String.valueOf(response.getCode());
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * Passed to openConnection on each execute().
	 */
	public void setKeepAlive(boolean value) {
		keepAlive = value;
	}
}
