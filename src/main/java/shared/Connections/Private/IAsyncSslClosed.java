package shared.Connections.Private;

/**
 * Notified when the SSL connection for this client reference has closed.
 */
public interface IAsyncSslClosed
{
    /**
     * The connection is closed.
     *
     * @param iClientReference client reference
     */
    void IAsyncSslClosedConnectionClosed(int iClientReference);
}
