package shared.MobileVoip;

public class AppBillingConsts
{
	// The ordinal is the Market "response_code" and indexes AppBillingControl.ErrorMessages: keep the order
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		/**
		 * New codes go at the end, or later ordinals stop matching.
		 */
		RESULT_ERROR
	}
}
