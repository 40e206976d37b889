package soltevan.calculator.math;

import java.util.Collection;
import java.util.Set;

// SKELETON: to be implemented
public class MathExpression {

    public MathExpression(String text, Collection<String> validVariables) {
        this(text, validVariables, false, false);
    }

    public MathExpression(String text, Collection<String> validVariables, boolean implicit, boolean allowEqual) {
    }

    /** Values in the order of the valid variables. */
    public double evaluate(double... values) {
        throw new UnsupportedOperationException("TODO");
    }

    public Set<String> getUsedValidVariables() {
        throw new UnsupportedOperationException("TODO");
    }

    public Set<String> getUndefinedVariables() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isVariable() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getName() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setResultText(String resultText) {
    }

    public String getResultText() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isComment(String text) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String removeQuotes(String text) {
        throw new UnsupportedOperationException("TODO");
    }
}
