/*
 * Key-value settings held in memory in mValues and mirrored to a file in the app's files
 * directory. The constructor loads the file once, and each change updates the map and rewrites the
 * whole file through AtomicFile, so reads never touch the disk. The file is a random IV followed
 * by the AES/CBC encryption of a Properties text in which each value carries a one-letter type
 * prefix. All access is synchronized on the instance, which keeps map and file in step.
 */
package shared.MobileVoip;

import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings kept in a private file, AES-encrypted with a key derived from the package name and the ANDROID_ID
 */
public class EncryptedFileSettings extends MobileSettings
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES block size; the IV is stored as the first 16 bytes of the file.
	 */
	private static final int IV_LENGTH = 16;

	private final AtomicFile mFile;
	private final SecretKeySpec mKey;
	/**
	 * Holds only Integer and String values, the two types the file format can tell apart.
	 */
	private final HashMap<String, Object> mValues = new HashMap<String, Object>();

	public EncryptedFileSettings(String preferenceName, Context context)
	{
		super(preferenceName, context);

		mFile = new AtomicFile(new File(context.getFilesDir(), preferenceName + ".settings"));
		mKey = createKey(context);
		load();
	}

	private SecretKeySpec createKey(Context context)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + androidId).getBytes("UTF-8"));
			// The first 16 bytes of the SHA-256 digest form a 128-bit AES key; the same package
			// name and ANDROID_ID give the same key, which load needs to read what save wrote.
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		}
		catch (Exception e)
		{
			// Turns any failure into an unchecked exception, so the constructor fails.
			throw new IllegalStateException(e);
		}
	}

	private synchronized void load()
	{
		mValues.clear();
		// No file yet: the settings start empty.
		if (!mFile.getBaseFile().exists())
			return;
		try
		{
			byte[] data = mFile.readFully();
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Takes the IV from the first 16 bytes and decrypts the rest.
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH)));
			for (String key : properties.stringPropertyNames())
			{
				// the first character tells the type: i = Integer, s = String
				String value = properties.getProperty(key);
				// Example: "i42" becomes Integer 42 and "shello" becomes "hello"; any prefix other
				// than i is read as a String.
				mValues.put(key, value.startsWith("i") ? (Object)Integer.valueOf(value.substring(1)) : value.substring(1));
			}
		}
		catch (Exception e)
		{
			Debug.Trace(this, "(%s).load - %s", preferenceName, e.toString());
			// A file that can't be read or decrypted, or holds a bad number, leaves the settings
			// empty rather than half loaded; the file stays as it is until the next save
			// overwrites it.
			mValues.clear();
		}
	}

	private synchronized void save()
	{
		FileOutputStream stream = null;
		try
		{
			Properties properties = new Properties();
			for (Map.Entry<String, Object> entry : mValues.entrySet())
				properties.setProperty(entry.getKey(), (entry.getValue() instanceof Integer ? "i" : "s") + entry.getValue());
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			properties.store(plain, null);

			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on every save, written in front of the ciphertext.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.toByteArray());

			stream = mFile.startWrite();
			stream.write(iv);
			stream.write(encrypted);
			// The old file is replaced only now; on failure, failWrite below discards the partial
			// write and leaves the previous file.
			mFile.finishWrite(stream);
		}
		catch (Exception e)
		{
			Debug.Trace(this, "(%s).save - %s", preferenceName, e.toString());
			if (stream != null)
				mFile.failWrite(stream);
		}
	}

	@Override
	public synchronized Boolean Contains(String key)
	{
		return mValues.containsKey(key);
	}

	@Override
	public synchronized String GetString(String key, String def)
	{
		Object value = mValues.get(key);
		// A value of the other type is reported and treated as missing.
		if (value instanceof String)
			return (String)value;
		if (value != null)
			Debug.Trace(this, "GetString - Key[%s] - not a String", key);
		return def;
	}

	@Override
	public synchronized int GetInt(String key, int def)
	{
		Object value = mValues.get(key);
		if (value instanceof Integer)
			return (Integer)value;
		if (value != null)
			Debug.Trace(this, "GetInt - Key[%s] - not an Integer", key);
		return def;
	}

	@Override
	public synchronized void Set(String key, int value)
	{
		Debug.Trace(this, "(%s).Set - key=%s\n", preferenceName, key);
		mValues.put(key, value);
		// Saved at once: every change rewrites the whole file.
		save();
	}

	@Override
	public synchronized void Set(String key, String value)
	{
		Debug.Trace(this, "(%s).Set - key=%s\n", preferenceName, key);
		// as SharedPreferences.Editor.putString: null removes the key
		if (value == null)
			mValues.remove(key);
		else
			mValues.put(key, value);
		save();
	}

	@Override
	public synchronized Map<String, ?> GetAll()
	{
		// A copy, so callers can't change the map behind the lock.
		Map<String, Object> result = new HashMap<String, Object>(mValues);
		Debug.Trace(this, "(%s).GetAll - count=%d\n", preferenceName, result.size());
		return result;
	}

	@Override
	public synchronized void Clear()
	{
		Debug.Trace(this, "(%s).Clear\n", preferenceName);
		mValues.clear();
		save();
	}

	@Override
	public synchronized void Remove(String key)
	{
		Debug.Trace(this, "(%s).Remove - key=%s\n", preferenceName, key);
		mValues.remove(key);
		save();
	}
}
