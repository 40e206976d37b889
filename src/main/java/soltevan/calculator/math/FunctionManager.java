/*
 * Turns the text of each equation panel into parsed expressions, keeping one Function per panel
 * next to the panels in screen order and the current panel. calculate parses a field, stores the
 * expression, and evaluates it when it defines a variable or when a result is to be shown. A
 * definition is written to the Evaluator's shared variable table, so later evaluations see it. A
 * failure clears the stored equation and goes to the field's tooltip and, when asked, to an error
 * dialog; CancelException is rethrown, so a cancelled run stops calculateAll.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;

public class FunctionManager {
    protected static FunctionManager instance;

    public final Map<EquationPanel, Function> functions = new HashMap<>();
    /** The equation panels in screen order. */
    public final ArrayList<EquationPanel> eqPanels = new ArrayList<>();
    protected EquationPanel currentEqPanel;
    /**
     * These names are given to every new expression as its positional variables; this class never
     * adds to the list.
     */
    protected final List<String> validVariables = new ArrayList<>();

    protected FunctionManager() {
    }

    public static FunctionManager getInstance() {
        return instance;
    }

    public EquationPanel getCurrentEqPanel() {
        return currentEqPanel;
    }

    public void setCurrentEqPanel(EquationPanel panel) {
        currentEqPanel = panel;
    }

    public Function get(EquationPanel key) {
        // An empty Function is made on first request, so calculate always has one to fill.
        return functions.computeIfAbsent(key, k -> new Function());
    }

    public synchronized void remove(EquationPanel key) {
        functions.remove(key);
        eqPanels.remove(key);
    }

    public void clear() {
        functions.clear();
        eqPanels.clear();
        currentEqPanel = null;
    }

    public Function getCurrentGraph() {
        // Uses get and not computeIfAbsent, so it returns null for a current panel that was never
        // calculated.
        return currentEqPanel == null ? null : functions.get(currentEqPanel);
    }

    public void calculate(EquationPanel panel, int index, boolean popErrorMsg, String text) {
        Function func = get(panel);
        if (text == null) {
            text = panel.getEqText(index);
        }
        try {
            MathExpression expression = newExpression(func, text, false);
            func.setEquation(index, expression);
            // Blank text parses to an empty expression, which is stored but not evaluated, because
            // it can't be a definition either.
            boolean showResult = isShowEqResult(panel) && !expression.isEmpty();
            if (expression.isVariable() || showResult) {
                // For "a = 2*3" the value is 6.0 and the text is "6"; the table then maps a to
                // 6.0, and the result text reads "a = 6".
                double value = expression.evaluate();
                String result = Util.roundCalResult(value);
                if (expression.isVariable()) {
                    Evaluator.getInstance().getVarTable().put(expression.getName(), value);
                    result = expression.getName() + " = " + result;
                }
                if (showResult) {
                    expression.setResultText(result);
                }
            }
        } catch (CancelException e) {
            // Rethrown so that a cancel ends the whole run and is not reported as a bad
            // expression.
            throw e;
        } catch (Exception | StackOverflowError e) {
            // The equation is cleared first, so displayError writes no result text for this field.
            func.setEquation(index, null);
            String msg = e.getMessage() == null ? "Invalid expression" : e.getMessage();
            displayError(panel, index, null, func, popErrorMsg, msg);
        }
    }

    public void displayError(EquationPanel panel, int index, TextArea textArea, Function func, boolean popErrorMsg, String msg) {
        panel.setEqTooltip(index, msg, true);
        if (func.getEquation(index) != null) {
            func.getEquation(index).setResultText(msg);
        }
        if (textArea != null) {
            Platform.runLater(() -> textArea.setText(msg));
        }
        if (popErrorMsg) {
            Util.reportError(msg);
        }
    }

    public void calculate(EquationPanel panel, boolean popErrorMsg) {
        // Any old error mark on field 1 is cleared first, so a success leaves none and a failure
        // sets it again.
        panel.setEqTooltip(1, null, false);
        calculate(panel, 1, popErrorMsg, null);
    }

    /** All panels when recomputeAll, else the current one and the animating sliders. */
    public void calculateAll(boolean recomputeAll) {
        // Lowers the cancel flag, so a cancel raised before this call doesn't stop this run.
        BigMath.setCancel(false);
        if (!recomputeAll && currentEqPanel != null) {
            calculate(currentEqPanel, false);
        }
        // Iterates over a copy, so a remove() made during a calculation can't break the loop.
        for (EquationPanel panel : new ArrayList<>(eqPanels)) {
            if (recomputeAll) {
                // Errors open a dialog only for the current panel; the other panels show errors
                // only in their tooltips.
                calculate(panel, panel == currentEqPanel);
            } else if (panel != currentEqPanel && panel.isAnimButton()) {
                calculate(panel, false);
            }
        }
    }

    public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
        calculateAll(recomputeAll);
    }

    protected boolean isShowEqResult(EquationPanel panel) {
        // Returns true, so every non-empty expression is evaluated and gets result text.
        return true;
    }

    protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
        // Uses explicit mode with '=' allowed, so text such as "name = expr" defines a variable.
        return new MathExpression(text, validVariables, isImplicit, true);
    }
}
