package GarleLin.UserAccount;

import java.security.InvalidParameterException;

/**
 * UserAccount Interface.<br/>
 */
@SuppressWarnings("unused")
public interface IUserAccount {
    /**
     * Connection type for ITransportClient
     */
    enum ConnectionType {
        /**
         * Connection type of the application is TCP
         */
        TCP(0),
        /**
         * Connection type of the application is VTP
         */
        VTP(1);

        /**
         * Numeric code exchanged as an int; parse must map each id back to the constant that
         * carries it, so a new constant needs a matching case there.
         */
        private final int id;

        ConnectionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Only 0 and 1 are accepted; any other id throws InvalidParameterException, which is
         * unchecked, so callers get no compile-time reminder to handle it.
         */
        public static ConnectionType parse(int id) {
            switch (id) {
                case 0:
                    return TCP;
                case 1:
                    return VTP;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * User state
     */
    enum UserState {
        /**
         * Application is connecting
         */
        Connecting(0),
        /**
         * Application is disconnected
         */
        Disconnected(1),
        /**
         * Application is logged off
         */
        LoggedOff(2),
        /**
         * Application is logging on
         */
        LoggingOn(3),
        /**
         * Application sent a logon request
         */
        LogonRequest(4),
        /**
         * Application successfully logged on
         */
        LoggedOn(5),
        /**
         * Application failed to log on
         */
        LoggedOnFailed(6),
        /**
         * Application is starting the calibration
         */
        StartCalibrating(7),
        /**
         * Application is ready to calibrate
         */
        ReadyCalibrating(8),
        /**
         * There is no internet connection
         */
        NoInternet(9);
        /**
         * Ids run 0 to 9 in declaration order, so each id equals ordinal(); parse and
         * toUserFriendlyString both depend on these exact numbers.
         */
        private final int id;

        UserState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Maps 0 to 9 back to their constants, e.g. 5 gives LoggedOn; anything outside that range,
         * including negatives, throws InvalidParameterException.
         */
        public static UserState parse(int id) {
            switch (id) {
                case 0:
                    return Connecting;
                case 1:
                    return Disconnected;
                case 2:
                    return LoggedOff;
                case 3:
                    return LoggingOn;
                case 4:
                    return LogonRequest;
                case 5:
                    return LoggedOn;
                case 6:
                    return LoggedOnFailed;
                case 7:
                    return StartCalibrating;
                case 8:
                    return ReadyCalibrating;
                case 9:
                    return NoInternet;
                default:
                    throw new InvalidParameterException();
            }
        }

        /**
         * Switches on the numeric id rather than on the constant, so a new state or a changed id
         * also needs a case here. An id with no case yields the empty string, not an exception.
         * For example, LoggedOnFailed (6) gives "Logged on Failed".
         */
        public String toUserFriendlyString() {
            String sResult = "";
            switch (this.id) {
                case 0:
                    sResult = "Connecting...";
                    break;
                case 1:
                    sResult = "Disconnected...";
                    break;
                case 2:
                    sResult = "Logged off";
                    break;
                case 3:
                    sResult = "Logging on...";
                    break;
                case 4:
                    sResult = "Logon request";
                    break;
                case 5:
                    sResult = "Logged on";
                    break;
                case 6:
                    sResult = "Logged on Failed";
                    break;
                case 7:
                    sResult = "Start calibrating...";
                    break;
                case 8:
                    sResult = "Ready calibrating";
                    break;
                case 9:
                    sResult = "No internet";
                    break;
            }
            return sResult;
        }
    }

    /**
     * Ids are not in speed order: 3G is 2, 2G is 4 and 4G is 5, so comparing ids does not rank
     * connection quality. IUserAccountGetConnectionType returns one of these ids as a plain int.
     */
    enum InternetConnectionType {
        /**
         * Connection type is unknown
         */
        connectionTypeUnknown(0),
        /**
         * Application has WiFi internet
         */
        connectionTypeWiFi(1),
        /**
         * Application has 3G internet
         */
        connectionType3G(2),
        /**
         * Application has no internet
         */
        connectionTypeNoInternet(3),
        /**
         * Application has 2G internet
         */
        connectionType2G(4),
        /**
         * Application has 4G internet
         */
        connectionType4G(5);

        private final int id;

        InternetConnectionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Accepts 0 to 5 only; any other int, for example 6 or -1, throws
         * InvalidParameterException.
         */
        public static InternetConnectionType parse(int id) {
            switch (id) {
                case 0:
                    return connectionTypeUnknown;
                case 1:
                    return connectionTypeWiFi;
                case 2:
                    return connectionType3G;
                case 3:
                    return connectionTypeNoInternet;
                case 4:
                    return connectionType2G;
                case 5:
                    return connectionType4G;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * Location lookup result
     */
    class LocationResult {
        /**
         * Location retrieval result type enumeration
         */
        public enum Result {
            /**
             * Location successfully retrieved
             */
            locationSuccess(0),
            /**
             * No location provider available
             */
            locationNoProvider(1),
            /**
             * Location provider is disabled
             */
            locationProviderDisabled(2),
            /**
             * Location provider is temporarily unavailable
             */
            locationProviderTemporarlyUnavailable(3),
            /**
             * Location provider is out of service
             */
            locationProviderOutOfService(4),
            /**
             * Location lookup is not implemented
             */
            locationNotImplemented(5);

            /**
             * Ids follow declaration order, so 0 is locationSuccess and 5 is
             * locationNotImplemented.
             */
            private final int id;

            Result(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }

            /**
             * Inverse of getId for 0 to 5; any other value throws InvalidParameterException.
             */
            public static Result parse(int id) {
                switch (id) {
                    case 0:
                        return locationSuccess;
                    case 1:
                        return locationNoProvider;
                    case 2:
                        return locationProviderDisabled;
                    case 3:
                        return locationProviderTemporarlyUnavailable;
                    case 4:
                        return locationProviderOutOfService;
                    case 5:
                        return locationNotImplemented;
                    default:
                        throw new InvalidParameterException();
                }
            }
        }

        /**
         * The latitude of the current location.
         */
        public double latitude;
        /**
         * The longitude of the current location
         */
        public double longitude;
        /**
         * The result of the location lookup
         */
        public Result result;
    }

    /**
     * Single public mutable field, read and written directly with no accessors.
     */
    class PhoneNumberClean {

        /**
         * The phone number
         */
        public String sPhoneNumberClean;
    }

    /**
     * Single public mutable int; an instance that was never assigned reads 0.
     */
    class WxxProduct {
        /**
         * The product number
         */
        public int wxxProductNr;
    }

    /**
     * Phone number is formatted as: prefix + phonenumber (without prefix).
     */
    class PhoneNumber {
        /**
         * All three fields are public and mutable; the constructor stores its arguments as given,
         * without checking or trimming them.
         */
        public int mCountry;
        public String mPrefix;
        public String mPhoneNumberWithoutPrefix;

        public PhoneNumber(int country, String prefix, String phoneNumberWithoutPrefix) {
            mCountry = country;
            mPrefix = prefix;
            mPhoneNumberWithoutPrefix = phoneNumberWithoutPrefix;
        }

        @Override
        public String toString() {
            // A null prefix or number prints as null inside the quotes. For example, country 1,
            // prefix "2" and number "345" give mCountry=1, mPrefix='2',
            // mPhoneNumberWithoutPrefix='345'.
            return String.format("mCountry=%d, mPrefix='%s', mPhoneNumberWithoutPrefix='%s'", mCountry, mPrefix, mPhoneNumberWithoutPrefix);
        }
    }


    /**
     * User account information.<br/>
     * Please note that if different accounts are used by the same application
     * user (like one SIP account plus one voip client account) all accounts must
     * use the same sUserName.
     */
    class UserAccountInfo {
        /**
         * The login name of the user, depending on the user account type this value hosts something different.
         * VoIP client account: Email address.
         * Third party account: SIP URI.
         */
        public String sUserName;
        /**
         * The login password of the user.
         */
        public String sPassword;
        /**
         * The user phone number.
         */
        public PhoneNumber mPhoneNumber;
        /**
         * (Optional parameter) The SIP registrar host name or IP address (only applicable for third party accounts).
         */
        public String RegistrarHost;
        /**
         * (Optional parameter) The SIP registrar port (only applicable for third party accounts).
         */
        public int RegistrarPort;
        /**
         * (Optional parameter) The SIP proxy host name or IP address (only applicable for third party accounts).
         */
        public String ProxyHost;
        /**
         * (Optional parameter) The SIP proxy port (only applicable for third party accounts).
         */
        public int ProxyPort;
        /**
         *  (Optional parameter) The SIP provider name
         */
        public String SIPProviderName;

        /**
         * Check if SIP provider is present
         * @return true if sip provider is present
         */
        public boolean hasSIPProvider() {
            // An empty string means no provider. SIPProviderName must not be null, because
            // contentEquals on a null reference throws NullPointerException.
            return !SIPProviderName.contentEquals("");
        }

        /**
         * Check if optional SIP details are present
         * @return true if SIP details (ProxyHost, RegistrarHost, ProxyPort and RegistrarPort) are present
         */
        public boolean hasSIPDetails() {
            // All four details are required. An empty host or a port of -1 marks a missing value.
            // An int field that was never assigned is 0, not -1, so it counts as present. The
            // checks stop at the first false one, so a null host is only dereferenced once the
            // earlier checks have passed. When it is reached, it throws NullPointerException.
            return !ProxyHost.contentEquals("") &&
                    !RegistrarHost.contentEquals("") &&
                    ProxyPort != -1 &&
                    RegistrarPort != -1;

        }

        @Override
        public String toString() {
            // Prints only the user name and phone number; the password and SIP fields never
            // appear. The phone number uses PhoneNumber.toString, and a null prints as null.
            return String.format("sUserName={%s}, mPhoneNumber={%s}", sUserName, mPhoneNumber);
        }
    }



    /**
     * Registration result.<br/>
     */
    class RegistrationResult {
        /**
         * <ul>
         * <li>true  = Registation success.</li>
         * <li>false = Registation failure.</li>
         * </ul>
         */
        public boolean mSuccess;

        /**
         * true to indicate that we are now creating a new account.
         */
        public boolean mCreating;
    }

    /**
     * Notification contains all configuration parameters of both newly created account
     * and existing users.
     *
     * @param notifications The contents are equal to a UserLogonCallback as defined in
     *                  UserAccountDefinition.h. For reference see UserLogonCallback* callback.
     *                  <br/><br/>
     */
    void IUserAccountNotificationConfirmation(String[] notifications);

    /**
     * Callback for users balance information.
     *
     * @param balanceAmount Current balance amount
     * @param currencySymbol Balance amount currency symbol
     * @param extraText Marketing news
     */
    void IUserAccountUserBalanceInformationString(float balanceAmount, String currencySymbol, String extraText);

    /**
     * Provides ordered information about third party installed apps (never null).
     * If no installed apps the string arrays will be allocated but empty.
     *
     * @param aNames Names label for each banner third party application.
     * @param aURLs URL link for each banner application.
     *
     */
    void IUserAccountBannerThirdParty(String []aNames, String [] aURLs);

    /**
     * Use this callback to show small banner to user.
     *
     * @param bannerShortDescription Short description for small text banner shown at the home items.
     * @param formedBannerURL Banner string url if present.
     */
    void IUserAccountBannerShowContent(String  bannerShortDescription, String formedBannerURL);


    /**
     * Use this callback to hide banner to user if previously was presented.
     */
    void IUserAccountBannerHide();


    /**
     * Callback for adding a registration URL.
     *
     * @param sRegistrationURL
     * Registration URL.
     */
    void IUserAccountCallRegistrationUrl(String sRegistrationURL);

    /**
     * Callback containing url to auto login
     * @param nRequestId Id that was earlier provided to trigger this request
     * @param nReturn Return codes from UserAccountDefinition.h. 0 is successfull
     * @param sAutoLoginURL The url to use in ITransportClient::openUrlRequest to create an iFrame
     */
    void IUserAccountGetAutoLoginUrlResult(int nRequestId, int nReturn, String sAutoLoginURL);

    /**
     * Callback with a list of phone contacts
     */
    void IUserAccountGetContactList();

    /**
     * Requests the push token.
     */
    void IUserAccountGetPushToken();

    /**
     * Returns the product number.
     */
    int IUserAccountGetWxxProductNumber();


    /**
     * Callback that registration has failed.
     */
    void IUserAccountRegistrationFailed(int value, int errorcode);

    /**
     * Callback that the phone number list was updated.
     */
    void IUserAccountPhoneNumberListUpdated();

	/**
     * Callback with the result of the user logon procedure.
     */
    void IUserAccountUserLogonResult(ConnectionType type, UserState state, int result, String message);

    /**
     * returns the device identifier string (android)
     */
    String IUserAccountGetDeviceIdentifier();

    /**
     * Get connection type (Internet data connection type = cellular/wi-fi);
     *
     * @return InternetConnectionType id.
     */
    int IUserAccountGetConnectionType();

    /**
     * Use this to get cellular native network type (CDMA, E/W-CDMA or LTE).
     *
     * @return Type of connection some of discussed cellular types.
     */
    String IUserAccountGetNativeCellularNetworkType();

    /**
     * Returns the status of request for a new accont.
     *
     * @param connectionType Type of connection
     * @param isRegistered Set to True when the application is already registered <br/>
     * @param validationType In case the application isn't validated, this value indicates which type of validation is required.
     * @param errorMessage More detailed explanation of the error condition that occured.
     */
    void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean isRegistered, int validationType, int errorMessage);

    /**
     * Callback for narrator verification request success result. <br/>
     *
     * @param requestId Request Id.
     */
    void IUserAccountNarratorVerificationRequestSuccess(int requestId);

    /**
     * Callback for narrator verification request failure result. <br/>
     *
     * @param requestId Request Id.
     * @param errorCode Error code.
     */
    void IUserAccountNarratorVerificationRequestFailed(int requestId, int errorCode);

    /**
     * Elaborate on the SMS result.<br/>
     *
     * @param requestId Request Id.
     * @param responseCode Response code.
     */
    void IUserAccountNewVerificationCodeResult(int requestId, int responseCode, int errorCode);

    /**
     * Returns the status of validating the verication code (validateVerificationCode).
     *
     * @param connectionType connectionType
     * @param isValidated Set to True in case verication code validation was OK
     * @param  errorcode only set if isValidated set to False.
     * @param message if set to 1 -> message "Bad verification code provided by user"
     *                if set to 2 -> message "No acceptable provider defined by user"
     *                if set to 3 -> message "No connection established"
     */
    void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean isValidated, int errorcode, int message);

    /**
     * Requests validation of the verification code.
     *
     * @param requestId
     * Unique request Id.
     */
    void IValidateVerificationCode(int requestId);

    /**
     * Callback for phone number verification code.
     *
     * @param requestId Request Id;
     * @param result Result code.
     * @param phoneNumber The user phone number in MSISDN format (without spaces or special characters).
     */
    void IUserAccountValidatePhoneNrVerificationCode(int requestId, int result, String phoneNumber);

    /**
     * Callback adding phone client contact to address book.
     *
     * @param firstName contacts first name
     * @param lastName  contacts last name
     * @param displayName contacts display name
     * @param phoneNumber contacts phone number
     * @param contactId contacts internal phonebook id
     * @param email contacts emails
     * @param iphoneEmailLabelTypes label types for emails
     *
     */
    void IUserAccountVoipClientContact(String firstName,  String lastName,  String displayName, String phoneNumber, int contactId, String[] email, int[] iphoneEmailLabelTypes);

    /**
     * Callback that user has cancelled location lookup.
     *
     * @param requestId Id of request.
     */
    void IUserAccountCancelGetLocation(int requestId);

    /**
     * Callback with the provider list.
     *
     * @param lastError Last error code.
     * @param lastEvent Last event.
     * @param aIds Provider ids.
     * @param aCountry Provider countries.
     * @param aPriority Provider priorities.
     * @param aProviderNames Provider names.
     */
    void IUserAccountProviderListResult(int lastError, int lastEvent, int[] aIds, int[] aCountry, int[] aPriority, String[] aProviderNames);


    /**
     * Callback with the SIP provider list.
     *
     * @param result Result code.
     * @param arrayProviders SIP provider names.
     */
    void IUserAccountSIPProviderListResult(int result, String[] arrayProviders);

    /**
     * Callback with the result of validating the phone number verification code.
     *
     * @param requestId Request Id;
     * @param sSms The SMS content.
     * @param result True on success.
     * @param returnCode Return code.
     * @param returnMessage Return message.
     */
    void IUserAccountValidatePhoneNrVerificationCodeResult(int requestId, String sSms, boolean result, int returnCode, String returnMessage);

    /**
     * Callback for phone number verification error. <br/>
     *
     * @param requestId Request Id.
     */
    void IUserAccountValidatePhoneNrVerificationError(int requestId, String sSms, int returnCode, String returnMessage);

    /**
     * Callback sending a feedback.
     *
     * @param ErrorListener indication.
     */
    void IUserAccountSendFeedbackError(int requestId, int ErrorListener);

    /**
     * Request the current location.
     *
     * @param requestId Id of request.
     * @param locationResult Receives the result of the location lookup.
     */
    boolean IUserAccountGetLocation(int requestId, LocationResult locationResult);

    void IUserAccountSmsVerificationRequestSuccess(int requestId, String sMobile);

    void IUserAccountSmsVerificationRequestFailed(int reqId, int errorMessage);

    void IUserAccountVerificationValidationRequestSuccess(int reqId);

    void IUserAccountVerificationValidationRequestFailed(int reqId, int errorMessage);

    void IUserAccountSendFeedbackOk(int resultValidation);

    void IUserAccountAllowedInAppProductsResult(int requestId, boolean result, String[] retargetingUrls, int[] retargetingArgs);
}
