/*
 * Pairs an integer return code with an optional exception. The code-only constructor leaves
 * exception null, and the exception-only one sets the code to 0.
 */
package co.obvolio.model;

public class OperationResult {
    public int returnCode;
    public Exception exception;

    public OperationResult(int returnCode) {
        this.returnCode = returnCode;
        this.exception = null;
    }

    public OperationResult(int returnCode, Exception exception){
        this.returnCode = returnCode;
        this.exception = exception;
    }

    public OperationResult(Exception exception){
        this.returnCode = 0;
        this.exception = exception;
    }
}
