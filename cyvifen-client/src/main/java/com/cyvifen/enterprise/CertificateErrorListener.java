/*
 * Opens HTTP and HTTPS connections for the client, applying proxy settings, timeouts and a TLS
 * context chosen by certificate id. openConnection first sets process-wide proxy and timeout
 * properties and installs this class's single instance as the default Authenticator. For HTTPS it
 * then attaches a socket factory from an SSLContext cached per id. Each context pairs key
 * managers, built from that id's entry in the client keystore, with one shared trust manager built
 * from the CA keystore, on which this instance is registered as a listener. All shared state is
 * static and is created lazily inside synchronized methods.
 */
package com.cyvifen.enterprise;

import com.cyvifen.net.ssl.CompositeKeyManager;
import com.cyvifen.net.ssl.CompositeTrustManager;
import com.cyvifen.security.CertificateManager;
import com.cyvifen.security.KeyringPasswords;
import com.cyvifen.util.Base64Encoder;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class CertificateErrorListener extends Authenticator {

    static CertificateManager keyStoreManager;
    /**
     * Single instance, created at class load, that serves both as the default Authenticator and as
     * the listener on the shared trust manager.
     */
    static CertificateErrorListener authenticator = new CertificateErrorListener();
    /**
     * Read by storeUntrustedCertificate; while false, an untrusted chain is rejected with its
     * original error.
     */
    public static boolean allowUntrusted = false;
    /**
     * Maps a Guid, or null for anonymous use, to its SSLContext. Entries are never removed, so a
     * context built once serves every later connection with the same id.
     */
    static HashMap contextCache = new HashMap();
    /**
     * Built once by createTrustManagers and shared by every cached context.
     */
    static CompositeTrustManager trustManager = null;
    static KeyringPasswords keyring;
 
    /**
     * One generator shared by all contexts, created on the first context build.
     */
    static SecureRandom random;

    /**
     * The lock is on the class, so concurrent callers run one at a time. Seconds become
     * milliseconds here, e.g. 30 becomes 30000 for both configureDefaults and setTimeouts.
     */
    public static synchronized HttpURLConnection openConnection(URL url, Guid cid, int timeoutSeconds, boolean keepAlive) throws ResultException {
        try {
            // Runs on every call and changes JVM-wide properties, so it also affects other
            // connections in the process.
            configureDefaults(timeoutSeconds*1000);

            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setAllowUserInteraction(false);
            httpCon.setDoInput(true);
            httpCon.setDoOutput(true);
            httpCon.setInstanceFollowRedirects(true);
            httpCon.setUseCaches(false);
            if (keepAlive) {
                httpCon.setRequestProperty("Connection", "Keep-Alive");
            } else {
                httpCon.setRequestProperty("Connection", "Close");
            }
            httpCon.setRequestProperty("Accept", "*/*");
            
            setTimeouts(httpCon, timeoutSeconds*1000);
            
            //Add the Proxy Auth if necessary
            String ut = CurrentSettings.getProxyUsername() + ":" + CurrentSettings.getProxyPassword();
            // The string always holds a colon, so its length is 1 only when both parts are empty;
            // any non-empty username or password adds the header.
            if (ut.length() > 1) {
            	// Encodes the bytes in the platform default charset, e.g. "u:p" gives "Basic
            	// dTpw".
            	httpCon.setRequestProperty("Proxy-Authorization", "Basic "
                       + Base64Encoder.encode(ut.getBytes()));
            }
            
            // Only HTTPS connections look up a certificate context, so plain HTTP never touches
            // the keystores.
            if (httpCon instanceof HttpsURLConnection) {
                HttpsURLConnection httpsCon = (HttpsURLConnection) httpCon;

                // When this setting is on, the verifier accepts every host name for this
                // connection.
                if (CurrentSettings.disableHostnameVerifier()) {
                  httpsCon.setHostnameVerifier(
                  new HostnameVerifier() {
                      public final boolean verify(String s, SSLSession sslsession) {
                          return true;
                      }
                  });
                }

                // cid may be null, which selects the anonymous context with no client key.
                SSLSocketFactory factory = getSocketFactory(cid);
                httpsCon.setSSLSocketFactory(factory);
            }

            return httpCon;
        } catch (IOException e) {
            // Only IOException is wrapped here; a ResultException from the helpers propagates
            // unchanged.
            throw new ResultException("Communication error", e);
        }
    }
    
    
    /*
     * Set the read timeout and connect timeout via reflection, ignoring any failure
     * 
     */
    private static void setTimeouts(HttpURLConnection httpCon, int timeoutmilliseconds) {
    	// The methods are looked up by name on the runtime class. If the first lookup or call
    	// fails, the read timeout is not attempted either, and the failure is swallowed.
    	try {
	    	Method setConnectTimeout = httpCon.getClass().getMethod("setConnectTimeout", int.class);
			setConnectTimeout.invoke(httpCon, timeoutmilliseconds);
	    	Method setReadTimeout = httpCon.getClass().getMethod("setReadTimeout", int.class);
			setReadTimeout.invoke(httpCon, timeoutmilliseconds);
		} 
		catch(Throwable t) {}
    }

    /**
     * Receives the millisecond value already computed in openConnection.
     */
    private static synchronized void configureDefaults(int timeoutSeconds) throws ResultException {
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(timeoutSeconds));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(timeoutSeconds));

        try {
            String host = CurrentSettings.getProxyHost();
            String port = CurrentSettings.getProxyPort();
            // Proxy properties are set only when both host and port are non-blank; otherwise any
            // values set earlier stay in place.
            if ((host != null) && (host.trim().length() > 0) && (port != null) && (port.trim().length() > 0)) {
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", port);
                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", port);
            }


            // Installed for the whole JVM. Its getPasswordAuthentication answers only proxy
            // challenges.
            Authenticator.setDefault(authenticator);
        } catch (Exception ex) {
            EnterpriseClient.getLogger().severe("Unable to set proxy server: " + ex.toString());

            throw new ResultException("Unable to set proxy server", ex);
        }
    }

    private static synchronized SSLSocketFactory getSocketFactory(Guid certificateId) throws ResultException {
        // Lookup and creation both run under the class lock, so each id gets at most one context.
        if (!contextCache.containsKey(certificateId)) {

        	//Create the shared SecureRandom only once
        	if (random==null) {
        		random = new SecureRandom();
        	}
        	
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // If building the key or trust managers fails, nothing is cached, so the next call
                // for that id tries again.
                sslContext.init(createKeyManagers(certificateId), createTrustManagers(), random);
                contextCache.put(certificateId, sslContext);
            } catch (ResultException ex) {
                throw ex;
            } catch (KeyManagementException ex) {
                throw new ResultException("Key Management error", ex);
            } catch (NoSuchAlgorithmException ex) {
                throw new ResultException("SSL algorithm not supported", ex);
            }

        }

        // Always present here, because the branch above either stored a context or threw.
        SSLContext existingContext = (SSLContext) contextCache.get(certificateId);

        return existingContext.getSocketFactory();
    }

    private static synchronized KeyManager[] createKeyManagers(Guid certificateId) throws ResultException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            
            if (certificateId != null) {
            	// The derived password is used twice: it unlocks the key in the client keystore
            	// and protects the copy in the temporary store.
            	char[] password = getKeyring().derivePassword(CertificateErrorListener.class.getName() + "@getKeyManager", certificateId.toString());
                
                try {
                	kmf.init(loadClientKeyStore(certificateId, password), password);
                }                
                catch(Exception ex) { 
                	// Any failure in loading the store or initialising the factory is wrapped,
                	// with the message built by checksumChars from the password.
                	throw new ResultException("Password=" + KeyringPasswords.checksumChars(password), ex);
                }
            }
            else {
            	//No key, just use anonymous login
                kmf.init(null, null);
            }

            // The factory is wrapped in a single CompositeKeyManager and returned as a one-element
            // array.
            CompositeKeyManager ckm = new CompositeKeyManager(kmf);

            KeyManager[] km = new KeyManager[1];
            km[0] = ckm;
            return km;
        } catch (ResultException ex) {
            throw ex;
        } catch (KeyStoreException ex) {
            throw new ResultException("Client keystore error", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new ResultException("Client keystore algorithm error", ex);
        } catch (UnrecoverableKeyException ex) {
            throw new ResultException("Client keystore key error", ex);
        } catch (UnsupportedEncodingException ex) {
			// Wrapped with a null message.
			throw new ResultException(null, ex);
		}
    }

    /**
     * Built from the CA keystore on the first call; every later call returns the same instance.
     */
    private static synchronized TrustManager[] createTrustManagers() throws ResultException {
        if (trustManager == null) {
            try {
                KeyStore keyStore = getKeyStoreManager().getCaKeyStore();

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                CompositeTrustManager ctm = new CompositeTrustManager(tmf);
                // Registers the shared instance, whose storeUntrustedCertificate and rethrow are
                // public.
                ctm.addListener(authenticator);
                trustManager = ctm;
            } catch (NoSuchAlgorithmException ex) {
                throw new ResultException("Trusted keystore algorithm error", ex);
            } catch (KeyStoreException ex) {
                throw new ResultException("Trusted keystore error", ex);
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and would otherwise be caught there.
                throw new ResultException("Trusted keystore file not found", ex);
            } catch (CertificateException ex) {
            	// Only certificate and I/O failures are logged before wrapping; the others are
            	// only wrapped.
            	EnterpriseClient.getLogger().severe(ResultException.addText("Error loading trusted keystore", ex));
                throw new ResultException("Trusted keystore certificate error", ex);
            } catch (IOException ex) {
               	EnterpriseClient.getLogger().severe(ResultException.addText("Error loading trusted keystore", ex));
               	throw new ResultException("Error loading trusted keystore", ex);
            }
        }

        TrustManager[] tm = new TrustManager[1];
        tm[0] = trustManager;
        return tm;
    }

    private static synchronized KeyringPasswords getKeyring() throws ResultException {
        // The field stays null if creation fails, so a later call tries again.
        if (keyring == null) {
            try {
                keyring = new KeyringPasswords();
            } catch (Exception ex) {
            	throw new ResultException("Error accessing Examplepay keyring", ex);
            }
        }
        
        return keyring;
	}  
    
   /**
    * Builds a fresh in-memory store that holds at most this id's entry. If the alias is missing,
    * the store stays empty and the key manager offers no certificate.
    */
   private static KeyStore loadClientKeyStore(Guid certificateId, char[] password) throws ResultException {
            KeyStore keyStore = null;
            try {
                KeyStore clientKeyStore = getKeyStoreManager().getKeyStore();

                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null initialises an empty store; setKeyEntry fails on a store that
                // was never loaded.
                keyStore.load(null, null);

                if (clientKeyStore.containsAlias(certificateId.toString())) {
                    Certificate[] cp = clientKeyStore.getCertificateChain(certificateId.toString());

                    // A self-signed chain throws here. The catch below logs it and rethrows it
                    // unchanged.
                    if (!isIssued(cp))
                        throw new ResultException("CertificateID '" + certificateId.toString() + "' hasn't been issued", null);
                    else {
                        // The key is recovered with the same password that then protects it in the
                        // new store.
                        Key pk = clientKeyStore.getKey(certificateId.toString(), password);
                        keyStore.setKeyEntry(certificateId.toString(), pk, password, cp);
                    }
                } else {
                	EnterpriseClient.getLogger().warning("Certificate  '" + certificateId.toString() + "' not configured. This is only a problem if communicating via SSL");
                }

                return keyStore;
            } catch (ResultException ex) {
            	EnterpriseClient.getLogger().severe("CertificateID '" + certificateId.toString() + "' not configured.");
            	throw ex;
            } catch (Exception ex) {
            	EnterpriseClient.getLogger().severe(ResultException.addText("CertificateID '" + certificateId.toString() + "' not configured", ex));            	
            	throw new ResultException("CertificateID '" + certificateId.toString() + "' not configured", ex);
            }
     }
    
   // A self-signed leaf certificate means it has not been issued yet
   private static boolean isIssued(Certificate[] chain) {
       // The leaf is the first element. A null chain, such as one from a certificate-only alias,
       // fails here and becomes a "not configured" ResultException in the caller's generic catch.
       X509Certificate cert = (X509Certificate) chain[0];

       // Example: issuer CN=A and subject CN=A are equal, so the chain counts as not issued.
       return !cert.getIssuerDN().equals(cert.getSubjectDN());
   }
    
    /**
     * Returns true or throws, never false. The "not installed" exception is caught by the catch
     * below and wrapped as its cause.
     */
    public static boolean hasCertificate(Guid certificateId) throws ResultException {
        try {
            KeyStore clientKeyStore = getKeyStoreManager().getKeyStore();

            if (clientKeyStore.containsAlias(certificateId.toString())) {
                return true;
            } else {
                throw new ResultException(certificateId.toString() + " certificate not installed.", null);
            }

        } catch (Exception e) {
            throw new ResultException("Error opening the client keystore", e);
        }
    }

    /**
     * Constructor failures propagate and leave the field null, so a later call tries again.
     */
    private static synchronized CertificateManager getKeyStoreManager() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException {
        if (keyStoreManager == null) {
            keyStoreManager = new CertificateManager();
        }

        return keyStoreManager;
    }


    /**
     * The JDK calls this when a connection using the default Authenticator receives an
     * authentication challenge.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The proxy credentials answer the proxy's challenge alone, never a server's
        if (getRequestorType() != RequestorType.PROXY)
            return null;
        return new PasswordAuthentication(CurrentSettings.getProxyUsername(), CurrentSettings.getProxyPassword().toCharArray());
    }

    public final void storeUntrustedCertificate(X509Certificate[] chain, CertificateException error) throws CertificateException {
        /*
         * Received an untrusted certificate chain:
         * 
         * When allowed, store its root certificate in the trusted keystore unless it is already there
         */
    	
    	if (!allowUntrusted) {
    		// The original exception is rethrown unchanged, so the caller sees the real cause.
    		throw error;
    	}
    	
        try {
            CertificateManager man = getKeyStoreManager();
            // The last element is taken as the root, e.g. index 2 in a three-certificate chain.
            X509Certificate newCA = chain[chain.length - 1];

            KeyStore ks = man.getCaKeyStore();
            // Aliases are numbered from 1, and the scan stops at the first free number. With
            // entries 1 and 2 present, a new root is stored as 3.
            int i = 1;

            Certificate cert;
            while ((cert = ks.getCertificate("cyviFen:" + i)) != null) {
                if (cert.equals(newCA))
                {
                    // An identical root is already stored, so nothing is written.
                    return;
                } 
                
                i++;
            }

            ks.setCertificateEntry("cyviFen:" + i, newCA);
            // Persists the CA store through the manager so the added root is kept.
            man.saveCaKeyStore();

        } catch (Exception e) {
            // Any failure becomes a CertificateException that carries only the message, with no
            // cause chained.
            throw new CertificateException("Unable to save the untrusted certificate in the keystore:" + e.getMessage());
        }

    }

	/**
	 * Throws the given exception unchanged.
	 */
	public final void rethrow(CertificateException error) throws CertificateException {
		throw error;
	}
	
}
