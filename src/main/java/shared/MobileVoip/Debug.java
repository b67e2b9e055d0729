/*
 * Static front for Trace: indentation per function call, formatted trace lines, flushing, and
 * mailing the trace files. Every method swallows or logs its own Throwable, so tracing can be
 * called anywhere, including finally blocks, without changing the caller's control flow.
 * EnterFunction and ExitFunction are meant to be paired, as in the try/finally blocks that use
 * them, so the indent returns to its level.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.IllegalFormatException;

import shared.MobileVoip.debug.Trace;

public final class Debug
{
	/**
	 * Indent step pushed by EnterFunction and popped by ExitFunction; both use this same value so
	 * they cancel out.
	 */
	private static final int INDENT = 2;

	// same directory as shared.MobileVoip.debug.FileTraceObserver
	private static final String TRACE_DIRECTORY = "VoipClientApi" + File.separator + "Trace";

	private Debug() {}

	public static void EnterFunction()
	{
		try
		{
			Trace.getInstance().PushIndent(INDENT);
		}
		catch (Throwable t) {}
	}

	public static void ExitFunction()
	{
		try
		{
			Trace.getInstance().PopIndent(INDENT);
		}
		catch (Throwable t) {}
	}

	public static void Trace(Object source, String format, Object... args)
	{
		write(source, format, args);
	}

	// The String-first overloads are fixed-arity: a varargs one would make Trace("..%s", s) and Trace(null, "..") ambiguous
	public static void Trace(String format)
	{
		write(null, format, null);
	}

	public static void Trace(String format, Object a1)
	{
		write(null, format, new Object[] { a1 });
	}

	public static void Trace(String format, Object a1, Object a2)
	{
		write(null, format, new Object[] { a1, a2 });
	}

	public static void Trace(String format, Object a1, Object a2, Object a3, Object a4, Object a5)
	{
		write(null, format, new Object[] { a1, a2, a3, a4, a5 });
	}

	private static void write(Object source, String format, Object[] args)
	{
		try
		{
			String text;
			// Example: format null with args {"text"} writes "text"; two args are joined by one
			// space.
			if (format == null)
			{
				// Trace(null, "text") binds to Trace(String, Object): the arguments are the message
				StringBuilder sb = new StringBuilder();
				if (args != null)
				{
					for (Object arg : args)
					{
						if (sb.length() > 0)
							sb.append(' ');
						sb.append(String.valueOf(arg));
					}
				}
				text = sb.toString();
			}
			else if (args == null || args.length == 0)
			{
				// Without arguments the text is written as is, so a literal % in a plain message
				// is not parsed as a format.
				text = format;
			}
			else
			{
				try
				{
					text = String.format(format, args);
				}
				catch (IllegalFormatException e)
				{
					// A format that doesn't fit its arguments is written raw rather than lost.
					text = format;
				}
			}
			// Example: a source of type EncryptedFileSettings puts "[EncryptedFileSettings] "
			// before the text.
			if (source != null)
				text = "[" + source.getClass().getSimpleName() + "] " + text;
			Trace.getInstance().WriteLine(text);
		}
		catch (Throwable t) {}
	}

	public static void FlushAll()
	{
		try
		{
			Trace.getInstance().Stop();
		}
		catch (Throwable t) {}
	}

	public static void MailLoggings(Activity activity)
	{
		try
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// Lists the trace directory on external storage; subdirectories are skipped below.
			File[] files = new File(Environment.getExternalStorageDirectory(), TRACE_DIRECTORY).listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isFile())
						uris.add(Uri.fromFile(file));
				}
			}

			Intent intent;
			// Several files need ACTION_SEND_MULTIPLE; a single file goes as the stream of
			// ACTION_SEND, and with none the mail body says so.
			if (uris.size() > 1)
			{
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			else
			{
				intent = new Intent(Intent.ACTION_SEND);
				if (uris.size() == 1)
					intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				else
					intent.putExtra(Intent.EXTRA_TEXT, "No trace files found.");
			}
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Loggings");
			activity.startActivity(Intent.createChooser(intent, "Mail loggings"));
		}
		catch (Throwable t)
		{
			Log.e("MobileVoip", "MailLoggings", t);
		}
	}
}
