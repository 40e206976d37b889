package soltevan.calculator.math;

/**
 * The equations of one equation panel, indices 1 to 3.
 */
public class Function {
    private final MathExpression[] equations = new MathExpression[3];

    public MathExpression getEquation(int index) {
        return equations[index - 1];
    }

    public void setEquation(int index, MathExpression equation) {
        equations[index - 1] = equation;
    }
}
