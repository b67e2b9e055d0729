/*
 * Central trace dispatcher: a single Trace instance holds the list of active observers, starting
 * with a logcat observer, and fans every formatted line out to each of them. WriteLine stamps each
 * line with date, time, thread id and the current indent. PushIndent and PopIndent maintain that
 * indent and emit warning lines when indentation is pushed from a second thread or drops below
 * zero. The Toggle methods read general settings and replace the logcat, network and file
 * observers to match, while VccbInitialized records initialization and forwards it so the network
 * observer can connect.
 */
package shared.MobileVoip.debug;

import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.Vector;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;

public final class Trace {
	
	// instance field
	private static final Trace _instance = new Trace();
	
	/**
	 * Each observer receives every line; the list is changed only by the constructor and by the
	 * Start and Stop helpers below.
	 */
	private final Vector<ITraceObserver> TraceObservers;
	private int    IndentLevel;
	private String IndentString;
	private boolean   VccbInitialized;
	/**
	 * Id of the thread that owns the current indent nesting; -1 when no push is outstanding.
	 */
	private long lastPushThreadID = -1;
	
	// Basic methods 

	public static final Trace getInstance() {
		return _instance;
	}
	
	// constructor
	private Trace() {
		TraceObservers = new Vector<ITraceObserver>();
		TraceObservers.add(new LogCatTraceObserver());
		VccbInitialized = false;
		IndentLevel = 0;
		IndentString = "";
	}

	boolean IsVccbInitialized() {
		return VccbInitialized;
	}

	public final void VccbInitialized() {
		VccbInitialized = true;
		for (int i = 0; i < TraceObservers.size(); i++) {
			TraceObservers.elementAt(i).VccbInitialized();
		}
	}

	public final void PushIndent(final int iCount) {
		Thread currentThread = Thread.currentThread();
		// The first push claims ownership; a push from any other thread while ownership is held
		// still indents, but also writes a warning banner.
		if (lastPushThreadID == -1 || lastPushThreadID == currentThread.getId()) {
			lastPushThreadID = currentThread.getId();
		}
		else {
			WriteLine("=================================");
			WriteLine("==PUSH INDENT FROM WRONG THREAD==");
			WriteLine("=================================");
		}

		// For example, level 2 pushed by 2 gives level 4 and an IndentString of four spaces.
		IndentLevel += iCount;
		//rebuild indent string
		char[] indentChar = new char[IndentLevel];
		//set content
		for (int i = 0; i < indentChar.length; i++) {
			indentChar[i] = ' ';
		}
		IndentString = new String(indentChar);
	}

	public final void PopIndent(final int iCount) {
		IndentLevel -= iCount;
		
		//rebuild indent string
		char[] indentChar = new char[Math.max(IndentLevel, 0)];
		//set content
		for (int i = 0; i < indentChar.length; i++) {
			indentChar[i] = ' ';
		}
		IndentString = new String(indentChar);
		
		// Returning to zero emits a blank line that carries only the prefix, and releases thread
		// ownership for the next push.
		if (IndentLevel == 0) {
			WriteLine("");
			lastPushThreadID = -1;
		}
		else if (IndentLevel + iCount >= 0 && IndentLevel < 0) {
			WriteLine("======================");
			WriteLine("==NEGATIVE INDENTING==");
			WriteLine("======================");
		}
	}
	
	/**
	 * A call with no format arguments resolves to the single-argument overload, so text without
	 * arguments never passes through String.format.
	 */
	public final void WriteLine(final String textToBeTraced, final Object... vargs) {
		if (TraceObservers.size() > 0) {
			WriteLine(String.format(textToBeTraced, vargs));
		}
	}
	
	public final void WriteLine(final String textToBeTraced) {
		if (TraceObservers.size() > 0) {
			GregorianCalendar now = new GregorianCalendar();
			// The prefix holds the date, the time with milliseconds, the thread id padded to five
			// digits (thread 12 gives [00012]) and the indent; MONTH is zero-based, hence the +1.
			String prefix = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s", now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH) + 1, now.get(GregorianCalendar.DAY_OF_MONTH), now.get(GregorianCalendar.HOUR_OF_DAY), now.get(GregorianCalendar.MINUTE), now.get(GregorianCalendar.SECOND), now.get(GregorianCalendar.MILLISECOND), Thread.currentThread().getId(), IndentString);

			// Scanner yields no lines for empty text, so this branch is what makes an empty call
			// still emit the bare prefix.
			if (textToBeTraced.length() == 0) {
				for (int i = 0; i < TraceObservers.size(); i++) {
					TraceObservers.elementAt(i).Trace(prefix);
				}
			}
			else {
				// Each line of multi-line text gets its own copy of the same prefix, so "a\nb"
				// reaches each observer as two lines.
				Scanner scanner = new Scanner(textToBeTraced);
				while (scanner.hasNextLine()) {
					String line = String.format("%s%s", prefix, scanner.nextLine());
					for (int i = 0; i < TraceObservers.size(); i++) {
						TraceObservers.elementAt(i).Trace(line);
					}					
				}
			}
		}
	}

