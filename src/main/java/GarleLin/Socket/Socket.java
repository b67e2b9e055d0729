package GarleLin.Socket;

import java.util.Hashtable;

import shared.MobileVoip.Debug;

/**
 * Socket class is used to connect and disconnect to a server.
 */
public class Socket
{
    /**
     * These values are passed as eSocketType to Start.
     */
    public static final int SOCKET_TYPE_VSNASYNC = 0; ///< The socket uses VSN Async protocol.
    public static final int SOCKET_TYPE_TPKT = 1;
    public static final int SOCKET_TYPE_RAW = 2;

    private static Socket m_cInstance = null;
    /**
     * Maps each socket reference to its listener. An entry exists only after NativeStart succeeds
     * and is removed on Cancel, disconnect or error. Callbacks for references not in the map are
     * dropped.
     */
    private Hashtable<Integer, ISocket> m_lsInterfaces = new Hashtable<Integer, ISocket>();

    /**
     * Returns the single instance, creating it on first use.
     *
     * @return Socket The instance of itself.
     */
    public static Socket getInstance()
    {
        if (m_cInstance == null)
            m_cInstance = new Socket();

        return m_cInstance;
    }

    private Socket()
    {
    }

    /**
     * Connect to a server on the specified address and port.
     * After connecting the result will be reported in a call to ISocketConnected.
     *
     * @param itfSocket       The ISocketConnected interface implementation.
     * @param eSocketType     The socket type.
     * @param sIpAddress      The IP address to connect to.
     * @param iPort           The port to connect to.
     * @param iSystemReference Receives the socket reference.
     */
    public boolean Start(ISocket itfSocket, int[] iSystemReference, int eSocketType, String sIpAddress, int iPort)
    {
        boolean bResult = false;
        Debug.Trace("NativeStart");
        // The array must hold at least one element, because element 0 is read as the map key after
        // success. A reference already in the map has its listener replaced.
        if(NativeStart(iSystemReference,eSocketType, sIpAddress, iPort))
        {
            m_lsInterfaces.put(iSystemReference[0], itfSocket);
            bResult = true;
        }

        return bResult;
    }

    /**
     * Cancels an open socket and release the resources related to the
     * connection.
     *
     * @param iSystemReference The socket reference.
     */
    public void Cancel(int iSystemReference)
    {
        // The native cancel runs before the entry is removed, so a callback raised during it can
        // still reach the listener.
        NativeCancel(iSystemReference);

        if (m_lsInterfaces.containsKey(iSystemReference))
            m_lsInterfaces.remove(iSystemReference);
    }

    /**
     * Accept data that the implementation should send to the server the connection was established with.
     *
     * @param abData    The data to send to the server the connection was established with.
     * @param iDataSize The size of the data.
     */
    public native void Write(int iSystemReference, byte[] abData, int iDataSize);

    /**
     * Native function called to start the socket
     *
     * @param iSystemReference the reference that was generated
     * @param eSocketType the type of socket to use
     * @param sIpAddress the ipaddress to use
     * @param iPort the port to use
     */
    public native boolean NativeStart(int[] iSystemReference, int eSocketType, String sIpAddress, int iPort);

    /**
     * Native function called to cancel the socket
     *
     * @param iSystemReference the reference that was generated
     */
    public native void NativeCancel(int iSystemReference);

    /**
     * Is called when a socket is connected
     *
     * @param iSystemReference the reference that was generated
     */
    public void SocketConnected(int iSystemReference)
    {
        // The entry is kept after connecting, so data and the final disconnect or error can still
        // be delivered.
        if (m_lsInterfaces.containsKey(iSystemReference))
            m_lsInterfaces.get(iSystemReference).ISocketConnected(iSystemReference);
    }

    public void SocketDisconnected(int iSystemReference, int error)
    {
        if (m_lsInterfaces.containsKey(iSystemReference))
        {
            // The listener is called before the entry is removed, so if it throws, the entry
            // stays. Calling Cancel from inside the callback does no harm, because the removal
            // that follows finds nothing.
            m_lsInterfaces.get(iSystemReference).ISocketDisconnected(iSystemReference, error);
            m_lsInterfaces.remove(iSystemReference);
        }
    }

    public void SocketError(int iSystemReference, int iError, int iOsErrorCode)
    {
        if (m_lsInterfaces.containsKey(iSystemReference))
        {
            m_lsInterfaces.get(iSystemReference).ISocketError(iSystemReference, iError, iOsErrorCode);
            m_lsInterfaces.remove(iSystemReference);
        }
    }

    public void SocketData(int iSystemReference, byte[] abData, int iDataSize)
    {
        if (m_lsInterfaces.containsKey(iSystemReference))
            m_lsInterfaces.get(iSystemReference).ISocketData(iSystemReference, abData, iDataSize);
    }
}
