/*
 * A singleton whose MathContext is DECIMAL64: 16 significant digits with HALF_EVEN rounding.
 */
package soltevan.calculator.util;

import java.math.MathContext;

public class Config {
    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    public MathContext getMathContext() {
        return MathContext.DECIMAL64;
    }
}
