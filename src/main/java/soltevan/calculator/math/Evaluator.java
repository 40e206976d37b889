/*
 * The Double-typed singleton holds the variable table that expressions read at evaluation time and
 * that calculations write to, plus one MathLib. The table is a ConcurrentHashMap, so it rejects
 * null keys and null values.
 */
package soltevan.calculator.math;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the defined variables and the math library used to evaluate expressions.
 */
public class Evaluator<T extends Number> {
    private static final Evaluator<Double> instance = new Evaluator<>();

    private final Map<String, T> varTable = new ConcurrentHashMap<>();
    private final MathLib<Number> math = new MathLib<>();

    public static Evaluator<Double> getInstance() {
        return instance;
    }

    public Map<String, T> getVarTable() {
        return varTable;
    }

    public MathLib<Number> getMath() {
        return math;
    }
}
