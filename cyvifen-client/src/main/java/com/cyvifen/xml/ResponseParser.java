package com.cyvifen.xml;

import com.cyvifen.enterprise.EnterpriseClient;
import com.cyvifen.enterprise.ResultCodeConstants;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.util.CurrentSettings;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * ResponseParser
 */
public final class ResponseParser {
	
	/** Document object field. */
	Document document;

	/**
	 * Overridden Constructor.
	 * @param response VXML string
	 * @param resultExceptionMode result exception mode instance object
	 * @throws ResultException throws validation errors
	 */
	public ResponseParser(final String response, final ResultExceptionAction resultExceptionMode) throws ResultException {
		// An empty response counts as success: a Result with Status 0 and no Code is built, so
		// getCode returns 0.
		if (response == null || response.length() == 0) {
			try {
				final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			   final DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			   document = docBuilder.newDocument();
			   final Element vxmlElement = (Element) document.appendChild(document.createElement("V_XML"));
			   vxmlElement.setAttribute("Version", CurrentSettings.getVersion());
			   vxmlElement.setAttribute("Direction", "Response");
				final Element resultElement = (Element) vxmlElement.appendChild(document.createElement("Result"));
			   resultElement.setAttribute("Status", "0");
				checkResult(resultExceptionMode);
			} 
			catch (ParserConfigurationException ex) {
				EnterpriseClient.getLogger().severe("ParserConfigurationException: " + ex.getMessage());
			}
		}
		else {
			try {
				// getBytes uses the platform default charset.
				parseBytes(response.getBytes(), resultExceptionMode);
			} 
			catch (SAXException ex) {
				throw new ResultException("Corrupt message recieved from the server", ex);
			}
		}
	}
	
	/**
	 * Overridden Constructor.
	 * @param code code int value
	 * @param description description string value
	 * @param resultExceptionMode result exception mode instance object
	 * @throws ResultException throws validation errors
	 */
	public ResponseParser(final int code, final String description, final ResultExceptionAction resultExceptionMode) throws ResultException {
		// Errors raised by the client itself are reported under source "cyviFen.Client".
		this("cyviFen.Client", code, description, resultExceptionMode);
	}
	
	/**
	 * Overridden Constructor.
	 * @param source source string
	 * @param code code int value
	 * @param description description string value
	 * @param resultExceptionMode result exception mode instance object
	 * @throws ResultException throws validation errors
	 */
	public ResponseParser(final String source, final int code, final String description, final ResultExceptionAction resultExceptionMode) throws ResultException {
		try {
			final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		   final DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		   document = docBuilder.newDocument();
			final Element vxmlElement = (Element) document.appendChild(document.createElement("V_XML"));
			final Element resultElement = (Element) vxmlElement.appendChild(document.createElement("Result"));
			// Carries Status -1 plus the given source, description and code. Unlike the
			// empty-response document, no Version or Direction is set.
			resultElement.setAttribute("Status", "-1");
			resultElement.setAttribute("Source", source);
			resultElement.setAttribute("Description", description);
			resultElement.setAttribute("Code", String.valueOf(code));
		} 
		catch (ParserConfigurationException ex) {
			EnterpriseClient.getLogger().severe("ParserConfigurationException: " + ex.getMessage());
		}
		// Runs even if the document could not be built. Lookups then yield empty strings, and the
		// constructor itself may throw.
		checkResult(resultExceptionMode);
	}
	
	/**
	 * Overridden Constructor.
	 * @param rawdata raw data bytes
	 * @param resultExceptionMode result exception instance object
	 * @throws ResultException throws validation errors
	 */
	public ResponseParser(final byte[] rawdata, final ResultExceptionAction resultExceptionMode) throws ResultException {
		try {
			parseBytes(rawdata, resultExceptionMode);
		} 
		catch (SAXException ex) {
			throw new ResultException("Corrupt message recieved from the server", ex);
		}
	}


   /**
    * Parses the response into a XML Document
    * @param rawdata raw data bytes
    * @param resultExceptionMode result exception instance object
    * @throws SAXException xml error
    * @throws ResultException throws validation errors
    */
	private void parseBytes(final byte[] rawdata, final ResultExceptionAction resultExceptionMode) throws SAXException, ResultException {
      // Empty input returns before checkResult and leaves document null. Every getter then gives
      // its default: code 0, status SUCCESSFUL, no exception.
      if (rawdata.length == 0)
         return;
      final ByteArrayInputStream bis = new ByteArrayInputStream(rawdata);
      try {
			final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			try {
				// External entities and external DTD loading are turned off before parsing. A
				// parser lacking one of these features keeps its default.
				dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException ex) {
				// the parser does not support these features
			}
			final DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			document = docBuilder.parse(bis);
      } 
      catch (IOException ex) {
         EnterpriseClient.getLogger().severe("IOException: " + ex.getMessage());
      } 
      catch (ParserConfigurationException ex) {
         EnterpriseClient.getLogger().severe("ParserConfigurationException: " + ex.getMessage());
      }
      // Runs even after an IOException or configuration error, using whatever document is set.
      checkResult(resultExceptionMode);
	}
	
	/**
	 * Checks whether an exception is to be thrown. It checks the current exception mode.
	 * @param resultExceptionMode result exception instance object
	 * @throws ResultException throws validation errors
	 */
	private void checkResult(final ResultExceptionAction resultExceptionMode) throws ResultException {
		// Code 0xFF (255) is always logged as a general error and thrown only in
		// RESULT_EXCEPTION_ON_GENERAL_ERROR mode. Modes other than the two below never throw.
		if (getCode() == ResultCodeConstants.GENERAL_ERROR)
			EnterpriseClient.getLogger().severe(getSource() + " : " + getDescription());
		if (resultExceptionMode == ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL) {
			if (getStatus() == ResultStatus.UNSUCCESSFUL)
				throw new ResultException(getCode(), getSource(), getDescription(), isPrevious());
		} 
		else if (resultExceptionMode == ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR) {
			if (getCode() == ResultCodeConstants.GENERAL_ERROR)
				throw new ResultException(getCode(), getSource(), getDescription(), isPrevious());
		}
	}
	
