/*
 * Lazily created single object, natively initialized on first getInstance, that starts, accepts,
 * rejects and ends sessions. Two wrappers adapt private natives to a reference array and
 * CallResult constants.
 */
package GarleLin.P2P;

public class P2P
{

  private static P2P m_cInstance = null;

  private P2P(){}

  public static P2P getInstance()
  {
    if(m_cInstance==null)
    {
      m_cInstance = new P2P();
      m_cInstance.Init();
    }
    return m_cInstance;
  }

  private native int StartCallSession(String sBNummer, String sInfoXML);
  public native int AcceptSession(int iSessionReference, String sInfoXML);
  public native int RejectSession(int iSessionReference, String sInfoXML);
  private native int EndSessionWithResult(int iSessionReference, int iSessionResult, String sInfoXML);
  public native int EndSession(int iSessionReference, String sInfoXML);

  public int m_iSystemReference;

  public native int Init();

  /**
   * Runs the native start first, then copies m_iSystemReference into iSystemReference[0]; an empty
   * array throws only after the session start has run.
   */
  public int StartCallSession(int[] iSystemReference, String sBNummer, String sInfoXML)
  {
    int iRetVal = StartCallSession(sBNummer, sInfoXML);
    iSystemReference[0] = m_iSystemReference;
    return iRetVal;
  }

  /**
   * Sends the enum's numeric id, e.g. callResultBusy as 5; a null eCallResult throws
   * NullPointerException before any native call.
   */
  public int EndSession(int iSessionReference, IP2P.CallResult eCallResult, String sInfoXML)
  {
    return (EndSessionWithResult(iSessionReference, eCallResult.getId(), sInfoXML));
  }

}
