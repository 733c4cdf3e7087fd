/*
 * Keeps the client's settings in an XML file under the Java runtime's lib directory and serves
 * them through static accessors, most of them synchronized on the class. Accessors that read
 * settings go through getConfigDocument, which keeps one parsed DOM in memory and reloads it when
 * the file is missing or its modification time differs from the time recorded at the last load.
 * loadConfigDocument parses the current file, or migrates an older file, or parses the built-in
 * default XML, and writes the latter two out. Reads use XPath lookups that fall back to a
 * caller-supplied default; writes change the cached DOM and then rewrite the whole file. Gateway
 * names pass through resolveGateway, so a blank name means the configured default gateway, and
 * track2 session keys are cached in the file for the current day.
 */
package com.cyvifen.util;

import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.EnterpriseClient;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static; the only mutable shared state is the cached document and the file
 * timestamp recorded when it was loaded.
 */
public class CurrentSettings
{
    /**
     * Built from the java.home system property, so the settings live inside the running runtime's
     * installation, for example a runtime at /opt/jre uses /opt/jre/lib/corvex; getConfigDocument
     * creates it before any load.
     */
    private static final File configDir = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "corvex");
    /**
     * Its lastModified value is what isConfigStale compares against configModifiedTime.
     */
    private static final File configFile = new File(configDir, "CorvexClient.config");
    /**
     * Created on every reload; also the parent directory that getErrorFile falls back to for bare
     * file names.
     */
    private static final File logDir = new File(configDir, "logs");
	/**
	 * Created with mkdir rather than mkdirs, which works because configDir.mkdirs runs first.
	 */
	private static final File securityDir = new File(configDir, "security");

    /**
     * Used only to separate the lines of defaultConfigXml.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Points at the runtime's standard cacerts file under lib/security; this class only exposes
     * the path.
     */
    public static final File DEFAULT_CACERTS_FILE = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");

    /**
     * Its name is written into the default XML, and its absolute path is what getErrorFile uses
     * when no ERRORFILE value is configured.
     */
    private static final File errorFile = new File(logDir, "CorvexClientErrors.txt");

    /**
     * Exposed for other code; this class never reads it.
     */
    public static final File DEFAULT_KEYRING_FILE = new File(securityDir, "keyring");
    /**
     * getKeyStore_File returns this file when no keystore path is configured, and resolves bare
     * file names into its directory.
     */
    private static final File keysFile = new File(securityDir, "Corvex.keys");

    /**
     * Parsed and saved only when neither the current file nor the older clientconfig file exists.
     * DEFAULTGATEWAY and every DEFAULTCERTIFICATEID start empty, so until setGateway or
     * setCertificateID runs, resolveGateway returns null for blank names and getCertificateGuid
     * returns null.
     */
    private static final String defaultConfigXml =
        "<XML>" + lineSeparator +
        "	<GATEWAYS>" + lineSeparator +
        "		<DEFAULTS>" + lineSeparator +
        "			<VERSION>2.0</VERSION>" + lineSeparator +
        "			<TIMEOUT>60</TIMEOUT>" + lineSeparator +
        "			<FILETRANSFERTIMEOUT>120</FILETRANSFERTIMEOUT>" + lineSeparator +
        "			<ERRORFILE>" + errorFile.getName() + "</ERRORFILE>" + lineSeparator +
        "			<KEYSTOREFILE>" + keysFile.getName() + "</KEYSTOREFILE>" + lineSeparator +
        "			<KEYSTOREPASSWORD>" + "Corvex" + "</KEYSTOREPASSWORD>" + lineSeparator +
        "			<CACERTSPASSWORD>" + "changeit" + "</CACERTSPASSWORD>" + lineSeparator +
        "			<DEFAULTGATEWAY></DEFAULTGATEWAY>" + lineSeparator +
        "		</DEFAULTS>" + lineSeparator +
        "		<GATEWAY Name='nedbank'>" + lineSeparator +
        "			<ADDRESS>gateway1.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='host'>" + lineSeparator +
        "			<ADDRESS>gateway2.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='cbz'>" + lineSeparator +
        "			<ADDRESS>gateway2.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='im'>" + lineSeparator +
        "			<ADDRESS>gateway2.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='dashen'>" + lineSeparator +
        "			<ADDRESS>gateway2.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='ctlnigeria'>" + lineSeparator +
        "			<ADDRESS>gateway3.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='chams'>" + lineSeparator +
        "			<ADDRESS>gateway4.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "		<GATEWAY Name='iveriqa'>" + lineSeparator +
        "			<ADDRESS>gateway5.example</ADDRESS>" + lineSeparator +
        "			<PATH>/CorvexGateway/Gateway.aspx</PATH>" + lineSeparator +
        "			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>" + lineSeparator +
        "		</GATEWAY>" + lineSeparator +
        "	</GATEWAYS>" + lineSeparator +
        "</XML>";

    //============================================
	//  private static Document getConfigDocument()
	//============================================
    private static Document cachedDocument = null;
    /**
     * Zero until the first load; it is set only after loading, never after a save, so a save by
     * this class changes the file's timestamp and the next getConfigDocument call reloads the file
     * from disk.
     */
    private static long configModifiedTime = 0;
    /**
     * Callers receive the cached instance itself, so any edit they make is visible to later
     * readers at once, and only becomes persistent when saveConfigDocument is called.
     */
    private static Document getConfigDocument() throws ResultException
    {
        // A null cache forces the first load; a stale timestamp picks up edits made to the file by
        // anyone, including this class's own saves.
        if ((cachedDocument == null) || isConfigStale()) {
			// The directories must exist before loading, because a freshly migrated or default
			// document is written straight back to configFile.
			configDir.mkdirs();
			securityDir.mkdir();
			logDir.mkdirs();
            cachedDocument = loadConfigDocument();
		}
		return cachedDocument;
	}

	//============================================
	//  private static boolean isConfigStale()
	//============================================
	private static boolean isConfigStale()
	{
        // A deleted file counts as stale, so the next access rebuilds it from the old file or from
        // the defaults.
        if ((configFile == null) || !configFile.exists() || (configFile.lastModified() != configModifiedTime))
			return true;
		return false;
	}

	//============================================
	//  private static Document loadConfigDocument()
	//============================================
	private static Document loadConfigDocument() throws ResultException
	{
		// Sources are tried in a fixed order: the current config file, then the old clientconfig
		// file in the same directory, then the built-in default XML.
		Document doc = null;
		BufferedReader reader = null;

		try {
			if (configFile.exists())
			{
				// InputStreamReader is built without a charset, so the file is decoded with the
				// platform default charset.
				reader = new BufferedReader( new InputStreamReader( new FileInputStream(configFile) ) );
				// Prescan to see if we need to point to first node (skip anything before the first '<')
				skipLeadingNoise(reader);
				InputSource source = new InputSource( reader );
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With external general and parameter entities turned off, the parser does not
				// resolve entity references to outside resources while reading the file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// A malformed file raises SAXException here, which surfaces to callers as a
				// ResultException rather than a fallback to defaults.
				doc = builder.parse( source );
				reader.close();
			} else {
				// Try to get values from old config file
				File oldConfigFile;
                // The old file is parsed the same way but without the leading-character prescan,
                // then rewritten in memory by migrateConfigNode.
                if ((oldConfigFile = new File(configDir, "clientconfig")).exists()) {
					reader = new BufferedReader( new InputStreamReader( new FileInputStream(oldConfigFile) ) );
					InputSource source = new InputSource(reader);
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					doc = builder.parse( source );
					migrateConfigNode(doc, doc.getDocumentElement());
					reader.close();
					// Removing the old file means later loads, if configFile is ever missing, go
					// straight to the default XML.
					oldConfigFile.delete();
				} else {
					// Create default config file
					InputSource source = new InputSource(new StringReader(defaultConfigXml));
					// The default XML is a fixed in-memory string, so this branch parses no file
					// content.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					doc = builder.parse(source);
				}
				// Both the migrated and the default document are written out, so the next load
				// takes the first branch.
				saveConfigDocument(doc);
			}
			// Recorded after any save above, so a freshly written file is not seen as stale on the
			// very next access.
			configModifiedTime = configFile.lastModified();
		} catch(SAXException e) {
            // Parse, I/O and parser configuration failures all become a ResultException with no
            // message and the original exception as cause.
            throw new ResultException(null, e);
		} catch(IOException e) {
            throw new ResultException(null, e);
    	} catch(ParserConfigurationException e) {
            throw new ResultException(null, e);
		} catch(FactoryConfigurationError e) {
            // FactoryConfigurationError is an Error, not an Exception, so it needs its own catch
            // to be wrapped the same way.
            throw new ResultException(null, e);
		} finally {
			try {
				// On a successful parse the reader is already closed, and closing it again has no
				// effect; after a failure this is the only close.
				if (reader != null) reader.close();
			} catch (Exception e) { }
		}
		return doc;
	}

    /**
     * Positions the reader at the first '<' found within the first four characters, so a few
     * leading characters before the root element are skipped. For input "ab<X", '<' is found at
     * index 2, the reader is reset and two characters are read away. If '<' comes first or is not
     * found in four characters, nothing is skipped. Each character is compared after masking to
     * its low byte.
     */
    private static void skipLeadingNoise(Reader reader) throws IOException
    {
		int i;
        int jumpPos = 0;
        int ch;
		// BufferedReader supports mark, so this early return only matters for other Reader types.
		if (!reader.markSupported()) return;
        // The read-ahead limit of four matches the most characters the loop can read, which keeps
        // the later reset valid.
        reader.mark(4);
		for (i = 0; (i < 4) && ((ch = reader.read()) != -1); i++)
			if (((char)(ch & 0x00FF)) == '<')
		    {
                jumpPos = i;
                break;
			}
        // Returns to the marked start so the skip loop below consumes exactly jumpPos characters.
        reader.reset();
        for (i = 0; i < jumpPos; i++)
            reader.read();
    }

	//============================================
    // private static void migrateConfigNode(Document doc, Node node)
	//============================================
    private static void migrateConfigNode(Document doc, Node node)
	{
		// Walks the tree depth first and acts only on element nodes; each element is rewritten
		// first and then its children are visited, so the changes apply at any depth.
		if (node.getNodeType() == Node.ELEMENT_NODE)
        {
			String nodeName = node.getNodeName();
			// DEFAULTS only gets a new DEFAULTGATEWAY child when none of its direct children
			// already has that name.
			boolean addDefaultGateway = true;
			Element childNode;

            if (nodeName.equals("DEFAULTS")) {
				Node xmlNode = node.getFirstChild();
				while (xmlNode != null) {
					if (xmlNode.getNodeName().equals("DEFAULTGATEWAY"))
						addDefaultGateway = false;
					xmlNode = xmlNode.getNextSibling();
				}
				if (addDefaultGateway) {
                    // The empty text child means getNodeText finds a text node, and setNodeValue
                    // later overwrites it instead of appending one.
                    node.appendChild((childNode = doc.createElement("DEFAULTGATEWAY")));

					// Adds a txt node
                    childNode.appendChild(doc.createTextNode(""));
				}
            } else if (nodeName.equals("VERSION")) {
				// Change version to 2.0
				setNodeValue(node, "2.0");
            } else if (nodeName.equals("GATEWAY")) {
				Node gatewayNameNode = node.getAttributes().getNamedItem("Name");
                // Same one-name mapping that resolveGateway applies to requested gateway names, so
                // stored and requested names agree after migration.
                if ((gatewayNameNode != null) && gatewayNameNode.getNodeValue().equals("nedcor"))
					// Rename gateway nedcor to nedbank
                    gatewayNameNode.setNodeValue("nedbank");
            } else if (nodeName.equals("PATH")) {
                // Every PATH element, whatever gateway it belongs to, is forced to the single
                // gateway path that getGatewayPath also uses as its default.
                setNodeValue(node, "/CorvexGateway/Gateway.aspx");
			}

			// Children are read after the node's own rewrite, so an appended DEFAULTGATEWAY is
			// visited too, which changes nothing because its name matches no rule.
			Node childNodes = node.getFirstChild();
			while (childNodes != null){
				migrateConfigNode(doc, childNodes);
				childNodes = childNodes.getNextSibling();
			}
		}
	}

	//===================================
    // private static void saveConfigDocument(Document doc) throws ResultException
	//===================================
	private static void saveConfigDocument(Document doc) throws ResultException
	{
		FileWriter fileWriter = null;
		try {
			// Opened in overwrite mode, so the whole file is replaced with the serialized
			// document; FileWriter uses the platform default charset.
			fileWriter = new FileWriter(configFile, false);
			// Use a Transformer for output
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			// Indented output keeps the file readable for hand editing, which isConfigStale then
			// picks up by timestamp.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			DOMSource source = new DOMSource(doc);
			//Transform the Document into the config file
			StreamResult result = new StreamResult(fileWriter);
			transformer.transform(source, result);
			fileWriter.flush();
			fileWriter.close();
		} catch (Exception e) {
			// Any failure, including transformer setup, is wrapped with one fixed message and the
			// original cause.
			throw new ResultException("Error saving config file", e);
		}
	}

	//===============================================================
    // private static String getConfigValue(Document doc, String nodeXPath, String defaultValue) throws ResultException
    //===============================================================
    private static String getConfigValue(Document doc, String nodeXPath, String defaultValue) throws ResultException
	{
		// Returns the trimmed text of the first node the XPath selects. A missing node or an
		// element without a text child, such as an empty DEFAULTGATEWAY element, gives the
		// default; a text of " 30 " gives "30", and whitespace-only text gives an empty string
		// rather than the default.
		try {
			//Get the Nodes found
            Node node;
            if ((node = selectConfigNode(doc, nodeXPath)) == null)
                return defaultValue;
			//Get the text of the value
            String nodeValue;
            if ((nodeValue = getNodeText(node)) == null)
                return defaultValue;
			return nodeValue.trim();
		} catch (ResultException e) {
            // ResultException from the XPath lookup is passed on unchanged so callers can log or
            // rethrow it.
            throw e;
		} catch (NullPointerException e) {
			// A NullPointerException during the lookup is logged as severe and answered with the
			// default instead of propagating.
			EnterpriseClient.getLogger().severe("Config file not found. " + e.getMessage());
            return defaultValue;
        }
    }

	//===============================================================
    // private static Node selectConfigNode(Document doc, String nodeXPath) throws ResultException
	//===============================================================
	/**
	* Expression nodeXPath should indicate XPath expression that should be bound relatively to document root.
	*/
	private static Node selectConfigNode(Document doc, String nodeXPath) throws ResultException
	{
		Node returnNode = null;
		try {
            // XPathConstants.NODE yields the first match in document order, or null when nothing
            // matches; every caller's expression starts with //, so it searches the whole document
            // whatever the root element is.
            returnNode = (Node) XPathFactory.newInstance().newXPath().evaluate(nodeXPath, doc.getDocumentElement(), XPathConstants.NODE);
		} catch(XPathExpressionException e) {
            // An invalid expression, for example one broken by a quote inside a gateway name,
            // becomes a ResultException.
            throw new ResultException(null, e);
		}
		return returnNode;
	}

	//************************************************************************************
	//  STATIC INSTANCE METHODS
	//************************************************************************************

    public static String getConfigFilePath(){
        // Does not load or create the file; it only reports where it lives.
        return configFile.getAbsolutePath();
    }

	//===============================================================
    // public static synchronized String[] getAvailibleGateways() throws ResultException
    //===============================================================
    public static synchronized String[] getAvailibleGateways() throws ResultException
    {
        // Gateway names are gathered in document order, so the array follows the order of GATEWAY
        // elements in the file.
        Vector gateways = new Vector();
        try {
            // Get the document root element
            Document doc = getConfigDocument();
            
            // Get a list of all GATEWAY nodes with have a name
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//GATEWAYS/GATEWAY[@Name]", doc.getDocumentElement(), XPathConstants.NODESET);
            for(int i = 0; i < nodes.getLength(); i++) {
                //Get the text of the value
                gateways.add(getNodeText(nodes.item(i).getAttributes().getNamedItem("Name")));
			}
		} catch(Exception e) {
            // Every failure, including a load failure from getConfigDocument, is wrapped with a
            // gateway-list message.
            throw new ResultException("Error retrieving gateway list from the config file", e);
		}
        // Yields an empty array when the file defines no named gateways.
        return(String[])gateways.toArray(new String[0]);
    }

    /**
     * Not synchronized itself, but getVersion is. Only a version of exactly "1.0" after trimming
     * returns false, and getVersion falls back to "2.0" on missing values or errors, so those
     * cases return true.
     */
    public static boolean isVXML2(){

        String clientVersion = getVersion();
        if(clientVersion.equals("1.0")){
            return false;
        }
            return true;
    }

    //===============================================================
    // public static synchronized String getProxyHost() throws ResultException
    //===============================================================
    public static synchronized String getProxyHost() throws ResultException
    {
        // A null default lets callers tell an absent or empty PROXY_HOST apart from a configured
        // one; load errors are logged and rethrown.
        try {
            return getConfigValue(getConfigDocument(), "//DEFAULTS/PROXY_HOST", null);
        } catch(ResultException e) {
            EnterpriseClient.getLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_HOST value.");
            throw e;
        }
    }

    //===============================================================
    // public static synchronized String getProxyPort() throws ResultException
    //===============================================================
    public static synchronized String getProxyPort() throws ResultException
    {
        try {
            // Same contract as getProxyHost: null when absent, and load errors are logged and
            // rethrown.
            return getConfigValue(getConfigDocument(), "//DEFAULTS/PROXY_PORT", null);
		} catch(ResultException e) {
            EnterpriseClient.getLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_PORT value.");
            throw e;
        }
    }

    //===============================================================
    // public static synchronized String getProxyUsername()
    //===============================================================
    public static synchronized String getProxyUsername()
    {
        try {
            // Unlike host and port, username errors are logged and swallowed, giving an empty
            // string.
            return getConfigValue(getConfigDocument(), "//DEFAULTS/PROXY_USERNAME", "");
        } catch(ResultException e) {
            EnterpriseClient.getLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_USERNAME value.");
            return "";
        }
    }

    //===============================================================
    // public static synchronized String getProxyPassword()
    //===============================================================
    public static synchronized String getProxyPassword()
    {
        try {
            // Same contract as getProxyUsername: errors give an empty string after a warning.
            return getConfigValue(getConfigDocument(), "//DEFAULTS/PROXY_PASSWORD", "");
        } catch(ResultException e) {
            EnterpriseClient.getLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_PASSWORD value.");
            return "";
        }
    }

    //===============================================================
    // public static String getGateway(String gateway)
    //===============================================================
    public static String getGateway(String gateway)
    {
        // Passing a null document makes resolveGateway load the config only when it needs the
        // default gateway.
        return resolveGateway(null, gateway);
    }

    /**
     * A blank or null name resolves to the trimmed DEFAULTGATEWAY value, or null when that is
     * empty; any other name is only trimmed, for example "  abc " becomes "abc". The name is not
     * checked against the configured gateways here. Load errors are logged and answered with null.
     */
    private static synchronized String resolveGateway(Document doc, String gateway)
    {
		try {
            if ((gateway == null) || (gateway.trim().length() == 0)) {
                // A caller that already holds the document passes it in, which avoids a second
                // staleness check.
                if (doc == null)
                    doc = getConfigDocument();
                if ((gateway = getConfigValue(doc, "//DEFAULTS/DEFAULTGATEWAY", "").trim()).length() == 0)
                    return null;
			} else
				gateway = gateway.trim();
			if (gateway.equals("nedcor"))
    			// Rename gateway nedcor to nedbank
				gateway = "nedbank";
			return gateway;
		} catch(ResultException e) {
			EnterpriseClient.getLogger().severe("Error retrieving default gateway. " + e.getMessage());
		}
        return null;
	}

	//===============================================================
    // public static synchronized void setGateway(String gateway)
	//===============================================================
    public static synchronized void setGateway(String gateway)
    {
		// Blank names are ignored. Every ResultException, including the one for an unknown
		// gateway, is logged as severe and not passed on, so callers cannot tell from the return
		// whether the default changed.
		try {
			if ((gateway == null) || (gateway.trim().length() == 0))
                return;
            Document doc = getConfigDocument();
            String newGateway = resolveGateway(doc, gateway);
            // Only names with a matching GATEWAY element may become the default.
            if (selectConfigNode(doc, "//GATEWAY[@Name='" + newGateway + "']") == null)
                throw new ResultException("GATEWAY \"" + newGateway + "\" not found", null);
            // Writes only when the value actually changes, so repeated calls with the current
            // default leave the file and its timestamp untouched.
            if (!newGateway.equals(resolveGateway(doc, null))) {
                Node parentNode;

                // Update existing node
                Node xmlNode = selectConfigNode(doc, "//DEFAULTS/DEFAULTGATEWAY");

                // A DEFAULTS section without DEFAULTGATEWAY gets the element created before the
                // value is set.
                if (xmlNode == null) {
                    // Create node
                    parentNode = selectConfigNode(doc, "//DEFAULTS");
                    xmlNode = parentNode.appendChild(doc.createElement("DEFAULTGATEWAY"));
                }
                // Set value
                setNodeValue(xmlNode, newGateway);

                // Save changes
                saveConfigDocument(doc);
            }
		} catch(ResultException e) {
			EnterpriseClient.getLogger().severe("Error setting default gateway. " + e.getMessage());
		}
	}

	//===============================================================
    // public static String getCertificateID(String gateway, String certificateId)
	//===============================================================
    public static String getCertificateID(String gateway, String certificateId)
    {
        // Converts the Guid lookup to a string, using an empty string where getCertificateGuid
        // returns null.
        Guid guid = getCertificateGuid(gateway, certificateId);
        if (guid == null)
            return "";
        return guid.toString();
	}

	//===============================================================
    // public static synchronized Guid getCertificateGuid(String gateway, String certificateId)
	//===============================================================
    public static synchronized Guid getCertificateGuid(String gateway, String certificateId)
	{
		try {
            // An explicit certificate id is used as given without reading the config; only a blank
            // id falls back to the gateway's DEFAULTCERTIFICATEID.
            if ((certificateId == null) || (certificateId.trim().length() == 0)) {
                // Resolve gateway
                Document doc;
                // With no resolvable gateway there is no entry to read, so the result is null.
                if ((gateway = resolveGateway(doc = getConfigDocument(), gateway)) == null)
                    return null;
                certificateId = getConfigValue(doc, "//GATEWAY[@Name='" + gateway + "']/DEFAULTCERTIFICATEID", "");
			}
            Guid guid;
            // An empty Guid is reported as null, so callers see one "not set" value whether the id
            // was absent or empty.
            if (!(guid = new Guid(certificateId)).isEmpty())
                return guid;
            return null;
		} catch(Exception e) {
            // Any exception, including one from the Guid constructor, is logged and answered with
            // null.
            EnterpriseClient.getLogger().severe("Error retrieving default certificate ID for gateway \"" + gateway + "\". " + e.getMessage());
		}
        return null;
    }

    //===============================================================
    // public static synchronized void setCertificateID(String gateway, String certificateID)
    //===============================================================
    public static synchronized void setCertificateID(String gateway, String certificateId)
	{
		try {
            // Validate certificate ID
            String newCertificateID;

            // The id is normalized through Guid's string form; an empty result means there is
            // nothing to store.
            if ((newCertificateID = (new Guid(certificateId)).toString()).length() == 0)
				return;

			// Resolve gateway
            Document doc;
            if ((gateway = resolveGateway(doc = getConfigDocument(), gateway)) == null)
				return;

			// getCertificateID re-enters synchronized methods on the same class, which the same
			// thread may do, and reads the same cached document unless the file changed meanwhile.
			if (!newCertificateID.equals(getCertificateID(gateway, null))) {
				// Update existing node
                Node xmlNode = selectConfigNode(doc, "//GATEWAY[@Name='" + gateway + "']/DEFAULTCERTIFICATEID");
				// A gateway without a DEFAULTCERTIFICATEID element gets one created, but only if
				// the gateway itself exists.
				if (xmlNode == null) {
					// Create node
                    Node parentNode = selectConfigNode(doc, "//GATEWAY[@Name='" + gateway + "']");
                    if (parentNode == null)
                        throw new ResultException("GATEWAY \"" + gateway + "\" not found", null);
					xmlNode = parentNode.appendChild(doc.createElement("DEFAULTCERTIFICATEID"));
				}
				// Set value
                setNodeValue(xmlNode, newCertificateID);

				// Save changes
				saveConfigDocument(doc);
			}
		} catch(Exception e) {
            // All failures are logged and swallowed, so a failed store leaves callers without an
            // exception.
            EnterpriseClient.getLogger().severe("Error setting default certificate ID for gateway \"" + gateway + "\". " + e.getMessage());
		}
    }

    /**
     * Returns the cached key only when its stored DATE equals today's date; otherwise null, which
     * tells getTrack2SessionKey to fetch a new one.
     */
    private static synchronized String getStoredTrack2Key(String gateway, String type)
    {
        try {
            Document doc;
            if ((gateway = resolveGateway(doc = getConfigDocument(), gateway)) == null)
				return null;

            String storedKey;

            // The upper-cased type prefixes the element name, so type "abc" reads
            // ABCTRACK2SESSIONDATA; storeTrack2SessionData builds the same name.
            type = type.toUpperCase();

            // Check cached track2 data (session data is valid for the whole day)
            if ((storedKey = getConfigValue(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/KEY", "").trim()).length() == 0)
                return null;
            String previousSessionDay = getConfigValue(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/DATE", "").trim();

			// Get todays date
            String currentDate = (new Timestamp(System.currentTimeMillis())).toString();
            currentDate = currentDate.substring(0, 4) + currentDate.substring(5, 7) + currentDate.substring(8, 10);
            // A key stored on an earlier day falls through to return null, which forces a refresh.
            if (previousSessionDay.equals(currentDate))
                return storedKey;
        } catch(Exception e) {
            EnterpriseClient.getLogger().severe("Error retrieving " + type.toLowerCase() + " track2 session data for gateway \"" + gateway + "\". " + e.getMessage());
        }
        return null;
    }

	//===============================================================
    // private static synchronized void storeTrack2SessionData(String gateway, String type, String key)
	//===============================================================
    private static synchronized void storeTrack2SessionData(String gateway, String type, String key)
    {
        // Creates the session-data element and its KEY and DATE children when missing, then
        // overwrites both values and saves. The gateway name is used as given, so callers pass an
        // already resolved name.
        try {
            Document doc;
            Node xmlNode;
            Node subNode;

            type = type.toUpperCase();

            // Update existing node
            if ((xmlNode = selectConfigNode(doc = getConfigDocument(), "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA")) == null) {
                // Create node
                Node parentNode;
                // A gateway without a GATEWAY element cannot hold session data; the exception is
                // logged below and nothing is saved.
                if ((parentNode = selectConfigNode(doc, "//GATEWAY[@Name='" + gateway + "']")) == null)
                    throw new ResultException("GATEWAY \"" + gateway + "\" not found", null);
                xmlNode = parentNode.appendChild(doc.createElement(type + "TRACK2SESSIONDATA"));
            }
            if ((subNode = selectConfigNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/KEY")) == null)
                subNode = xmlNode.appendChild(doc.createElement("KEY"));
            // Set key
            setNodeValue(subNode, key);

            if ((subNode = selectConfigNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + type + "TRACK2SESSIONDATA/DATE")) == null)
                subNode = xmlNode.appendChild(doc.createElement("DATE"));

            // Determine today's date
            String dateStr = new Timestamp(System.currentTimeMillis()).toString();
			// Same year-month-day format that getStoredTrack2Key compares against, so a read later
			// the same day finds this key.
			dateStr = dateStr.substring(0, 4) + dateStr.substring(5, 7) + dateStr.substring(8, 10);

            // Set date
            setNodeValue(subNode, dateStr);

            // Save changes
            saveConfigDocument(doc);
        } catch(Exception e) {
            // Failures are logged and swallowed, so getTrack2SessionKey still returns the fetched
            // key even if storing it failed.
            EnterpriseClient.getLogger().severe("Error setting " + type.toLowerCase() + " track2 session data for gateway \"" + gateway + "\". " + e.getMessage());
        }
    }

	//===============================================================
	// public static String getTrack2SessionKey(String gateway, String type) throws ResultException
	//===============================================================
    public static String getTrack2SessionKey(String gateway, String type) throws ResultException
    {
        // Resolution goes through getGateway, so a blank name means the default gateway, and no
        // resolvable gateway is an error here rather than a null result.
        if ((gateway = getGateway(gateway)) == null) {
			String errMsg = "Gateway not set and no default gateway specified.";
            EnterpriseClient.getLogger().severe(errMsg);
            throw new ResultException(errMsg, null);
        }

        String trackSessionKey;
        // A key stored today is reused without contacting the gateway.
        if ((trackSessionKey = getStoredTrack2Key(gateway, type)) != null)
            return trackSessionKey;

        // Try to get a track2 session key
        Enterprise enterprise = new Enterprise();

        // This method is not synchronized, so the gateway request runs without holding the class
        // lock; concurrent callers may each fetch a key, and the last store wins.
        enterprise.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
        enterprise.setGateway(gateway);
        enterprise.prepare("Security", "GetTrack2SessionKey", null, type);
        enterprise.closeElement();
        enterprise.execute();
        // The cached value is the two returned tags joined by a colon, in the form "key:mackey".
        trackSessionKey = enterprise.getTag("Track2SessionKey") + ":" + enterprise.getTag("MACTrack2SessionKey");
        // Store new key data
        storeTrack2SessionData(gateway, type, trackSessionKey);

        return trackSessionKey;
    }

	//===============================================================
    // public static synchronized String getGatewayAddress(String gatewayName) throws ResultException
	//===============================================================
    public static synchronized String getGatewayAddress(String gatewayName) throws ResultException
	{
        // Locate the <gateway.Name>.Address value in the config file
        String gatewayAddress;
        // The empty default means a missing ADDRESS and an empty ADDRESS both raise the same
        // not-found error.
        if (((gatewayAddress = getConfigValue(getConfigDocument(), "//GATEWAYS/GATEWAY[@Name='" + gatewayName + "']/ADDRESS", "")) == null) || (gatewayAddress.length() == 0)) {
			throw new ResultException("Could not find gateway '" + gatewayName + "' in the config file.", null);
		}
        return gatewayAddress;
	}

	//===============================================================
    // public static synchronized String getGatewayPath(String gateway)
	//===============================================================
    public static synchronized String getGatewayPath(String gateway) throws ResultException
    {
        // A gateway without its own PATH uses the same fixed path that migration writes.
        return getConfigValue(getConfigDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/PATH", "/CorvexGateway/Gateway.aspx");
	}

	//===============================================================
    // public static synchronized String getGatewayDownloadPath(String gateway)
	//===============================================================
    public static synchronized String getGatewayDownloadPath(String gateway) throws ResultException
    {
        // Falls back to a fixed download path when the gateway has no DOWNLOADPATH.
        return getConfigValue(getConfigDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/DOWNLOADPATH", "/CorvexLoader/Download.aspx");
	}

	//===============================================================
    // public static synchronized String getGatewayUploadPath(String gateway)
	//===============================================================
    public static synchronized String getGatewayUploadPath(String gateway) throws ResultException
    {
        // Falls back to a fixed upload path when the gateway has no UPLOADPATH.
        return getConfigValue(getConfigDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/UPLOADPATH", "/CorvexLoader/Upload.aspx");
	}

	//===============================================================
    // public static synchronized boolean isGatewayUseSecure(String gateway)
	//===============================================================
    public static synchronized boolean isGatewayUseSecure(String gateway) throws ResultException
	{
        // Defaults to "on", and parseFlag is given true, so a missing or unrecognized value such
        // as "maybe" both mean secure.
        String secureSetting = getConfigValue(getConfigDocument(), "//GATEWAYS/GATEWAY[@Name='" + gateway + "']/SECURE", "on");

		return parseFlag(secureSetting, true);
	}

	public static synchronized String getGatewayPortClear(String gateway) throws ResultException
	{
		// Ports are returned as strings and not checked to be numeric; missing values give 80 for
		// clear and 443 for secure.
		return getConfigValue(getConfigDocument(), "//GATEWAY[@Name='" + gateway + "']/PORT/CLEAR", "80");
	}

	public static synchronized String getGatewayPortSecure(String gateway) throws ResultException
	{
		return getConfigValue(getConfigDocument(), "//GATEWAY[@Name='" + gateway + "']/PORT/SECURE", "443");
	}

	//===============================================================
    // public static synchronized boolean isDebug()
	//===============================================================
    public static synchronized boolean isDebug()
	{
		try {
            // Missing, empty or unrecognized STATUS values all mean debugging is off, as do load
            // errors.
            String debugging = getConfigValue(getConfigDocument(), "//DEBUG/STATUS", "off");

			return parseFlag(debugging, false);
		} catch(ResultException e) {
			return false;
		}
	}

	//===============================================================
    // public static synchronized boolean isDebugConsole()
	//===============================================================
    public static synchronized boolean isDebugConsole()
    {
        try {
            // Console output is reported only while debugging is on, whatever CONSOLE says.
            if(!isDebug()){
                return false;
            } else {
                String consoleOutput = getConfigValue(getConfigDocument(), "//DEBUG/CONSOLE", "off");

                return parseFlag(consoleOutput, false);
            }
        } catch(ResultException e) {
            return false;
        }
    }

	//===============================================================
    // public static synchronized String getDebugSocketAddress()
	//===============================================================
    public static synchronized String getDebugSocketAddress()
	{
		try {
            // The debug address is returned only while debugging is on; otherwise, and on load
            // errors, an empty string.
            if(!isDebug()){
                return "";
            }else{
                return getConfigValue(getConfigDocument(), "//DEBUG/ADDRESS", "");
            }
		} catch(ResultException e) {
			return "";
		}
	}

	//===============================================================
    // public static synchronized int getDebugSocketPort()
	//===============================================================
    public static synchronized int getDebugSocketPort()
	{
		try {
            if(!isDebug()){
                return -1;
            }else{
                String debuggingSocketPort = getConfigValue(getConfigDocument(), "//DEBUG/PORT", "-1");
                // A non-numeric PORT, for example "abc", throws NumberFormatException, which is
                // caught below and answered with -1 after a warning.
                return Integer.parseInt( debuggingSocketPort );
            }
		} catch(Exception e) {
			EnterpriseClient.getLogger().warning("Config file error: Unable to retrieve DEBUG/PORT value.");
			return -1;
		}
	}

	//===============================================================
    // public static synchronized String getErrorFile()
	//===============================================================
    public static synchronized String getErrorFile()
	{
		String errorFilePath = "";
		try {
			// Load errors are ignored here, leaving the empty value that selects the built-in
			// error file.
			errorFilePath = getConfigValue(getConfigDocument(), "//DEFAULTS/ERRORFILE", "");
		} catch(ResultException e) { }
		
		if ((errorFilePath == null) || (errorFilePath.trim().length() == 0))
			errorFilePath = errorFile.getAbsolutePath();

		File outFile;
		File parentDir;
		// A bare file name has no parent, so it is placed in the logs directory; a path with a
		// directory keeps that directory.
		if ((parentDir = (outFile = new File(errorFilePath)).getParentFile()) == null)
			parentDir = logDir;

		String outFileName = outFile.getName();
		// Without a dot the whole name is the base and the extension is empty.
		int extPos = outFileName.lastIndexOf('.');
		if (extPos < 0)
			extPos = outFileName.length();
		String baseName = outFileName.substring(0, extPos);
		String extension = outFileName.substring(extPos);
		// Insert '%g' before the file extension
		outFileName = baseName + "%g" + extension;

		return(new File(parentDir, outFileName)).getAbsolutePath();
	}

	//===============================================================
    // public static synchronized String getCACerts_Password()
	//===============================================================
    public static synchronized String getCACerts_Password()
    {
        try {
            String cacertsPassword;
			// The current tag is read with a null default so that a missing or empty element can
			// fall back to the older underscore tag, which in turn falls back to the built-in
			// value.
			if ((cacertsPassword = getConfigValue(getConfigDocument(), "//DEFAULTS/CACERTSPASSWORD", null)) != null)
				return cacertsPassword;
			// Check old tag
            return getConfigValue(getConfigDocument(), "//DEFAULTS/CACERTS_PASSWORD", "changeit");
		} catch(ResultException e) {
            // Load errors return the same built-in value as a missing setting.
            return "changeit";
		}
	}

	//===============================================================
    // public static synchronized String getKeyStore_Password()
	//===============================================================
    public static synchronized String getKeyStore_Password()
    {
        try {
            // Locate the KeyStore Password value in the config file
            String certPassword;
			// Same two-tag lookup as the CA certificates password: the current tag first, then the
			// older underscore tag with the built-in default.
			if ((certPassword = getConfigValue(getConfigDocument(), "//DEFAULTS/KEYSTOREPASSWORD", null)) != null)
				return certPassword;
			// Check old tag
            return getConfigValue(getConfigDocument(), "//DEFAULTS/KEYSTORE_PASSWORD", "Corvex");
        } catch(ResultException e) {
            // Load errors return the same built-in value as a missing setting.
            return "Corvex";
        }
	}

	//===============================================================
    // public static synchronized File getKeyStore_File()
	//===============================================================
    public static synchronized File getKeyStore_File()
	{
		String keysFilePath = "";
		try {
            // The older underscore tag is tried when the current tag is missing or empty; load
            // errors leave whatever was read so far.
            if (((keysFilePath = getConfigValue(getConfigDocument(), "//DEFAULTS/KEYSTOREFILE", null)) == null) || (keysFilePath.length() == 0))
				// Check old tag
				keysFilePath = getConfigValue(getConfigDocument(), "//DEFAULTS/KEYSTORE_FILE", null);
        } catch(ResultException e) {
		}
		// With no configured path the default keystore file is used.
		if ((keysFilePath == null) || (keysFilePath.length() == 0))
			return keysFile;
		// A bare name such as "my.keys" is placed in the default keystore's directory; a path with
		// a directory, such as "/k/my.keys", is used as given, and a relative one like
		// "sub/my.keys" resolves against the working directory.
		if (new File(keysFilePath).getParentFile() == null)
			return new File(keysFile.getParent(), keysFilePath);
		else
			return new File(keysFilePath);
	}

	//===============================================================
    // public static synchronized String getDebugFile()
	//===============================================================
    public static synchronized String getDebugFile()
    {
		try {
            // The debug file name is returned only while debugging is on; otherwise, and on load
            // errors, an empty string.
            if(!isDebug()){
                return "";
            }else{
                return getConfigValue(getConfigDocument(), "//DEBUG/FILE", "");
            }
		} catch(ResultException e) {
			return "";
		}
	}

	//===============================================================
    // public static synchronized int getTimeout()
	//===============================================================
    public static synchronized int getTimeout()
	{
		try {
            String timeout = getConfigValue(getConfigDocument(), "//DEFAULTS/TIMEOUT", "60");
			// A non-numeric value or a load error gives the same 60 that the default XML stores.
			return Integer.parseInt( timeout );
		} catch(Exception e) {
			return 60;
		}
	}

	//===============================================================
    // public static synchronized int getFileTransferTimeout()
	//===============================================================
    public static synchronized int getFileTransferTimeout()
    {
        try {
            String fileTransferTimeout = getConfigValue(getConfigDocument(), "//DEFAULTS/FILETRANSFERTIMEOUT", "120");
            // A non-numeric value or a load error gives the same 120 that the default XML stores.
            return Integer.parseInt( fileTransferTimeout );
		} catch(Exception e) {
			return 120;
		}
	}

	//===============================================================
    // public static synchronized String getVersion()
	//===============================================================
    public static synchronized String getVersion()
	{
		try {
            // Any failure, not only a ResultException, yields "2.0", which isVXML2 treats as
            // version 2.
            return getConfigValue(getConfigDocument(), "//DEFAULTS/VERSION", "2.0");
		} catch(Exception e) {
			return "2.0";
		}
	}

	//===============================================================
    // public static synchronized boolean allowSetXml()
	//===============================================================
    public static synchronized boolean allowSetXml()
    {
		try {
            // Setting XML is off unless ALLOWSETXML holds a recognized true word; load errors also
            // give false.
            String allowConfiguredXml = getConfigValue(getConfigDocument(), "//DEFAULTS/ALLOWSETXML", "false");

            return parseFlag(allowConfiguredXml, false);
		} catch(ResultException e) {
            return false;
		}
	}

    //===============================================================
    // public static synchronized boolean disableHostnameVerifier()
    //===============================================================
    public static synchronized boolean disableHostnameVerifier()
    {
        try {
            // Only a recognized true word turns this on; missing, unrecognized or unreadable
            // values give false.
            String disableHostnameVerifier = getConfigValue(getConfigDocument(), "//DEFAULTS/DISABLE_HOSTNAME_VERIFIER", "false");

            return parseFlag(disableHostnameVerifier, false);
        } catch(ResultException e) {
            return false;
        }
    }

	//**************************************************
    // Utility Methods for getting and setting XML values
    //**************************************************
    private static boolean parseFlag(String valueStr, boolean defaultValue)
    {
        // Null or blank input gives the caller's default; otherwise the value must match a word
        // exactly, ignoring case. For example "Yes" gives true, "OFF" gives false, and "1" gives
        // the default. Values from getConfigValue are already trimmed before they get here.
        if ((valueStr == null) || (valueStr.trim().length() == 0))
            return defaultValue;
        if (valueStr.equalsIgnoreCase("on") || valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("yes"))
            return true;
        if (valueStr.equalsIgnoreCase("off") || valueStr.equalsIgnoreCase("false") || valueStr.equalsIgnoreCase("no"))
            return false;
        return defaultValue;
    }

    /**
     * For an element, returns the value of its first direct text child, skipping other children
     * such as comments, so "<A><!--c-->x</A>" gives "x"; CDATA sections have their own node type
     * and are skipped too. Attributes and text nodes return their own value, and other node types
     * give null.
     */
    private static String getNodeText(Node node)
    {
        if (node == null)
            return null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Node xmlNode = node.getFirstChild();
            while (xmlNode != null) {
                if (xmlNode.getNodeType() == Node.TEXT_NODE)
                    return xmlNode.getNodeValue();
                xmlNode = xmlNode.getNextSibling();
            }
        } else if ((node.getNodeType() == Node.ATTRIBUTE_NODE) || (node.getNodeType() == Node.TEXT_NODE))
            return node.getNodeValue();
        return null;
    }

	/**
	 * Sets an element's first direct text child to the new value and stops; an element with no
	 * children gets a new text node. Attributes and text nodes are set directly, and a null node
	 * is ignored.
	 */
	public static void setNodeValue(Node node, String value)
    {
		if (node == null)
			return;

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Node xmlNode;
			if ((xmlNode = node.getFirstChild()) != null) {
				while (xmlNode != null) {
					if (xmlNode.getNodeType() == Node.TEXT_NODE) {
						xmlNode.setNodeValue(value);
						// Setting the cursor to null ends the loop, so only the first text child
						// changes.
						xmlNode = null;
					} else
						xmlNode = xmlNode.getNextSibling();
				}
			} else {
 				// Add Text node
				node.appendChild(node.getOwnerDocument().createTextNode(value));
			}
		} else if ((node.getNodeType() == Node.ATTRIBUTE_NODE) || (node.getNodeType() == Node.TEXT_NODE)) {
			node.setNodeValue(value);
		}
	}
}
