package com.cyvifen.net.ssl;

import com.cyvifen.enterprise.CertificateErrorListener;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that asks every X509TrustManager of a TrustManagerFactory in turn and accepts a
 * chain as soon as one of them accepts it.
 */
public final class CompositeTrustManager implements X509TrustManager {
	TrustManagerFactory tmf = null;
	/**
	 * Raw set of CertificateErrorListener, guarded by locking on the set itself. Adding the same
	 * listener twice registers it once.
	 */
	HashSet listeners = new HashSet();
	
	public CompositeTrustManager(TrustManagerFactory tmf) {
		this.tmf = tmf;
	}
	
	/** Registers a CertificateErrorListener with this CompositeTrustManager.
	 * @param l Listener to be registered.
	 */
	public final void addListener(CertificateErrorListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	/**
	 * Passes the certificate chain provided by the peer to each X509TrustManager of the factory and returns as soon as one of them trusts it for client
	 * authentication based on the authentication type.
	 * 
	 * @param chain
	 *            Array of peer X509 certificates, with the peer's own certificate first followed by any certificate authorities.
	 * @param authType
	 *            The key exchange algorithm used, for example "RSA", "DHE_DSS", "ECDH_RSA".
	 * @exception CertificateException
	 *                If the certificate chain is not trusted; registered listeners are informed first.
	 */
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A null chain is rejected with IllegalArgumentException, not CertificateException.
		if (chain != null) {
			if (tmf != null) {
				TrustManager[] tms = tmf.getTrustManagers();
				if (tms != null) {
					CertificateException failure = null;
					for (int i = 0; i < tms.length; i++) {
						if (tms[i] instanceof X509TrustManager) {
							X509TrustManager tm = (X509TrustManager) tms[i];
							try {
								tm.checkClientTrusted(chain, authType);

								// no exception, so return
								return;
							} catch (CertificateException cex) {
								// inform listeners
								synchronized (listeners) {
									// Every rejection is reported to the listeners, which may
									// refuse the chain at once by throwing; otherwise the loop
									// goes on to the next manager.
									if (listeners.size() > 0) {
										Iterator iter = listeners.iterator();
										while (iter.hasNext()) {
											CertificateErrorListener l = (CertificateErrorListener) iter.next();
											l.rethrow(cex);
										}
									}
									failure = cex;
								}
							}
						}
					}
					// Holds the rejection from the last manager that refused the chain.
					if (failure != null) {
						throw failure;
					}
				}
			}
			// No trust manager accepted the chain.
			throw new CertificateException("No trust manager accepted the certificate chain");
		} else {
			throw new IllegalArgumentException("null certificate chain");
		}
	}
 
	/**
	 * Passes the certificate chain provided by the peer to each X509TrustManager of the factory and returns as soon as one of them trusts it for server
	 * authentication based on the authentication type.
	 * 
	 * @param chain
	 *            Array of peer X509 certificates, with the peer's own certificate first followed by any certificate authorities.
	 * @param authType
	 *            The key exchange algorithm used, for example "RSA_EXPORT", "DHE_DSS", "DH_DSS_EXPORT".
	 * @exception CertificateException
	 *                If the certificate chain is not trusted; registered listeners are informed first.
	 */
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain != null) {
			if (tmf != null) {
				TrustManager[] tms = tmf.getTrustManagers();
				if (tms != null) {
					CertificateException failure = null;
					for (int i = 0; i < tms.length; i++) {
						if (tms[i] instanceof X509TrustManager) {
							X509TrustManager tm = (X509TrustManager) tms[i];
							try {
								tm.checkServerTrusted(chain, authType);

								// no exception, so return
								return;
							} catch (CertificateException cex) {
								// inform listeners
								synchronized (listeners) {
									// No listeners means the next manager is asked. A listener
									// refuses the chain by throwing; when every listener returns,
									// it has accepted the chain (storing its untrusted root), and
									// so is the chain.
									if (listeners.size() > 0) {
										Iterator iter = listeners.iterator();
										while (iter.hasNext()) {
											CertificateErrorListener l = (CertificateErrorListener) iter.next();
											l.storeUntrustedCertificate(chain, cex);
										}
										return;
									} else {
										failure = cex;
									}
								}
							}
						}
					}
					// Holds the rejection from the last manager that refused the chain.
					if (failure != null) {
						throw failure;
					}
				}
			}
			// No trust manager accepted the chain.
			throw new CertificateException("No trust manager accepted the certificate chain");
		} else {
			throw new IllegalArgumentException("null certificate chain");
		}
	}
 
	/**
	 * Return an array of certificate authority certificates which are trusted for authenticating peers.
	 * 
	 * @return a non-null (possibly empty) array of acceptable CA issuer certificates.
	 */
	public final X509Certificate[] getAcceptedIssuers() {
		// Two passes: first count the issuers, then copy them. Example: managers holding 3 and 2
		// issuers give an array of 5, with the second manager's issuers at indices 3 and 4.
		int count = 0;
		if (tmf != null) {
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager) {
					X509TrustManager tm = (X509TrustManager) tms[i];
					X509Certificate[] acceptedIssuers = tm.getAcceptedIssuers();
					if (acceptedIssuers != null) {
						count += acceptedIssuers.length;
					}
				}
			}
		}
		// A null factory leaves count at 0, so an empty array is returned, never null.
		X509Certificate[] acceptedIssuers = new X509Certificate[count];
		if (tmf != null) {
			TrustManager[] tms = tmf.getTrustManagers();
			int m = 0;
			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager) {
					X509TrustManager tm = (X509TrustManager) tms[i];
					X509Certificate[] issuers = tm.getAcceptedIssuers();
					if (issuers != null) {
						for (int n = 0; n < issuers.length; n++, m++) {
							acceptedIssuers[m] = issuers[n];
						}
					}
				}
			}
		}
		return acceptedIssuers;
	}
}
