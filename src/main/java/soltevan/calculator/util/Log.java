package soltevan.calculator.util;

/**
 * Writes log lines and exceptions to standard error.
 */
public class Log {

    public static void info(String text) {
        System.err.println(text);
    }

    public static void exception(Throwable e) {
        e.printStackTrace();
    }
}
