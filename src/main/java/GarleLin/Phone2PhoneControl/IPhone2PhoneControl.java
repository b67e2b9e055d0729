package GarleLin.Phone2PhoneControl;

import java.security.InvalidParameterException;

/**
 * Interface that providers who want to do Phone 2 Phone calls must implement.
 */
public interface IPhone2PhoneControl
{
    /**
     * Different end locations.
     */
    public enum EndLocation
    {
        /// Unknown.
        Unknown(0),
        /// A side.
        ASideRemoteNetwork(1),
        /// B side.
        BSideRemoteNetwork(2),
        /// The initiator.
        Initiator(3);

        /**
         * getId and parse round-trip for every constant listed here.
         */
        private final int id;
        EndLocation(int _id) { id = _id; }
        public int getId() { return id; }

        /**
         * Helper function to convert the integer value to the enum.
         *
         * @param _id the integer value.
         */
        public static EndLocation parse(int _id)
        {
            // Any id outside 0..3 maps to Unknown instead of failing, so Unknown stands for both
            // id 0 and any unrecognised value.
            switch(_id)
            {
                case 0: return EndLocation.Unknown;
                case 1: return EndLocation.ASideRemoteNetwork;
                case 2: return EndLocation.BSideRemoteNetwork;
                case 3: return EndLocation.Initiator;
                default: return EndLocation.Unknown;
            }
        }
    }

    /**
     * End cause of phone call A to B.
     */
    public enum EndCause
    {
        /// Unknown.
        Unknown(0),

        /// normal, orderly end
        Normal(1),

        /// busy
        Busy(2),

        /// in case of using Mobile-api: No answer on B side
        NoAnswer(3),

        /// System failure (Fehler im Backbone oder bei einem Knoten)
        SystemFailure(4),

        /// External protocol cause
        ExternalProtocolCause(5),

        // Balance too low
        BalanceTooLow(7),

        // Invalid phonenumber has been given. May also be returned when phone number is not found
        InvalidNumber(8),

        // This number is not existing (never registered) OR it is registered but not a proxy
        NotFound(9),

        // The Information given could be recognized, but your label is not allowed to access this service
        ServiceNotAllowdForThisLabel(10);

        /**
         * The ids skip 6, so parse(6) gives Unknown and getId() of the result is 0, not 6.
         */
        private final int id;
        private EndCause(int _id) { id = _id; }
        public int getId() { return id; }

        /**
         * Helper function to convert the integer value to the enum.
         *
         * @param _id the integer value.
         */
        public static EndCause parse(int _id)
        {
            // As in EndLocation.parse, unmatched ids, 6 included, fall back to Unknown rather than
            // throwing.
            switch(_id)
            {
                case 0: return Unknown;
                case 1: return Normal;
                case 2: return Busy;
                case 3: return NoAnswer;
                case 4: return SystemFailure;
                case 5: return ExternalProtocolCause;
                case 7: return BalanceTooLow;
                case 8: return InvalidNumber;
                case 9: return NotFound;
                case 10: return ServiceNotAllowdForThisLabel;
                default: return Unknown;
            }
        }

        /**
         * This gives display text, not the constant name; NoAnswer prints "No answer". To
         * round-trip a value use getId() and parse, or name() and valueOf().
         */
        public String toString()
        {
            switch(this.id)
            {
                case 0: return "Unknown";
                case 1: return "Normal";
                case 2: return "Busy";
                case 3: return "No answer";
                case 4: return "System failure";
                case 5: return "External protocol cause";
                case 7: return "Balance too low";
                case 8: return "Invalid number";
                case 9: return "NotFound";
                case 10: return "ServiceNotAllowdForThisLabel";
                default: return "Unknown";
            }
        }
    }

    /**
     * Snapshot of both call sides, built from the same flat primitive values that
     * SetCallInformation receives.
     */
    public class CallInformation
    {
        public static class Charge
        {
            /** The "prize" for this connection. **/
            public long SetupCharge;

            /** The tariff. **/
            public long Tariff;

            /** The interval in which this charge will be adjusted. **/
            public int Interval;

            public Charge(long ASetupCharge, long ATariff, int AInterval)
            {
                SetupCharge = ASetupCharge;
                Tariff = ATariff;
                Interval = AInterval;
            }
        }

        public enum PhoneState
        {
            psIdle(0),
            psDialing(1),
            psRinging(2),
            psConnected(3);

            private final int id;

            private PhoneState(int _id)
            {
                id = _id;
            }

            public int getId()
            {
                return id;
            }

            /**
             * Helper function to convert the integer value to the enum.
             *
             * @param _id the integer value.
             */
            public static PhoneState parse(int _id)
            {
                // Unlike the other parse helpers this throws InvalidParameterException for ids
                // outside 0..3. SideInfo's constructor calls it, so one bad state aborts the whole
                // CallInformation.
                switch(_id)
                {
                    case 0:
                        return PhoneState.psIdle;
                    case 1:
                        return PhoneState.psDialing;
                    case 2:
                        return PhoneState.psRinging;
                    case 3:
                        return PhoneState.psConnected;
                    default:
                        throw new InvalidParameterException();
                }
            }
        }

        public static class SideInfo
        {
            /** The phone number. **/
            public String Nr;

            /** The current state. **/
            public PhoneState State;

            public int ConnectedSecs;

            /** The charge information if the phone is connected.. **/
            public Charge Charge;

            /**
             * When AChargeValid is false the three charge values are ignored and Charge is null,
             * so readers must check Charge for null before use.
             */
            public SideInfo(String ANr, int AState, int AConnectedSec, boolean AChargeValid, long AChargeSetup, long AChargeTariff, int AChargeInterval)
            {
                Nr = ANr;
                State = PhoneState.parse(AState);
                ConnectedSecs = AConnectedSec;
                if (AChargeValid)
                    Charge = new Charge(AChargeSetup, AChargeTariff, AChargeInterval);
                else
                    Charge = null;;
            }
        }

        public SideInfo ASideInfo;

        public SideInfo BSideInfo;

        /**
         * The A parameters come first and then the B parameters, in the same order as
         * SetCallInformation. Both groups have the same types, so swapping them would compile and
         * silently exchange the sides.
         */
        public CallInformation(String ANr, int AState, int AConnectedSecs, boolean AChargeValid, long ASetupCharge, long ATariff, int AInterval,
                               String BNr, int BState, int BConnectedSecs, boolean BChargeValid, long BSetupCharge, long BTariff, int BInterval)
        {
            ASideInfo = new SideInfo(ANr, AState, AConnectedSecs, AChargeValid, ASetupCharge, ATariff, AInterval);
            BSideInfo = new SideInfo(BNr, BState, BConnectedSecs, BChargeValid, BSetupCharge, BTariff, BInterval);
        }
    }

    /**
     * The phone to phone call from a to b has been ended.
     *
     * @param iSystemReference the reference that was generated by {@link Phone2PhoneControl#StartCall}.
     * @param eCause the cause for ending the call.
     * @param eLocation the side that ended the call.
     */
    public void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eCause, EndLocation eLocation);

    /**
     * There is an update of the phone to phone call from a to b.
     *
     * @param iSystemReference the reference that was generated by {@link Phone2PhoneControl#StartCall}.
     * @param cCallInformation the current call information.
     */
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation cCallInformation);
}
