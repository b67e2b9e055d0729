/*
 * Lazily created single object exposing native arrays of country names, prefixes and codes plus a
 * count; unlike Localization, getInstance runs no Init.
 */
package GarleLin.Localization;

public class CountryList
{

  private static CountryList m_cInstance = null;

  private CountryList(){}

  public static CountryList getInstance()
  {
    if(m_cInstance==null)
    {
      m_cInstance = new CountryList();
    }
    return m_cInstance;
  }

  public native String[] GetCountryNames();
  public native String[] GetCountryPrefixes();
  public native int[] GetCountryCodes();
  public native int GetCountryCount();

}
