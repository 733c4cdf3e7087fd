package com.cyvifen.xml;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

/**
 * CertificateRequestBuilder
 */
public final class CertificateRequestBuilder extends XmlRequestBuilder {
	/**
	 * Default Constructor.
	 */
	public CertificateRequestBuilder() {
		// An empty Guid makes the root CertificateID attribute an empty string.
		super(new Guid());
	}
	
	/**
	 * Request the generation of an cyviFen Certificate ID
	 * @param billingDetailID the guid of the billing details used to create the certificate
	 * @throws ResultException throws validation errors
	 */
	public final void requestCertificateId(final String billingDetailID) throws ResultException {
		// setState(1) throws if another request is prepared but not yet sent, and starts a fresh
		// document after a send.
		setState(1);
      // Element name case follows the VXML2 setting.
      if (CurrentSettings.isVXML2())
         startElement("Security");
      else
         startElement("SECURITY");
		setAttribute("Command", "GenerateCertificateID");
		setAttribute("BillingDetailsID", billingDetailID);
		setAttribute("Secure", "yes");
		// Returns to the root element, leaving the request ready to send.
		endElement();
	}
	
	/**
	 * Request the renewal of an cyviFen Certificate ID
	 * @param certificateID the certificate ID to renew
	 * @param billingDetailID the guid of the billing details used to create the certificate
	 * @throws ResultException throws validation errors
	 */
	public final void renewCertificate(final String certificateID, final String billingDetailID) throws ResultException {
		setState(1);
      if (CurrentSettings.isVXML2())
         startElement("Security");
      else
         startElement("SECURITY");
		setAttribute("Command", "RenewCertificateID");
		setAttribute("BillingDetailsID", billingDetailID);
		setAttribute("CertificateID", certificateID);
		setAttribute("Secure", "yes");
		endElement();
	}
	
	/**
	 * Submit a Certificate Signing Request to cyviFen
	 * @param certificateID the pending certificate ID
	 * @param csr the CSR string
	 * @throws ResultException throws validation errors
	 */
	public final void submitCertificateRequest(final String certificateID, final String csr) throws ResultException {
		setState(1);
      if (CurrentSettings.isVXML2())
         startElement("Security");
      else
         startElement("SECURITY");
		setAttribute("Command", "SubmitRequest");
		setAttribute("CertificateID", certificateID);
		// The CSR is sent as the text of a child element, not as an attribute.
		addElement("CSR", csr);
		endElement();
	}
	
	/**
	 * Get a Certificate from cyviFen
	 * @param certificateID the certificate ID to retrieve
	 * @throws ResultException throws validation errors
	 */
	public final void getCertificate(final String certificateID) throws ResultException {
		setState(1);
      if (CurrentSettings.isVXML2())
         startElement("Security");
      else
         startElement("SECURITY");
		setAttribute("Command", "GetCertificate");
		setAttribute("CertificateID", certificateID);
		endElement();
	}
}
