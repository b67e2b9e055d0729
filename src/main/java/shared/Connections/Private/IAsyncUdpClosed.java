package shared.Connections.Private;

/**
 * Called by both UDP threads, while holding CLock, when a connection ends.
 */
public interface IAsyncUdpClosed
{
    /**
     * The connection is closed.
     *
     * @param iClientReference client reference
     */
    void IAsyncUdpClosedConnectionClosed(int iClientReference);
}
