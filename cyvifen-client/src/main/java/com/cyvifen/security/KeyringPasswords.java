package com.cyvifen.security;

import com.cyvifen.enterprise.EnterpriseClient;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.HexConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** Derives passwords from the contents of a keyring file. */
public class KeyringPasswords {
	/** Contents of the keyring file. */
	transient ByteArrayOutputStream data;

	/**
	 * Loads the default keyring.  The value of CurrentSettings.DEFAULT_KEYRING_FILE is used for
	 * the filename.
	 */
	public KeyringPasswords() throws IOException {
		this(CurrentSettings.DEFAULT_KEYRING_FILE);
	}

	/**
	 * Loads the specified keyring file, if it exists.
	 * 
	 * @param keyring Keyring to load.
	 */
	public KeyringPasswords(File keyring) throws IOException {
		// Locking on the class makes keyring loads from all instances run one at a time.
		synchronized (KeyringPasswords.class) {
			if (keyring.exists()) {
				loadKeyring(keyring);
			}
		}
	}

	/**
	 * Reads the keyring file into the data field.
	 * 
	 * @param keyring Keyring file to load.
	 */
	private void loadKeyring(File keyring) throws IOException {
		FileInputStream fis = new FileInputStream(keyring);
		try {
			this.data = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int count;
			// Reads until end of stream. Each read appends only the count actually returned.
			while ((count = fis.read(buffer, 0, buffer.length)) != -1) {
				data.write(buffer, 0, count);
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * Derives the password string using keyring data sampled with a pseudorandom algorithm seeded with an alias value.
	 * 
	 * @param context The ID of the KeyStore that is being read or written; only used for logging.
	 * @param alias The ID of the certificate; its hex digits seed the sampling.
	 * @return A pseudorandom password derived from bytes in the keyring file, or an empty array if no keyring was loaded.
	 */
	public final char[] derivePassword(String context, String alias) throws UnsupportedEncodingException {
		char[] results;
		// With no keyring loaded, the password is empty.
		if ((this.data == null)) {
			results = new char[] {};
		} else {
			byte[] random = null;
			long seedValue = 0;
			// The alias must yield at least 16 bytes (32 hex digits), since bytes 0 to 15 are
			// read.
			byte[] seed = HexConverter.hexToBytes(HexConverter.stripNonHex(alias));
			for (int n = 0; n < 8; n++) {
				// Turns a negative byte into its unsigned value, for example -1 into 255 and -128
				// into 128.
				int first = seed[n] < 0 ? (~seed[n] ^ 255) : seed[n];
				int last = seed[15 - n] < 0 ? (~seed[15 - n] ^ 255) : seed[15 - n];
				int xor = first ^ last;
				// Byte n is XORed with byte 15-n and placed at byte 7-n of the seed, so the pair 0
				// and 15 fills the top byte (shift 56).
				long shifted = (long) xor << ((7 - n) * 8);
				seedValue |= shifted;
			}
			byte[] randomSeed = new byte[56];
			randomSeed[0] = (byte) (seedValue % 255);
			randomSeed[1] = (byte) ((seedValue * randomSeed[0]) % 255);
			for (int i = 2; i < 56; i++) {
				randomSeed[i] = (byte) ((randomSeed[i - 2] * randomSeed[i - 1]) % 255);
			}
			random = sampleKeyring(randomSeed);
			
			// log checksums of the derived password and the keyring
			char[] pw = new String(random).toCharArray();
			char[] pw2 = new String(random, 0, random.length, "UTF-8").toCharArray();
			EnterpriseClient
					.getLogger()
					.info(
							"Password stats: context=" + context + "; alias=" + alias + "; password1=" + checksumChars(pw) + "; password2=" + checksumChars(pw2) + "; keyring=" + checksumBytes(data.toByteArray()));

			// decode as UTF-8, the same on every runtime
			String str = new String(random, 0, random.length, "UTF-8");
			results = str.toCharArray();
		}
		return results;
		
	}

	/**
	 * Utility method computing the XOR of all characters in a char array.
	 * 
	 * @param m Character array input.
	 * @return XOR of the characters.
	 */
	public static int checksumChars(char[] m) {
		int n = 0;
		for (int i = 0; i < m.length; i++) {
			n = n ^ m[i];
		}
		return n;
	}

	/**
	 * Utility method computing the XOR of all bytes in a byte array, modulo 256.
	 * 
	 * @param m Byte array input.
	 * @return XOR of the bytes, modulo 256.
	 */
	public static int checksumBytes(byte[] m) {
		// Bytes are sign-extended, so the XOR stays in -128..127 and % 256 keeps its sign. For
		// example, {(byte) 0xFF} gives -1.
		int n = 0;
		for (int i = 0; i < m.length; i++) {
			n = n ^ m[i];
		}
		return n % 256;
	}

	/**
	 * Pseudo-randomly samples the keyring data for password characters using the provided seed data.
	 * 
	 * @param seed The 56 seed bytes generated when derivePassword is invoked.
	 * @return The pseudorandom password represented in byte form.
	 */
	private byte[] sampleKeyring(byte[] seed) {
		byte[] password = new byte[56];
		byte[] source = this.data.toByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(source);
		for (int i = 0; i < 56; i++) {
			// Each seed byte is read as an unsigned skip of 0 to 255. The byte read after the skip
			// moves the position one further.
			int skipDistance = seed[i] < 0 ? (~seed[i] ^ 255) : seed[i];
			int skipped;
			// A short skip wraps to the start and skips the rest. Example: in 100 bytes at
			// position 90, a skip of 30 skips 10, restarts, skips 20, then reads byte 20.
			if ((skipped = (int) bais.skip(skipDistance)) < skipDistance) {
				try {
					bais.close();
				} catch (Exception e) {
				}
				bais = new ByteArrayInputStream(source);
				bais.skip(skipDistance - skipped);
			}
			int character;
			// Reading past the end wraps to the first byte. On an empty keyring every password
			// byte becomes (byte) -1.
			if ((character = bais.read()) == -1) {
				try {
					bais.close();
				} catch (Exception e) {
				}
				bais = new ByteArrayInputStream(source);
				character = bais.read();
			}
			password[i] = (byte) character;
		}
		try {
			bais.close();
		} catch (Exception e) {
		}
		return password;
	}
}
