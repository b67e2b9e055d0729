/*
 * Declares settings access at three scopes (phone user override, phone specific and general), each
 * read with a caller-supplied default. It also declares country lookups by name, ISO code and
 * phone number. Country is a plain value holder that sorts and prints by its name.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.util.List;
import java.util.Map;

public interface ConfigurationControl extends IConfigurationStorage 
{
    /**
     * compareTo uses the case-sensitive String.compareTo on Name, so "Belgium" sorts before
     * "austria" because 'B' (66) precedes 'a' (97); Name must be non-null on both sides, which the
     * no-argument constructor does not ensure.
     */
    public class Country implements Comparable<Country>
    {
    	public String Name;
    	public int Iso;
    	public String Prefix;
    	
    	public Country () {}
    	public Country (String name, int iso, String prefix) {Name = name; Iso = iso; Prefix = prefix;}
    	
    	@Override
    	public String toString() {return Name;}
    	@Override
    	public int compareTo(Country arg0) {return Name.compareTo(arg0.Name);}
    }

    public void SetSettingsPhoneUserOverride ( String key, String value );
    public void SetSettingsPhoneSpecific ( String key, String value );
    public void SetSettingsPhoneUserOverride ( String key, int value );
    public void SetSettingsPhoneSpecific ( String key, int value );
    
    public void SetGeneralSetting ( String key, String value );
    public void SetGeneralSetting ( String key, int value );
    public void SetGeneralSetting ( String key, boolean value );

    public String GetSettingsPhoneUserOverride ( String key, String defaultValue );
    public String GetSettingsPhoneSpecific ( String key, String defaultValue );
    public int GetSettingsPhoneSpecific ( String key, int defaultValue );
    public int GetSettingsPhoneUserOverride ( String key, int defaultValue );

    public String GetGeneralSetting ( String key, String defaultValue );
    public int GetGeneralSetting ( String key, int defaultValue );
    public boolean GetGeneralSetting ( String key, boolean defaultValue );
    
    public void SetSettingScydoOnly ( boolean on );
    public boolean GetSettingScydoOnly();
        
    public List<Country> GetCountryList();

    public Map<String, ?> GetAllSettingsPhoneSpecific();
    public Map<String, ?> GetAllSettingsPhoneUserOverride();
    public String GetHelloName();

    public int GetIsoCode(String countryName);
    public String GetPrefix(String countryName);

    /**
     * The two overloads differ only by parameter type, so a numeric String still selects the
     * phone-number form.
     */
    public Country GetCountry (int callingCountrycodeIso);
    public Country GetCountry (String phoneNumber);
    public String GetPrefix(int isoCode);
}
