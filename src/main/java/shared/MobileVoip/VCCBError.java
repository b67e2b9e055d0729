/*
 * Defines the client's numeric error codes as enum constants, turns raw integer codes into those
 * constants, and turns a constant into display text. Codes are grouped in bands of a thousand by
 * area, and most bands end in an xx99 catch-all; chat uses 7000 for its catch-all. parse takes a
 * raw integer, and getUserString takes the resulting constant. getUserString reads a string
 * resource through the supplied Context and returns whatever ErrorServerInfo's GetMediumText gives
 * for it. The Context is held in a static field that every call overwrites, so all callers share
 * it.
 */
package shared.MobileVoip;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import android.content.Context;

import com.zaldebex.com.R;

/**
 * Each constant carries its integer code. The constructor stores it and getId returns it. parse
 * goes the other way through its own switch, so adding a constant needs a matching case there, or
 * that code comes back as eUnknownError.
 */
public enum VCCBError {
	/**
	 * Code 0 means no error. getUserString has no case for it, so it gets the default message like
	 * any unlisted constant.
	 */
	eNoError(0),

	// generic errors
	eUnknownError(1),

	// ------- 1xxx -------
	// call control errors
	callControlUserNotLoggedOn(1001),
	callControlWrongState(1002),
	callControlCorruptCallControlMessage(1003),
	callControlCallControlMessageMissingIE(1004),
	callControlCorruptSimpleCallControlMessage(1005),
	callControlSimpleCallControlMessageMissingIE(1006),
	callControlInvalidSimpleCallControlMessage(1007),
	callControlRingingStateError(1008),
	callControlConnectedStateError(1009),
	callControlCorruptBearerMessage(1010),
	callControlUnsupportedCodec(1011),
	callControlMissingMediaAddressInboundCall(1012),
	callControlCorruptAdditionalCallControlVoipBearerMessage(1013),
	/**
	 * 1998 and 1999 sit at the top of the 1xxx band, apart from the 1001–1013 run. parse matches
	 * by exact value, so any code from 1014 to 1997 maps to eUnknownError rather than to a
	 * call-control constant.
	 */
	callControlSwitchingCS(1998),
	callControlUnknownError(1999),

	// ------- 2xxx -------
	// user account errors
	userAccountCorruptUserAccountMessage(2001),
	userAccountMessageMissingIE(2002),
	userAccountNoUserAccount(2003),
	userAccountStoreUserAccountFailed(2004),
	userAccountStoreNewUserAccountFailed(2005),
	userAccountRegistrationFailedConnectionDown(2006),
	userAccountCheckVerificationCodeConnectionDown(2007),
	userAccountInvalidCreateUserData(2008),
	userAccountCheckVerificationCodeCodeTooShort(2009),
	userAccountCheckVerificationCodeCodeInvalid(2010),
	userAccountRegistrationFailedDiffPasswords(2011),
	userAccountRegistrationFailedUsernameFormatInvalid(2012),
	userAccountRegistrationFailedUsernameInUse(2013),
	userAccountRegistrationFailedRegistrationInProgress(2014),
	userAccountRegistrationFailedPasswordTooWeak(2015),
	userAccountCheckVerificationCodeTooManyAttempts(2016),
	userAccountRegistrationWebsiteUnavailable(2017),
	userAccountCheckVerificationCodePhoneBusy(2018),
	userAccountCheckVerificationCodePhoneNotAnswered(2019),
	userAccountCheckVerificationCodeDailingFailed(2020),
	userAccountNewVerificationCodeConnectionDown(2021),
	userAccountCheckVerificationCodeNotMobileNumber(2022),
	userAccountCheckVerificationCodeSendSmsFailed(2023),
	userAccountCheckVerificationCodeHangupBeforeAnnouncedCode(2024),
	userAccountHttpRequestError(2025),
	userAccountHttpRequestFailed(2026),
	userAccountRegistrationVTPStopped(2027),
	userAccountRegistrationVTPNoHTTPResult(2028),
	userAccountRegistrationVTPDecodeError(2029),
	userAccountRegistrationVTPConnectFailed(2030),
	userAccountRegistrationVTPConnectRefused(2031),
	
