/*
 * Chat request methods; Chat implements each with a native method, and declares DeleteMessage
 * itself, outside this interface.
 */
package GarleLin.Chat;

public interface NativeChat
{
    public int GetUnreadMessageCount();
    public int GetConversations();
    public int GetMessages(String sOtherParty);
    public int DeleteConversation(String sOtherParty);
	public void SendTextMessage(long lUniqueReference,String sOtherParty,String sMessage);
	public void MessageRead(long lUniqueReference, String sOtherParty);
    public void Cancel(int iRequestId);
}
