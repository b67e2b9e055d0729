/*
 * Lazily created single object whose methods are all native: it asks for and cancels local access
 * numbers and stores or reads country codes, the operator code, the own number and a
 * wizard-completed flag.
 */
package GarleLin.LocalAccess;

public class LocalAccess
{
  private static LocalAccess m_cInstance = null;

  private LocalAccess(){}

  public static LocalAccess getInstance()
  {
    if(m_cInstance==null)
    {
      m_cInstance = new LocalAccess();
    }
    return m_cInstance;
  }

  /**
   * The reference is passed as an int array, the same out-parameter shape P2P.StartCallSession
   * uses to hand back its reference.
   */
  public native int RequestLocalAccessNumber(int[] iSystemReference, String sString, int iClientLevel, int ULCType);
  public native int CancelRequest(int iSystemReference);
  public native boolean IsLocalAccessAllowed();
  public native void SetCallImsiCountryCode(int iCallIsoCountryCode);
  public native int GetCallIsoCountryCode();
  public native void SetOwnNumber(String sString);
  public native String GetOwnNumber();
  public native void SetSIMImsiCountryCode(int iSIMIsoCountryCode);
  public native int GetSIMIsoCountryCode();
  public native void SetSIMImsiOperatorCode(int iSIMIsoCountryCode);
  public native int GetSIMImsiOperatorCode();
  public native void SetWizardCompleted();
  public native boolean GetWizardCompleted();

}
