package shared.QuickAction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction bar: a title, an icon and the listener that receives the clicked item view.
 */
public class ActionItem
{
	/**
	 * Title and icon may be null; QuickAction then hides that part of the item.
	 */
	private String mTitle;
	private Drawable mIcon;
	/**
	 * QuickAction sets this on the item view, so the click receives that view. Null leaves the
	 * view without a listener.
	 */
	private View.OnClickListener mClickListener;

	public ActionItem()
	{
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setIcon(Drawable icon)
	{
		mIcon = icon;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		mClickListener = listener;
	}

	public View.OnClickListener getOnClickListener()
	{
		return mClickListener;
	}
}
