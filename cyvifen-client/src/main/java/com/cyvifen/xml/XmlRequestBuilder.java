package com.cyvifen.xml;

import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.EnterpriseClient;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XmlRequestBuilder
 */
public class XmlRequestBuilder {

	/** XML element document field. */
	Document document;

	/** XML element root field. */
	Element root;
	
	/** XML element current field. */
	Element current;

	/** Certificate ID field. */
	Guid certificateId;

	/** cycle state field. */
	int state = 0;

   /**
    * Default Constructor.
    */
   public XmlRequestBuilder() {
		this(new Guid());
	}
	
	/**
	 * Overridden Constructor. Instantiates the XML request by initializing the current certificate ID
	 * and creating the initial document.
	 * @param certificateId instance object
	 */
	public XmlRequestBuilder(final Guid certificateId) {
	   this.certificateId = certificateId;
		// Builds a V_XML root at once, so root attributes exist before any action is prepared.
		initDocument(null);
	}

	/**
    * Initializes the XML request as a new document or with an existing document.
	 * @param xmldocument input document object
	 */
	private void initDocument(final Document xmldocument) {
	   try {
         if (xmldocument == null) {
		      this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            this.root = this.document.createElement("V_XML");
            this.document.appendChild(this.root);
            this.state = 0;
         }
         else {
		      this.document = xmldocument;
            this.root = this.document.getDocumentElement();
         }
	   }
      catch (ParserConfigurationException ex) {
		   EnterpriseClient.getLogger().severe(ex.getMessage());
	      ex.printStackTrace();
	   }
		final String version = CurrentSettings.getVersion();
      // These attributes are also written onto a document given to setXml, replacing its values,
      // and they bypass ensureModifiable.
      this.root.setAttribute("Direction", "Request");
      this.root.setAttribute("Version", version);
      // An empty certificate Guid writes an empty string here.
      this.root.setAttribute("CertificateID", this.certificateId.toString());
      this.root.setAttribute("ProductType", "Enterprise");
      this.root.setAttribute("ProductVersion", "cyviFenClient.JAVA v2.4.2");
		// Building always restarts at the root.
		this.current = this.root;
	}
	
	/**
	 * Starts a new child element within the current node by appending the
	 * new node as a child of the current node. Set the current node as the
	 * new node
	 * @param elementName XML element node name
	 * @throws ResultException errors
	 */
	public final void startElement(final String elementName) throws ResultException {
		// Appends under the current element and descends into it. Each call needs a matching
		// endElement to climb back.
		ensureModifiable();
		final Element newElement = this.document.createElement(elementName);
		this.current.appendChild(newElement);
		this.current = newElement;
	}

	/**
	 * Ends the current child element and set the current node as the node's parent node.
	 * @throws ResultException errors
	 */
	public final void endElement() throws ResultException {
		ensureModifiable();
		final Node parentNode = this.current.getParentNode();
		// At the root the parent is the Document node, so current stays at the root.
		if (parentNode instanceof Element) this.current = (Element)parentNode;
	}
	
	/**
	 * Sets a element attribute. Convenience function to start, set text and end an element
	 * @param name element attribute name
	 * @param value string value to apply to attribute
	 * @throws ResultException errors
	 */
	public final void addElement(final String name, final String value) throws ResultException {
		// Leaves current where it was, so attributes set afterwards still apply to the enclosing
		// element.
		startElement(name);
		setText(value);
		endElement();
	}

	/**
	 * Sets a GUID element attribute
	 * @param name XML element attribute key name
	 * @param value XML element attribute value
	 * @throws ResultException errrors
	 */
	public final void setGuidAttribute(final String name, final Guid value) throws ResultException { 
		setAttribute(name, value.toString()); 
	}

	/**
	 * Sets a element attribute.
	 * @param name XML element attribute key name
	 * @param value XML element attribute value
	 * @throws ResultException errrors
	 */
	public final void setAttribute(final String name, final String value) throws ResultException {
		ensureModifiable();
		this.current.setAttribute(name, value);
	}
	
