/*
 * Identifies the app features that can be switched on or off and asks an implementor whether each
 * one is allowed. Each Permission constant carries a fixed integer id. parse turns an id back into
 * a constant, and toResourceId maps a constant to its R.string entry. It does this by first
 * passing its own id through parse, so both switches must list every constant. isAllowed is the
 * single query implementors answer, keyed by one of these constants.
 */
package shared.MobileVoip;

import com.zaldebex.com.R;

import java.security.InvalidParameterException;

/**
 * Implementors decide feature access one Permission at a time through isAllowed; the nested enum
 * holds no allow or deny state of its own.
 */
public interface PermissionControl {
	public enum Permission
	{
		/**
		 * Ids run 0 to 36 in declaration order with no gaps or duplicates, so each id maps back to
		 * exactly one constant in parse.
		 */
		sign_up(0)
		,forgot_password(1)

		,diagnose(2)
		,feedback(3)
		,caller_id(4)
		,local_access(5)

		,facebook(6)
		,twitter(7)
		,invite_friend(8)

		,buy_credit(9)

		,location(10)
		, contact_enrichment(11)
		, rotating_animation(12)
		, inapp_billing(13)
		, google_analytics(14)
		, call_back(15)
		, sms(16)


		, show_balance(17)
		, show_combined_contacts(18)
		, detailedcontactview(19)
		, sort_history(20)
		, show_historyTypes(21)

		, show_historyAvatars(22)
		, show_SmallContactAvatars(23)
		, blocked_till_signed_in(24)
		, show_LargeContactAvatars(25)
		, show_Banner(26)
		, always_show_searchfield(27)
		, show_quickactionbar(28)
		, show_logoutinlist(29)
		, show_buycredistsinlist(30)
		, show_customdialog(31)
		, change_titlebar_titletext(32)
		, display_custom_testscreen(33)
		, show_volumecontrol(34)
		, show_mobile_top_up(35)
		, forgot_username(36)
        ;


		/**
		 * Fixed integer code given in the constructor; parse and toResourceId rely on it staying
		 * equal to the case labels in parse.
		 */
		private final int id;

		public int getId() {
			return id;
		}

		Permission(int id) {
			this.id = id;
		}

		/**
		 * Maps an integer code to its constant by explicit case labels rather than ordinal. For
		 * example, parse(9) gives buy_credit and parse(36) gives forgot_username.
		 */
		public static Permission parse(int id)
		{
			Permission ret;
			switch (id)
			{

				case 0:{ret = Permission.sign_up;break;}
				case 1:{ret = Permission.forgot_password;break;}

				case 2:{ret = Permission.diagnose;break;}
				case 3:{ret = Permission.feedback;break;}
				case 4:{ret = Permission.caller_id;break;}
				case 5:{ret = Permission.local_access;break;}

				case 6:{ret = Permission.facebook;break;}
				case 7:{ret = Permission.twitter;break;}
				case 8:{ret = Permission.invite_friend;break;}

				case 9:{ret = Permission.buy_credit;break;}

				case 10:{ret = Permission.location;break;}
				case 11:{ret = Permission.contact_enrichment;break;}
				case 12:{ret = Permission.rotating_animation;break;}
				case 13:{ret = Permission.inapp_billing;break;}
                case 14:{ret = Permission.google_analytics;break;}
                case 15:{ret = Permission.call_back;break;}
                case 16:{ret = Permission.sms;break;}

				case 17:{ret = Permission.show_balance;break;}
				case 18:{ret = Permission.show_combined_contacts;break;}
				case 19:{ret = Permission.detailedcontactview;break;}
				case 20:{ret = Permission.sort_history;break;}
				case 21:{ret = Permission.show_historyTypes;break;}
				case 22:{ret = Permission.show_historyAvatars;break;}
				case 23:{ret = Permission.show_SmallContactAvatars;break;}
				case 24:{ret = Permission.blocked_till_signed_in;break;}
				case 25:{ret = Permission.show_LargeContactAvatars;break;}
				case 26:{ret = Permission.show_Banner;break;}
				case 27:{ret = Permission.always_show_searchfield;break;}
				case 28:{ret = Permission.show_quickactionbar;break;}
				case 29:{ret = Permission.show_logoutinlist;break;}
				case 30:{ret = Permission.show_buycredistsinlist;break;}
				case 31:{ret = Permission.show_customdialog;break;}
				case 32:{ret = Permission.change_titlebar_titletext;break;}
				case 33:{ret = Permission.display_custom_testscreen;break;}
				case 34:{ret = Permission.show_volumecontrol;break;}
				case 35:{ret = Permission.show_mobile_top_up;break;}
				case 36:{ret = Permission.forgot_username;break;}

				// Any id outside 0 to 36, such as -1 or 37, throws InvalidParameterException, so
				// callers never get null back.
				default:throw new InvalidParameterException();
			}
			return ret;
		}

