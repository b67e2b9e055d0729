/*
 * Callbacks for call progress keyed by call reference: ringing, connected, end with reason code,
 * charge and total charge.
 */
package GarleLin.CallControl;

public interface ICallControl {
    public void Ringing(int iCallReference);
    public void Connected(int iCallReference);
    public void End(int iCallReference, int iEndCallReason);
    public void Charge(int iCallReference, long fCredit, long lTotalRounds,int iCurrencyType);
    public void TotalCharge(int iCallReference,boolean bFinal, long fCredit,int iCurrencyType);
}
