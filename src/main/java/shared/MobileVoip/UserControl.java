/*
 * Declares the user-facing side of the app on top of IUserAccount and IUserAlert: toasts and alert
 * dialogs, permission checks, caller ID, call-back numbers, feedback, SIP login and the last
 * verification and validation requests. Its nested types carry data between the implementation and
 * the screens: dialog and button descriptions, balance text, request state machines for buying
 * credit and feedback, banner and UI state, and provider entries that sort by description. Enums
 * with explicit ids map to and from the integers used outside, and parse turns an integer back
 * into a constant.
 */
package shared.MobileVoip;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public interface UserControl extends IUserAccount, IUserAlert
{
	void PopupToast(String sText, int iDuration);
	void ShowAlertDialog(String title, String message, Alert.Button positiveButton, Alert.Button negativeButton);
	boolean ShowBuyCreditDialog();
	/**
	 * Takes one of the EPermission values below, so a new guarded action needs a new constant here
	 * before it can be checked.
	 */
	boolean IsUserPermittedTo(EPermission permissionId);
	String GetCallerId();
	IUserAccount.UserAccountInfo GetCurrentAccountInfo();
	ArrayList<String> GetCallBackPhoneNumbers();
	IUserAccount.UserState GetCurrentUserState();
	void SubmitFeedback(String sUserName, UserAccount.EIssueType eIssueType, String sFeedback);
	String[] GetSIPProviders();
	void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort);
	VerificationRequest GetLastVerificationRequest();
	VerificationRequest GetLastValidationRequest();

	enum EPermission
	{
		CallVoip,
		CallBack,
		LocalAccess,
		SendMessage,
		ViewVOIPContacts,
		ManageCallerId,
		SendInvitations,
		BuyCredit,
		LogIn,
		LogOut,
		CreateUser,
		ForgotPassword,
		ForgotUsername
	}

	/**
	 * Holds three parts of a refusal message in the order of its field names; the no-argument
	 * constructor leaves all three null.
	 */
	class Denial
	{
		public String WeAreTryingToAction;
		public String YouCannotDoThatBecauseReason;
		public String PleaseSuggestion;

		public Denial()
		{
		}

		public Denial(String weAreTryingToAction, String youCannotDoThatBecauseReason, String pleaseSuggestion)
		{
			WeAreTryingToAction = weAreTryingToAction;
			YouCannotDoThatBecauseReason = youCannotDoThatBecauseReason;
			PleaseSuggestion = pleaseSuggestion;
		}
	}

	class Alert
	{
		/**
		 * Pairs a button title with the DialogInterface listener run when it is pressed; both are
		 * final and set only in the constructor.
		 */
		public static class Button
		{
			public final String Title;
			public final DialogInterface.OnClickListener Listener;

			public Button(String title, DialogInterface.OnClickListener listener)
			{
				Title = title;
				Listener = listener;
			}
		}

		public final String Title;
		public final String Message;
		public final Button PositiveButton;
		public final Button NegativeButton;

		public Alert(String title, String message, Button positiveButton, Button negativeButton)
		{
			Title = title;
			Message = message;
			PositiveButton = positiveButton;
			NegativeButton = negativeButton;
		}
	}

	class Alert_ListView
	{
		public final String Title;
		public final ArrayAdapter<?> Adapter;
		public final AdapterView.OnItemClickListener Listner;

		public Alert_ListView(String title, ArrayAdapter<?> adapter, AdapterView.OnItemClickListener listener)
		{
			Title = title;
			Adapter = adapter;
			Listner = listener;
		}
	}

	/**
	 * FormatedUserBalance starts empty and BalanceTooLow false until the owner fills them in; only
	 * OnClickHandler is fixed at construction.
	 */
	class UserBalance
	{
		public interface OnClickHandler
		{
			boolean onClicked();
		}

		public final OnClickHandler OnClickHandler;
		public String FormatedUserBalance = "";
		public boolean BalanceTooLow = false;

		public UserBalance(OnClickHandler onClickHandler)
		{
			OnClickHandler = onClickHandler;
		}
	}

	interface VerificationRequestListener
	{
		void OnFinished(VerificationRequest request);
	}

	interface VerificationRequest
	{
		enum Type
		{
			Text(0),
			PhoneCall(1),
			Validate(2);

			private final int id;

			Type(int id)
			{
				this.id = id;
			}

			public int getId()
			{
				return id;
			}

			// null for an unknown id (callers check for it)
			public static Type parse(int id)
			{
				// Scans values() in declaration order and returns the first match, so parse(1)
				// gives PhoneCall and parse(3) falls through to null.
				for (Type type : values())
				{
					if (type.id == id)
					{
						return type;
					}
				}
				return null;
			}
		}

		// The names are the suffixes of the PhoneNumbersActivity_Errorcode_* strings
		enum ResultCode
		{
			rcUnknown(0),
			rcSuccess(1),
			rcSystemError(2),
			rcAccountCliInBlockedPrefixes(3),
			rcAccountCliInBnrFraudBlock(4),
			rcAccountCliInBlockedPRSPrefixes(5),
			rcAccountCliInvalidNumber(6),
			rcAccountCliVelocityExceeded(7),
			rcAccountUsernameVelocityExceeded(8),
			rcAccountLockVelocityExceeded(9),
			rcAccountFraudDetectionByHitList(10),
			rcAccountCliInGmsBlockedPrefixes(11),
			rcNarratorFailedToStartCall(12),
			rcNarratorConnectedNoCodePlayed(13),
			rcNarratorNoAnswer(14),
			rcNarratorBusy(15),
			rcSmsNotMobileNumber(16),
			rcSmsFailed(17),
			rcValidateInvalidCode(18),
			rcAlreadyVerified(19);

			private final int id;

			ResultCode(int id)
			{
				this.id = id;
			}

			public int getId()
			{
				return id;
			}

			// rcUnknown for an unknown id (-1 means "no code" to the callers)
			public static ResultCode parse(int id)
			{
				// A linear scan over the twenty constants: parse(18) gives rcValidateInvalidCode,
				// while parse(42) and parse(0) both give rcUnknown, so an unknown id cannot be
				// told apart from an explicit 0.
				for (ResultCode resultCode : values())
				{
					if (resultCode.id == id)
					{
						return resultCode;
					}
				}
				return rcUnknown;
			}
		}

		boolean isFinished();
		boolean isSuccess();
		ResultCode getResultCode();
		String getPhoneNumber();
	}

	interface InAppProduct
	{
		String GetId();
		int GetAmountInCents();
	}

	interface BuyCreditRequest
	{
		enum State
		{
			Idle,
			ResolvingBillingSupported,
			RequestingProductsList,
			SelectProduct,
			CheckingProductAllowed,
			RequestingPurchase,
			PurchaseOk,
			PurchaseFailed,
			InAppBillingNotPossible,
			Error,
			Cancelled
		}

		State GetState();
		String GetReason();
		boolean IsBusy();
		boolean IsCancelled();
		void Cancel();
		boolean ShouldSelectInAppProduct();
		boolean ShouldOpenWebsite();
		InAppProduct[] AllowedProducts();
		void SelectProduct(int pos);
		boolean WasUserNotified();
		void SetUserNotified();
	}

	interface SubmitFeedbackRequest
	{
		enum State
		{
			Idle,
			WaitResponse,
			Submitted,
			Error
		}

		State GetState();
		void Cancel();
		boolean WasUserNotified();
		void SetUserNotified();
	}

	interface IGetUrl
	{
		void IGetUrlSuccess(String url);
		void IGetUrlFailed();
	}

	interface Banner
	{
		enum Type
		{
			None,
			WebClient,
			ThirdParty
		}

		interface WebClientData
		{
			String getBaseUrl();
			String getWebContent();
		}

		Type getType();
		boolean isVisible();
		WebClientData getWebClientData();
		String getThirdPartyExtraValue(String name);
	}

	enum UIState
	{
		LoginScreen,
		FullApp,
		NotifyingInFullApp
	}

	interface UserInterfaceState
	{
		UIState getUIState();
		String getNotificationBar();
		String getBlockingNotification();
		boolean isLoginButtonEnabled();
		String getUsername();
		String getPassword();
		String getProvider();
		String getSipServer();
		String getProxy();
		int getPort();
	}

	enum ECreationState
	{
		/**
		 * The ids follow the declaration order from 0 to 5, so getId matches ordinal; a constant
		 * inserted in the middle must keep its explicit id unique.
		 */
		Idle(0),
		Creating(1),
		Asking_Validate_Code(2),
		Validating(3),
		Wait_Request_New_Validate_Code_Result(4),
		Created(5);

		private final int id;

		ECreationState(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}
	}

	enum EProviderListState
	{
		Idle(0),
		Receiving(1),
		Received(2);

		private final int id;

		EProviderListState(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}
	}

	class CProvider implements Comparable<CProvider>
	{
		public int iWxxProduct;
		public int iProduct;
		public int iBrand;
		public String sDescription;

		// Sorted by description, case-insensitive; no description sorts first
		@Override
		public int compareTo(CProvider other)
		{
			// Null descriptions are replaced by the empty string, which compares lowest, so
			// entries without a description come first and compareTo never throws on them.
			String sThis = sDescription == null ? "" : sDescription;
			String sOther = other.sDescription == null ? "" : other.sDescription;
			return sThis.compareToIgnoreCase(sOther);
		}
	}
}
