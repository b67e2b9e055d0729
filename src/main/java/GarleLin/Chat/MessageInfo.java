/*
 * Holds one chat message's metadata: other party, unique reference, UTC timestamp in six ints,
 * direction, status, type, error code and description, and the UTC time of the last status change
 * in six more ints. Set and the full constructor take the same nineteen values in the same order,
 * so callers can build an object once or refill an existing one. ToString renders every field on
 * one line.
 */
package GarleLin.Chat;

public class MessageInfo
{
    // The other party, e.g. a SIP address
    public String sOtherParty;
    
    // Unique reference of the message
    public long i64UniqueReference;
    
    // Message date, UTC.
    public int UTC_Year;
	public int UTC_Month;
	public int UTC_Day;
	public int UTC_Hour;
	public int UTC_Minute;
	public int UTC_Second;
 
 // Incoming or Outgoing, true=outgoing, false=incoming
    public boolean bDirectionOutgoing;
    
    // message status
    public int eStatus;
    
    // message type
    public int eType;
    
    // Error code and description
    public int eError;
    public String sErrorDescription;
    
    // Last status change, UTC.
    public int UTC_YearStatus;
	public int UTC_MonthStatus;
	public int UTC_DayStatus;
	public int UTC_HourStatus;
	public int UTC_MinuteStatus;
	public int UTC_SecondStatus;
    
    
    public MessageInfo()
    {
        // Unlike Conversation, the default other party is null rather than empty; direction false
        // means incoming, and the error description is an empty string.
        Set( null, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, 0, "", 0, 0, 0, 0, 0, 0 );
    }

    // UTCDate Info
    public MessageInfo( String sOtherPartyInit, long i64UniqueReferenceSet,int iYear,int iMonth,int iDay,
			int iHour,int iMinute,int iSecond,boolean bDirectionOutgoingSet, int eStatusSet, int eTypeSet, int eErrorInit,
            String sErrorDescriptionInit,int iYearStatus,int iMonthStatus,int iDayStatus,int iHourStatus,int iMinuteStatus,int iSecondStatus)
    {
        sOtherParty = sOtherPartyInit;
        i64UniqueReference = i64UniqueReferenceSet;
        bDirectionOutgoing = bDirectionOutgoingSet;
        eStatus = eStatusSet;
        eType = eTypeSet;
        UTC_Year=iYear;
        UTC_Month=iMonth;
        UTC_Day=iDay;
        UTC_Hour=iHour;
		UTC_Minute=iMinute;
        UTC_Second=iSecond;
        eError = eErrorInit;
        sErrorDescription = sErrorDescriptionInit;
        UTC_YearStatus=iYearStatus;
        UTC_MonthStatus=iMonthStatus;
        UTC_DayStatus=iDayStatus;
        UTC_HourStatus=iHourStatus;
		UTC_MinuteStatus=iMinuteStatus;
        UTC_SecondStatus=iSecondStatus;
    }
    
    // set
    public void Set( String sOtherPartyInit, long i64UniqueReferenceSet,int iYear,int iMonth,int iDay,
			int iHour,int iMinute,int iSecond,boolean bDirectionOutgoingSet, int eStatusSet, int eTypeSet, int eErrorInit,
            String sErrorDescriptionInit, int iYearStatus,int iMonthStatus,int iDayStatus,int iHourStatus,int iMinuteStatus,int iSecondStatus )
    {
        sOtherParty = sOtherPartyInit;
        i64UniqueReference = i64UniqueReferenceSet;
        bDirectionOutgoing = bDirectionOutgoingSet;
        eStatus = eStatusSet;
        eType = eTypeSet;
        UTC_Year=iYear;
        UTC_Month=iMonth;
        UTC_Day=iDay;
        UTC_Hour=iHour;
		UTC_Minute=iMinute;
        UTC_Second=iSecond;
        eError = eErrorInit;
        sErrorDescription = sErrorDescriptionInit;
        UTC_YearStatus=iYearStatus;
        UTC_MonthStatus=iMonthStatus;
        UTC_DayStatus=iDayStatus;
        UTC_HourStatus=iHourStatus;
		UTC_MinuteStatus=iMinuteStatus;
        UTC_SecondStatus=iSecondStatus;
    }
    
    public String ToString()
    {
        // A default object prints as "MessageInfo [OtherParty:null Ref:0 TimeStamp:0000/00/00
        // 00:00:00 Outgoing:false Status:0 Type:0 Error:0 ErrorDescription: LastStatus:0000/00/00
        // 00:00:00]"; the direction is spelled out as "true" or "false".
        String sResult=String.format("MessageInfo [OtherParty:%s Ref:%d TimeStamp:%04d/%02d/%02d %02d:%02d:%02d Outgoing:%s Status:%d Type:%d Error:%d ErrorDescription:%s LastStatus:%04d/%02d/%02d %02d:%02d:%02d]", 
        		sOtherParty == null ? "null" : sOtherParty,
        				i64UniqueReference,
        				UTC_Year,UTC_Month,UTC_Day,UTC_Hour,UTC_Minute,UTC_Second,
        				bDirectionOutgoing ? "true" : "false",
        						eStatus,
        						eType,
        						eError,
        						sErrorDescription,
        						UTC_YearStatus,UTC_MonthStatus,UTC_DayStatus,UTC_HourStatus,UTC_MinuteStatus,UTC_SecondStatus
        );
        
        return sResult;
    }
}