	/**
	 * A second run within the user-account band starts at 2100. Codes 2032–2099 have no constant,
	 * and parse returns eUnknownError for them.
	 */
	userAccountRegistrationInvalidPasswordTooShort(2100),
	userAccountRegistrationInvalidPasswordTooLong(2101),
	userAccountRegistrationInvalidPasswordInvalidCharacter(2102),
	userAccountRegistrationInvalidPasswordSameAsAccountName(2103),
	userAccountRegistrationInvalidPasswordAllTheSameCharacters(2104),
	userAccountRegistrationInvalidPasswordIncreasingOrDecreasing(2105),
	userAccountRegistrationInvalidPasswordReservedWord(2106),
	userAccountConnectionDown(2107),
	userAccountInvalidPassword(2108),
	
	/**
	 * 2200 and 2201 start a third run, for logon failures. Both have their own message in
	 * getUserString.
	 */
	userAccountLogonInvalidClientVersion(2200),
	userAccountLogonInvalidUsernamePassword(2201),
	/**
	 * 2999 is this band's catch-all. getUserString gives it the default text.
	 */
	userAccountUnknownError(2999),
	// ------- 3xxx -------
	// connection errors
	connectionsNoProxyIpAddressInList(3001),
	connectionsGetProxyIpAddressListFailed(3002),
	connectionsNoPasIpAddressInList(3003),
	connectionsGetPasIpAddressListFailed(3004),
	connectionsStartConnectionFailed(3005),
	connectionsConnectingFailed(3006),
	connectionsNoProxyAddress(3007),
	connectionsNoPasAddress(3008),
	connectionsNoConnectionAdmin(3009),
	connectionsInvalidDataSize(3010),
	connectionsVTPDecodeError(3011),
	connectionsNoPasAddressFromServer(3012),
	connectionsNoPasAddressFromServerTimeout(3013),
	connectionsCorruptPasMessage(3014),
	connectionsNoCSIpAddressInList(3015),
	connectionsGetCSIpAddressListFailed(3016),
	connectionsNoCSAddress(3017),
	connectionsCorruptCSMessage(3018),
	connectionsInvalidSignalingConnection(3019),
	connectionsConnectionPointerCorrupt(3020),
	connectionsTx_VtpTcpSessionStartFailed(3021),
	connectionsUnsupportedType(3022),
	connectionsTx_UdpRtpSessionStartFailed(3023),
	connectionsInvalidPasConnection(3024),
	connectionsStateError(3025),
	connectionsVtpError(3026),
	connectionAlreadyClosing(3027),
	connectionStateError(3028),
	/**
	 * connectionLostError is the only 3xxx constant with its own message in getUserString; the
	 * other connection codes use the default.
	 */
	connectionLostError(3029),
	connectionsUnknownError(3999),
	// ------- 4xxx -------
	// media errors
	mediaCodecError(4001),
	mediaInWrongSession(4002),
	mediaReferenceError(4003),
	mediaUnknownError(4999),
	// ------- 5xxx -------
	// session errors
	sessionNotFound(5001),
	sessionConnectionDown(5002),
	sessionCorruptMessage(5003),
	sessionHandleMessageNotFound(5004),
	sessionUnknownMessage(5005),
	sessionUserNotFound(5006),
	sessionUserOffline(5007),
	sessionWakingDeviceFailed(5008),
	sessionCodecError(5009),
	sessionUnknownError(5999),
	// ------- 6xxx -------
	// charge errors
	chargeCorruptMessage(6001),
	chargeReferenceNotFound(6002),
	chargeUnknownError(6999),
	// ------- 7xxx -------
	// chat
	chatUnknownError(7000),
	/**
	 * The chat band puts its catch-all at 7000 rather than at the end of the band, and its
	 * specific codes count up from 7001.
	 */
	chatMessageToYourself(7001),
	chatStorageError(7002),
	
	/**
	 * The lone semicolon ends the constant list; the fields and methods below must follow it.
	 */
	;

	/**
	 * Set once per constant from the value in its declaration. It is final, so it cannot change
	 * after the enum is initialised.
	 */
	private final int id;
	
