package soltevan.calculator.math;

/**
 * Thrown by a calculation that was cancelled through BigMath.
 */
public class CancelException extends RuntimeException {
    public CancelException() {
        super("Cancelled");
    }
}