	/**
	 * Removes the first observer of each kind that is found; called before any toggle, it removes
	 * the logcat observer created by the constructor.
	 */
	public final void Stop() {
		Debug.EnterFunction();
		try {
			StopLogCatTrace();
			StopNetworkTrace();
			StopFileTrace();
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	public void ToggleTrace() {
		Debug.EnterFunction();
		try {
			ToggleLogCatTrace();
			ToggleNetworkTrace();
			ToggleFileTrace();
		}
		finally {
			Debug.ExitFunction();
		}
	}	

	public void ToggleLogCatTrace() {
		Debug.EnterFunction();
		try {
			// Enabled by default; stopping before starting replaces the existing logcat observer
			// instead of adding a second one.
			if (MobileApplication.instance.mConfigurationControl.GetGeneralSetting("LogCatTraces_enabled", true)) {
				StopLogCatTrace();
				StartLogCatTrace();
			}
			else {
				StopLogCatTrace();
			}
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	public void ToggleNetworkTrace() {
		Debug.EnterFunction();
		try {
			if (MobileApplication.instance.mConfigurationControl.GetGeneralSetting("NetworkTraces_enabled", false)) {
				String adress = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("NetworkTraces_IP", null);
				int port = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("NetworkTraces_port", 7600);
				// When network tracing is enabled but the address is missing or the port is
				// outside 1 to 65535, nothing changes and any running network observer keeps
				// going.
				if (adress != null && port > 0 && port <= 65535) {
					StopNetworkTrace();
					StartNetworkTrace(adress, port);
				}
			}
			else {
				StopNetworkTrace();
			}
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	public void ToggleFileTrace() {
		Debug.EnterFunction();
		try {
			if (MobileApplication.instance.mConfigurationControl.GetGeneralSetting("FileTraces_enabled", false)) {
				StopFileTrace();
				StartFileTrace();
			}
			else {
				StopFileTrace();
			}
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	private final void StartNetworkTrace(String IpAddress, int Port) {
		Debug.EnterFunction();
		try {
			NetworkTraceObserver nto = new NetworkTraceObserver(IpAddress, Port);
			// Added to the list before Start, so if initialization has not happened yet, the later
			// VccbInitialized broadcast reaches it and opens the connection.
			TraceObservers.add(nto);
			nto.Start();

		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	private final void StopNetworkTrace() {
		Debug.EnterFunction();
		try {
			NetworkTraceObserver nto = null;
			// instanceof also matches subclasses, and only the first match is stopped and removed.
			for (int i = 0; i < TraceObservers.size(); i++) {
				if (TraceObservers.elementAt(i) instanceof NetworkTraceObserver) {
					nto = (NetworkTraceObserver) TraceObservers.elementAt(i);
					break;
				}
			}
			if (nto != null) {				
				nto.Stop();
				TraceObservers.remove(nto);
			}
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	private final void StartLogCatTrace() {
		Debug.EnterFunction();
		try {
			TraceObservers.add(new LogCatTraceObserver());
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	private final void StopLogCatTrace() {
		Debug.EnterFunction();
		try {
			LogCatTraceObserver lcto = null;
			for (int i = 0; i < TraceObservers.size(); i++) {
				if (TraceObservers.elementAt(i) instanceof LogCatTraceObserver) {
					lcto = (LogCatTraceObserver) TraceObservers.elementAt(i);
					break;
				}
			}
			if (lcto != null) {
				lcto.Stop();
				TraceObservers.remove(lcto);
			}
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	private final void StartFileTrace() {
		Debug.EnterFunction();
		try {
			FileTraceObserver fto = new FileTraceObserver();
			TraceObservers.add(fto);
			// Lines routed to it before its writer thread runs wait in its queue.
			fto.Start();
		}
		finally {
			Debug.ExitFunction();
		}
	}
	
	private final void StopFileTrace() {
		Debug.EnterFunction();
		try {
			FileTraceObserver fto = null;
			for (int i = 0; i < TraceObservers.size(); i++) {
				if (TraceObservers.elementAt(i) instanceof FileTraceObserver) {
					fto = (FileTraceObserver) TraceObservers.elementAt(i);
					break;
				}
			}
			if (fto != null) {
				// Stop only signals the writer thread; that thread flushes and closes the file
				// after the observer has been removed here.
				fto.Stop();
				TraceObservers.remove(fto);
			}
		}
		finally {
			Debug.ExitFunction();
		}
	}
}
