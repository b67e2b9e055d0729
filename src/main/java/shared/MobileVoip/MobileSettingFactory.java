/*
 * Chooses the settings backend and caches one settings object per group and preference pair.
 * Create returns an encrypted-file store when the DeviceDefault check returns true, and a
 * shared-preferences store otherwise. The cache is static, so it lasts for the process.
 */
package shared.MobileVoip;

import android.content.Context;

import java.util.HashMap;

import shared.Media.DeviceDefault;

public class MobileSettingFactory {
	private static HashMap<String, MobileSettings> groupSettings = new HashMap<String, MobileSettings>();

	public static MobileSettings Create(String preferenceName, Context context) {
		return DeviceDefault.useSpecialSamsungAudioManagerFix()
				? new EncryptedFileSettings(preferenceName, context)
				: new SharedPreferenceSettings(preferenceName, context);
	}

	public static MobileSettings GetCachedGroupSettings(String groupName, String preferenceName, Context context) {
		// Both names are lower-cased and joined without a separator, so group "ab" with preference
		// "c" and group "a" with preference "bc" both give "abc" and share one store.
		String lcGroupName = groupName.toLowerCase() + preferenceName.toLowerCase();
		if (!groupSettings.containsKey(lcGroupName))
			groupSettings.put(lcGroupName, MobileSettingFactory.Create("Group" + lcGroupName, context));
		return groupSettings.get(lcGroupName);
	}
}
