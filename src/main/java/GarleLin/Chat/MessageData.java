/*
 * Holds one message's text; the no-argument constructor sets it to an empty string.
 */
package GarleLin.Chat;

public class MessageData
{
    public String sMessage;
    
    public MessageData()
    {
        Set( "" );
    }

    public MessageData( String sMessageInit )
    {
        Set( sMessageInit );
    }
    
    // set
    public void Set(String sMessageInit)
    {
        sMessage = sMessageInit;
    }
    
    public String ToString()
    {
        return sMessage;
    }
}
