/*
 * Stand-in for the payment gateway, which can't be had here. It answers the client's requests
 * over HTTP and HTTPS on this machine, computing each answer from the request, and is its own
 * certificate authority. It is no part of the client.
 */
package com.cyvifen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.MultipartStream;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Start: {@code java -jar gateway-standin.jar [clear port] [secure port] [data folder]}; port 0
 * takes a free port. The data folder keeps the stand-in's CA, the certificates it issues, the
 * files it receives and the first answer to each merchant reference, so a restart keeps them.
 */
public final class GatewayStandIn {

	static final String SOURCE = "Gateway stand-in";
	static final char[] PASSWORD = "standin".toCharArray();
	static final String CA_DN = "CN=Gateway Stand-in Root CA,O=Gateway Stand-in";

	// Codes as the client's ResultCodeConstants has them.
	static final int UNABLE_TO_PROCESS = 9, INVALID_AMOUNT = 11, INVALID_CARD_NUMBER = 14, INVALID_EXPIRY = 16,
			NOT_AVAILABLE_FOR_DOWNLOAD = 100, ALREADY_UPLOADED = 101;

	final File data, ids, uploads, answers;
	final SecureRandom random = new SecureRandom();
	PrivateKey caKey;
	X509Certificate caCert;
	HttpServer clear;
	HttpsServer secure;

