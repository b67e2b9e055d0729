package shared.QuickAction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup bar of ActionItems, shown above or below its anchor view with an arrow pointing at the anchor.
 * Layouts, ids, animation and styles come from QuickActionResource.
 */
public class QuickAction
{
	private final View mAnchor;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final ViewGroup mTrack;

	public QuickAction(View anchor)
	{
		mAnchor = anchor;
		mContext = anchor.getContext();
		mInflater = LayoutInflater.from(mContext);

		// Inflated without a parent because the PopupWindow hosts it.
		mRootView = mInflater.inflate(QuickActionResource.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(QuickActionResource.id.tracks);

		mWindow = new PopupWindow(mContext);
		mWindow.setContentView(mRootView);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background is needed for touches outside the window to dismiss it
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		// Focusable so the popup takes key input while it is open.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	/**
	 * Add items before show(), which measures the bar with the items it has.
	 */
	public void addActionItem(ActionItem action)
	{
		// The track is passed for layout params only; the view is attached by addView at the end.
		View itemView = mInflater.inflate(QuickActionResource.layout.action_item, mTrack, false);

		ImageView icon = (ImageView) itemView.findViewById(QuickActionResource.id.icon);
		if (action.getIcon() != null)
			icon.setImageDrawable(action.getIcon());
		else
			icon.setVisibility(View.GONE);

		TextView title = (TextView) itemView.findViewById(QuickActionResource.id.title);
		if (action.getTitle() != null)
			title.setText(action.getTitle());
		else
			title.setVisibility(View.GONE);

		itemView.setOnClickListener(action.getOnClickListener());
		itemView.setFocusable(true);
		itemView.setClickable(true);

		mTrack.addView(itemView);
	}

	public void show()
	{
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

		measureRootView();
		int rootWidth = mRootView.getMeasuredWidth();
		// The bar is centred on the screen. Example: a screen of 1080 and a bar of 600 give xPos
		// 240. A bar wider than the screen is clamped to 0.
		int xPos = Math.max(0, (screenWidth - rootWidth) / 2);

		// above the anchor when there is room, otherwise below it
		boolean onTop = anchorRect.top > mRootView.getMeasuredHeight();
		// The arrow x is relative to the popup. Example: an anchor centre of 540 minus an xPos of
		// 240 places the arrow at 300.
		showArrow(onTop ? QuickActionResource.id.arrow_down : QuickActionResource.id.arrow_up, anchorRect.centerX() - xPos);

		// Measured again because showing one arrow and hiding the other with GONE changes the
		// bar's height.
		measureRootView();
		int yPos = onTop ? anchorRect.top - mRootView.getMeasuredHeight() : anchorRect.bottom;

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);

		// A rail id of 0 means no animation was registered.
		if (QuickActionResource.anim.rail != 0)
			mTrack.startAnimation(AnimationUtils.loadAnimation(mContext, QuickActionResource.anim.rail));
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}

	private void measureRootView()
	{
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mRootView.measure(unspecified, unspecified);
	}

	/**
	 * Shows the given arrow with its centre at requestedX (relative to the popup) and hides the other one.
	 */
	private void showArrow(int whichArrow, int requestedX)
	{
		View showArrow = mRootView.findViewById(whichArrow);
		View hideArrow = mRootView.findViewById(whichArrow == QuickActionResource.id.arrow_up ? QuickActionResource.id.arrow_down : QuickActionResource.id.arrow_up);

		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params = showArrow.getLayoutParams();
		// Only margin layout params can take the offset; with other params the arrow keeps its
		// layout position.
		if (params instanceof ViewGroup.MarginLayoutParams)
			((ViewGroup.MarginLayoutParams) params).leftMargin = Math.max(0, requestedX - showArrow.getMeasuredWidth() / 2);

		hideArrow.setVisibility(View.GONE);
	}

	/**
	 * Pop up (above the anchor) or pop down (below it), growing from the left, centre or right
	 * depending on where the anchor is on the screen.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop)
	{
		// Example with a screen of 1080: x up to 270 is left, below 810 is centre, and anything
		// else is right.
		if (requestedX <= screenWidth / 4)
			mWindow.setAnimationStyle(onTop ? QuickActionResource.style.Animations_PopUpMenu_Left : QuickActionResource.style.Animations_PopDownMenu_Left);
		else if (requestedX < 3 * screenWidth / 4)
			mWindow.setAnimationStyle(onTop ? QuickActionResource.style.Animations_PopUpMenu_Center : QuickActionResource.style.Animations_PopDownMenu_Center);
		else
			mWindow.setAnimationStyle(onTop ? QuickActionResource.style.Animations_PopUpMenu_Right : QuickActionResource.style.Animations_PopDownMenu_Right);
	}
}