	/**
	 * Sets a element text content.
	 * @param value new element text value
	 * @throws ResultException errrors
	 */
	public final void setText(final String value) throws ResultException {
		ensureModifiable();
		// Only direct text children are removed. Child elements survive, and repeated calls
		// replace the text instead of appending to it.
		Node child = this.current.getFirstChild();
		while (child != null) {
			final Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE)
				this.current.removeChild(child);
			child = next;
		}
		final Text textNode = document.createTextNode(value);
		this.current.appendChild(textNode);
	}
	
	/**
	 * Starts the action associated with the transaction.
	 * @param category name of the action element
	 * @param applicationId application id
	 * @param mode transaction mode
	 * @throws ResultException errrors
	 */
	private void startAction(final String category, final Guid applicationId, final String mode) throws ResultException {
		// The action element is left open, so later setAttribute and addElement calls apply to it.
		startElement(category);
		setGuidAttribute("ApplicationID", applicationId);
		setAttribute("Mode", mode.toString());
	}
	
	/**
	 * Set transaction elements 
    * @param category Category attribute value
    * @param applicationId application id
    * @param mode transaction mode
	 * @param transactionCategory V-category
	 * @param transactionType V-category type
	 * @throws ResultException errrors
	 */
	private void startTransaction(final String category, final Guid applicationId, final String mode, final String transactionCategory, final String transactionType) throws ResultException {
		startAction(category, applicationId, mode);
		setAttribute("Category", transactionCategory);
		setAttribute("Type", transactionType);
	}

	/**
	 * Instantiates a new prepared transaction
	 * @param category Category attribute value
	 * @param command Enterprise command (Authorisation, Debit, AuthorisationReversal, Reconcile... ) 
	 * @param applicationId application id
	 * @param mode transaction mode
	 * @throws ResultException errrors
	 */
	public final void prepareAction(final String category, final String command, final Guid applicationId, final String mode) throws ResultException {
      // Without VXML2, listed commands map to a Category/Type pair. "Ping" uses the command as
      // element name. "GatewayPing" starts no element and marks the current one. Category is
      // required only for unlisted commands.
      setState(1);
      if (!CurrentSettings.isVXML2()) {
		   if (command.equals("Authorisation"))
			   startTransaction(category, applicationId, mode, "Feasibility", "Debit");
		   else if (command.equals("Debit"))
			   startTransaction(category, applicationId, mode, "Payment", "Debit");
		   else if (command.equals("Credit"))
			   startTransaction(category, applicationId, mode, "Payment", "Credit");
		   else if (command.equals("AuthorisationReversal"))
			   startTransaction(category, applicationId, mode, "Feasibility", "Credit");
		   else if (command.equals("Enquiry"))
			   startTransaction(category, applicationId, mode, "Enquiry", "Transaction");
		   else if (command.equals("EnquiryPAN"))
			   startTransaction(category, applicationId, mode, "Enquiry", "PAN");
		   else if (command.equals("Reconcile"))
			   startTransaction(category, applicationId, mode, "Enquiry", "Reconcile");
		   else if (command.equals("Ping"))
			   startAction(command, applicationId, mode);
		   else if (command.equals("GatewayPing")) {
			   setAttribute("GatewayPing", "Yes");
		   } else if (category == null || category.length() == 0) {
		      this.state = 0;
		      throw new ResultException("'Category' cannot be null", null);
         } else {
		      startAction(category, applicationId, mode);
   			setAttribute("Command", command);
         }
      }
      else {
         // Under VXML2 every command becomes a Command attribute. GetDevicePINKey, matched in any
         // case, sends an empty ApplicationID.
         if (command.equalsIgnoreCase("GetDevicePINKey")) {
   			startAction(category, new Guid(), mode);
         }
         else {
			   startAction(category, applicationId, mode);
         }
			setAttribute("Command", command);
      }
	}
	
	/**
	 * Sets the transaction state after sending it to the Enterprise server.
	 * @param connection HttpURLConnection instance object
	 * @param resultExceptionMode result exception mode instance object 
	 * @return response parser instance object
	 * @throws ResultException throws validation errors.
	 */
	public final ResponseParser send(final HttpURLConnection connection, final ResultExceptionAction resultExceptionMode) throws ResultException {
		// serialize sets state 3 first: sending without a prepared action or setXml throws, and
		// the next prepareAction starts a new document.
		return EnterpriseClient.sendRequest(connection, serialize(), resultExceptionMode);
	}
	
	/**
	 * Gets the transaction state in serialized form.
	 * @return the transaction serialized form.
	 * @throws ResultException throws validation errors.
	 */
	private String serialize() throws ResultException { 
		setState(3);
		return toXmlString(this.document); 
	}
	
	/**
	 * Executes a certain request transaction.
	 * @param enterprise enterprise transaction type
    * @param resultExceptionMode result exception mode instance object 
	 * @throws ResultException throws validation errors.
	 */
	public final void execute(final Enterprise enterprise, final ResultExceptionAction resultExceptionMode) throws ResultException {
		EnterpriseClient.executeRequest(enterprise, serialize(), resultExceptionMode);
	}
	
	/**
	 * Set the state of the transaction.
	 * @param state transaction state
	 * @throws ResultException throws validation errors.
	 */
	protected final void setState(final int state) throws ResultException {
		// States are 0 new, 1 action prepared, 2 document from setXml, 3 serialized. Preparing is
		// refused in 1 or 2 and rebuilds the document after 3. Serializing is refused only from 0.
		// Any other value, such as 2, is accepted from every state.
		switch (state) {
			case 1:
				if (this.state == 3)
					initDocument(null);
				else if (this.state == 1) 
					throw new ResultException("Cannot prepare more than one action before an execute", null);
				else if (this.state == 2)
					throw new ResultException("Cannot modify the XML once setXML has been called", null);
				break;
			case 3:
				if (this.state == 0)
					throw new ResultException("An action must be prepared before an execute", null);
				break;
		}
		// Set after initDocument, which resets to 0, so a re-prepared request ends in state 1.
		this.state = state;
	}
	
	/**
	 * Converts a string to an XML document
	 * @param xmlstring transaction fields passed as string
	 * @return XML document instance
	 * @throws ResultException throws validation errors.
	 */
	public static Document parseDocument(final String xmlstring) throws ResultException {
		// Read as characters, so no charset comes between. Every read, configuration or parse
		// error, and a root other than V_XML, becomes a ResultException.
		final InputSource source = new InputSource(new StringReader(xmlstring));
		try {
			final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			try {
				dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException ex) {
				// the parser does not support these features
			}
			final DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			final Document tmpdoc = docBuilder.parse(source);
			final Element node = tmpdoc.getDocumentElement();
			if (node == null || !node.getNodeName().equals("V_XML"))
				throw new ResultException("Document root 'V_XML' not found.", null);
			return tmpdoc;
		} 
		catch (IOException ex) {
			throw new ResultException("Error reading xml", ex);
		} 
		catch (ParserConfigurationException ex) {
			throw new ResultException("XML Parser configuration error", ex);
		} 
		catch (SAXException ex) {
			throw new ResultException("Error parsing xml", ex);
		}
   }
	
   /**
    * Initializes the XML request with a document and marks the transaction state accordingly.
    * @param xmldocument input document object
    * @throws ResultException throws validation errors.
    */
   public final void setXml(final Document xmldocument) throws ResultException {
      // State is set before the document is replaced. Afterwards every element, attribute and text
      // change throws.
      setState(2);
      initDocument(xmldocument);
   }

   /**
    * Simple method to check whether the transaction is modifiable
    * @throws ResultException throws validation errors.
    */
	private void ensureModifiable() throws ResultException {
		if (this.state == 2) 
			throw new ResultException("Unable to modify XML once 'setXML()' has been called", null);
	}

   /**
    * Convert the transaction back into XML (string)
    * @return the transaction converted back into XML (string)
    * @throws ResultException throws validation errors.
    */
	public final String getXml() throws ResultException {
		// Leaves the state unchanged, unlike send and execute.
		return toXmlString(EnterpriseClient.prepareDocument(this.document));
	}
	
	/**
    * Converts the XML document back into string
	 * @param doc XML document instance object
	 * @return return XML document in string format
	 * @throws ResultException throws validation errors.
	 */
	private static String toXmlString(final Document doc) throws ResultException {
		try {
			final TransformerFactory transFactory = TransformerFactory.newInstance();
			final Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Serializes from the root element instead of the Document node.
			final DOMSource xmlDoc = new DOMSource(doc.getDocumentElement());
			final CharArrayWriter caw = new CharArrayWriter();
			final StreamResult xmlStreamResult = new StreamResult(caw);
			transformer.transform(xmlDoc, xmlStreamResult);
			caw.flush();
			final String xmlString = caw.toString();
			caw.close();
			return xmlString;
		} 
		catch (TransformerConfigurationException tce) { 
	      throw new ResultException("Unable to convert XML Document to String", tce);
		} 
		catch (TransformerException te) { 
	      throw new ResultException("Unable to convert XML Document to String", te); 
	   }
	}
}
