/*
 * Callback interface for peer sessions (calls and chats) plus three id-backed enums that convert
 * native int codes into constants. Each parse method falls back to a default constant for unmapped
 * ids instead of throwing. SessionResult is what session-end and statistics callbacks receive,
 * while CallResult is what P2P.EndSession sends outward, and the two use different numbering.
 */
package GarleLin.P2P;

public interface IP2P
{
  public enum SessionType
  {
    sessionTypeCall(1),
    sessionTypeChat(2);

    private final int id;
    SessionType(int id) { this.id = id; }
    public int getId() { return id; }

    /**
     * Has no default branch; the initializer already holds sessionTypeCall, so any unmapped id,
     * e.g. 0 or 3, yields a call.
     */
    public static SessionType parse(int id)
    {
      SessionType cSessionType = SessionType.sessionTypeCall; // Default
      switch (id)
      {
        case 1:
          cSessionType = SessionType.sessionTypeCall;
          break;
        case 2:
          cSessionType = SessionType.sessionTypeChat;
          break;
      }
      return cSessionType;
    }


  };

  /**
   * Ids run 0 to 10 without gaps; Busy is 1 here but callResultBusy is 5 in CallResult, so ids
   * from one enum must not be parsed with the other.
   */
  public enum SessionResult
  {
    Unspecified(0),
    Busy(1),
    Reject(2),
    NoCodecFound(3),
    AcceptedOtherDevice(4),
    NoProxyData(5),
    ProxyReleased(6),
    UserNotFound(7),
    ConnectionLost(8),
    Missed(9),
    Accepted(10);

    private final int id;
    SessionResult(int id) { this.id = id; }
    public int getId() { return id; }

    /**
     * Unmapped ids such as 11 or -1 become Unspecified, the same constant as id 0.
     */
    public static SessionResult parse(int id)
    {
      SessionResult cSessionResult;
      switch (id)
      {
        case 0:
          cSessionResult = SessionResult.Unspecified;
          break;
        case 1:
          cSessionResult = SessionResult.Busy;
          break;
        case 2:
          cSessionResult = SessionResult.Reject;
          break;
        case 3:
          cSessionResult = SessionResult.NoCodecFound;
          break;
        case 4:
          cSessionResult = SessionResult.AcceptedOtherDevice;
          break;
        case 5:
          cSessionResult = SessionResult.NoProxyData;
          break;
        case 6:
          cSessionResult = SessionResult.ProxyReleased;
          break;
        case 7:
          cSessionResult = SessionResult.UserNotFound;
          break;
        case 8:
          cSessionResult = SessionResult.ConnectionLost;
          break;
        case 9:
          cSessionResult = SessionResult.Missed;
          break;
        case 10:
          cSessionResult = SessionResult.Accepted;
          break;
        default:
          cSessionResult = Unspecified;
      }
      return cSessionResult;
    }

    /**
     * Returns display text that differs from the constant names for several values, e.g. Reject
     * gives "Rejected" and AcceptedOtherDevice gives "Accepted at another device"; Enum.valueOf
     * still expects the constant names, so this text cannot be parsed back with it.
     */
    @Override
    public String toString()
    {
      String sResult;
      switch (id)
      {
        case 0:
          sResult = "Unspecified";
          break;
        case 1:
          sResult = "Busy";
          break;
        case 2:
          sResult = "Rejected";
          break;
        case 3:
          sResult = "No codec found";
          break;
        case 4:
          sResult = "Accepted at another device";
          break;
        case 5:
          sResult = "No proxy data";
          break;
        case 6:
          sResult = "Proxy released";
          break;
        case 7:
          sResult = "User not found";
          break;
        case 8:
          sResult = "Connection lost";
          break;
        case 9:
          sResult = "Missed";
          break;
        case 10:
          sResult = "Accepted";
          break;
        default:
          sResult = "Unspecified";
      }
      return sResult;
    }
  };

  public enum CallResult
  {
    callResultUnknown(0),
    callResultAnswered(1),
    callResultRejected(2),
    callResultMissed(3),
    callResultAnsweredOtherDevice(4),
    callResultBusy(5);


    private final int id;
    CallResult(int id) { this.id = id; }
    public int getId() { return id; }

    /**
     * Unmapped ids, e.g. 6, become callResultUnknown, the same constant as id 0.
     */
    public static CallResult parse(int id)
    {
      CallResult cCallResult;
      switch (id)
      {
        case 0:
          cCallResult = CallResult.callResultUnknown;
          break;
        case 1:
          cCallResult = CallResult.callResultAnswered;
          break;
        case 2:
          cCallResult = CallResult.callResultRejected;
          break;
        case 3:
          cCallResult = CallResult.callResultMissed;
          break;
        case 4:
          cCallResult = CallResult.callResultAnsweredOtherDevice;
          break;
        case 5:
          cCallResult = CallResult.callResultBusy;
          break;
        default:
          cCallResult = CallResult.callResultUnknown;
      }
      return cCallResult;
    }

  };

  public void IP2PIncommingSession(int iSessionReference, SessionType eSessionType, String sBNummer, String sSessionInformation, String sInfoXML);
  public void IP2PSessionAlerting(int iSessionReference, SessionType eSessionType, String sInformation, String sInfoXML);
  public void IP2PSessionAccepted(int iSessionReference, SessionType eSessionType, String sInformation, String sInfoXML);
  /**
   * Receives the end reason as a SessionResult constant rather than a raw id.
   */
  public void IP2PEndSession(int iSessionReference, SessionType eSessionType, String sType, SessionResult eSessionResult, String InfoXML);
  /**
   * Reports failure as a raw int iErrorCode, not through any of the enums above.
   */
  public void IP2PSessionError(int iSessionReference, SessionType eSessionType, String sType, int iErrorCode, String InfoXML);
  public void IP2PSessionServerInformation(int iSessionReference, SessionType eSessionType, String sType, String InfoXML);
  /**
   * Unlike the other callbacks it carries no session reference, only the type, statistics text in
   * two forms and the result.
   */
  public void IP2PCallStatistics(SessionType eSessionType, String sStatisticsData, String sStatisticsXML, SessionResult eSessionResult);

}
