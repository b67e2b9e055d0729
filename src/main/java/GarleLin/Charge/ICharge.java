/*
 * Callbacks reporting a charge request's value and duration, or failure.
 */
package GarleLin.Charge;

public interface ICharge 
{
    public void IChargeInfoSuccess(int iRequestId, long alValue, long alDurationSeconds, int aiCurrencyType);
    public void IChargeInfoFailed(int iRequestId);
}
