/*
 * Holds one process-wide cancel flag; checkCancel throws CancelException while setCancel has it
 * raised.
 */
package soltevan.calculator.math;

public class BigMath {
    private static volatile boolean cancel = false;

    public static void setCancel(boolean cancel) {
        BigMath.cancel = cancel;
    }

    public static void checkCancel() {
        if (cancel) {
            throw new CancelException();
        }
    }
}
