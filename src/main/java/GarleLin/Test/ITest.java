package GarleLin.Test;

/**
 * Test Interface.
 */
public interface ITest {

    /**
     * Result of successfully executed test.
     *
     * @param  testId ID of test.
     */
    void ITestResultOk(int testId);

    /**
     * Result of failed executed test.
     *
     * @param testId ID of test.
     * @param canRetry Set to true if the test can be retried.
     * @param preferNative Preference flag reported with the failure.
     * @param testStep Step where the test failed.
     * @param testName Test name of the test.
     * @param reason Why the test failed.
     */
    void ITestResultFailed(int testId, boolean canRetry,  boolean preferNative, String testStep, String testName, String reason);

    /**
     * Test results for single test step.
     *
     * @param testId ID of test.
     * @param testStepName Step of the test to which these results belong.
     * @param testResult Description of result.
     */
    void ITestTestDataEachStep(int testId, String testStepName, String testResult);
}
