/*
 * Sends a file to, or fetches a file from, a gateway over an HTTP connection opened for each
 * request by CertificateErrorListener, posting a multipart form of fixed fields, caller tags and,
 * for uploads, the file itself. A caller sets the gateway, certificate, command and tags, then
 * calls upload or download. Both first run validateRequest, which fills in a default gateway and
 * certificate from CurrentSettings, and both clear the tags when they finish, even on failure.
 * Uploads are zipped unless they are already a non-empty archive. Downloads land in a temp file
 * and are then parsed as an XML reply, saved as an archive or unzipped to the target. The parsed
 * reply is kept in response and read back through the getResult methods.
 */
package com.cyvifen.enterprise;

import com.cyvifen.net.http.MultipartWriter;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.util.ZipStreamer;
import com.cyvifen.xml.ResponseParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileTransfer {

	/**
	 * Built from the java.home property, so it resolves under the lib directory of the Java
	 * runtime running the client.
	 */
	final static File keystoreFile = new File(
			System.getProperty("java.home") + File.separator + "lib"
					+ File.separator + "cyvifen" + File.separator + "security"
					+ File.separator + "cyviFen.keys");
	final static char[] keystorePassword = "cyviFen".toCharArray();

	final static File certificatesFile = new File(
			System.getProperty("java.home") + File.separator + "lib"
					+ File.separator + "security" + File.separator + "cacerts");

	/**
	 * Read from CurrentSettings once per instance; setTimeout overrides it, and the value is
	 * passed to every connection that postFile and downloadFile open.
	 */
	int timeout = CurrentSettings.getFileTransferTimeout();
	boolean keepAlive = true;
	Guid certificateId;
	String command;
	String gateway;
	/**
	 * Error replies built in this class use this action, while a reply read back from an upload is
	 * parsed with RESULT_EXCEPTION_ON_GENERAL_ERROR whatever this holds.
	 */
	ResultExceptionAction exceptionAction = ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR;
	/**
	 * Holds the last reply; it is null until the first upload or download, which is why the
	 * getResult methods fall back to defaults.
	 */
	ResponseParser response = null;
	/**
	 * Extra form fields for the next request only, since upload and download clear it when they
	 * finish.
	 */
	Hashtable tags = new Hashtable();

	public FileTransfer() {
		super();
	}

	/**
	 * The gateway is set before the certificate because setCertificateID looks up the GUID using
	 * this.gateway.
	 */
	public FileTransfer(String gateway, String certificateID,
	ResultExceptionAction exceptionAction) throws ResultException {
		super();
		setGateway(gateway);
		setCertificateID(certificateID);
		setResultExceptionAction(exceptionAction);
	}

	public FileTransfer(ResultExceptionAction exceptionAction)
			throws ResultException {
		super();
		setResultExceptionAction(exceptionAction);
	}

	public FileTransfer(String gateway, String certificateID)
			throws ResultException {
		super();
		setGateway(gateway);
		setCertificateID(certificateID);
	}
	
	public void setExceptionAction(ResultExceptionAction exceptionAction) {
		this.exceptionAction = exceptionAction;
	}

	public String getGateway() {
		// A null gateway asks CurrentSettings for its default; if there is none, the field stays
		// null and checkGateway rejects the request.
		if (this.gateway == null)
			setGateway(null);
		return this.gateway;
	}

	public void setGateway(String gatewayName) {
		String x;
		// Assigns only when CurrentSettings resolves the name, so an unknown name keeps the
		// previous gateway instead of clearing it.
		if ((x = CurrentSettings.getGateway(gatewayName)) != null)
			this.gateway = x;
	}
	
	private void checkGateway() throws ResultException {
		if (getGateway() == null) {
			EnterpriseClient.getLogger().
				severe("Gateway not set and no default gateway specified.");
			throw new ResultException(
					"Gateway not set and no default gateway specified.", null);
		}
	}

	/**
	 * Runs after checkGateway in validateRequest, so the default certificate lookup sees a
	 * resolved gateway.
	 */
	private void checkCertificateId() throws ResultException {
		// Check if the certificate id was set
		if (this.certificateId == null) {
			// Get the default
			setCertificateID(null);
			// Still null? throw exception.
			if (this.certificateId == null) {
				EnterpriseClient.getLogger().
					severe("CertificateID not set and no default certificate ID specified.");
				throw new ResultException(
						"CertificateID not set and no default certificate ID specified.", null);
			}
		}
	}

	/**
	 * If the lookup returns null, the method returns quietly and keeps any earlier certificate; it
	 * throws only when a resolved GUID is not held by CertificateErrorListener.
	 */
	public void setCertificateID(String certificateID) throws ResultException {
		Guid guid;
		// Get the guid
		if ((guid = CurrentSettings.getCertificateGuid(this.gateway,
				certificateID)) == null)
			return;
		// Check that the certificate is installed
		if (!CertificateErrorListener.hasCertificate(guid))
			throw new ResultException(guid + " certificate not installed.", null);
		this.certificateId = guid;
	}

	public void setCommand(String command) {
		// Stored in upper case; a null command throws NullPointerException here, and an empty one
		// is rejected later by validateRequest.
		this.command = command.toUpperCase();
	}

	public void setTag(String tag, String value) {
		// Replaces an earlier value for the same tag; Hashtable throws NullPointerException for a
		// null tag or value, and tag names are matched case-sensitively.
		if (this.tags.containsKey(tag))
			this.tags.remove(tag);
		this.tags.put(tag, value);
	}

	/**
	 * Must pass before any connection is opened, because postFile and downloadFile use gateway,
	 * certificateId and command without checking them again.
	 */
	private void validateRequest() throws ResultException {

		checkGateway();

		checkCertificateId();

		if ((this.command == null) || (this.command.length() == 0))
			throw new ResultException("Command is not set", null);

	}

	/**
	 * Turns each failure into a ResponseParser that carries exceptionAction, so upload gets a
	 * reply object instead of an exception from the post itself.
	 */
	private ResponseParser processFile(File file) throws ResultException {
		InputStream is = null;
		try {
			// An existing non-empty archive is sent unchanged; anything else is zipped on the fly
			// and named with .zip added, e.g. report.csv is posted as report.csv.zip.
			if (isZipFile(file)) {
				is = new FileInputStream(file);
				return postFile(is, file.getName());
			} else {
				final ZipStreamer zs = new ZipStreamer(new File[] { file });
				is = zs.openStream();
				return postFile(is, file.getName() + ".zip");
			}
		} catch (final ResultException ex) {
			return new ResponseParser(ex.getSource(), ex.getCode(),
					ex.getDescription(), this.exceptionAction);
		} catch (final Exception ex) {
			return new ResponseParser(ResultCodeConstants.GENERAL_ERROR, ex.getMessage(), this.exceptionAction);
		} finally {
			// Closes the file or ZipStreamer stream here, since postFile closes only the
			// connection's stream.
			try {
				if (is != null)
					is.close();
			} catch (final Exception ignore) {
			}
		}
	}

	/**
	 * Returns true only when the file opens as a zip and has at least one entry; an empty archive,
	 * a non-zip file or an unreadable file all give false.
	 */
	private static boolean isZipFile(File file) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			final Enumeration enumeration = zipFile.entries();

			if (enumeration.hasMoreElements())
				return true;
			return false;

		} catch (final Exception ex) {
			return false;
		} finally {
			if (zipFile != null)
				try {
					zipFile.close();
				} catch (final Throwable ignore) {
				}
		}
	}

	/**
	 * Throws for a failed validation or a missing file; errors during the transfer are handed to
	 * ResponseParser with exceptionAction and are not thrown here directly.
	 */
	public int upload(String pathFileName) throws ResultException {
		try {
			validateRequest();

			File file = new File(pathFileName);
			if (!file.exists())
				throw new ResultException("File not found '"
						+ file.getAbsolutePath() + "'", null);

			response = processFile(file);

			return response.getCode();
		} finally {
			// Clearing in finally keeps the tags of one request out of the next, even when
			// validation throws.
			tags.clear();
		}
	}

	/**
	 * Returns the reply status; as with upload, the tags are cleared however the call ends.
	 */
	public ResultStatus download(String pathFileName) throws ResultException {
		try {
			validateRequest();

			response = downloadFile(pathFileName);

			return response.getStatus();
		} finally {
			tags.clear();
		}
	}

	private ResponseParser postFile(InputStream is, String filename)
			throws ResultException {
		InputStream s = null;
		HttpURLConnection c = null;
		// Reads this.gateway directly and relies on validateRequest having filled in the default.
		URL location = EnterpriseClient.uploadUrl(this.gateway);
		try {
			EnterpriseClient.requestLogger().info("Connecting to '" + location.toString() + "'");
			c = CertificateErrorListener.openConnection(location, certificateId, timeout, keepAlive);
			
			// A fresh boundary for each request, declared in the Content-Type header before any of
			// the body is written.
			String boundary = MultipartWriter.newBoundary();
			c.setRequestProperty("Content-Type",
					MultipartWriter.contentType(boundary));
			
			MultipartWriter m = new MultipartWriter(c.getOutputStream(), boundary);
			
			// The fixed fields go first, then the file part, then the caller's tags.
			m.writeField("Command", this.command.toUpperCase());
			EnterpriseClient.requestLogger().info("Command = " + this.command.toUpperCase());
			m.writeField("Version", CurrentSettings.getVersion());
			EnterpriseClient.requestLogger().info("Version = " + CurrentSettings.getVersion());
			m.writeField("ProductVersion", "cyviFenClient.JAVA v2.4.2");
			EnterpriseClient.requestLogger().info("ProductVersion = " + CurrentSettings.getVersion());
			m.writeField("CertificateID", this.certificateId.toString());
			EnterpriseClient.requestLogger().info("CertificateID = " + this.certificateId.toString());
			m.writeFile("file1", "application/octet-stream", filename, is);
			EnterpriseClient.requestLogger().info("FileName = " + filename);

			for (Enumeration e = tags.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();

				// Tags named like a fixed field are skipped in any letter case so they cannot send
				// a duplicate field; the rest are sent in Hashtable order, which is not fixed.
				if (!key.equalsIgnoreCase("Command")
						&& !key.equalsIgnoreCase("Version")
						&& !key.equalsIgnoreCase("ProductVersion")
						&& !key.equalsIgnoreCase("CertificateID")) {
					String value = tags.get(key).toString();
					// Only a key spelled exactly Password is masked in the log; its value is still
					// sent as written.
					if (key.equals("Password"))
						EnterpriseClient.requestLogger().info(key + " = ******");
					else
						EnterpriseClient.requestLogger().info(key + " = " + value);
					m.writeField(key, value);	
				}
				
			}
			// The multipart body must be finished before getInputStream, which sends the request
			// and waits for the reply.
			m.finish();
			byte[] buffer = new byte[1024];
			int read;
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			s = c.getInputStream();

			// The whole reply is buffered in memory, 1024 bytes per read, and passed to
			// ResponseParser as raw bytes.
			while ((read = s.read(buffer, 0, buffer.length)) != -1)
				output.write(buffer, 0, read);

			return new ResponseParser(output.toByteArray(),
					ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		} catch (IOException e) {
			// I/O failures, including the IOException that getInputStream raises for an HTTP error
			// status, become a GENERAL_ERROR.
			throw new ResultException(ResultCodeConstants.GENERAL_ERROR, "Connection error. (" + e.getMessage()
					+ ")");
		} catch (Exception e) {
			// A ResultException raised inside the block passes through unchanged; any other
			// exception is reported with an SSL message.
			if (e instanceof ResultException)
				throw (ResultException) e;
			else
				throw new ResultException(ResultCodeConstants.GENERAL_ERROR, "SSL Exception. (" + e.getMessage()
						+ ")");
		} finally {
			try {
				if (s != null)
					s.close();
			}
			catch (Exception ignore) {}
			if (c != null)
				c.disconnect();
		}
	}

	/**
	 * The connection is opened before the try, so a failure there leaves this method as an
	 * exception, not as a ResponseParser.
	 */
	private ResponseParser downloadFile(String pathFileName)
			throws ResultException {
		File temp = null;
		String xmlResponse = "";
		URL location = EnterpriseClient.downloadUrl(this.gateway);
		HttpURLConnection c = CertificateErrorListener.openConnection(location, certificateId, timeout, keepAlive);

		try {
			String boundary = MultipartWriter.newBoundary();
			c.setRequestProperty("Content-Type",
					MultipartWriter.contentType(boundary));
			
			// Checked only after the connection is open; ResultException is none of the caught
			// types, so it reaches download while finally still disconnects.
			if ((pathFileName == null) || (pathFileName.length() == 0))
				throw new ResultException(
						"'pathFileName' parameter cannot be null", null);

			final File download = new File(pathFileName);

			EnterpriseClient.requestLogger().info(
					"Connecting to '" + location.toString() + "'");

			MultipartWriter m = new MultipartWriter(c.getOutputStream(), boundary);
			m.writeField("Command", this.command.toUpperCase());
			EnterpriseClient.requestLogger().info("Command = " + this.command.toUpperCase());
			m.writeField("Version", CurrentSettings.getVersion());
			EnterpriseClient.requestLogger().info("Version = " + CurrentSettings.getVersion());
			m.writeField("ProductVersion", "cyviFenClient.JAVA v2.4.2");
			EnterpriseClient.requestLogger().info("ProductVersion = " + "cyviFenClient.JAVA v2.4.2");
			m.writeField("CertificateID", this.certificateId.toString());
			EnterpriseClient.requestLogger().info("CertificateID = " + this.certificateId.toString());
			
			// A FileName tag takes precedence; without one, the last element of the target path is
			// sent, e.g. out/data.csv sends data.csv.
			if (!tags.containsKey("FileName")) {
				m.writeField("FileName", download.getName());
				EnterpriseClient.requestLogger().info("FileName = " + download.getName());
			}

			for (Enumeration e = tags.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();

				if (!key.equalsIgnoreCase("Command")
						&& !key.equalsIgnoreCase("Version")
						&& !key.equalsIgnoreCase("ProductVersion")
						&& !key.equalsIgnoreCase("CertificateID")) {
					final String value = tags.get(key).toString();

					if (key.equals("Password"))
						EnterpriseClient.requestLogger().info(key + " = ******");
					else
						EnterpriseClient.requestLogger().info(key + " = " + value);
					
					m.writeField(key, value);
				}
			}
			m.finish();

			// The reply goes to a temp file first, because whether it is an archive is known only
			// after isZipFile has inspected it.
			temp = File.createTempFile("cyvifen", ".tmp");
			EnterpriseClient.requestLogger().info(
					"Downloading to '" + temp.getAbsolutePath() + "'");

			final FileOutputStream output = new FileOutputStream(temp);
			final InputStream s = c.getInputStream();

			// copyStream closes both the connection stream and the temp file, so the file is
			// complete before isZipFile opens it.
			copyStream(s, output);

			final boolean zip = isZipFile(temp);

			if (!zip) {
				// A reply that is not an archive is taken as the XML result; xmlResponse becomes
				// null when its root element is not V_XML.
				xmlResponse = readXmlContent(temp);
			} else {

				// The target is deleted and recreated, so it is overwritten and never appended to.
				download.delete();
				if (!download.exists())
					download.createNewFile();

				// A target ending in .zip gets the archive as received; any other name gets only
				// the first entry, e.g. out/data.csv receives the first file in the archive.
				boolean keepArchive = pathFileName.endsWith(".zip");
				if (keepArchive) {
					EnterpriseClient.getLogger().info(
							"Moving '" + temp.getAbsolutePath() + "' to '"
									+ download.getAbsolutePath() + "'");
					copyStream(new FileInputStream(temp),
							new FileOutputStream(download, false));
				} else {
					EnterpriseClient.getLogger().info(
							"Unzipping '" + temp.getAbsolutePath() + "' to '"
									+ download.getAbsolutePath() + "'");
					// A false result is raised as ZipException, which is an IOException, so it
					// ends in the IO Error reply below.
					if (!unzipFirstEntry(temp, download))
						throw new ZipException("Corrupt archive received for '" + download.getAbsolutePath() + "'");
				}
			}
		} catch (final IOException ioex) {
			// Returning from a catch still runs the finally block, so on these paths too the temp
			// file is deleted and the connection is closed.
			return new ResponseParser(ResultCodeConstants.GENERAL_ERROR, "IO Error. " + ioex.getMessage(),
					this.exceptionAction);
		} catch (final SAXException saxex) {
			return new ResponseParser(ResultCodeConstants.GENERAL_ERROR, "Malformed response: "
					+ saxex.getMessage(), this.exceptionAction);
		} catch (final ParserConfigurationException pcex) {
			return new ResponseParser(ResultCodeConstants.GENERAL_ERROR, "Malformed response: "
					+ pcex.getMessage(), this.exceptionAction);
		}
		finally {
			try {
				if (temp != null)
					temp.delete();
			} catch (Throwable ignore) {
			}
			if (c != null)
				c.disconnect();
		}
		// Reached only when no exception occurred; after an archive download, xmlResponse is still
		// the empty string.
		return new ResponseParser(xmlResponse, exceptionAction);
	}

	/**
	 * Closes both streams even on failure; every caller passes freshly opened streams and relies
	 * on this to release them.
	 */
	private static void copyStream(InputStream is, OutputStream os)
			throws FileNotFoundException, IOException {
		int read;
		byte[] buffer = new byte[512];

		try {
			// Read from the input stream and write to the output stream
			while ((read = is.read(buffer, 0, buffer.length)) != -1)
				os.write(buffer, 0, read);
		} finally {
			// Close streams
			is.close();
			os.close();
		}
	}

	/**
	 * Parses the file once to check the root element, then rereads it as text, so the raw XML is
	 * returned rather than the DOM.
	 */
	private static String readXmlContent(File file) throws SAXException,
			IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the downloaded file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document xml = factory.newDocumentBuilder().parse(file);
		String name = xml.getDocumentElement().getNodeName();

		// The root name is compared without regard to case; any other root gives null.
		if (name.equalsIgnoreCase("V_XML")) {
			StringBuffer data = new StringBuffer();

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

				String line = null;
				// readLine drops line endings, so the lines are joined with no separator, and the
				// text is decoded with the platform default charset.
				while ((line = reader.readLine()) != null) {
					data.append(line);
				}
				reader.close();

			} finally {
				try {
					fis.close();
				} catch (Throwable ignore) {
				}
			}

			return data.toString();

		} else
			return null;
	}


	/**
	 * Extracts only the first entry into target and overwrites it; returns false when the archive
	 * has no entries.
	 */
	private boolean unzipFirstEntry(File source, File target)
			throws ResultException {
		// Declare the zip file
		ZipFile zp = null;

		try {
			// Try to open the zip file
			zp = new ZipFile(source);

			// Get the zip entries
			Enumeration zpEnum = zp.entries();

			// Just get the first entry
			if (zpEnum.hasMoreElements()) {
				ZipEntry zpEntry = (ZipEntry) zpEnum.nextElement();

				EnterpriseClient.requestLogger().info(
						"Unzipping " + source.getCanonicalPath() + "#"
								+ zpEntry.getName() + " to "
								+ target.getCanonicalPath());

				// Copy the first entry to the target
				if (zpEntry != null) {
					copyStream(zp.getInputStream(zpEntry), new FileOutputStream(
							target, false));
					return true;
				}
			}
			return false;
		} catch (ZipException x) {
		} catch (FileNotFoundException fnfex) {
			throw new ResultException(null, fnfex);
		} catch (IOException ioex) {
			throw new ResultException(null, ioex);
		} finally {
			try {
				zp.close();
			} catch (Exception ignore) {
			}
		}
		// Reached when a ZipException was swallowed above, so a corrupt archive gives false just
		// as an empty one does; other I/O errors are wrapped in ResultException.
		return false;
	}


	/**
	 * Before any request, these getters report success with code 0 and empty texts.
	 */
	public ResultStatus getResultStatus() {
		if (response != null)
			return response.getStatus();
		return ResultStatus.SUCCESSFUL;
	}

	public int getResultCode() {
		if (response != null)
			return response.getCode();
		return 0;
	}

	public String getResultSource() {
		if (response != null)
			return response.getSource();
		return "";
	}

	public String getResultDescription() {
		if (response != null)
			return response.getDescription();
		return "";
	}

	/**
	 * Needs a prior upload or download, since response is used here without a null check.
	 */
	public String getAttribute(String att) {
		return response.getAttribute(att);
	}
	
	public void setResultExceptionAction(ResultExceptionAction value) {
		exceptionAction = value;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


}
