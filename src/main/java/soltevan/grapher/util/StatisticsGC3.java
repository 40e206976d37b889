/*
 * Times a draw from one static start mark: stop logs the whole milliseconds elapsed since the last
 * start call.
 */
package soltevan.grapher.util;

import soltevan.calculator.util.Log;

/**
 * Measures how long a draw takes.
 */
public class StatisticsGC3 {
    private static long startTime;

    public static void start() {
        startTime = System.nanoTime();
    }

    public static void stop() {
        Log.info("Draw took " + (System.nanoTime() - startTime) / 1000000 + " ms");
    }
}
