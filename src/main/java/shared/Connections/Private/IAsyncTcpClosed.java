package shared.Connections.Private;

/**
 * Notified when the TCP connection for this client reference has closed.
 */
public interface IAsyncTcpClosed
{
    /**
     * The connection is closed.
     *
     * @param iClientReference client reference
     */
    void IAsyncTcpClosedConnectionClosed(int iClientReference);
}
