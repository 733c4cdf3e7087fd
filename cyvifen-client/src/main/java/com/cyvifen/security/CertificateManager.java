package com.cyvifen.security;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.Base64Encoder;
import com.cyvifen.util.CurrentSettings;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class CertificateManager
{

	KeyStoreFile keyStore = null;

	KeyStoreFile caKeyStore = null;

	boolean useCaKeyStore = true;

	public CertificateManager() throws IOException, KeyStoreException,
			FileNotFoundException, IOException, CertificateException,
			NoSuchAlgorithmException
	{

		keyStore = new KeyStoreFile(CurrentSettings.getKeyStore_File(),
				CurrentSettings.getKeyStore_Password().toCharArray(),
				KeyStore.getDefaultType());

		caKeyStore = new KeyStoreFile(CurrentSettings.DEFAULT_CACERTS_FILE,
				CurrentSettings.getCACerts_Password().toCharArray(),
				KeyStore.getDefaultType());
	}

	/**
	 * Create a self signed certificate entry in the key store
	 * 
	 * @param alias
	 * @param password
	 * @param commonName
	 * @param email
	 * @param orgUnit
	 * @param org
	 * @param locality
	 * @param state
	 * @param country
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws GeneralSecurityException
	 */
	public final void createSelfSignedEntry(String alias, char[] password,
			String commonName, String email, String orgUnit, String org,
			String locality, String state, String country)
			throws FileNotFoundException, IOException, GeneralSecurityException
	{
		storeNewKeyEntry(alias, password, "CN=" + Rdn.escapeValue(commonName)
				+ ",EMAILADDRESS=" + Rdn.escapeValue(email) + ",OU="
				+ Rdn.escapeValue(orgUnit) + ",O=" + Rdn.escapeValue(org) + ",L="
				+ Rdn.escapeValue(locality) + ",ST=" + Rdn.escapeValue(state)
				+ ",C=" + Rdn.escapeValue(country));
	}

	/**
	 * Build the subject key identifier
	 * 
	 * @param key
	 * @return
	 * @throws IOException
	 */
	private static SubjectKeyIdentifier buildSubjectKeyId(PublicKey key)
			throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(key.getEncoded());
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(bis).readObject());
		return new SubjectKeyIdentifier(spki);
	}

	/**
	 * Build the authority key identifier
	 * 
	 * @param key
	 * @return
	 * @throws IOException
	 */
	private static AuthorityKeyIdentifier buildAuthorityKeyId(PublicKey key)
			throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(key.getEncoded());
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(bis).readObject());
		return new AuthorityKeyIdentifier(spki);
	}

	/**
	 * Issue a certificate
	 * 
	 * @param subjectPair
	 * @param subjectDn
	 * @param issuerPair
	 * @param issuerDn
	 * @return
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private static X509Certificate issueCertificate(KeyPair subjectPair,
			String subjectDn, KeyPair issuerPair, String issuerDn)
			throws GeneralSecurityException, IOException
	{
		PublicKey subjectKey = subjectPair.getPublic();
		PrivateKey issuerPrivateKey = issuerPair.getPrivate();
		PublicKey issuerPublicKey = issuerPair.getPublic();

		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		certGen.setIssuerDN(new X509Name(issuerDn));
		certGen.setNotBefore(new Date(System.currentTimeMillis()));
		certGen.setNotAfter(new Date(System.currentTimeMillis() + 100 * 86400l * 1000l));
		certGen.setSubjectDN(new X509Name(subjectDn));
		certGen.setPublicKey(subjectKey);
		certGen.setSignatureAlgorithm("SHA256WithRSA");
		certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				buildSubjectKeyId(subjectKey));
		certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
				buildAuthorityKeyId(issuerPublicKey));
		return certGen.generate(issuerPrivateKey);
	}

	/**
	 * Store a new key entry
	 * 
	 * @param alias
	 * @param password
	 * @param dn
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	private void storeNewKeyEntry(String alias, char[] password, String dn)
			throws FileNotFoundException, IOException, GeneralSecurityException
	{
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(2048, new SecureRandom());
		KeyPair kp = g.generateKeyPair();
		X509Certificate[] chain = new X509Certificate[1];
		chain[0] = issueCertificate(kp, dn, kp, dn);
		synchronized (keyStore)
		{
			KeyStore s = keyStore.getKeyStore();
			s.setKeyEntry(alias, kp.getPrivate(), password, chain);
			keyStore.save();
		}
	}

	/**
	 * Creates a certification request for the given alias and password
	 * 
	 * @param alias
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws ResultException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws SignatureException
	 * @throws UnrecoverableKeyException
	 */
	public final String createCertificateRequest(String alias, char[] password)
			throws KeyStoreException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException, IOException,
			ResultException, InvalidKeyException, NoSuchProviderException,
			SignatureException, UnrecoverableKeyException
	{
		KeyStore s = keyStore.getKeyStore();
		if (!s.containsAlias(alias))
			throw new ResultException("Certificate not found: " + alias, null);
		KeyPair kp = recoverKeyPair(alias, keyStore.getPassword(), password);

		X509Certificate cert = (X509Certificate) s.getCertificate(alias);
		String dName = cert.getSubjectDN().getName();
		X509Name name = new X509Name(dName);
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(
				"SHA256WithRSA", name, kp.getPublic(), null, kp.getPrivate());
		StringBuffer sb = new StringBuffer();
		sb.append("-----BEGIN NEW CERTIFICATE REQUEST-----\n");
		sb.append(Base64Encoder.encode(request.getEncoded()));
		sb.append("\n-----END NEW CERTIFICATE REQUEST-----\n");
		return sb.toString();
	}

	/**
	 * Import reply text
	 * 
	 * @param alias
	 * @param password
	 * @param replyText
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws ResultException
	 * @throws IOException
	 */
	public final boolean importReplyText(String alias, char[] password,
			String replyText) throws KeyStoreException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, ResultException, IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(replyText
				.getBytes());
		return importCertificateReply(alias, password, bais);
	}

	/**
	 * Is this a trusted certificate?
	 * 
	 * @param cert
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private boolean isTrustedCertificate(Certificate cert)
			throws KeyStoreException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException, IOException
	{
		KeyStore myKey = this.keyStore.getKeyStore();
		KeyStore myCA = this.caKeyStore.getKeyStore();
		if (myKey.getCertificateAlias(cert) != null)
			return true;
		if (this.useCaKeyStore && myCA != null
				&& myCA.getCertificateAlias(cert) != null)
			return true;
		return false;
	}

	/**
	 * Import certificate reply
	 * 
	 * @param alias
	 * @param password
	 * @param in
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws ResultException
	 * @throws IOException
	 */
	private boolean importCertificateReply(String alias, char[] password,
			InputStream in) throws KeyStoreException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, ResultException, IOException
	{
		Collection certs = null;
		synchronized (keyStore)
		{
			KeyPair kp = recoverKeyPair(alias, keyStore.getPassword(), password);
			KeyStore myStore = keyStore.getKeyStore();
			Certificate subjectCert = myStore.getCertificate(alias);
			if (subjectCert == null)
				throw new ResultException(alias
						+ " has no public key (certificate)", null);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			certs = cf.generateCertificates(in);
			if (certs.isEmpty())
			{
				throw new ResultException("Reply has no certificates", null);
			} else
			{
				Certificate[] c = (Certificate[]) certs.toArray(new Certificate[0]);
				c = c.length == 1 ? buildCertificateChain(subjectCert, c[0])
						: orderReplyChain(alias, subjectCert, c);
				if (c != null)
				{
					myStore.setKeyEntry(alias, kp.getPrivate(),
							(password != null) ? password
									: keyStore.getPassword(), c);
					keyStore.save();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Orders a reply that contains a chain of certificates so that it starts
	 * with the certificate holding the public key of this alias, followed by
	 * each issuer in turn, and verifies every link of the chain.
	 * <P>
	 * The top certificate of the chain must already be trusted, in the key
	 * store or the CA Certs Store; a reply ending in any other is refused.
	 * 
	 * 
	 * @param alias
	 * @param subjectCert
	 * @param certs
	 * @return
	 * @throws ResultException
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private Certificate[] orderReplyChain(String alias,
			Certificate subjectCert, Certificate[] certs)
			throws ResultException, KeyStoreException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException, IOException
	{
		PublicKey subjKey = subjectCert.getPublicKey();
		int i = 0;
		while (i < certs.length)
		{
			if (subjKey.equals(certs[i].getPublicKey()))
				break;
			i++;
		}
		if (i == certs.length)
			throw new ResultException(
					"Certificate reply does not contain public key for <"
							+ alias + ">", null);
		Certificate tmpCert = certs[0];
		certs[0] = certs[i];
		certs[i] = tmpCert;
		Principal issuer = ((X509Certificate) certs[0]).getIssuerDN();
		int j;
		for (j = 1; j < certs.length - 1; j++)
		{
			i = j;
			while (i < certs.length)
			{
				Principal subj = ((X509Certificate) certs[i]).getSubjectDN();
				if (subj.equals(issuer))
				{
					tmpCert = certs[j];
					certs[j] = certs[i];
					certs[i] = tmpCert;
					issuer = ((X509Certificate) certs[j]).getIssuerDN();
					break;
				}
				i++;
			}
			if (i == certs.length)
				throw new ResultException(
						"Incomplete certificate chain in reply", null);
		}
		for (j = 0; j < certs.length - 1; j++)
		{
			PublicKey pubKey = certs[j + 1].getPublicKey();
			try
			{
				certs[j].verify(pubKey);
			} catch (Exception e)
			{
				throw new ResultException(
						"Certificate chain in reply does not verify", e);
			}
		}
		synchronized (this.caKeyStore)
		{
			KeyStore myCA = this.caKeyStore.getKeyStore();
			Certificate topCert = certs[certs.length - 1];
			if (!isTrustedCertificate(topCert) && myCA != null)
			{
				throw new ResultException(
						"Top-level certificate in reply is not trusted", null);
			}
		}
		return certs;
	}

	/**
	 * Builds a certificate chain for the given new certificate and old
	 * certificate.
	 * 
	 * @param oldCert
	 * @param newCert
	 * @return an array of Certificate, with the end-entity certificate first,
	 *         followed by its issuers up to a self-signed certificate.
	 * @throws ResultException
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private Certificate[] buildCertificateChain(Certificate oldCert,
			Certificate newCert) throws ResultException, KeyStoreException,
			FileNotFoundException, CertificateException,
			NoSuchAlgorithmException, IOException
	{
		if (oldCert != null)
		{
			if (oldCert.getPublicKey().equals(newCert.getPublicKey()))
			{
				if (newCert.equals(oldCert))
					throw new ResultException(
							"Certificate reply and certificate in keystore are identical", null);
			} else
			{
				throw new ResultException(
						"Public keys in reply and keystore don't match", null);
			}
		}
		KeyStore myKey = this.keyStore.getKeyStore();
		KeyStore myCA = this.caKeyStore.getKeyStore();
		Hashtable prevCerts = null;
		if (myKey.size() > 0)
		{
			prevCerts = new Hashtable(11);
			indexCertificatesBySubject(myKey, prevCerts);
		}
		if (this.useCaKeyStore && myCA != null && myCA.size() > 0)
		{
			if (prevCerts == null)
				prevCerts = new Hashtable(11);
			indexCertificatesBySubject(myCA, prevCerts);
		}
		Vector chain = new Vector(2);
		if (appendChain((X509Certificate) newCert, chain, prevCerts))
		{
			Certificate[] certChain = new Certificate[chain.size()];
			int i = 0;
			for (int j = chain.size() - 1; j >= 0; j--)
			{
				certChain[i] = (Certificate) chain.elementAt(j);
				i++;
			}
			return certChain;
		}
		throw new ResultException("Failed to establish chain from reply", null);
	}

	/**
	 * Appends the issuers of the given certificate to certChain, starting with
	 * the self-signed one, followed by the certificate itself. Returns false
	 * if no such chain can be found.
	 * 
	 * @param cert
	 * @param certChain
	 * @param prevCerts
	 * @return
	 */
	private boolean appendChain(X509Certificate cert, Vector certChain,
			Hashtable prevCerts)
	{
		Principal subject = cert.getSubjectDN();
		Principal issuer = cert.getIssuerDN();
		if (subject.equals(issuer))
		{
			certChain.addElement(cert);
			return true;
		}
		Vector vec = (Vector) prevCerts.get(issuer);
		if (vec == null)
		{
			return false;
		} else
		{
			Enumeration elements = vec.elements();
			while (elements.hasMoreElements())
			{
				X509Certificate prevCert = (X509Certificate) elements
						.nextElement();
				PublicKey prevPubKey = prevCert.getPublicKey();
				try
				{
					cert.verify(prevPubKey);
				} catch (Exception e)
				{
					continue;
				}
				if (appendChain(prevCert, certChain, prevCerts))
				{
					certChain.addElement(cert);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Index the certificates in the given keystore
	 * 
	 * @param keyStore
	 * @param prevCerts
	 * @throws KeyStoreException
	 */
	private static void indexCertificatesBySubject(KeyStore keyStore,
			Hashtable prevCerts) throws KeyStoreException
	{
		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = (String) aliases.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if (cert != null)
			{
				Principal subject = ((X509Certificate) cert).getSubjectDN();
				Vector vec = (Vector) prevCerts.get(subject);
				if (vec == null)
				{
					vec = new Vector();
					vec.addElement(cert);
				} else if (!vec.contains(cert))
				{
					vec.addElement(cert);
				}
				prevCerts.put(subject, vec);
			}
		}
	}

	/**
	 * Recover the specified keypair using the specified password. If
	 * keyPassword is null, the password used to recover is the password used to
	 * open the given keystore.
	 * 
	 * @param alias
	 * @param password
	 * @param keyPassword
	 * @return
	 * @throws ResultException
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	private KeyPair recoverKeyPair(String alias, char[] password,
			char[] keyPassword) throws ResultException, KeyStoreException,
			FileNotFoundException, CertificateException,
			NoSuchAlgorithmException, IOException, UnrecoverableKeyException
	{
		KeyPair kp = null;
		KeyStore myStore = keyStore.getKeyStore();
		Certificate cert = myStore.getCertificate(alias);
		if (cert == null)
			throw new ResultException("Alias <" + alias
					+ "> does not exist", null);
		if (!myStore.isKeyEntry(alias))
			throw new ResultException("Alias <" + alias
					+ "> has no (private) key", null);
		Key privKey = null;
		if (keyPassword == null)
		{
			privKey = myStore.getKey(alias, password);
		} else
		{
			privKey = myStore.getKey(alias, keyPassword);
		}
		if (privKey instanceof PrivateKey)
		{
			kp = new KeyPair(cert.getPublicKey(), (PrivateKey) privKey);
		} else
		{
			throw new ResultException(
					"Recovered key is not a private key", null);
		}
		return kp;
	}

	/**
	 * Return a certificate from the key store
	 * 
	 * @param alias
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public final Certificate getCertificate(String alias)
			throws KeyStoreException, FileNotFoundException,
			CertificateException, NoSuchAlgorithmException, IOException
	{
		return keyStore.getKeyStore().getCertificate(alias);
	}

	/**
	 * Return the CA Keystore
	 * 
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public final KeyStore getCaKeyStore() throws KeyStoreException,
			FileNotFoundException, CertificateException,
			NoSuchAlgorithmException, IOException
	{
		return caKeyStore.getKeyStore();
	}

	/**
	 * Return the key store
	 * 
	 * @return
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public final KeyStore getKeyStore() throws KeyStoreException,
			FileNotFoundException, CertificateException,
			NoSuchAlgorithmException, IOException
	{
		return keyStore.getKeyStore();
	}

	/**
	 * Save the CA keystore
	 * 
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public final void saveCaKeyStore() throws FileNotFoundException,
			CertificateException, KeyStoreException, NoSuchAlgorithmException,
			IOException
	{
		this.caKeyStore.save();
	}

}
