package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.LogFormatter;
import com.cyvifen.xml.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Joins the library to the gateway: its logger, the gateway URLs from the settings, and the
 * sending of a request document.
 */
public final class EnterpriseClient {

	private static Logger logger = null;

	/**
	 * The library's logger, made once. Its handlers follow the settings: the error file always,
	 * and under DEBUG the debug file, the console and a socket. Nothing goes to the parent
	 * logger.
	 */
	public static synchronized Logger getLogger() {
		if (logger == null) {
			// Kept in the field first: CurrentSettings logs through it while the settings below
			// are read.
			logger = Logger.getLogger("com.cyvifen");
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.WARNING);
			try {
				addHandler(new FileHandler(CurrentSettings.getErrorFile(), 1048576, 5, true), Level.WARNING);
				if (CurrentSettings.isDebug()) {
					logger.setLevel(Level.ALL);
					String debugFile = CurrentSettings.getDebugFile();
					if (debugFile.length() > 0)
						addHandler(new FileHandler(debugFile, true), Level.ALL);
					if (CurrentSettings.isDebugConsole())
						addHandler(new ConsoleHandler(), Level.ALL);
					String host = CurrentSettings.getDebugSocketAddress();
					int port = CurrentSettings.getDebugSocketPort();
					if (host.length() > 0 && port > 0)
						addHandler(new SocketHandler(host, port), Level.ALL);
				}
			} catch (IOException e) {
				// A log that cannot be opened is left out; the library works without it.
			}
		}
		return logger;
	}

	private static void addHandler(Handler handler, Level level) {
		handler.setFormatter(new LogFormatter());
		handler.setLevel(level);
		logger.addHandler(handler);
	}

	/**
	 * The logger of request traffic, writing through the library's logger.
	 */
	public static Logger requestLogger() {
		getLogger();
		return Logger.getLogger("com.cyvifen.request");
	}

	/**
	 * The gateway's address for requests, e.g. "https://gateway1.example:443/CorvexGateway/Gateway.aspx".
	 */
	public static URL createUrl(String gateway) throws ResultException {
		return gatewayUrl(gateway, CurrentSettings.getGatewayPath(gateway));
	}

	public static URL uploadUrl(String gateway) throws ResultException {
		return gatewayUrl(gateway, CurrentSettings.getGatewayUploadPath(gateway));
	}

	public static URL downloadUrl(String gateway) throws ResultException {
		return gatewayUrl(gateway, CurrentSettings.getGatewayDownloadPath(gateway));
	}

	private static URL gatewayUrl(String gateway, String path) throws ResultException {
		boolean secure = CurrentSettings.isGatewayUseSecure(gateway);
		String port = secure ? CurrentSettings.getGatewayPortSecure(gateway) : CurrentSettings.getGatewayPortClear(gateway);
		try {
			return new URL(secure ? "https" : "http", CurrentSettings.getGatewayAddress(gateway), Integer.parseInt(port), path);
		} catch (MalformedURLException e) {
			throw new ResultException("Invalid URL for gateway '" + gateway + "'", e);
		} catch (NumberFormatException e) {
			throw new ResultException("Invalid port for gateway '" + gateway + "'", e);
		}
	}

	/**
	 * Posts the request on the opened connection and parses the whole answer. A failed connection
	 * is code 255.
	 */
	public static ResponseParser sendRequest(HttpURLConnection connection, String xml, ResultExceptionAction action) throws ResultException {
		try {
			requestLogger().info("Connecting to '" + connection.getURL() + "'");
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();

			InputStream is = connection.getInputStream();
			byte[] answer = is.readAllBytes();
			is.close();
			return new ResponseParser(answer, action);
		} catch (IOException e) {
			throw new ResultException(ResultCodeConstants.GENERAL_ERROR, "Connection error. (" + e.getMessage() + ")");
		}
	}

	/**
	 * Sends the request on a background thread, as execute() would, and hands the answer or the
	 * failure to the Enterprise that sent it.
	 */
	public static void executeRequest(final Enterprise enterprise, final String xml, final ResultExceptionAction action) throws ResultException {
		final URL url = createUrl(enterprise.getGateway());
		new Thread("cyviFen request") {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = CertificateErrorListener.openConnection(url, enterprise.certificateId, CurrentSettings.getTimeout(), enterprise.isKeepAlive());
					enterprise.notifyResponse(sendRequest(connection, xml, action));
				} catch (ResultException ex) {
					enterprise.notifyFailure(ex);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}
		}.start();
	}

	/**
	 * A copy of the request to show or log, with the card number masked; the request itself is
	 * unchanged.
	 */
	public static Document prepareDocument(Document document) {
		Document copy = (Document) document.cloneNode(true);
		NodeList cards = copy.getElementsByTagName("CCNumber");
		for (int i = 0; i < cards.getLength(); i++)
			cards.item(i).setTextContent("******");
		return copy;
	}
}
