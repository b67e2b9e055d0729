/*
 * Stand-in for the native voice engine libGarleLin: its country table, every region that libphonenumber knows with
 * its calling code, named by the JDK's Locale data and numbered by its ISO 3166 numeric code.
 */
package libgarlelin;

import android.icu.util.Region;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

@Implements(value = CountryList.class, isInAndroidSdk = false)
public class ShadowCountryList
{
	private static final List<String> mRegions = new ArrayList<String>();

	static synchronized List<String> Regions()
	{
		if (mRegions.isEmpty())
		{
			for (String sRegion : PhoneNumberUtil.getInstance().getSupportedRegions())
			{
				if (Code(sRegion) > 0)
				{
					mRegions.add(sRegion);
				}
			}
		}
		return mRegions;
	}

	static int Code(String sRegion)
	{
		try
		{
			return Region.getInstance(sRegion).getNumericCode();
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	@Implementation
	protected int GetCountryCount()
	{
		return Regions().size();
	}

	@Implementation
	protected int[] GetCountryCodes()
	{
		int[] aiCodes = new int[Regions().size()];
		for (int i = 0; i < aiCodes.length; i++)
		{
			aiCodes[i] = Code(Regions().get(i));
		}
		return aiCodes;
	}

	@Implementation
	protected String[] GetCountryPrefixes()
	{
		String[] asPrefixes = new String[Regions().size()];
		for (int i = 0; i < asPrefixes.length; i++)
		{
			asPrefixes[i] = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Regions().get(i)));
		}
		return asPrefixes;
	}

	@Implementation
	protected String[] GetCountryNames()
	{
		String[] asNames = new String[Regions().size()];
		for (int i = 0; i < asNames.length; i++)
		{
			asNames[i] = new Locale("", Regions().get(i)).getDisplayCountry(Locale.ENGLISH);
		}
		return asNames;
	}

	@Implements(value = Localization.class, isInAndroidSdk = false)
	public static class ShadowLocalization
	{
		@Implementation
		protected int TwoCharCodeToIso(String twoCharCode)
		{
			return twoCharCode != null && Regions().contains(twoCharCode.toUpperCase(Locale.ROOT)) ? Code(twoCharCode.toUpperCase(Locale.ROOT)) : -1;
		}
	}
}
