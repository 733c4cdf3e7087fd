/*
 * Keeps a KeyStore in step with a file on disk. The constructor loads the file if it exists, and
 * otherwise creates an empty store and writes it out. getKeyStore reloads whenever the file's
 * modification time differs from the one recorded after the last load or save, and save writes the
 * store back with the same password. All methods that touch the state are synchronized on the
 * instance.
 */
package com.cyvifen.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public final class KeyStoreFile {
	File file = null;
	/**
	 * The same array is used for both loading and storing.
	 */
	transient char[] password = null;
	String type = null;
	/**
	 * Zero until the first load or save. Saving updates it too, so a write made by this object
	 * does not cause a reload.
	 */
	long lastModified = 0;
	KeyStore keyStore = null;

	public KeyStoreFile(File file, char[] password, String type) throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException {
		this.file = file;
		this.password = password;
		this.type = type;
		if (file.exists()) {
			loadKeyStore();
		} else {
			initialize();
		}
	}

	public final char[] getPassword() {
		return password;
	}

	private synchronized void initialize() throws KeyStoreException, FileNotFoundException, IOException, CertificateException, NoSuchAlgorithmException {
		if (!file.exists()) {
			// The canonical path gives a plain relative file name a parent directory to create.
			File dir = file.getCanonicalFile().getParentFile();
			dir.mkdirs();			
			keyStore = KeyStore.getInstance(type);
			// Loading from a null stream initializes an empty store, which store() requires before
			// it can write.
			keyStore.load(null, null);
			save();
		} else {
			loadKeyStore();
		}
	}

	private synchronized void loadKeyStore() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException {
		if (keyStore == null) {
			keyStore = KeyStore.getInstance(type);
		}
		FileInputStream fin = new FileInputStream(file);
		try {
			keyStore.load(fin, password);
		} finally {
			fin.close();
		}
		lastModified = file.lastModified();
	}

	public synchronized final KeyStore getKeyStore() throws KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException {
		if ((keyStore == null) || (lastModified != file.lastModified())) {
			loadKeyStore();
		}
		return keyStore;
	}

	public synchronized final void save() throws FileNotFoundException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
		if (!file.exists())
			file.createNewFile();
		// Fills keyStore from the file, which exists at this point.
		if (keyStore == null)
			getKeyStore();
		FileOutputStream fout = new FileOutputStream(file);
		try {
			keyStore.store(fout, password);
		} finally {
			fout.close();
		}
		lastModified = file.lastModified();
	}
}
