/*
 * Presents the X509KeyManagers of one KeyManagerFactory as a single key manager, asking the
 * factory for its managers again on every call rather than caching them. The alias-listing methods
 * merge every manager's answers into one array, while the choose, certificate-chain and
 * private-key methods return the first non-null answer in the factory's manager order. The
 * factory's non-X509 managers are skipped.
 */
package com.cyvifen.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/** Key manager that delegates to all X509KeyManagers of a KeyManagerFactory. */
public final class CompositeKeyManager implements X509KeyManager {
	/**
	 * May be null, in which case the listing methods return empty arrays and the lookup methods
	 * return null.
	 */
	KeyManagerFactory kmf = null;

	public CompositeKeyManager(KeyManagerFactory kmf) {
		this.kmf = kmf;
	}

	/**
	 * Works in two passes: the first totals the managers' alias counts to size the array, the
	 * second copies the aliases in factory order. For example, managers returning ["a","b"], null
	 * and ["c"] give count 3 and the result ["a","b","c"]. Duplicates across managers are kept.
	 */
	public final String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] aliases = null;
		int count = 0;
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						// A manager with no matching alias returns null.
						String[] s = ((X509KeyManager) kms[i]).getClientAliases(keyType, issuers);
						if (s != null) {
							count += s.length;
						}
					}
				}
			}
		}
		// A zero count still yields an empty array rather than null.
		aliases = new String[count];
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				int m = 0;
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						X509KeyManager km = (X509KeyManager) kms[i];
						String[] s = km.getClientAliases(keyType, issuers);
						// The index m runs across all managers, so each manager's aliases follow
						// directly after the previous manager's.
						for (int n = 0; s != null && n < s.length; n++, m++) {
							aliases[m] = s[n];
						}
					}
				}
			}
		}
		return aliases;
	}

	/**
	 * Returns the first alias any manager picks, so an earlier manager in the factory's list takes
	 * precedence over later ones.
	 */
	public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						X509KeyManager km = (X509KeyManager) kms[i];
						String alias = km.chooseClientAlias(keyTypes, issuers, socket);
						if (alias != null) {
							return alias;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same count-then-copy merge as getClientAliases, but over server aliases.
	 */
	public final String[] getServerAliases(String keyType, Principal[] issuers) {
		String[] aliases = null;
		int count = 0;
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						// A manager with no matching alias returns null.
						String[] s = ((X509KeyManager) kms[i]).getServerAliases(keyType, issuers);
						if (s != null) {
							count += s.length;
						}
					}
				}
			}
		}
		aliases = new String[count];
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				int m = 0;
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						X509KeyManager km = (X509KeyManager) kms[i];
						String[] s = km.getServerAliases(keyType, issuers);
						for (int n = 0; s != null && n < s.length; n++, m++) {
							aliases[m] = s[n];
						}
					}
				}
			}
		}
		return aliases;
	}

	public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						X509KeyManager km = (X509KeyManager) kms[i];
						String alias = km.chooseServerAlias(keyType, issuers, socket);
						if (alias != null) {
							return alias;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * When two managers know the same alias, the chain comes from the earlier one. getPrivateKey
	 * uses the same order, so chain and key for an alias come from the same manager when that
	 * manager answers both.
	 */
	public final X509Certificate[] getCertificateChain(String alias) {
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			if (kms != null) {
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						X509KeyManager km = (X509KeyManager) kms[i];
						X509Certificate[] chain = km.getCertificateChain(alias);
						if (chain != null) {
							return chain;
						}
					}
				}
			}
		}
		return null;
	}

	public final PrivateKey getPrivateKey(String alias) {
		if (kmf != null) {
			KeyManager[] kms = kmf.getKeyManagers();
			for (int i = 0; i < kms.length; i++) {
				if (kms[i] instanceof X509KeyManager) {
					X509KeyManager km = (X509KeyManager) kms[i];
					PrivateKey key = km.getPrivateKey(alias);
					if (key != null) {
						return key;
					}
				}
			}
		}
		return null;
	}
}
