/*
 * Holds one queued operation and, for a write, a private copy of the bytes to send.
 */
package shared.Connections.Private;

import java.io.IOException;

/*
 * This class describes the operations
 */

public class CAsyncTask
{
    public enum ETask
    {
        eOpen,
        eWrite,
        eCancel,
        eClose,
        eReportError,
    }

    public ETask eTask;
    public byte[] abBuffer = new byte[256];
    public int iBufLen;
    public IOException exception;

    public void CopyBuffer(byte[] buf)
    {
        // The 256-byte buffer is replaced by a clone when the payload is larger, e.g. 300 bytes;
        // iBufLen marks the valid length.
        if(abBuffer.length < buf.length)
        {
            abBuffer = buf.clone();
        }
        System.arraycopy(buf, 0, abBuffer,0, buf.length);
        iBufLen = buf.length;
    }
}
