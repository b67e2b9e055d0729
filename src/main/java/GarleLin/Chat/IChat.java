package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat callbacks. The first five answer a request and carry its iRequestId; the rest report
 * message events keyed by unique reference.
 */
public interface IChat
{
    public void IChatGetUnreadMessageCountResult(int iRequestId, boolean bSuccess, int iUnreadCount);
    public void IChatAllConversations(int iRequestId, Conversation[] aConversations);
    public void IChatMessagesResult(int iRequestId, MessageInfo[] aMessageInfos, MessageData[] aMessageData);
    /**
     * Implementations must use this exact spelling, Converation, or their method will not override
     * it.
     */
    public void IChatDeleteConverationResult(int iRequestId, boolean bSuccess);
    public void IChatDeleteMessageResult(int iRequestId, boolean bSuccess);
    // A new message has been received. 
    public void IChatMessage(MessageInfo oMessageInfo, MessageData oMessageData, boolean bIsOutgoing,boolean bIsNew);
    // A message has been received by the server and will be delivered asynchronously to the recipient.
    public void IChatMessageDelivering(Long lUniqueReference, UtcDate oDeliveringTime);
    // A message delivery has succeeded. This implies that the recipient received the message.
    public void IChatMessageDelivered(Long lUniqueReference, UtcDate oDeliveredTime);
    // An error occured at sending the provided message
    public void IChatMessageDeliveryFailed(Long lUniqueReference, int iError, String sErrorDescription);   
    // The provided messages by OtherParty have been marked as read
    public void IChatMessageRead( long[] aUniqueReferences, UtcDate oReadTime );
}
