package com.zaldebex.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import host.DeviceProviders;
import shared.Data.CAsyncContacts;

/**
 * Starts the app as a launcher does: Robolectric creates MobileVoipApplication from the manifest, this starts the
 * manifest's LAUNCHER activity, follows each activity that one starts, prints the screen it reaches (activity,
 * visible views and their texts) and writes a PNG of it to target/screenshots/. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, so this starts
		// where a launcher would.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = follow(intent);
		print(activity);
		screenshot(activity, "start");
	}

	/**
	 * The device that this test boots: its Contacts and Call-log providers are registered, and the app's process
	 * starts anew, without the address book that an earlier test's process had cached (CAsyncContacts).
	 */
	static ContentResolver device()
	{
		// Install gives true only on its first call in a boot, so the cached instance is cleared
		// once per test, not on each later follow in the same test.
		if (DeviceProviders.Install())
		{
			// No instance built on an earlier test's providers survives into this boot.
			ReflectionHelpers.setStaticField(CAsyncContacts.class, "m_cInstance", null);
		}
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Starts the activity of the intent and each one that it starts in turn; returns the last one. */
	static Activity follow(Intent intent) throws ClassNotFoundException
	{
		device();
		Activity activity = null;
		while (intent != null)
		{
			// The intent must name its component; only explicit intents can be followed.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("StartApp: start " + cls.getName());
			// setup() takes the activity through create, start, postCreate, resume and visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			// Tasks posted up to 2 s ahead run now; one delayed longer stays queued, and the walk
			// stops before the activity it would start.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			activity = controller.get();
			// The started intent is taken off the queue; null, when nothing was started, ends the
			// walk.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	static void print(Activity activity)
	{
		System.out.println("StartApp: screen " + activity.getClass().getName());
		Activity current = activity;
		// Tab hosts nest activities; this names the chain down to the child shown, whose views sit
		// in the outer window's decor.
		while (current instanceof ActivityGroup && ((ActivityGroup) current).getCurrentActivity() != null)
		{
			current = ((ActivityGroup) current).getCurrentActivity();
			System.out.println("StartApp:   in " + current.getClass().getName());
		}
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Views without an id, or with one that names no resource, print no name.
		String id = view.getId() != View.NO_ID && view.getId() > 0 ? resourceName(view) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// A view with neither name nor text is not printed, but its children still are.
		if (!id.isEmpty() || !text.isEmpty())
		{
			System.out.println("StartApp: " + indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static String resourceName(View view)
	{
		try
		{
			return view.getResources().getResourceEntryName(view.getId());
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	static void screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// The decor view must be laid out, since createBitmap rejects a zero width or height;
		// 360dp × 640dp at xhdpi is 720 × 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root under mvn.
		File out = new File("target/screenshots", name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out))
		{
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("StartApp: wrote " + out.getPath());
	}
}
