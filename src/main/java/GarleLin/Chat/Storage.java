/*
 * Lazily created single instance whose native methods report the outcome of storage requests, each
 * keyed by request id with an int result code, some also carrying conversations, message info or
 * message data. Result gives those codes names: Ok 0, NotFound 1, Error 2.
 */
package GarleLin.Chat;

import java.security.InvalidParameterException;

public class Storage 
{
    private static Storage m_cInstance = null;
    
    private Storage(){}
    
    public static Storage getInstance()
    {
        if (m_cInstance == null)
          m_cInstance = new Storage();
          return m_cInstance;
    }
    
    public native void GetUnreadMessageCountResult(int iRequestId, int eResult, int unreadMessageCount);
    
    public native void GetAllConversationsResult(int iRequestId, int eResult, Conversation[] aConvList);
    
    public native void GetMessageResult(int iRequestId, int eResult, MessageInfo tInfo, MessageData tData);
    
    public native void GetMessagesResult(int iRequestId, int eResult, MessageInfo[] aInfoList, MessageData[] aDataList);
    
    public native void DeleteConversationResult(int iRequestId, int eResult);
    
    public native void DeleteMessageResult(int iRequestId, int eResult);

    public native void UpdateMessageStatusResult(int iRequestId, int eResult);
    
    public native void InsertMessageResult(int iRequestId, int eResult);
    
    public native void UpdateMessageResult( int aiRequestId, int aeResult );
    
    public enum Result
    {
        Ok(0),
        NotFound(1),
        Error(2);
        
        private final int id;
        /**
         * Each constant keeps its wire number, which getId returns, so parse(r.getId()) gives back
         * r for every constant.
         */
        Result(int id) { this.id = id; }
        
        public int getId()
        {
            return id;
        }
        
        /**
         * Accepts only 0, 1 and 2; any other value, such as 3 or -1, throws
         * InvalidParameterException, which is unchecked.
         */
        public static Result parse(int resultValue) throws InvalidParameterException
        {
            Result result;
            switch (resultValue)
            {
                case 0:
                    result = Ok;
                    break;
                case 1:
                    result = NotFound;
                    break;
                case 2:
                    result = Error;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return result;
        }
    };
}
