/*
 * Abstract key/value settings store that adds optional encryption and indexed list views on top of
 * the raw accessors that subclasses supply. To encrypt a value, it takes the first 8 bytes of the
 * MD5 digest of the caller's key bytes as a DES key, then Base64-encodes the output and stores it
 * as a string. Cipher pairs are cached per key-byte content. Encryption and decryption failures
 * are traced and give null, or -1 for numbers. List prefixes each key with "[i]", so several
 * records with the same field names can share one store, and it scans the subclass's GetAll to
 * enumerate and clear them.
 */
package shared.MobileVoip;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class MobileSettings {
	protected String preferenceName;

	/**
	 * Stays null when MD5 is unavailable; the constructor only traces that case.
	 */
	private MessageDigest md5 = null;

	public MobileSettings(String preferenceName, Context context) {
		Debug.Trace(this, "MobileSettings created for " + preferenceName);

		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Debug.Trace(this, "Exception chaught: %s", e.toString());
		}

		this.preferenceName = preferenceName;
	}

	/**
	 * Wraps the key bytes so the cipher cache compares them by content, not by array identity.
	 */
	private class EncryptionKey {
		private byte[] barrKey;

		public EncryptionKey(byte[] barrKey) {
			this.barrKey = barrKey;
		}

		@Override
		public boolean equals(Object aThat) {
			// check for null and reference equality
			if (aThat == null)
				return false;

			if (this == aThat)
				return true;

			// type check and cast
			if (!(aThat instanceof EncryptionKey))
				return false;

			EncryptionKey that = (EncryptionKey) aThat;

			// field comparison
			return Arrays.equals(this.barrKey, that.barrKey);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(barrKey);
		}
	}

	private class Ciphers {
		public Cipher encrypt;
		public Cipher decrypt;
	}

	private Map<EncryptionKey, Ciphers> keyCiphers = new HashMap<EncryptionKey, Ciphers>();

	/**
	 * Returns the cached encrypt/decrypt pair for these key bytes or builds one. Setup failures
	 * return null and cache nothing, so the next call tries again.
	 */
	private Ciphers getCiphers(byte[] barrKey) {
		Ciphers ciphers = null;

		EncryptionKey encryptionKey = new EncryptionKey(barrKey);
		if (keyCiphers.containsKey(encryptionKey)) {
			ciphers = keyCiphers.get(encryptionKey);
		} else {
			try {
				ciphers = new Ciphers();

				SecretKey key64 = createDESKey(barrKey);
				// A bare "DES" transformation uses the provider's default mode and padding.
				ciphers.encrypt = Cipher.getInstance("DES");
				ciphers.encrypt.init(Cipher.ENCRYPT_MODE, key64);
				ciphers.decrypt = Cipher.getInstance("DES");
				ciphers.decrypt.init(Cipher.DECRYPT_MODE, key64);

				keyCiphers.put(encryptionKey, ciphers);
			} catch (NoSuchPaddingException e) {
				Debug.Trace(this, "Exception caught: %s", e.toString());
				ciphers = null;
			} catch (NoSuchAlgorithmException e) {
				Debug.Trace(this, "Exception caught: %s", e.toString());
				ciphers = null;
			} catch (InvalidKeyException e) {
				Debug.Trace(this, "Exception caught: %s", e.toString());
				ciphers = null;
			}
		}

		return ciphers;
	}

	private SecretKey createDESKey(byte[] barrKey) {
		// DES takes an 8-byte key and MD5 yields 16 bytes, so the key is the digest's first half;
		// key bytes of any length work.
		byte[] key56 = new byte[8];
		ByteBuffer.wrap(md5.digest(barrKey)).get(key56, 0, 8); // get the first
																// 8 bytes

		return new SecretKeySpec(key56, "DES");
	}

	/**
	 * UTF-8 encode, encrypt, then Base64. On failure the null result is passed on to Set
	 * unchanged.
	 */
	private String encrypt(byte[] barrKey, String text) {
		try {
			Ciphers ciphers = getCiphers(barrKey);
			if (ciphers != null) {
				byte[] utf8 = text.getBytes("UTF8"); // String to Byte

				byte[] enc = ciphers.encrypt.doFinal(utf8); // Encrypt
				return Base64.encodeBytes(enc);
			}
		} catch (BadPaddingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		} catch (IllegalBlockSizeException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		} catch (UnsupportedEncodingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}

		return null;
	}

	private String decrypt(byte[] barrKey, String text) {
		try {
			Ciphers ciphers = getCiphers(barrKey);
			if (ciphers != null) {
				// Reverses encrypt: Base64 decode, decrypt, then UTF-8 decode. Padding,
				// block-size, encoding and Base64 I/O errors are traced and give null.
				byte[] dec = Base64.decode(text);

				byte[] utf8 = ciphers.decrypt.doFinal(dec);
				return new String(utf8, "UTF8");
			}
		} catch (BadPaddingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		} catch (IllegalBlockSizeException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		} catch (UnsupportedEncodingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		} catch (IOException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}

		return null;
	}

	private String encryptNumber(byte[] barrKey, int iNumber) {
		return encrypt(barrKey, Integer.toString(iNumber));
	}

	/**
	 * -1 means failure, so a stored -1 reads back the same as a decryption error.
	 */
	private int decryptNumber(byte[] barrKey, String base64EncryptedNumber) {
		try {
			String value = decrypt(barrKey, base64EncryptedNumber);
			if (value != null)
				return Integer.parseInt(value);
			else
				Debug.Trace(this, "Decryption resulted in a null String");
		} catch (NumberFormatException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}

		return -1;
	}

	public abstract String GetString(String sKey, String defValue);

	public abstract int GetInt(String sKey, int defValue);

	public abstract void Set(String sKey, String sValue);

	public abstract void Set(String sKey, int iValue);

	public abstract void Remove(String key);

	public abstract Boolean Contains(String key);

	public abstract void Clear();
	
	/**
	 * A missing key reads as "" and is still passed to decrypt.
	 */
	public String GetString(byte[] barrKey, String key) {
		return decrypt(barrKey, GetString(key, ""));
	}

	public String GetString(String key) {
		return GetString(key, "");
	}

	/**
	 * Decodes the raw Base64 string to an int; failure gives -1, not a caller default.
	 */
	public int GetInt(byte[] barrKey, String key) {
		return decryptNumber(barrKey, GetString(key));
	}

	public int GetInt(String key) {
		return GetInt(key, 0);
	}

	public void Set(byte[] barrKey, String key, int value) {
		Set(key, encryptNumber(barrKey, value));
	}

	public void Set(byte[] barrKey, String key, String value) {
		Set(key, encrypt(barrKey, value));
	}

	/**
	 * Cursor over numbered records. The index starts at 0 and Next and Previous move it with no
	 * bounds check, so Previous at 0 produces keys like "[-1]name".
	 */
	public class List {
		private int i = 0;

		private MobileSettings mobileSettings;

		private List(MobileSettings mobileSettings) {
			this.mobileSettings = mobileSettings;
		}

		public void Next() {
			i++;
		}

		public void Previous() {
			i--;
		}

		public int GetIndex() {
			return i;
		}

		private String getListKey(String key) {
			// For example, i=2 and key "user" give "[2]user".
			return String.format("[%d]%s", i, key);
		}

		public Boolean Contains(String key) {
			return mobileSettings.Contains(getListKey(key));
		}

		public String GetString(byte[] barrKey, String key) {
			return mobileSettings.GetString(barrKey, getListKey(key));
		}

		public String GetString(String key) {
			return GetString(key, "");
		}

		public String GetString(String key, String def) {
			return mobileSettings.GetString(getListKey(key), def);
		}

		public int GetInt(byte[] barrKey, String key) {
			return mobileSettings.GetInt(barrKey, getListKey(key));
		}

		public int GetInt(String key) {
			return GetInt(key, 0);
		}

		public int GetInt(String key, int def) {
			return mobileSettings.GetInt(getListKey(key), def);
		}

		public void Set(byte[] barrKey, String key, int value) {
			mobileSettings.Set(barrKey, getListKey(key), value);
		}

		public void Set(byte[] barrKey, String key, String value) {
			mobileSettings.Set(barrKey, getListKey(key), value);
		}

		public void Set(String key, int value) {
			mobileSettings.Set(getListKey(key), value);
		}

		public void Set(String key, String value) {
			mobileSettings.Set(getListKey(key), value);
		}

		public void Remove(String key) {
			mobileSettings.Remove(getListKey(key));
		}

		public Map<String, ?> GetAll() {
			// The prefix match is literal, so for i=1 the prefix "[1]" does not match "[10]x",
			// whose third character is '0'.
			String indexPrefix = String.format("[%d]", i);
			Map<String, Object> result = new HashMap<String, Object>();
			for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
				if (entry.getKey().startsWith(indexPrefix)) {
					result.put(entry.getKey().substring(indexPrefix.length()), entry.getValue());
				}
			}

			return result;
		}

		/**
		 * Gathers "[n]"-prefixed entries for every index, not just the current one. ListKey
		 * defines no equals or hashCode, so each entry gets a distinct map key.
		 */
		public Map<ListKey, ?> GetTotalList()
		{
			Map<ListKey, Object> result = new HashMap<ListKey, Object>();
			for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet())
			{
				if (entry.getKey().startsWith("["))
				{
					// The search for ']' starts at position 2, so at least one character must sit
					// inside the brackets. For example, "[12]name" gives index 12 and key "name".
					// A non-numeric index makes parseInt throw.
					int endTag = entry.getKey().indexOf(']',2);
					if(endTag>1)
					{
						int ixd = Integer.parseInt(entry.getKey().substring(1,endTag));
						ListKey lk = new ListKey();
						lk.index = ixd;
						lk.Key = entry.getKey().substring(endTag+1);
						result.put(lk, entry.getValue());
					}
				}
			}
			return result;
		}

		public void Clear() {
			String indexPrefix = String.format("[%d]", i);
			// Keys are collected first and removed afterwards, so the store is not changed while
			// its GetAll map is being iterated.
			ArrayList<String> toBeDeleted = new ArrayList<String>();
			for (Iterator iterator = mobileSettings.GetAll().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, ?> entry = (Map.Entry) iterator.next();
				if (entry.getKey().startsWith(indexPrefix)) {
					toBeDeleted.add(entry.getKey());
				}
			}

			for (Iterator iterator = toBeDeleted.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				mobileSettings.Remove(key);

			}
		}
		
		public class ListKey
		{
			public int index;
			public String Key;
		}
	}

	/**
	 * Each call returns a new cursor at index 0.
	 */
	public List GetList() {
		return new List(this);
	}

	public abstract Map<String, ?> GetAll();
}
