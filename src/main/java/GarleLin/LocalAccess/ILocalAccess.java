/*
 * Defines the callback pair through which a local access request reports either success with a
 * call number or failure with a reason and information text. The reason enum carries fixed numeric
 * ids and converts raw ids back into constants, falling back to Unknown instead of throwing.
 */
package GarleLin.LocalAccess;

public interface ILocalAccess
{
  /**
   * Ids are not contiguous: 1 to 7, 20 to 29, 31 to 36 and 50 are used, while 8 to 19, 30 and 37
   * to 49 have no constant. Unknown holds -1, outside every used range.
   */
  public enum ELocalAccessResult
  {
    DecodeError(1),
    UnsupportedMessageType(2),
    MissingMessageType(3),
    MissingIE(4),
    NoQueryServerAvailable(5),
    EncodeErrorToQs(6),
    DecodeErrorFromQs(7),
    LowBalance(20),
    NotFree(21),
    Blocked(22),
    InvalidNumber(23),
    ConditionRed(24),
    MaxFreeCallsReached(25),
    DestinationNotSupported(26),
    LoginFailed(27),
    MaxTariffReached(28),
    QueryServerTimeout(29),
    GeoCallServerNotAvailable(31),
    NoGeoNumberForThisArea(32),
    GeoCallServerRespTimeout(33),
    GeoNumberNotRecognized(34),
    ServiceNotAllowdForThisLabel(35),
    AllGeoNumbersInUseForThisSource(36),
    Unspecified(50),
    Unknown(-1);

    private final int id;
    ELocalAccessResult(int id) { this.id = id; }
    public int getId() { return id; }

    /**
     * Every constant's id has its own case, and -1 falls to the default, so parse(c.getId())
     * returns c for each constant, Unknown included. Gaps land in Unknown too: parse(30) and
     * parse(8) both give Unknown.
     */
    public static ELocalAccessResult parse(int id)
    {
      ELocalAccessResult cELocalAccessResult;
      switch (id)
      {
        case 1:
          cELocalAccessResult = ELocalAccessResult.DecodeError;
          break;
        case 2:
          cELocalAccessResult= ELocalAccessResult.UnsupportedMessageType;
          break;
        case 3:
          cELocalAccessResult = ELocalAccessResult.MissingMessageType;
          break;
        case 4:
          cELocalAccessResult = ELocalAccessResult.MissingIE;
          break;
        case 5:
          cELocalAccessResult = ELocalAccessResult.NoQueryServerAvailable;
          break;
        case 6:
          cELocalAccessResult = ELocalAccessResult.EncodeErrorToQs;
          break;
        case 7:
          cELocalAccessResult = ELocalAccessResult.DecodeErrorFromQs;
          break;
        case 20:
          cELocalAccessResult = ELocalAccessResult.LowBalance;
          break;
        case 21:
          cELocalAccessResult = ELocalAccessResult.NotFree;
          break;
        case 22:
          cELocalAccessResult = ELocalAccessResult.Blocked;
          break;
        case 23:
          cELocalAccessResult = ELocalAccessResult.InvalidNumber;
          break;
        case 24:
          cELocalAccessResult = ELocalAccessResult.ConditionRed;
          break;
        case 25:
          cELocalAccessResult = ELocalAccessResult.MaxFreeCallsReached;
          break;
        case 26:
          cELocalAccessResult = ELocalAccessResult.DestinationNotSupported;
          break;
        case 27:
          cELocalAccessResult = ELocalAccessResult.LoginFailed;
          break;
        case 28:
          cELocalAccessResult = ELocalAccessResult.MaxTariffReached;
          break;
        case 29:
          cELocalAccessResult = ELocalAccessResult.QueryServerTimeout;
          break;
        case 31:
          cELocalAccessResult = ELocalAccessResult.GeoCallServerNotAvailable;
          break;
        case 32:
          cELocalAccessResult = ELocalAccessResult.NoGeoNumberForThisArea;
          break;
        case 33:
          cELocalAccessResult = ELocalAccessResult.GeoCallServerRespTimeout;
          break;
        case 34:
          cELocalAccessResult = ELocalAccessResult.GeoNumberNotRecognized;
          break;
        case 35:
          cELocalAccessResult = ELocalAccessResult.ServiceNotAllowdForThisLabel;
          break;
        case 36:
          cELocalAccessResult = ELocalAccessResult.AllGeoNumbersInUseForThisSource;
          break;
        case 50:
          cELocalAccessResult = ELocalAccessResult.Unspecified;
          break;
        default:
          cELocalAccessResult = ELocalAccessResult.Unknown;
      }
      return cELocalAccessResult;
    }
  };

  /**
   * Success outcome for the request named by iSystemReference, delivering the number it obtained
   * in sCallNumber.
   */
  public void ILocalAccessResultOk(int iSystemReference, String sCallNumber);
  /**
   * Failure outcome for the same kind of reference; eErrorReason is an ELocalAccessResult constant
   * and sInformation adds free text.
   */
  public void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eErrorReason, String sInformation);

}
