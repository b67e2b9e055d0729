package shared.MobileVoip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root frame that detects the soft keyboard from the changes of its height
 */
public class MeasuringFrameLayout extends FrameLayout
{
	/**
	 * Both callbacks run on the UI thread, from layout, key dispatch or the posted runnable.
	 */
	public interface Listener
	{
		void onSoftKeyboardShown(boolean isShowing);
		void onBackButtonSoftKeyboardShown(boolean isShowing);
	}

	// time after which the back button flag follows a hidden keyboard when no BACK key-up arrives
	private static final long BACK_BUTTON_DELAY_MS = 500;

	private Listener mListener = null;
	private int mFullHeight = 0;
	private boolean mKeyboardShown = false;
	private boolean mBackButtonPending = false;

	private final Runnable mBackButtonHidden = new Runnable()
	{
		public void run()
		{
			reportBackButtonHidden();
		}
	};

	public MeasuringFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setListener(Listener l)
	{
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a full height of 1200 and h of 700 differ by 500, which is more than 300, so
		// the keyboard is shown. At h 1000 the difference is 200, so it is hidden.
		if (w != oldw || h > mFullHeight)
		{
			// first layout, rotation or a larger window: this is the height without keyboard
			mFullHeight = h;
		}
		// the keyboard takes at least a quarter of the screen, status and title bars less
		boolean shown = mFullHeight - h > mFullHeight / 4;
		// Only changes are reported, so listeners never get the same state twice in a row.
		if (shown == mKeyboardShown)
			return;
		mKeyboardShown = shown;
		if (mListener != null)
			mListener.onSoftKeyboardShown(shown);
		if (shown)
		{
			// A keyboard that opens again within the delay cancels the pending hide report.
			removeCallbacks(mBackButtonHidden);
			mBackButtonPending = false;
			if (mListener != null)
				mListener.onBackButtonSoftKeyboardShown(true);
		}
		else
		{
			// the BACK key-up that closed the keyboard may still come: report it after that key-up
			mBackButtonPending = true;
			postDelayed(mBackButtonHidden, BACK_BUTTON_DELAY_MS);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The children handle the key first, and the report follows.
		boolean handled = super.dispatchKeyEvent(event);
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			reportBackButtonHidden();
		return handled;
	}

	private void reportBackButtonHidden()
	{
		// Removing the runnable here makes the hide report happen once, whichever comes first of
		// the key-up and the timer.
		removeCallbacks(mBackButtonHidden);
		if (mBackButtonPending)
		{
			mBackButtonPending = false;
			if (mListener != null)
				mListener.onBackButtonSoftKeyboardShown(false);
		}
	}
}
