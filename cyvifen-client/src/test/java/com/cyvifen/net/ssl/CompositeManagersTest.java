/*
 * Checks that CompositeTrustManager trusts a chain when at least one manager from its factory
 * accepts it, and refuses the chain when no manager does, when the factory has no managers, and
 * when there is no factory at all. It also checks that CompositeKeyManager over an empty key store
 * gives empty alias arrays. Trust managers are dynamic proxies and factories are anonymous
 * wrappers around a fixed array, so no key store or certificates are needed.
 */
package com.cyvifen.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** The key and trust managers that the client's TLS connections are made with. */
public class CompositeManagersTest {
	static final X509Certificate[] CHAIN = new X509Certificate[0];

	/**
	 * A refusing proxy throws from any method whose name starts with "check". getAcceptedIssuers
	 * returns the empty CHAIN, and every other method returns null, which serves as the result of
	 * the void check methods.
	 */
	static X509TrustManager manager(final boolean accepts) {
		return (X509TrustManager) Proxy.newProxyInstance(X509TrustManager.class.getClassLoader(), new Class[] { X509TrustManager.class },
				(proxy, method, arguments) -> {
					if (!accepts && method.getName().startsWith("check"))
						throw new CertificateException("refused");
					return method.getName().equals("getAcceptedIssuers") ? CHAIN : null;
				});
	}

	static TrustManagerFactory factory(final TrustManager... managers) {
		// TrustManagerFactory's constructor is protected, hence the trailing empty subclass body.
		// Both init methods ignore their arguments, and the factory always hands out the same
		// managers array.
		return new TrustManagerFactory(new TrustManagerFactorySpi() {
			protected void engineInit(KeyStore ks) {
			}

			protected void engineInit(ManagerFactoryParameters spec) {
			}

			protected TrustManager[] engineGetTrustManagers() {
				return managers;
			}
		}, null, "test") {
		};
	}

	/**
	 * fail throws an AssertionError, which these catch blocks do not catch, so a chain that is
	 * trusted fails the test, while the expected CertificateException is swallowed.
	 */
	static void assertRefused(CompositeTrustManager composite) {
		try {
			composite.checkServerTrusted(CHAIN, "RSA");
			fail("server chain trusted");
		} catch (CertificateException e) { // refused
		}
		try {
			composite.checkClientTrusted(CHAIN, "RSA");
			fail("client chain trusted");
		} catch (CertificateException e) { // refused
		}
	}

	@Test
	public void aChainIsTrustedWhenAnyManagerTrustsItAndOnlyThen() throws Exception {
		// A refusing manager placed ahead of an accepting one still ends in trust, so one refusal
		// does not end the search.
		CompositeTrustManager composite = new CompositeTrustManager(factory(manager(false), manager(true)));
		composite.checkServerTrusted(CHAIN, "RSA");
		composite.checkClientTrusted(CHAIN, "RSA");

		assertRefused(new CompositeTrustManager(factory(manager(false))));
		assertRefused(new CompositeTrustManager(factory()));
		assertRefused(new CompositeTrustManager(null));
	}

	@Test
	public void noAliasesGiveAnEmptyList() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Initialised with a null store and a null password; the composite must then return empty
		// arrays rather than null.
		kmf.init(null, null);
		assertEquals(0, new CompositeKeyManager(kmf).getClientAliases("RSA", null).length);
		assertEquals(0, new CompositeKeyManager(kmf).getServerAliases("RSA", null).length);
	}
}