	public static void main(String[] args) throws Exception {
		GatewayStandIn gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8443,
				new File(args.length > 2 ? args[2] : "gateway-data"));
		System.out.println("Gateway stand-in: HTTP port " + gateway.clearPort() + ", HTTPS port " + gateway.securePort() + ", data in "
				+ gateway.data.getAbsolutePath());
	}

	public static GatewayStandIn start(int clearPort, int securePort, File data) throws Exception {
		return new GatewayStandIn(clearPort, securePort, data);
	}

	GatewayStandIn(int clearPort, int securePort, File data) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		this.data = data;
		ids = new File(data, "ids");
		uploads = new File(data, "uploads");
		answers = new File(data, "answers");
		ids.mkdirs();
		uploads.mkdirs();
		answers.mkdirs();
		KeyStore server = loadAuthority();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(server, PASSWORD);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);

		clear = HttpServer.create(new InetSocketAddress(clearPort), 0);
		secure = HttpsServer.create(new InetSocketAddress(securePort), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				// A client certificate is asked for, not required: security requests come without.
				SSLParameters parameters = context.getDefaultSSLParameters();
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		for (HttpServer httpServer : new HttpServer[] { clear, secure }) {
			httpServer.createContext("/CorvexGateway/Gateway.aspx", this::gateway);
			httpServer.createContext("/CorvexLoader/Upload.aspx", this::upload);
			httpServer.createContext("/CorvexLoader/Download.aspx", this::download);
			httpServer.setExecutor(Executors.newCachedThreadPool());
			httpServer.start();
		}
	}

	public int clearPort() {
		return clear.getAddress().getPort();
	}

	public int securePort() {
		return secure.getAddress().getPort();
	}

	public void stop() {
		clear.stop(0);
		secure.stop(0);
	}

	/**
	 * Loads the CA and the server key store for localhost from the data folder, making both on
	 * first start.
	 */
	KeyStore loadAuthority() throws Exception {
		File caFile = new File(data, "ca.p12"), serverFile = new File(data, "server.p12");
		KeyStore ca = KeyStore.getInstance("PKCS12"), server = KeyStore.getInstance("PKCS12");
		if (caFile.exists() && serverFile.exists()) {
			try (InputStream in = new FileInputStream(caFile)) {
				ca.load(in, PASSWORD);
			}
			try (InputStream in = new FileInputStream(serverFile)) {
				server.load(in, PASSWORD);
			}
			caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
			caCert = (X509Certificate) ca.getCertificate("ca");
			return server;
		}
		KeyPair caPair = newKeyPair();
		caKey = caPair.getPrivate();
		caCert = issue(new X500Principal(CA_DN), caPair.getPublic(), true, null);
		ca.load(null, null);
		ca.setKeyEntry("ca", caKey, PASSWORD, new Certificate[] { caCert });
		KeyPair serverPair = newKeyPair();
		X509Certificate serverCert = issue(new X500Principal("CN=localhost,O=Gateway Stand-in"), serverPair.getPublic(), false, "localhost");
		server.load(null, null);
		server.setKeyEntry("server", serverPair.getPrivate(), PASSWORD, new Certificate[] { serverCert, caCert });
		try (OutputStream out = new FileOutputStream(caFile)) {
			ca.store(out, PASSWORD);
		}
		try (OutputStream out = new FileOutputStream(serverFile)) {
			server.store(out, PASSWORD);
		}
		return server;
	}

	KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, random);
		return generator.generateKeyPair();
	}

	/** A certificate signed by the stand-in's CA, the CA's own when there is none yet. */
	X509Certificate issue(X500Principal subject, PublicKey key, boolean authority, String host) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		long now = System.currentTimeMillis();
		generator.setSerialNumber(new BigInteger(63, random));
		generator.setIssuerDN(caCert == null ? subject : caCert.getSubjectX500Principal());
		generator.setSubjectDN(subject);
		generator.setNotBefore(new Date(now - 86400000L));
		generator.setNotAfter(new Date(now + 3650L * 86400000L));
		generator.setPublicKey(key);
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (authority)
			generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		if (host != null)
			generator.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
		return generator.generate(caKey, "BC");
	}

	// ---------------------------------------------------------------- requests

	void gateway(HttpExchange exchange) throws IOException {
		Document answer;
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element action = firstElement(request);
			answer = action == null ? refusal(UNABLE_TO_PROCESS, "The request holds no action") : answer(exchange, request, action);
		} catch (Exception e) {
			answer = refusal(UNABLE_TO_PROCESS, "Malformed request: " + e.getMessage());
		}
		send(exchange, "text/xml", xml(answer));
	}

	Document answer(HttpExchange exchange, Element request, Element action) throws Exception {
		String service = action.getTagName(), command = action.getAttribute("Command");
		Document answer = newDocument(request.getAttribute("Version"));
		Element out = (Element) answer.getDocumentElement().appendChild(answer.createElement(service));
		for (String name : new String[] { "ApplicationID", "Mode", "Command" })
			if (action.hasAttribute(name))
				out.setAttribute(name, action.getAttribute(name));
		out.setAttribute("RequestID", newId());

		if (service.equalsIgnoreCase("Security"))
			security(out, command, action);
		else if (!issuedTo(request.getAttribute("CertificateID"), exchange))
			result(out, UNABLE_TO_PROCESS, "Unknown CertificateID or client certificate");
		else if (service.equals("System") && (command.equals("Ping") || command.equals("GatewayPing")))
			result(out, 0, "Successful");
		else if (service.equals("Transaction") && command.matches("Authorisation|Debit|Credit|AuthorisationReversal")
				|| service.equals("Enquiry") && command.equals("PAN"))
			return transaction(answer, out, action, service.equals("Transaction"));
		else
			result(out, UNABLE_TO_PROCESS, "Unknown request " + service + " " + command);
		return answer;
	}

	/**
	 * Refuses a card number failing the Luhn check, a past expiry date and an amount that is not
	 * a positive whole number. A merchant reference seen before gets its first answer again.
	 */
	Document transaction(Document answer, Element out, Element action, boolean withAmount) throws Exception {
		String reference = text(action, "MerchantReference");
		File first = new File(answers, UUID.nameUUIDFromBytes(reference.getBytes(StandardCharsets.UTF_8)) + ".xml");
		if (reference.length() > 0 && first.exists()) {
			Document previous = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(first);
			((Element) previous.getElementsByTagName("Result").item(0)).setAttribute("Previous", "true");
			return previous;
		}
		String amount = text(action, "Amount");
		if (!luhn(text(action, "CCNumber")))
			result(out, INVALID_CARD_NUMBER, "Invalid card number");
		else if (expired(text(action, "ExpiryDate")))
			result(out, INVALID_EXPIRY, "Invalid expiry date or card expired");
		else if (withAmount && !amount.matches("0*[1-9][0-9]{0,11}"))
			result(out, INVALID_AMOUNT, "Invalid amount");
		else {
			result(out, 0, "Approved");
			Date now = new Date();
			if (withAmount)
				add(out, "Amount", amount);
			if (reference.length() > 0)
				add(out, "MerchantReference", reference);
			add(out, "AuthorisationCode", String.format("%06d", random.nextInt(1000000)));
			add(out, "AcquirerDate", new SimpleDateFormat("yyyyMMdd").format(now));
			add(out, "AcquirerTime", new SimpleDateFormat("HHmmss").format(now));
			add(out, "AcquirerReference", new SimpleDateFormat("yyMMdd").format(now) + ":" + String.format("%08d", random.nextInt(100000000)));
			add(out, "ReconReference", Long.toString(now.getTime(), 36).toUpperCase());
			add(out, "Terminal", Integer.toHexString(action.getAttribute("ApplicationID").hashCode()).toUpperCase());
			add(out, "TransactionIndex", newId());
		}
		if (reference.length() > 0)
			Files.write(first.toPath(), xml(answer));
		return answer;
	}

	void security(Element out, String command, Element action) throws Exception {
		String id = normalise(action.getAttribute("CertificateID"));
		File waiting = new File(ids, id + ".id"), issued = new File(ids, id + ".pem");
		if (command.equals("GenerateCertificateID")) {
			id = newId();
			Files.write(new File(ids, id + ".id").toPath(), action.getAttribute("BillingDetailsID").getBytes(StandardCharsets.UTF_8));
			out.setAttribute("CertificateID", id);
			result(out, 0, "CertificateID generated");
		} else if (command.equals("SubmitRequest")) {
			if (!waiting.exists() || issued.exists()) {
				result(out, UNABLE_TO_PROCESS, "CertificateID " + id + " is not waiting for a signing request");
				return;
			}
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(decodePem(text(action, "CSR")));
			if (!csr.verify("BC")) {
				result(out, UNABLE_TO_PROCESS, "The signing request does not verify");
				return;
			}
			X509Certificate certificate = issue(new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()), csr.getPublicKey("BC"),
					false, null);
			Files.write(issued.toPath(), pem(certificate).getBytes(StandardCharsets.US_ASCII));
			out.setAttribute("CertificateID", id);
			result(out, 0, "Certificate issued");
		} else if (command.equals("GetCertificate")) {
			if (!issued.exists()) {
				result(out, UNABLE_TO_PROCESS, "No certificate issued for CertificateID " + id);
				return;
			}
			add(out, "Certificate", new String(Files.readAllBytes(issued.toPath()), StandardCharsets.US_ASCII) + pem(caCert));
			result(out, 0, "Certificate retrieved");
		} else if (command.equals("RenewCertificateID")) {
			if (!waiting.exists()) {
				result(out, UNABLE_TO_PROCESS, "Unknown CertificateID " + id);
				return;
			}
			issued.delete();
			out.setAttribute("CertificateID", id);
			result(out, 0, "CertificateID waiting for a new signing request");
		} else if (command.equals("GetTrack2SessionKey")) {
			add(out, "Track2SessionKey", newKey());
			add(out, "MACTrack2SessionKey", newKey());
			result(out, 0, "Track2 session key generated");
		} else
			result(out, UNABLE_TO_PROCESS, "Unknown security command " + command);
	}

	/**
	 * True for a CertificateID with an issued certificate; over HTTPS the client must also have
	 * presented that certificate.
	 */
	boolean issuedTo(String certificateId, HttpExchange exchange) throws Exception {
		File issued = new File(ids, normalise(certificateId) + ".pem");
		if (certificateId.trim().length() == 0 || !issued.exists())
			return false;
		if (!(exchange instanceof HttpsExchange))
			return true;
		try {
			Certificate presented = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
			try (InputStream in = new FileInputStream(issued)) {
				return presented.equals(CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	/** Stores the multipart field file1 under its file name, once. */
	void upload(HttpExchange exchange) throws IOException {
		Map<String, byte[]> fields = new HashMap<>();
		Document answer;
		try {
			String fileName = readMultipart(exchange, fields);
			if (!issuedTo(field(fields, "CertificateID"), exchange))
				answer = refusal(UNABLE_TO_PROCESS, "Unknown CertificateID or client certificate");
			else if (fileName == null)
				answer = refusal(UNABLE_TO_PROCESS, "No file1 in the upload");
			else {
				String name = new File(fileName).getName();
				File stored = new File(uploads, name);
				if (stored.exists())
					answer = refusal(ALREADY_UPLOADED, "File " + name + " has already been uploaded");
				else {
					Files.write(stored.toPath(), fields.get("file1"));
					answer = newDocument("2.0");
					Element out = (Element) answer.getDocumentElement().appendChild(answer.createElement("Upload"));
					out.setAttribute("Command", field(fields, "Command"));
					out.setAttribute("FileName", name);
					out.setAttribute("Size", String.valueOf(stored.length()));
					result(out, 0, "File uploaded");
				}
			}
		} catch (Exception e) {
			answer = refusal(UNABLE_TO_PROCESS, "Malformed upload: " + e.getMessage());
		}
		send(exchange, "text/xml", xml(answer));
	}

	/** Answers a zip holding the stored file named by FileName (a stored zip as it is). */
	void download(HttpExchange exchange) throws IOException {
		Map<String, byte[]> fields = new HashMap<>();
		try {
			readMultipart(exchange, fields);
			String name = new File(field(fields, "FileName")).getName();
			File stored = new File(uploads, name);
			if (!issuedTo(field(fields, "CertificateID"), exchange))
				send(exchange, "text/xml", xml(refusal(UNABLE_TO_PROCESS, "Unknown CertificateID or client certificate")));
			else if (name.length() == 0 || !stored.isFile())
				send(exchange, "text/xml", xml(refusal(NOT_AVAILABLE_FOR_DOWNLOAD, "Requested file " + name + " is not available for download")));
			else {
				byte[] content = Files.readAllBytes(stored.toPath());
				if (content.length < 4 || content[0] != 'P' || content[1] != 'K' || content[2] != 3 || content[3] != 4) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
						zip.putNextEntry(new ZipEntry(name));
						zip.write(content);
					}
					content = zipped.toByteArray();
				}
				send(exchange, "application/zip", content);
			}
		} catch (Exception e) {
			send(exchange, "text/xml", xml(refusal(UNABLE_TO_PROCESS, "Malformed download request: " + e.getMessage())));
		}
	}

	/** Reads the form fields into the map; returns the file name of field file1, if any. */
	static String readMultipart(HttpExchange exchange, Map<String, byte[]> fields) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		MultipartStream stream = new MultipartStream(exchange.getRequestBody(), boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
		String fileName = null;
		for (boolean more = stream.skipPreamble(); more; more = stream.readBoundary()) {
			String headers = stream.readHeaders();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			stream.readBodyData(body);
			String name = parameter(headers, "name");
			if ("file1".equals(name))
				fileName = parameter(headers, "filename");
			fields.put(name, body.toByteArray());
		}
		return fileName;
	}

	static String parameter(String headers, String name) {
		int start = headers.indexOf("; " + name + "=\"");
		if (start < 0)
			return null;
		start += name.length() + 4;
		return headers.substring(start, headers.indexOf('"', start));
	}

	static String field(Map<String, byte[]> fields, String name) {
		byte[] value = fields.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- rules and forms

	static boolean luhn(String number) {
		if (!number.matches("[0-9]{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1)
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/** An MMYYYY date before this month, or no such date, has expired. */
	static boolean expired(String expiry) {
		if (!expiry.matches("(0[1-9]|1[0-2])[0-9]{4}"))
			return true;
		return YearMonth.of(Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now());
	}

	static String normalise(String id) {
		String bare = id.trim().replace("{", "").replace("}", "").toUpperCase();
		return bare.length() == 0 ? "" : "{" + bare + "}";
	}

	static String newId() {
		return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	}

	String newKey() {
		return new BigInteger(128, random).toString(16).toUpperCase();
	}

	static byte[] decodePem(String pem) {
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
	}

	static String pem(X509Certificate certificate) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	static Element firstElement(Element parent) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return (Element) child;
		return null;
	}

	static String text(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeName().equals(name))
				return child.getTextContent().trim();
		return "";
	}

	static void add(Element parent, String name, String value) {
		parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(value);
	}

	/** The Result element that the client reads: Status 0, or -1 when refused. */
	static void result(Element parent, int code, String description) {
		Element result = (Element) parent.insertBefore(parent.getOwnerDocument().createElement("Result"), parent.getFirstChild());
		result.setAttribute("Status", code == 0 ? "0" : "-1");
		result.setAttribute("Code", String.valueOf(code));
		result.setAttribute("Source", SOURCE);
		result.setAttribute("Description", description);
	}

	static Document newDocument(String version) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) document.appendChild(document.createElement("V_XML"));
			root.setAttribute("Version", version.length() == 0 ? "2.0" : version);
			root.setAttribute("Direction", "Response");
			return document;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Document refusal(int code, String description) {
		Document document = newDocument("2.0");
		result(document.getDocumentElement(), code, description);
		return document;
	}

	static byte[] xml(Document document) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
