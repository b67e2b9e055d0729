/*
 * Checked exception carrying an int result code besides its message. The code-only constructor
 * builds the message from it, so code 5 gives "Error 5 occurred".
 */
package GarleLin;

public class VCCBException extends Exception 
{
    private static final long serialVersionUID = -6084438643904726654L;
 
    private int mResultCode;
    
    //Constructor that accepts a message
    public VCCBException(int resultCode,String message)
    {
       super(message);
       mResultCode=resultCode;
    }
    
    //Constructor that accepts a resultCode
    public VCCBException(int resultCode)
    {
       super(String.format("Error %s occurred",resultCode));
       mResultCode=resultCode;
    }
    
    public int GetResultCode()
    {
    	return mResultCode;
    }
 
    
}
