package GarleLin.Chat;

/**
 * DeleteMessage is declared only here, not in NativeChat, so code holding a NativeChat reference
 * cannot reach it.
 */
public class Chat implements NativeChat
{
	private static Chat m_cInstance = null;
    
    private Chat(){}
    
    /**
     * Creates the instance on first call; the private constructor makes this the only way to
     * obtain one.
     */
    public static Chat getInstance()
    {
        if (m_cInstance == null)
          m_cInstance = new Chat();
          return m_cInstance;
    }
    
    // GetUnreadMessageCount, result: IChatGetUnreadMessageCountResult(int iRequestId, boolean bSuccess, int iUnreadCount);
    public native int GetUnreadMessageCount();
    
    
    // GetConversations, result: IChatAllConversations(int iRequestId, Conversation[] aConversations);
    public native int GetConversations();
    
    
    // GetMessages, result: IChatMessagesResult(int iRequestId, MessageInfo[] aMessageInfos, MessageData[] aMessageData);
    public native int GetMessages(String sOtherParty);
    
    
    // DeleteConversation, result: IChatDeleteConverationResult(int iRequestId, boolean bSuccess);
    public native int DeleteConversation(String sOtherParty);
    
    
    // DeleteMessage, result: IChatDeleteMessageResult(int iRequestId, boolean bSuccess);
    public native int DeleteMessage(long lUniqueReference);
	
    
    // Sends a simple text message
	// Results: IChatMessage(MessageInfo oMessageInfo, MessageData oMessageData, boolean bIsOutgoing, boolean bIsNew);
	public native void SendTextMessage(long lUniqueReference,String sOtherParty,String sMessage);
	
	
    // Marks the provided message of OtherParty as read
    public native void MessageRead(long lUniqueReference, String sOtherParty);
    
    
    // Cancel an ongoing operation
    public native void Cancel( int iRequestId );
}