	/**
	 * Gets the transaction result status code from the enterprise
	 * @return return the transaction result status code from the enterprise
	 */
	public final int getCode() {
		try {
			// A decimal Code attribute takes precedence; otherwise the hex Number attribute is
			// used. A non-numeric Code ends in the catch and yields 0xFF.
			String val = evaluateXPath("//Result/@Code");
			if (val.trim().length() > 0)
				return Integer.parseInt(val);
			val = evaluateXPath("//Result/@Number");
			if (val.trim().length() == 0)
				return 0;
			// A Number without either prefix maps to 0xFF. Otherwise the last two hex digits give
			// the code, e.g. "0x80049005" yields 5.
			if (!val.startsWith("0x800490") && !val.startsWith("0x000490"))
				return ResultCodeConstants.GENERAL_ERROR;
			final int len = val.length();
			final int localval = Integer.parseInt(val.substring(len - 2, len), 16);
			if (localval <= 0xFF)
				return localval;
			return ResultCodeConstants.GENERAL_ERROR;
		}
      catch (Exception ex) {
         EnterpriseClient.getLogger().log(Level.SEVERE, "Error parsing ResultNumber. " + ex.getMessage());
      }
      return ResultCodeConstants.GENERAL_ERROR;
	}
	
	/**
	 * Gets the transaction previously processed status from the enterprise
	 * @return return the transaction previously processed status from the enterprise
	 */
	public final boolean isPrevious() {
		// Boolean.valueOf is true only for "true" in any case, so a missing attribute reads as
		// false.
		final String previous = evaluateXPath("//Result/@Previous"); 
		return Boolean.valueOf(previous).booleanValue();
	}
	
	/**
	 * Gets the transaction result source from the enterprise
	 * @return the transaction result source from the enterprise
	 */
	public final String getSource() { 
		return evaluateXPath("//Result/@Source"); 
	}
	
	/**
	 * Gets the transaction result status text from the enterprise
	 * @return the transaction result status text from the enterprise
	 */
	public final String getDescription() { 
		return evaluateXPath("//Result/@Description"); 
	}
	
	/**
	 * Gets the transaction result status from the enterprise
	 * @return the transaction result status from the enterprise
	 */
	public final ResultStatus getStatus() {
		try {
			final String statusString = evaluateXPath("//Result/@Status");
			// A missing or non-numeric Status counts as SUCCESSFUL.
			return ResultStatus.getResultStatus(Integer.parseInt(statusString));
		}
      catch (NumberFormatException ex) {
      }
		return ResultStatus.SUCCESSFUL;
	}
	
	/**
	 * Gets the string value of the attribute matching the right side of the XPath statement.
	 * @param attributeName string value representing the xpath to the requested attribute
	 * @return the string value of the attribute matching the right side of the XPath statement.
	 */
	public final String getAttribute(final String attributeName) { 
		// Matches the first attribute of that name anywhere in the document, in document order.
		return evaluateXPath("//@" + attributeName); 
	}
	
	/**
	 * Gets the string value of the element text matching the right side of the XPath statement.
	 * @param xpathStr XPath string expression value
	 * @return the string value of the element text matching the right side of the XPath statement.
	 */
	public final String getElementText(final String xpathStr) { 
		// Returns only the first direct text child of the first match; text inside nested elements
		// is ignored.
		return evaluateXPath("//" + xpathStr); 
	}

	/**
	 * Evaluates an XPath string 
	 * @param xpathStr string value the xpath to evaluate
	 * @return the string value of the element text matching the right side of the XPath statement.
	 */
	private String evaluateXPath(final String xpathStr) {

		// Any failure, including a null document, yields "" instead of an exception. So does any
		// node type other than attribute or element.
		try {
			final XPathFactory xpathFactory = XPathFactory.newInstance();
			final XPath  xpath = xpathFactory.newXPath();
			final Node node = (Node) xpath.evaluate(xpathStr, document.getDocumentElement(), XPathConstants.NODE);

         if (node == null) {
            return "";
         }
			switch (node.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
					return node.getNodeValue();
				case Node.ELEMENT_NODE:
					Node child = node.getFirstChild();
					while (child != null) {
						if (child.getNodeType() == Node.TEXT_NODE)
							return child.getNodeValue();
						child = child.getNextSibling();
					}
					return "";
			}
		} 
      catch (Exception e) {
         return "";
      }
		return "";
    }

   /**
    * Gets the VXML response in string format
    * @return the VXML response in string format
    * @throws TransformerConfigurationException xml error
    * @throws TransformerException xml error
    */
   public final String toXml() throws TransformerConfigurationException, TransformerException {
      // Serializes the whole document, indented. The UTF-8 setting only affects the declaration,
      // since output goes to a character writer.
      final TransformerFactory transFactory = TransformerFactory.newInstance();
      final Transformer transformer = transFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      final DOMSource xmlDoc = new DOMSource(document);
      final CharArrayWriter caw = new CharArrayWriter();
      final StreamResult xmlStreamResult = new StreamResult(caw);
      transformer.transform(xmlDoc, xmlStreamResult);
      caw.flush();
      final String xmlString = caw.toString();
      caw.close();
      return xmlString;
   }

}
