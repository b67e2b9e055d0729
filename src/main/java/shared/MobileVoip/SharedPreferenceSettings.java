/*
 * Persists integer and string settings in a private Android SharedPreferences file named by
 * preferenceName, as one MobileSettings implementation. Reads fall back to the caller's default
 * value, and each write, clear or removal is committed before the method returns.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferenceSettings extends MobileSettings {
	
	private SharedPreferences sharedPreferences;
	
	public SharedPreferenceSettings(String preferenceName, Context context) {
		super(preferenceName, context);
		
		// MODE_PRIVATE limits the file to this app, and instances built with the same name read
		// and write the same file.
		sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}

	@Override
	public Boolean Contains(String key) {
		return sharedPreferences.contains(key);
	}
	
	@Override
	public String GetString(String key, String def) {
		// A key stored with another type makes getString throw ClassCastException; that is logged
		// and the default is returned, and GetInt does the same.
		try {
			def = sharedPreferences.getString(key, def);
		} catch (ClassCastException ex) {
			Debug.Trace(this, "GetString - Key[%s] - %s", key, ex.getMessage());
		}
		return def;
	}

	@Override
	public int GetInt(String key, int def) {
		try {
			def = sharedPreferences.getInt(key, def);
		} catch (ClassCastException ex) {
			Debug.Trace(this, "GetInt - Key[%s] - %s", key, ex.getMessage());
		}
		return def;
	}

	@Override
	public void Set(String key, int value) {
		Debug.Trace(this, "(%s).Set - key=%s, value=%d\n", preferenceName, key, value);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is stored when Set returns; each Set, Clear
		// and Remove opens its own editor.
		editor.commit();		
	}
	@Override
	public void Set(String key, String value) {
		Debug.Trace(this, "(%s).Set - key=%s, value=%s\n", preferenceName, key, value);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();		
	}
	
	@Override
	public Map<String, ?> GetAll() {
		Map<String, ?> result = sharedPreferences.getAll();
		Debug.Trace(this, "(%s).GetAll - result=%s\n", preferenceName, result.toString());
		return result;
	}
	
	@Override
	public void Clear() {
		Debug.Trace(this, "(%s).Clear\n", preferenceName);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	@Override
	public void Remove(String key) {
		Debug.Trace(this, "(%s).Remove - key=%s\n", preferenceName, key);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}
}
