/*
 * Lazily creates one shared object whose methods are all native, returning header, short, medium
 * and long texts for a reference string and an error type as an int. The nested enum pairs the two
 * known type ids with constants.
 */
package GarleLin.ErrorServerInfo;

import java.security.InvalidParameterException;

public class ErrorServerInfo
{
  private static ErrorServerInfo m_cInstance = null;

  private ErrorServerInfo(){}

  public static ErrorServerInfo getInstance()
  {
    if(m_cInstance==null)
    {
      m_cInstance = new ErrorServerInfo();
    }
    return m_cInstance;
  }

  public native String GetHeader(String sReference);
  public native String GetShortText(String sReference);
  public native String GetMediumText(String sReference);
  public native String GetLongText(String sReference);
  public native int GetErrorType();

  public enum EErrorType
  {
    Success(0),
    Error(1);

    private final int id;
    EErrorType(int id) { this.id = id; }
    public int getId() { return id; }

    /**
     * Maps 0 to Success and 1 to Error; any other id, such as 2, throws InvalidParameterException,
     * so null is never returned.
     */
    public static EErrorType parse(int id)
    {
      EErrorType cEErrorType = null;
      switch (id)
      {
        case 0:
          cEErrorType = EErrorType.Success;
          break;
        case 1:
          cEErrorType = EErrorType.Error;
          break;
        default:
          throw new InvalidParameterException();
      }
      return cEErrorType;
    }

  }



}
