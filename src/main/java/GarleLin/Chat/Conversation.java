/*
 * Holds one chat conversation: the other party and its display name, the counts of all and unread
 * messages, the UTC time of the last message split into six int fields, and that message's type
 * and text. All fields are public, so they can be filled directly or through Set, which takes the
 * same twelve values in the same order as the full constructor. ToString formats every field into
 * one line for display.
 */
package GarleLin.Chat;

public class Conversation
{
    // display name of the other party
    public String sDisplayName;
    
    // The other party, e.g. a SIP address
    public String sOtherParty;
    
    // count of all messages
    public int iNumberOfMessages;
    
    // count of unread messages
    public int iNumberOfUnreadMessages;

    // Last message, UTC.
    public int UTC_Year;
	public int UTC_Month;
	public int UTC_Day;
	public int UTC_Hour;
	public int UTC_Minute;
	public int UTC_Second;
 
    // type and text of the last message
    public int eLastMessageType;
    public String sLastMessageText;
    
    public Conversation()
    {
        // Empty strings and zeros throughout, so ToString shows the time as 0000/00/00 00:00:00.
        Set( "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "" );
    }

    public Conversation( String sDisplayNameInit,String sOtherPartyInit,int iNumberOfMessagesInit,int iNumberOfUnreadMessagesInit,int iYear,int iMonth,int iDay,int iHour,int iMinute,int iSecond,int iLastMessageType,
            String sLastMessage)
    {
        // Assigns fields itself instead of calling Set, so a new field has to be added here and in
        // Set.
        sDisplayName = sDisplayNameInit;
        sOtherParty = sOtherPartyInit;
        iNumberOfMessages = iNumberOfMessagesInit;
        iNumberOfUnreadMessages = iNumberOfUnreadMessagesInit;
        UTC_Year=iYear;
        UTC_Month=iMonth;
        UTC_Day=iDay;
        UTC_Hour=iHour;
		UTC_Minute=iMinute;
        UTC_Second=iSecond;
        eLastMessageType = iLastMessageType;
        sLastMessageText = sLastMessage;
    }
    
    // set
    public void Set(String sDisplayNameInit, String sOtherPartyInit,	int iNumberOfMessagesInit, int iNumberOfUnreadMessagesInit,int iYear,int iMonth,int iDay,int iHour,int iMinute,int iSecond,int iLastMessageType, String sLastMessage)
    {
        sDisplayName = sDisplayNameInit;
        sOtherParty = sOtherPartyInit;
        iNumberOfMessages = iNumberOfMessagesInit;
        iNumberOfUnreadMessages = iNumberOfUnreadMessagesInit;
        UTC_Year=iYear;
        UTC_Month=iMonth;
        UTC_Day=iDay;
        UTC_Hour=iHour;
		UTC_Minute=iMinute;
        UTC_Second=iSecond;
        eLastMessageType = iLastMessageType;
        sLastMessageText = sLastMessage;
    }
    
    public String ToString()
    {
        // Null display name or other party prints as "null"; the last message text goes to %s
        // unchanged, which String.format also renders as "null" when it is null.
        String sResult=String.format("Conversation [DisplayName:%s OtherParty:%s NumberOfMessages:%d UnreadMessages:%d LastMessageTimeUtc:%04d/%02d/%02d %02d:%02d:%02d LastMessageType:%d LastMessageText:%s]", 
        		sDisplayName == null ? "null" : sDisplayName,
        		sOtherParty == null ? "null" : sOtherParty,
        		iNumberOfMessages,
        		iNumberOfUnreadMessages,
        		UTC_Year,UTC_Month,UTC_Day,UTC_Hour,UTC_Minute,UTC_Second,
        		eLastMessageType,
        		sLastMessageText);
                
        return sResult;
    }
}
