/*
 * Single object that, on the first getInstance call only, is constructed and then runs native Init
 * once; Init's return value is discarded.
 */
package GarleLin.Localization;

public class Localization
{

  private static Localization m_cInstance = null;

  private Localization(){}

  public static Localization getInstance()
  {
    if(m_cInstance==null)
    {
      m_cInstance = new Localization();
      m_cInstance.Init();
    }
    return m_cInstance;
  }

  public native int Init();
  public native int TwoCharCodeToIso(String twoCharCode);
}
