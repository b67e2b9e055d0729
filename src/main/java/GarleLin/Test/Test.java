package GarleLin.Test;

/**
 * Interface for tests.
 * Tests are started and cancelled using the native methods below.
 */
public class Test {

    /**
     * Singleton instance of the class.
     */
    private static Test m_cInstance = null;

    /**
     * Private constructor to prevent instantiation.
     */
    private Test() {
    }

    /**
     * Provide a singleton instance of the class.
     * It is initialized on the first call.
     *
     * @return Instance of the class.
     */
    public static Test getInstance() {
        // Created on the first call; every later call returns that same object, so all callers
        // share one instance for the native start and cancel methods.
        if (m_cInstance == null) {
            m_cInstance = new Test();
        }
        return m_cInstance;
    }

    /**
     * Start a test.
     *
     * @param v_arrayTestIds The tests to be performed.
     * @param configString XML with credentials if required in "XML-String" format.
     */
    public native void Start(int[] v_arrayTestIds, String configString);

    /**
     * Cancel a test.
     *
     * @param testid ID of running test.
     */
    public native void Cancel(int testid);

    /**
     * Run the SIP test.
     */
    public native void SipTest();
}
