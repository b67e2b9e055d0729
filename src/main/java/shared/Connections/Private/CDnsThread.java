package shared.Connections.Private;

import GarleLin.CLock;

import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IDns;
import shared.MobileVoip.Debug;

/**
 * One-shot lookup run on its own thread. The result is delivered at most once through IDns, under
 * CLock.
 */
public class CDnsThread implements Runnable
{
    private int m_iClientReference;
    private IDns m_itfDns;

    private String m_sHostname;

/**
 * CDnsThread constructor.
 * The DNS name is looked up when the thread runs and a DNS response message is returned.
 *
 * @param iClientReference client reference id
 * @param itfDns interface to return DNS response messages to the client
 * @param sHostname host name to look up
 */
    public CDnsThread(int iClientReference,
                        IDns itfDns,
                        String sHostname )
    {
        m_iClientReference = iClientReference;
        m_itfDns = itfDns;
        m_sHostname = sHostname;
    }


    /**
     * Releases the reference to the caller immediately.
     *
     */
    public void Cancel()
    {
        Debug.EnterFunction();

        try
        {
            // The lookup itself keeps running. Only the callback is suppressed.
            m_itfDns = null;
        }
        finally
        {
            Debug.ExitFunction();
        }
    }


/**
 *
 * Main Thread method: lookup and return DNS message
 */
    @Override

    public void run()
    {
        try
        {
            // Blocks until the name resolves or fails. A failure goes to the UnknownHostException
            // branch below.
            InetAddress cINetAddress = InetAddress.getByName( m_sHostname );

            CLock.getInstance().myLock();            
            
            Debug.EnterFunction();

            try
            {
                // Checked after the lookup, so a Cancel() made during the lookup suppresses the
                // callback.
                if ( m_itfDns != null )
                {
                    if( cINetAddress != null )
                    {
                        m_itfDns.IDnsSucces( m_iClientReference, m_sHostname, cINetAddress.getHostAddress() );
                    }
                    else
                    {
                        m_itfDns.IDnsError( m_iClientReference, m_sHostname, "Could not resolve address" );
                    }
                }
            }
            finally
            {
                Debug.ExitFunction();
                
                CLock.getInstance().myUnlock();
            }
        }

        catch ( UnknownHostException eException )
        {
            CLock.getInstance().myLock();
            
            Debug.EnterFunction();

            try
            {
                if ( m_itfDns != null )
                {
                    m_itfDns.IDnsError( m_iClientReference, m_sHostname, eException.toString() );
                }
            }
            finally
            {
                Debug.ExitFunction();
                
                CLock.getInstance().myUnlock();
            }
        }
    }
}
