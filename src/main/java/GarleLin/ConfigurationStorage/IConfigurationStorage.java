/*
 * Declares what a host platform must supply so shared code can load and store settings, user
 * accounts and proxy or well-known server address lists, and read device, language and application
 * details plus a millisecond clock. Most methods take an instance URI as raw bytes alongside the
 * data. Results come back by filling caller-supplied objects, arrays or lists marked OUT, with a
 * boolean result on most of the loaders.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

public interface IConfigurationStorage {
	/**
	 * Each constant carries a fixed numeric id read through getId; the ordinal is not used, so a
	 * new constant needs its own explicit id rather than relying on its position.
	 */
	public static enum Platform
	{
		platformUnknown(0),
		platformWindowsDesktop(1),
		platformiOS(2),
		platformAndroid(3),
		platformSymbian(4),
		platformBlackBerry(5),
		platformWP7(6),
		platformVoipClientMac(7),
		platformWindowsMobile(8);

		private final int id;
		private Platform(int id) { this.id = id; }
		public int getId() { return id; }
	}

	public static enum ApplicationType
	{
		MobileVoip(1),
		Scydo(2),
		SoftDialer(3),
		SipGo(4),
		YourDialer(5),
		MobiCalls(6),
		/**
		 * Ids are not contiguous: this test variant uses 100, so mapping must go through getId,
		 * not ordinal().
		 */
		ScydoTest(100);

		private final int id;
		private ApplicationType(int id) { this.id = id; }
		public int getId() { return id; }
	};

		public static class CProxyAddress {
			public String sIpAddress;
			public int iPortNr;
			public String sSslServiceName;
		}

		public static class CApplicationInfo {
			public ApplicationType eApplicationType;
			public Platform ePlatform;
			public int iMajor;
			public int iMinor;
			public int iBuild;
			public String sApplicationName;

			@Override
			public String toString() {
				// Calls toString on both enum fields, so eApplicationType and ePlatform must be
				// set before formatting or a NullPointerException is thrown; a null
				// sApplicationName simply prints as null.
				return String.format("eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationName{%s}",
						eApplicationType.toString(), ePlatform.toString(), iMajor, iMinor, iBuild, sApplicationName);
			}
		}

		public static class CSetting {
			public String sKey;
			public String sValue;
		}

		public static class CWellKnownAddress {
			public String sIpAddress;
			public int iPortNr;
		}

		public static class CUniqueNr {
			public String sNumber;
		}

		public static class CAccount {
			public String sUserName;
			public String sPassword;
		}

		boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] byteInstanceUri, List<CProxyAddress> /*OUT*/ sIpAddress);

		// return running time of this device in  milli seconds
		int IConfigurationStorageGetMsTimestamp();
		 
		boolean IConfigurationStorageGetUserAccount(byte[] byteInstanceUri, CAccount /*OUT*/ cUserAccount);

		boolean IConfigurationStorageStoreUserAccount(byte[] byteInstanceUri, CAccount cUserAccount);

		void IConfigurationStorageStoreProxyIpAddressArray(byte[] byteInstanceUri, CProxyAddress sIpAddress[]);
		
		boolean IConfigurationStorageSettingGet(byte[] byteInstanceUri, CSetting /*OUT*/ cUserSetting);
		
		void IConfigurationStorageSettingSet(byte[] byteInstanceUri, CSetting cUserSetting);

		boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] byteInstanceUri, String /*OUT*/ sOptionalParameterValue, List<CWellKnownAddress> /*OUT*/ sIpAddress);

		void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] byteInstanceUri, String sOptionalParameterValue, CWellKnownAddress sIpAddress[]);
		
		boolean IConfigurationStorageGetUniqueNr(CUniqueNr /*OUT*/ cUniqueNr);
		
		void IConfigurationStorageStoreClientSettings(String[] srcKeys, int[] iDefaultInt, String[] sDefaultString);
		
		void IConfigurationStorageGetApplicationInfo(CApplicationInfo /*OUT*/ cApplicationInfo);
		
		String IConfigurationStorageGetOsLanguage();
		String IConfigurationStorageGetAppLanguage();

		String IConfigurationStorageGetDeviceInfoProximitySensorName();
}
