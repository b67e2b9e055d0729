/*
 * Implements the app's configuration storage over several named MobileSettings groups: account
 * credentials, proxy addresses, general settings, phone-specific settings and user overrides, plus
 * one cached group per well-known server. Most reads and writes take an encryption key, and an
 * empty key selects the plain overloads of MobileSettings. List-valued settings use a cursor:
 * values are set or read at the current position, then Next moves it on. The constructor also
 * builds an in-memory country table from CountryList, and the prefix and lookup methods read that
 * table. Device details such as version, language, proximity sensor and a unique number come from
 * Android services.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldebex.com.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public class AppConfigurationControl implements ConfigurationControl {

    private TelephonyManager telephonyManager = null;
    private String sDeviceUniqueNr = null;
	private Context mContext;
	private IConfigurationStorage.ApplicationType mApplicationType;
	private IConfigurationStorage.Platform mPlatform;
	private String mApplicationName;
	
	private MobileSettings settingsUserAccount;
	private MobileSettings settingsProxyAddresses;
	private MobileSettings settingsConfigGeneral;
	private MobileSettings settingsPhoneSpecific;
	private MobileSettings settingsPhoneUserOverride;
	
	/**
	 * Each server name gets its own settings group inside "MobileVoipWellKnowns", fetched through
	 * the factory's cache rather than created fresh like the fixed groups.
	 */
	private MobileSettings getWellKnownServerSetting(String server) {
		return MobileSettingFactory.GetCachedGroupSettings("MobileVoipWellKnowns", server, mContext);
	}
	
	/**
	 * Type codes expected in the types array of IConfigurationStorageStoreClientSettings.
	 */
	private final int TYPE_BOOLEAN = 0;
	private final int TYPE_INTEGER = 1;
	private final int TYPE_STRING = 2;
	
	public AppConfigurationControl(Context context, IConfigurationStorage.ApplicationType applicationType, IConfigurationStorage.Platform platform, String applicationName) {
		mContext = context;
		
		mApplicationType = applicationType;
		mPlatform = platform;
		mApplicationName = applicationName;

		settingsUserAccount = MobileSettingFactory.Create("MobileVoipAccount", mContext);
		settingsProxyAddresses = MobileSettingFactory.Create("MobileVoipProxies", mContext);
		settingsConfigGeneral = MobileSettingFactory.Create("MobileVoipVCCB", mContext);
		settingsPhoneSpecific = MobileSettingFactory.Create("PhoneSpecificSettings", mContext);
		settingsPhoneUserOverride = MobileSettingFactory.Create("PhoneUserOverrideSettings", mContext);
		
		// The three getters return arrays indexed in parallel, so names[i], isoCodes[i] and
		// prefixes[i] describe one country. If two entries share an ISO code, the later one
		// replaces the earlier in the map, but both stay in the list.
		mCountryList = new ArrayList<Country>();
		mIsoCountryMap = new HashMap<Object, Country>();
	    int numberOfCountries = CountryList.getInstance().GetCountryCount();
	    int[] isoCodes = CountryList.getInstance().GetCountryCodes();
	    String[] prefixes = CountryList.getInstance().GetCountryPrefixes();
	    String[] names = CountryList.getInstance().GetCountryNames();

	    for(int i = 0; i < numberOfCountries; i++) {
	        Country c = new Country(names[i], isoCodes[i], prefixes[i]);
	        mCountryList.add(c);
	        mIsoCountryMap.put(new Integer(isoCodes[i]),c);
	    }
	    
	    // Sorting uses Country's own ordering and happens once, so GetCountryList and
	    // hasAnyValidPrefix always see the sorted order.
	    Collections.sort(mCountryList);
	}

	/**
	 * These null initializers run before the constructor body, whatever their position in the
	 * source, so they never overwrite the objects the constructor builds.
	 */
	private List<Country> mCountryList = null;
    /**
     * Keys are boxed Integer ISO codes; lookups must also pass Integer values to hit.
     */
    private HashMap<Object,Country> mIsoCountryMap = null;
    private UserControl mUserControl;
    
	public void SetDependencies (UserControl userControl) {
		mUserControl = userControl;
	}

	@Override
	public int IConfigurationStorageGetMsTimestamp() {
		// The cast keeps only the low 32 bits of the epoch milliseconds, so the result wraps
		// around and can be negative.
		return (int) (new Date()).getTime();
	}

	@Override
	public String IConfigurationStorageGetAppLanguage() {
		return mContext.getResources().getString(R.string.ISOLanguageCode);
	}


	@Override
	public String IConfigurationStorageGetOsLanguage() {
		Locale current = mContext.getApplicationContext().getResources().getConfiguration().locale;
		// getISO3Language gives a three-letter language code such as "eng", not a country code.
		String countryCode = current.getISO3Language();
		return countryCode;
	}

	@Override
	public String IConfigurationStorageGetDeviceInfoProximitySensorName() {

		// Uses the application-wide context from MobileApplication.instance rather than mContext.
		// Returns "" when the device has no proximity sensor.
		SensorManager sensorManager = (SensorManager)MobileApplication.instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor sProximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if( sProximitySensor != null ) {
			return sProximitySensor.getName();
		}
		
		return "";
	}

	@SuppressWarnings("deprecation")
	@Override
	public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo) {
		cApplicationInfo.eApplicationType = mApplicationType;
		cApplicationInfo.ePlatform = mPlatform;
		cApplicationInfo.sApplicationName = mApplicationName;
		// Defaults of version 1.0 build 0 stay in place if the package lookup fails.
		cApplicationInfo.iBuild = 0;
		cApplicationInfo.iMinor = 0;
		cApplicationInfo.iMajor = 1;
		
		// Build from the package version code, then major/minor/build from the version name
		try {
			cApplicationInfo.iBuild = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			
			String sVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			// Dot-separated version name tokens fill major, minor and build in that order, and any
			// further tokens are ignored. For example "2.5.31" gives 2, 5, 31, overriding
			// versionCode as the build, while "3.1" sets 3 and 1 and keeps versionCode as the
			// build.
			StringTokenizer st = new StringTokenizer(sVersion, ".");
			int iCnt = 0;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				switch (iCnt) {
				case 0: 
					cApplicationInfo.iMajor = Integer.parseInt(token);
					break;
				case 1: 
					cApplicationInfo.iMinor = Integer.parseInt(token);
					break;
				case 2: 
					cApplicationInfo.iBuild = Integer.parseInt(token);
					break;
				default:
					break;
				}
				iCnt++;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) {
		// Returns whether the key exists; when it is absent, cSetting.sValue is left unchanged.
		// barrEncryptionKey must be non-null, as it is dereferenced for its length.
		boolean bReproCache = settingsConfigGeneral.Contains(cSetting.sKey);
		
		if (bReproCache) {
			if (barrEncryptionKey.length == 0) {
				cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
			} else {
				cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);
			}
		}
		
		return bReproCache;
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) 
	{
		Debug.Trace(this, "IConfigurationStorageSettingSet - cSetting.sKey=%s, cSetting.sValue=%s", cSetting.sKey, cSetting.sValue);
		
		if (barrEncryptionKey.length == 0) {
			settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
		} else {
			settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
		}
	}

	
	private String GenerateUUIDString()
	{
		return UUID.randomUUID().toString();
	}

	@Override
	public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr) {
	    // The result is cached in the field after the first success, so the source is chosen once
	    // per instance. The order is telephony device id, then a UUID already saved under "UUID"
	    // in the account group, then a freshly generated UUID that is saved for later runs.
	    if (sDeviceUniqueNr == null) {
	    	String deviceId = null;
	    	try
	    	{
	            if(telephonyManager == null)
	            {
	            	telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	            }

	            if (telephonyManager != null) {
	            	deviceId = telephonyManager.getDeviceId();
				}
	    	} catch (Throwable t) {
	    		Log.e("MobileVoip", "", t);
	    	}

	        if (deviceId != null) {
	        	sDeviceUniqueNr = deviceId;
	        } else {
	        	if (settingsUserAccount.Contains("UUID")) {
	        		sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
	        	} else {
	        		try {
	        			sDeviceUniqueNr = GenerateUUIDString();
	        			settingsUserAccount.Set("UUID", sDeviceUniqueNr);
	        		} catch (Throwable t) {
	        			Log.e("MobileVoip", "", t);
	        			// Only this path reports failure, when generating or persisting the new
	        			// UUID throws.
	        			return false;
	        		}
	        	}
	        }
	    }

		cUniqueNr.sNumber = sDeviceUniqueNr;
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
		return true;
	}

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount cAccount)
	{
		Debug.EnterFunction();
		try {

			
			// An account exists only if "usr" is stored, and a missing "pwd" yields an empty
			// password. Unlike the other methods, this one accepts a null key as well as an empty
			// one to mean plain storage.
			if (!settingsUserAccount.Contains("usr")) {
				return false;
			}
			
			cAccount.sPassword = "";

			if (barrEncryptionKey == null || barrEncryptionKey.length == 0) {
				
				cAccount.sUserName = settingsUserAccount.GetString("usr");

				// Password is not mandatory
				if (settingsUserAccount.Contains("pwd")) {
					cAccount.sPassword = settingsUserAccount.GetString("pwd");
				}
			} else {
				
				cAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");

				// Password is not mandatory
				if (settingsUserAccount.Contains("pwd")) {
					cAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
				}
			}
		} finally {
			Debug.ExitFunction();
		}
		
		return true;
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount cAccount) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "cAccount.sUserName=%s", cAccount.sUserName);

			// Both fields are always written, so a stored account always has a "pwd" entry after
			// this call.
			if (barrEncryptionKey.length == 0) {
				settingsUserAccount.Set("usr", cAccount.sUserName);
				settingsUserAccount.Set("pwd", cAccount.sPassword);
			} else {
				settingsUserAccount.Set(barrEncryptionKey, "usr", cAccount.sUserName);
				settingsUserAccount.Set(barrEncryptionKey, "pwd", cAccount.sPassword);
			}
		} finally {
			Debug.ExitFunction();
		}
		
		return true;
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<IConfigurationStorage.CProxyAddress> listProxyAddress) {
		Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray");

		MobileSettings.List listProxies = settingsProxyAddresses.GetList();

		// Reads entries from the cursor until it reaches a position missing any of the three keys.
		// Results are appended to the caller's list without clearing it first, and the method
		// always returns true, even when nothing was read.
		while (listProxies.Contains("prt") &&
			   listProxies.Contains("ip") &&
			   listProxies.Contains("ssl")) {
			
			IConfigurationStorage.CProxyAddress pA = new IConfigurationStorage.CProxyAddress();

			if (barrEncryptionKey.length == 0) {
				pA.iPortNr = listProxies.GetInt("prt");
				pA.sIpAddress = listProxies.GetString("ip");
				pA.sSslServiceName = listProxies.GetString("ssl");
			} else {
				pA.iPortNr = listProxies.GetInt(barrEncryptionKey, "prt");
				pA.sIpAddress = listProxies.GetString(barrEncryptionKey, "ip");
				pA.sSslServiceName = listProxies.GetString(barrEncryptionKey, "ssl");
			}
			
			listProxyAddress.add(pA);
			listProxies.Next();
		}
		
		return true;
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, IConfigurationStorage.CProxyAddress[] acProxyAddress) {
		Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray");
		MobileSettings.List listProxies = settingsProxyAddresses.GetList();
		// Clearing first replaces the previous set entirely; an empty array leaves no proxies
		// stored. Each entry is written at the cursor and then Next advances it, matching the read
		// loop above.
		listProxies.Clear();

		for (IConfigurationStorage.CProxyAddress proxy : acProxyAddress) {
			
			if (barrEncryptionKey.length == 0) {
				listProxies.Set("prt", proxy.iPortNr);
				listProxies.Set("ip", proxy.sIpAddress);
				listProxies.Set("ssl", proxy.sSslServiceName);
			} else {
				listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
				listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
				listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
			}
			
			listProxies.Next();
		}
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<IConfigurationStorage.CWellKnownAddress> listWellKnownAddress) {

		Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");
		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
		
		// The same cursor pattern as the proxy list, but entries need only "prt" and "ip".
		while (listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip")) {
			
			IConfigurationStorage.CWellKnownAddress pA = new IConfigurationStorage.CWellKnownAddress();

			if (barrEncryptionKey.length == 0) {
				pA.iPortNr = listWellKnowns.GetInt("prt");
				pA.sIpAddress = listWellKnowns.GetString("ip");
			} else {
				pA.iPortNr = listWellKnowns.GetInt(barrEncryptionKey, "prt");
				pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
			}
			
			listWellKnownAddress.add(pA);
			listWellKnowns.Next();
		}
		
		return true;
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, IConfigurationStorage.CWellKnownAddress[] acWellKnownAddress) {
		Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");
		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
		
		// Replaces the stored addresses for this one server only; other servers' groups are
		// untouched.
		listWellKnowns.Clear();

		for (IConfigurationStorage.CWellKnownAddress proxy : acWellKnownAddress) {
			
			if (barrEncryptionKey.length == 0) {
				listWellKnowns.Set("prt", proxy.iPortNr);
				listWellKnowns.Set("ip", proxy.sIpAddress);
			} else {
				listWellKnowns.Set(barrEncryptionKey, "prt", proxy.iPortNr);
				listWellKnowns.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
			}
			
			listWellKnowns.Next();
		}
	}
	
	@Override
	public void IConfigurationStorageStoreClientSettings(String[] keys, int[] types, String[] values)
	{
		Debug.EnterFunction();
		try {
	        if(settingsPhoneSpecific != null)
			{  
				// keys, types and values are parallel arrays, and types and values must be at
				// least as long as keys. Booleans are stored as 1 or 0 ints.
				for (int i = 0; i < keys.length; i++)    
				{
					try
					{	
	                    switch (types[i]) {
	                        case TYPE_BOOLEAN:
	                        	settingsPhoneSpecific.Set(keys[i], Boolean.parseBoolean(values[i]) ? 1 : 0);
	                            break;
	                        case TYPE_INTEGER:
	                        	settingsPhoneSpecific.Set(keys[i], Integer.parseInt(values[i]));
	                            break;
	                        case TYPE_STRING:
	                        	settingsPhoneSpecific.Set(keys[i], values[i]);
	                            break;
	                        default:
	    						Debug.Trace(this, "Could not determine type for setting: %s (Value %s)", keys[i], values[i]);
	                            break;
	                    }
                    }catch (Exception e) {
    					Debug.Trace(this, "Could not convert type for setting: %s (Value %s)", keys[i], values[i]);
                    }
				}
	        }
            
		} finally {
			Debug.ExitFunction();
		}
	}
	
	@Override
	public Map<String, ?> GetAllSettingsPhoneSpecific() {
		return (settingsPhoneSpecific != null) ?  settingsPhoneSpecific.GetAll() : null;
	}
	
	@Override
	public int GetSettingsPhoneSpecific(String key, int defValue) {
		return (settingsPhoneSpecific != null) ?  settingsPhoneSpecific.GetInt(key, defValue) : defValue;
	}
	
	@Override
	public String GetSettingsPhoneSpecific(String key, String defValue) {
		
		if (settingsPhoneSpecific != null) {
			// A null from GetString is treated as absent, and the caller's default is returned.
			String value = settingsPhoneSpecific.GetString(key);
			if (value != null) {
				defValue = value;
			}
		}
		
		return defValue;
	}
	
	@Override
	public void SetSettingsPhoneSpecific(String key, String value) {
		Debug.EnterFunction();
		try {
			if (settingsPhoneSpecific != null) {
				Debug.Trace("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
				settingsPhoneSpecific.Set(key, value);
			}
		} finally {
			Debug.ExitFunction();
		}
	}
	
	@Override
	public void SetSettingsPhoneSpecific(String key, int value) {
		Debug.EnterFunction();
		try {
			if (settingsPhoneSpecific != null) {
				Debug.Trace("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
				settingsPhoneSpecific.Set(key, value);
			}
		} finally {
			Debug.ExitFunction();
		}
	}

	@Override
	public Map<String, ?> GetAllSettingsPhoneUserOverride() {
		return (settingsPhoneUserOverride != null) ?  settingsPhoneUserOverride.GetAll() : null;
	}

	@Override
	public int GetSettingsPhoneUserOverride(String key, int defValue) {
		return (settingsPhoneUserOverride != null) ?  settingsPhoneUserOverride.GetInt(key, defValue) : defValue;
	}
	
	@Override
	public String GetSettingsPhoneUserOverride(String key, String defValue) {
		if (settingsPhoneUserOverride != null) {
			String value = settingsPhoneUserOverride.GetString(key);
			if (value != null) {
				defValue = value;
			}
		}
		
		return defValue;
	}
	
	@Override
	public void SetSettingsPhoneUserOverride(String key, int value){
		// Unlike the phone-specific setters, these override setters do no tracing.
		if (settingsPhoneUserOverride != null) {
			settingsPhoneUserOverride.Set(key, value);
			
		}
	}
	
	@Override
	public void SetSettingsPhoneUserOverride(String key, String value){
		if (settingsPhoneUserOverride != null) {
			settingsPhoneUserOverride.Set(key, value);
		}
	}

	@Override
	public void SetGeneralSetting(String key, String value) {
		if (settingsConfigGeneral != null) {
			settingsConfigGeneral.Set(key, value);
		}
	}
	
	@Override
	public String GetGeneralSetting(String key, String defValue) {
		if (settingsConfigGeneral != null) {
			String value = settingsConfigGeneral.GetString(key);
			if (value != null) {
				defValue = value;
			}
		}
		return defValue;
	}

	@Override
	public int GetGeneralSetting(String key, int defValue) {
		return (settingsConfigGeneral != null) ?  settingsConfigGeneral.GetInt(key, defValue) : defValue;
	}

	@Override
	public void SetGeneralSetting(String key, boolean value) {
		if (settingsConfigGeneral != null)
			settingsConfigGeneral.Set(key, value ? 1 : 0);
	}

	@Override
	public void SetGeneralSetting(String key, int value) {
		if (settingsConfigGeneral != null)
			settingsConfigGeneral.Set(key, value);
	}

	@Override
	public boolean GetGeneralSetting(String key, boolean defValue) {
		if (settingsConfigGeneral != null)
		{
			// -1 marks a missing key and keeps defValue. Any stored int other than 1 reads as
			// false, so 0 gives false, 1 gives true and 5 also gives false.
			final int i = settingsConfigGeneral.GetInt(key, -1);
			if (i != -1) defValue = (i == 1);
		}
		return defValue;
	}

	@Override
	public void SetSettingScydoOnly(boolean onlyScydo) {
		SetGeneralSetting(SETTING_SCYDO_ONLY, onlyScydo);
	}

	@Override
	public boolean GetSettingScydoOnly() {
		return GetGeneralSetting(SETTING_SCYDO_ONLY, false);
	}
	
	private final static String SETTING_SCYDO_ONLY = "ScydoOnly";
	
    @Override
    synchronized public List<Country> GetCountryList() {
        // Returns the list held by this object itself, not a new list.
        return mCountryList;
    }

    @Override
    public int GetIsoCode(String countryIsoLetters) {
    	// Converts letters to a numeric ISO code through Localization, and the result is used as
    	// the map key in the lookups below.
    	return Localization.getInstance().TwoCharCodeToIso(countryIsoLetters);
    }

    @Override
    public String GetPrefix(String isoCountryLetters) {
        return GetPrefix(GetIsoCode(isoCountryLetters));
    }

    @Override
    public String GetPrefix(int isoCode) {
   		Country country = mIsoCountryMap.get(new Integer(isoCode));
   		// Known codes get a leading "+" before the stored prefix, while an unknown code yields "".
   		return (country != null) ? "+" + country.Prefix : "";
    }
    
    @Override
    public Country GetCountry(int isoCode) {
        return mIsoCountryMap.get(new Integer(isoCode));
    }

    @Override
    public Country GetCountry(String isoCountryLetters) {
        int code = GetIsoCode(isoCountryLetters);
        return mIsoCountryMap.get(new Integer(code));
    }

    boolean hasValidPrefix(String phoneNumber, int isoCode) {
        
    	// An unknown isoCode makes GetPrefix return "", and every string starts with "", so this
    	// returns true in that case.
    	if (phoneNumber.startsWith(GetPrefix(isoCode))) {
			return true;
		}

        return false;
    }

    boolean hasAnyValidPrefix(String phoneNumber) {
        // Scans countries in sorted order and stops at the first whose "+"-prefixed code begins
        // the number.
        for (Country c : mCountryList) {
            if (phoneNumber.startsWith("+" + c.Prefix)) {
                return true;
            }
        }
        return false;
    }
	@Override
	public String GetHelloName() {
		return mContext.getResources().getString(R.string.hello);
	}
}
