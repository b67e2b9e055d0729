package GarleLin;

// singleton that shall be used if for native class variable access is required ensure to unlock, too!
public class CLock 
{
    private static CLock m_cInstance = null;
    
    private CLock()
    {
    }
    
    /**
     * Creates the instance on first call; the private constructor makes this the only way to get
     * one.
     */
    public static CLock getInstance()
    {
        if (m_cInstance == null)
          m_cInstance = new CLock();
          return m_cInstance;
    }
    
    
    /* user has to put this around his code but has to ensure that unlock is called */
    public void myLock() {
        Lock();
    }

    /**
     * Call once for every myLock, for example from a finally block, so the native lock is always
     * released.
     */
    public void myUnlock() {
        Unlock();
    }

    private native void Lock();
    private native void Unlock();

}
