/*
 * Eagerly created singleton whose native methods start a charge request for a number or cancel one
 * by id.
 */
package GarleLin.Charge;

public class Charge 
{
    private static Charge _instance = new Charge();
   
    private Charge() { }
   
    public static Charge getInstance()
    {
        return _instance;
    }
   
    public native int ChargeRequest(int[] iRequest, String sBNumber);
    
    public native int CancelRequest(int iRequestId);
}