		/**
		 * Resolves the constant again through parse(id) and switches on the result. For caller_id
		 * this runs parse(4), gets caller_id, and returns R.string.permission_caller_id. A new
		 * constant must get a case in parse as well as here, or this call throws from parse first.
		 */
		public int toResourceId()
		{
			int iRet;
			switch (Permission.parse(id))
			{
				case sign_up			:{iRet=R.string.permission_sign_up;break;}
				case forgot_password	:{iRet=R.string.permission_forgot_password;break;}

				case diagnose			:{iRet=R.string.permission_diagnose;break;}
				case feedback			:{iRet=R.string.permission_feedback;break;}
				case caller_id			:{iRet=R.string.permission_caller_id;break;}
				case local_access		:{iRet=R.string.permission_local_access;break;}

				case facebook			:{iRet=R.string.permission_facebook;break;}
				case twitter			:{iRet=R.string.permission_twitter;break;}
				case invite_friend		:{iRet=R.string.permission_invite_friend;break;}

				case buy_credit			:{iRet=R.string.permission_buy_credit;break;}

				case location			:{iRet=R.string.permission_location;break;}
				case contact_enrichment	:{iRet=R.string.permission_contact_enrichment;break;}
				case rotating_animation	:{iRet=R.string.permission_rotating_animation;break;}
				case inapp_billing		:{iRet=R.string.permission_inapp_billing;break;}
				case google_analytics	:{iRet=R.string.permission_google_analytics;break;}
				case call_back	:{iRet=R.string.permission_call_back;break;}
				case sms	:{iRet=R.string.permission_sms;break;}

				case show_balance	:{iRet=R.string.permission_show_balance;break;}
				case show_combined_contacts	:{iRet=R.string.permission_show_combined_contacts;break;}
				case detailedcontactview	:{iRet=R.string.permission_detailedcontactview;break;}
				case sort_history	:{iRet=R.string.permission_sort_history;break;}
				case show_historyTypes	:{iRet=R.string.permission_show_historyTypes;break;}
				case show_historyAvatars	:{iRet=R.string.permission_show_historyAvatars;break;}
				case show_SmallContactAvatars	:{iRet=R.string.permission_show_SmallContactAvatars;break;}
				case blocked_till_signed_in	:{iRet=R.string.permission_blocked_till_signed_in;break;}
				case show_LargeContactAvatars	:{iRet=R.string.permission_show_LargeContactAvatars;break;}
				case show_Banner	:{iRet=R.string.permission_show_Banner;break;}
				case always_show_searchfield	:{iRet=R.string.permission_always_show_searchfield;break;}
				case show_quickactionbar	:{iRet=R.string.permission_show_quickactionbar;break;}
				case show_logoutinlist	:{iRet=R.string.permission_show_logoutinlist;break;}
				case show_buycredistsinlist	:{iRet=R.string.permission_show_buycredistsinlist;break;}
				case show_customdialog	:{iRet=R.string.permission_show_customdialog;break;}
				case change_titlebar_titletext	:{iRet=R.string.permission_change_titlebar_titletext;break;}
				case display_custom_testscreen	:{iRet=R.string.permission_display_custom_testscreen;break;}
				case show_volumecontrol	:{iRet=R.string.permission_show_volumecontrol;break;}
				case show_mobile_top_up	:{iRet=R.string.permission_show_mobile_top_up;break;}
				case forgot_username	:{iRet=R.string.permission_forgot_username;break;}

				// All 37 current constants have a case above, so this is reached only if a
				// constant is added without a matching case.
				default					:throw new InvalidParameterException();
			}
			return iRet;
		}

	}

	/**
	 * Answers whether the feature named by the given constant is allowed; the enum itself supplies
	 * only ids and R.string entries.
	 */
	boolean isAllowed(Permission permissionToCheck);

}
