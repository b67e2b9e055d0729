package shared.Connections.Private;

/**
 * Both UDP threads pass themselves to CAsyncUdpListenThread, which calls back here.
 */
public interface IAsyncUdpThread
{
    /**
     * UDP callback interface: thread sends received data here
     */
    void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength);

    /**
     * UDP callback interface: thread sends closed connection notification here
     */
    void IAsyncUdpThreadClosed();
}
