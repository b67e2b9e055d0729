package shared.QuickAction;

/**
 * Resource ids used by the quick action bar. The application fills them in at start-up
 * (MobileVoipApplication.init), so this package does not depend on the application's R.
 */
public class QuickActionResource
{
	public static class anim
	{
		/**
		 * Every field is 0 until the application sets it; show() checks only rail for 0.
		 */
		public static int rail;
	}

	public static class id
	{
		public static int arrow_down;
		public static int arrow_up;
		public static int icon;
		public static int title;
		public static int tracks;
	}

	public static class layout
	{
		public static int action_item;
		public static int quickaction;
	}

	public static class style
	{
		public static int Animations_PopDownMenu;
		public static int Animations_PopDownMenu_Center;
		public static int Animations_PopDownMenu_Left;
		public static int Animations_PopDownMenu_Right;
		public static int Animations_PopUpMenu;
		public static int Animations_PopUpMenu_Center;
		public static int Animations_PopUpMenu_Left;
		public static int Animations_PopUpMenu_Right;
	}
}