	/**
	 * Static, and therefore shared by every constant and every caller. getUserString overwrites it
	 * on each call and reads resources only through it, so it keeps a reference to the most
	 * recently passed Context after the call returns.
	 */
	private static Context mContext;

	/**
	 * Enum constructors run once per constant when the type is initialised; this one only stores
	 * the code.
	 */
	VCCBError(int id) {
		this.id = id;
	}

	/**
	 * Returns the declared code, e.g. 2013 for userAccountRegistrationFailedUsernameInUse, which
	 * parse(2013) maps back to the same constant.
	 */
	public int getId() { return id; }
	
	/**
	 * Resolves a constant to text in three steps: pick a string resource id by constant, read that
	 * string from the Context's resources, then pass it to ErrorServerInfo's singleton through
	 * GetMediumText and return that result. Only some user-account constants, connectionLostError
	 * and four session constants have their own resource; all others share VCCBError_default.
	 */
	public static String getUserString(VCCBError eError, Context appContext)
	{
		// The Context must be stored before the switch, because every branch reads resources
		// through mContext. A null appContext makes the getResources call throw a
		// NullPointerException.
		mContext = appContext;
		// Switching on a null eError throws a NullPointerException, because a Java enum switch
		// dereferences the value to get its ordinal.
		switch(eError) 
		{
			case userAccountRegistrationFailedUsernameInUse:			
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse));
			case userAccountRegistrationInvalidPasswordTooShort:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort));
			case userAccountRegistrationInvalidPasswordTooLong:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong));
			// These three cases fall through to one return, so all-same-character,
			// increasing-or-decreasing and too-weak passwords all show the
			// VCCBError_userAccountRegistrationFailedPasswordTooWeak text. Giving one of them its
			// own message needs its own return above this group.
			case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
			case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
			case userAccountRegistrationFailedPasswordTooWeak:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak));
			case userAccountRegistrationInvalidPasswordInvalidCharacter:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter));
			case userAccountRegistrationInvalidPasswordSameAsAccountName:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName));
			case userAccountRegistrationInvalidPasswordReservedWord:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord));
			case userAccountConnectionDown:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown));
			case userAccountInvalidPassword:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountInvalidPassword));
			case userAccountLogonInvalidClientVersion:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidClientVersion));
			case userAccountLogonInvalidUsernamePassword:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword));
			case userAccountRegistrationFailedDiffPasswords:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedDiffPasswords));
			case userAccountRegistrationFailedUsernameFormatInvalid:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid));
			// parse maps code 3029 to this constant, so a lost connection reported as an integer
			// reaches this message.
			case connectionLostError:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_connectionLostError));
			// Codes 5006 through 5009 each have their own message here. 5001–5005 and 5999 fall to
			// the default.
			case sessionUserNotFound:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_sessionUserNotFound));
			case sessionUserOffline:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_sessionUserOffline));
			case sessionWakingDeviceFailed:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_sessionWakingDeviceFailed));
			case sessionCodecError:
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_sessionCodecError));
			// Covers every constant not named above, including eNoError and each band's catch-all,
			// so no non-null argument falls out of the switch without a return.
			default: 
				return ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_default));
		}

	}


	/**
	 * Converts a raw integer code into its constant by exact match only. There is no range logic,
	 * so a value's band alone never selects a constant.
	 */
	public static VCCBError parse(int iKey) {
		VCCBError eError;

		// Each case assigns and then breaks. A missing break would fall through and overwrite
		// eError with the next case's constant.
		switch(iKey) {
		
		// generic error
		case 0: eError = eNoError; break;

		// ---- 1xxx ----
		// call control errors
		case 1001: 	eError = callControlUserNotLoggedOn; break;
		case 1002: 	eError = callControlWrongState; break;
		case 1003: 	eError = callControlCorruptCallControlMessage; break;
		case 1004: 	eError = callControlCallControlMessageMissingIE; break;
		case 1005: 	eError = callControlCorruptSimpleCallControlMessage; break;
		case 1006: 	eError = callControlSimpleCallControlMessageMissingIE; break;
		case 1007: 	eError = callControlInvalidSimpleCallControlMessage; break;
		case 1008: 	eError = callControlRingingStateError; break;
		case 1009:  eError = callControlConnectedStateError; break;
		case 1010:  eError = callControlCorruptBearerMessage; break;
		case 1011:  eError = callControlUnsupportedCodec; break;
		case 1012:  eError = callControlMissingMediaAddressInboundCall; break;
		case 1013:  eError = callControlCorruptAdditionalCallControlVoipBearerMessage; break;

		case 1998: 	eError = callControlSwitchingCS; break;
		case 1999: 	eError = callControlUnknownError; break;

		// ---- 2xxx ----
		// user account errors
		case 2001: 	eError = userAccountCorruptUserAccountMessage; break;
		case 2002: 	eError = userAccountMessageMissingIE; break;
		case 2003:  eError = userAccountNoUserAccount; break;
		case 2004:  eError = userAccountStoreUserAccountFailed; break;
		case 2005:  eError = userAccountStoreNewUserAccountFailed; break;
		case 2006:  eError = userAccountRegistrationFailedConnectionDown; break;
		case 2007:  eError = userAccountCheckVerificationCodeConnectionDown; break;
		case 2008:  eError = userAccountInvalidCreateUserData; break;
		case 2009:  eError = userAccountCheckVerificationCodeCodeTooShort; break;
		case 2010:  eError = userAccountCheckVerificationCodeCodeInvalid; break;
		case 2011:  eError = userAccountRegistrationFailedDiffPasswords; break;
		case 2012:  eError = userAccountRegistrationFailedUsernameFormatInvalid; break;
		case 2013:  eError = userAccountRegistrationFailedUsernameInUse; break;
		case 2014:  eError = userAccountRegistrationFailedRegistrationInProgress; break;
		case 2015:  eError = userAccountRegistrationFailedPasswordTooWeak; break;
		case 2016:  eError = userAccountCheckVerificationCodeTooManyAttempts; break;
		case 2017:  eError = userAccountRegistrationWebsiteUnavailable; break;
		case 2018:  eError = userAccountCheckVerificationCodePhoneBusy; break;
		case 2019:  eError = userAccountCheckVerificationCodePhoneNotAnswered; break;
		case 2020:  eError = userAccountCheckVerificationCodeDailingFailed; break;
		case 2021:	eError = userAccountNewVerificationCodeConnectionDown; break;
		case 2022:	eError = userAccountCheckVerificationCodeNotMobileNumber; break;
		case 2023:	eError = userAccountCheckVerificationCodeSendSmsFailed; break;
		case 2024:	eError = userAccountCheckVerificationCodeHangupBeforeAnnouncedCode; break;
		case 2025:	eError = userAccountHttpRequestError; break;
		case 2026:	eError = userAccountHttpRequestFailed; break;
		case 2027:	eError = userAccountRegistrationVTPStopped; break;
		case 2028:	eError = userAccountRegistrationVTPNoHTTPResult; break;
		case 2029:	eError = userAccountRegistrationVTPDecodeError; break;
		case 2030:	eError = userAccountRegistrationVTPConnectFailed; break;
		case 2031:	eError = userAccountRegistrationVTPConnectRefused; break;
			
		// Password-rule codes from 2100 map to constants that mostly get specific texts in
		// getUserString. 2104 and 2105 instead share the too-weak message with 2015.
		case 2100:  eError = userAccountRegistrationInvalidPasswordTooShort; break;
		case 2101:  eError = userAccountRegistrationInvalidPasswordTooLong; break;
		case 2102:  eError = userAccountRegistrationInvalidPasswordInvalidCharacter; break;
		case 2103:  eError = userAccountRegistrationInvalidPasswordSameAsAccountName; break;
		case 2104:  eError = userAccountRegistrationInvalidPasswordAllTheSameCharacters; break;
		case 2105:  eError = userAccountRegistrationInvalidPasswordIncreasingOrDecreasing; break;
		case 2106:  eError = userAccountRegistrationInvalidPasswordReservedWord; break;
		case 2107:  eError = userAccountConnectionDown; break;
		case 2108:  eError = userAccountInvalidPassword; break;
		
		case 2200:  eError = userAccountLogonInvalidClientVersion; break;
		case 2201:  eError = userAccountLogonInvalidUsernamePassword; break;
		case 2999:  eError = userAccountUnknownError; break;
		
		// ---- 3xxx ----
		// connection errors
		case 3001: 	eError = connectionsNoProxyIpAddressInList; break;
		case 3002: 	eError = connectionsGetProxyIpAddressListFailed; break;
		case 3003:  eError = connectionsNoPasIpAddressInList; break;
		case 3004:  eError = connectionsGetPasIpAddressListFailed; break;
		case 3005:  eError = connectionsStartConnectionFailed; break;
		case 3006:  eError = connectionsConnectingFailed; break;
		case 3007:  eError = connectionsNoProxyAddress; break;
		case 3008:  eError = connectionsNoPasAddress; break;
		case 3009:  eError = connectionsNoConnectionAdmin; break;
		case 3010:  eError = connectionsInvalidDataSize; break;
		case 3011:  eError = connectionsVTPDecodeError; break;
		case 3012:  eError = connectionsNoPasAddressFromServer; break;
		case 3013:  eError = connectionsNoPasAddressFromServerTimeout; break;
		case 3014:  eError = connectionsCorruptPasMessage; break;
		case 3015:  eError = connectionsNoCSIpAddressInList; break;
		case 3016:  eError = connectionsGetCSIpAddressListFailed; break;
		case 3017:  eError = connectionsNoCSAddress; break;
		case 3018:  eError = connectionsCorruptCSMessage; break;
		case 3019:  eError = connectionsInvalidSignalingConnection; break;
		case 3020:  eError = connectionsConnectionPointerCorrupt; break;
		case 3021:  eError = connectionsTx_VtpTcpSessionStartFailed; break;
		case 3022:  eError = connectionsUnsupportedType; break;
		case 3023:  eError = connectionsTx_UdpRtpSessionStartFailed; break;
		case 3024:  eError = connectionsInvalidPasConnection; break;
		case 3025:  eError = connectionsStateError; break;
		case 3026:  eError = connectionsVtpError; break;
		case 3027:  eError = connectionAlreadyClosing; break;
		case 3028:  eError = connectionStateError; break;
		case 3029:  eError = connectionLostError; break;
		case 3999: 	eError = connectionsUnknownError; break;

		// ---- 4xxx ----
		// media errors
		case 4001: 	eError = mediaCodecError; break;
		case 4002: 	eError = mediaInWrongSession; break;
		case 4003: 	eError = mediaReferenceError; break;
		case 4999: 	eError = mediaUnknownError; break;

		// ---- 5xxx ----
		// session errors
		case 5001: 	eError = sessionNotFound; break;
		case 5002: 	eError = sessionConnectionDown; break;
		case 5003:  eError = sessionCorruptMessage; break;
		case 5004:  eError = sessionHandleMessageNotFound; break;
		case 5005:  eError = sessionUnknownMessage; break;
		case 5006:  eError = sessionUserNotFound; break;
		case 5007:  eError = sessionUserOffline; break;
		case 5008:  eError = sessionWakingDeviceFailed; break;
		case 5009:  eError = sessionCodecError; break;
		case 5999: 	eError = sessionUnknownError; break;
		
		// ---- 6xxx ----
		// charge errors		
		case 6001: 	eError = chargeCorruptMessage; break;
		case 6002: 	eError = chargeReferenceNotFound; break;
		case 6999: 	eError = chargeUnknownError; break;
		
		// ---- 7xxx ----
		// chat
		case 7000:  eError = chatUnknownError; break;
		case 7001:  eError = chatMessageToYourself; break;

		// Any value without a case becomes eUnknownError. For example, 1234 lies in the
		// call-control band but has no case, so it maps here, as does any negative number.
		// parse(1) also arrives here, and its result still has getId() 1 because eUnknownError was
		// declared with that code.
		default:
			eError = eUnknownError; 
			break;
		}

		// eError is assigned on every path, including default, so the method never returns null.
		return(eError);
	}


}
