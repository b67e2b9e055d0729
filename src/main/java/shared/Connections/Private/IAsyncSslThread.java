package shared.Connections.Private;

/**
 * Callbacks an SSL connection thread receives for incoming data and remote close.
 */
public interface IAsyncSslThread
{
    /**
     * SSL callback interface: thread sends received data here
     */
    void IAsyncSslThreadData(byte[] abBuffer, int iDataLength);

    /**
     * SSL callback interface: thread sends closed connection notification here
     */
    void IAsyncSslThreadClosed();
}
