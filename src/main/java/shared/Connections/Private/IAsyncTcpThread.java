package shared.Connections.Private;

/**
 * Callbacks a TCP connection thread receives for incoming data and remote close.
 */
public interface IAsyncTcpThread
{
    /**
     * TCP callback interface: thread sends received data here
     */
    void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength);

    /**
     * TCP callback interface: thread sends closed connection notification here
     */
    void IAsyncTcpThreadClosed();
}
