/*
 * Does arithmetic for any Number type by calling doubleValue on each argument, computing in double
 * and returning the result as a Double cast to T. BigDecimal input is reduced to double, and
 * toBigDecimal goes through BigDecimal.valueOf, so 0.1 becomes the decimal 0.1 and not its longer
 * binary value.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

/**
 * Arithmetic on the calculator's numbers, which are Doubles.
 */
public class MathLib<T extends Number> {

    @SuppressWarnings("unchecked")
    private T of(double value) {
        return (T) Double.valueOf(value);
    }

    public int compare(Number a, Number b) {
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    public T subtract(Number a, Number b) {
        return of(a.doubleValue() - b.doubleValue());
    }

    public T pow(Number a, Number b) {
        return of(Math.pow(a.doubleValue(), b.doubleValue()));
    }

    public T zero() {
        return of(0);
    }

    public T createNumber(double value) {
        return of(value);
    }

    public T createNumber(BigDecimal value) {
        return of(value.doubleValue());
    }

    public BigDecimal toBigDecimal(Number value) {
        return BigDecimal.valueOf(value.doubleValue());
    }
}
