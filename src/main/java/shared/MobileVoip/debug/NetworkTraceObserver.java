/*
 * Sends trace lines over a socket opened through the Socket singleton, with this object receiving
 * that socket's connect, disconnect, error and data callbacks. Start connects only once Trace
 * reports initialization; otherwise VccbInitialized opens the connection later. Until
 * ISocketConnected fires, Trace keeps lines in QueuedLines, which is then replayed in order and
 * emptied. A disconnect or error clears both connection flags and schedules a new connection
 * attempt five seconds later, which runs under CLock.
 */
package shared.MobileVoip.debug;

import GarleLin.CLock;
import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.Debug;

class NetworkTraceObserver implements ITraceObserver, ISocket {

	/** Identifier to reference the socket which is used to send traces */
	private int SystemReferenceTraceConnection;
	/** Validity of SystemReferenceTraceConnection identifier */
	private boolean SystemReferenceTraceConnectionValid;
	/** Flag for current state of connection; traces are queued while it is not set */
	private boolean NetworkTraceConnected;
	/** queue for network traces to assure all traces are sent over network after network connection is established */
	private final LinkedList<String> QueuedLines;
    private Timer ReconnectTimer;
    /**
     * The line terminator is a lone LF, unlike the CR LF used by the file observer.
     */
    private final byte[] NewLine;
    private String IpAddress;
    private int Port;
	
    public NetworkTraceObserver(String IpAddress, int Port) {
    	NetworkTraceConnected = false;
    	SystemReferenceTraceConnectionValid = false;
    	QueuedLines = new LinkedList<String>();
    	SystemReferenceTraceConnection = 0;
    	this.IpAddress = IpAddress;
    	this.Port = Port;
        NewLine = new byte[] {0x0A};
	}
    
    public void Start() {
    	if (Trace.getInstance().IsVccbInitialized()) {
    		StartConnection();
    	}
	}
	
	public void Stop() {
		// The socket is cancelled only when a reference was recorded; both flags are then cleared,
		// so later lines are queued instead of written.
		if (SystemReferenceTraceConnectionValid) {
			Socket.getInstance().Cancel(SystemReferenceTraceConnection);
		}    		
		SystemReferenceTraceConnectionValid = false;
		NetworkTraceConnected = false;
	}
    
    private void StartConnection() {
		// Out-parameter: Start fills element 0 with the socket reference, which is stored only
		// when Start returns true.
		int[] iSysRef = new int[1];
		if (Socket.getInstance().Start(this, iSysRef, 0, IpAddress, Port)) {
			SystemReferenceTraceConnectionValid = true;
			SystemReferenceTraceConnection = iSysRef[0];
		}
    }
    
	private void StartReconnectTimer() {
		Debug.EnterFunction();
		try {
			// Cancelling the old timer discards its pending attempt, so repeated disconnects or
			// errors leave a single reconnect scheduled.
			if (ReconnectTimer != null) {
				ReconnectTimer.cancel();
				ReconnectTimer = null;
			}
	    	ReconnectTimer = new Timer();
			ReconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try {
						StartConnection();
					}			
					finally {
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
				}
			}, 5000 );
		}
		finally {
			Debug.ExitFunction();
		}
	}
    
    private void WriteLine(String text) {
		try {
			byte []data = text.getBytes("UTF-8");
			Socket.getInstance().Write(SystemReferenceTraceConnection, data, data.length);
			// The newline is added only when the text does not already end with LF, so "abc" goes
			// out as "abc\n" and "abc\n" is sent unchanged.
			if (data[data.length-1] != 0x0A)
				Socket.getInstance().Write(SystemReferenceTraceConnection, NewLine, NewLine.length);
		}
		catch (UnsupportedEncodingException e) { }
    }
    
	public void Trace(String text) {
	  	// CLock serializes the connected check and the queue with other CLock holders, such as the
	  	// reconnect timer task.
	  	CLock.getInstance().myLock();
	  	try {
		if (NetworkTraceConnected) {
			WriteLine(text);
		}
		else {
		    QueuedLines.addLast(text);
		    // Caps the backlog at 10000 lines: queuing the 10001st line pushes out the oldest.
		    if (QueuedLines.size() > 10000) {
			    QueuedLines.removeFirst();
		    }
		}
	  	}
	  	finally {
	  		CLock.getInstance().myUnlock();
	  	}
	}
	
	public void VccbInitialized() {
		StartConnection();
	}

	public void ISocketConnected(int iSystemReference) {
		// The flag is set before the replay, so Trace calls made from here on write directly
		// instead of queuing; the backlog is sent oldest first and then cleared.
		NetworkTraceConnected = true;
		for(int i=0; i<QueuedLines.size(); i++) {
			WriteLine(QueuedLines.get(i));
		}
		QueuedLines.clear();
	}

	public void ISocketDisconnected(int iSystemReference, int iOsErrorCode) {
		Debug.EnterFunction();
		try {
			NetworkTraceConnected = false;
			SystemReferenceTraceConnectionValid = false;
			StartReconnectTimer();
		}
		finally {
			Debug.ExitFunction();
		}
	}

	public void ISocketError(int iSystemReference, int iError, int iOsErrorCode) {
		Debug.EnterFunction();
		try {
			NetworkTraceConnected = false;
			SystemReferenceTraceConnectionValid = false;
			StartReconnectTimer();
		}
		finally {
			Debug.ExitFunction();
		}
	}

	/**
	 * Incoming data on the trace connection is ignored.
	 */
	public void ISocketData(int iSystemReference, byte[] abData, int iDataSize) {
		Debug.EnterFunction();
		Debug.ExitFunction();
	}
}
