/*
 * Requests a storage backend serves, each tagged with a request id and an owner string: counting
 * unread messages, reading, deleting, updating status, inserting, and cancelling. Every method
 * returns void, so results travel another way; Storage declares native result methods taking the
 * same request ids.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

public interface IStorage
{
    public void IStorageGetUnreadMessageCount(int iRequestId, String sOwner);
    public void IStorageGetAllConversations(int iRequestId, String sOwner);
    public void IStorageGetMessage(int iRequestId, String sOwner, long lUniqueReference);
    public void IStorageGetMessages(int iRequestId, String sOwner, String sOtherParty);
    public void IStorageDeleteConversation(int iRequestId, String sOwner, String sOtherParty);
    public void IStorageDeleteMessage(int iRequestId, String sOwner, long lUniqueReference);
    public void IStorageUpdateMessageStatus(int iRequestId, String sOwner, long[] aUniqueReferences, int iStatus, UtcDate oStatusTime, int iError, String sErrorDescription);
    public void IStorageInsertMessage(int iRequestId, String sOwner, MessageInfo oMessageInfo, MessageData oMessageData);
    public void IStorageCancel(int iRequestId);
}
