package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;

// SKELETON: to be implemented
public class FunctionManager {
    protected static FunctionManager instance;

    public final Map<EquationPanel, Function> functions = new HashMap<>();
    /** The equation panels in screen order. */
    public final ArrayList<EquationPanel> eqPanels = new ArrayList<>();
    protected EquationPanel currentEqPanel;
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
        throw new UnsupportedOperationException("TODO");
    }

    public synchronized void remove(EquationPanel key) {
        throw new UnsupportedOperationException("TODO");
    }

    public void clear() {
        throw new UnsupportedOperationException("TODO");
    }

    public Function getCurrentGraph() {
        throw new UnsupportedOperationException("TODO");
    }

    public void calculate(EquationPanel panel, int index, boolean popErrorMsg, String text) {
        throw new UnsupportedOperationException("TODO");
    }

    public void displayError(EquationPanel panel, int index, TextArea textArea, Function func, boolean popErrorMsg, String msg) {
        throw new UnsupportedOperationException("TODO");
    }

    public void calculate(EquationPanel panel, boolean popErrorMsg) {
        throw new UnsupportedOperationException("TODO");
    }

    public void calculateAll(boolean recomputeAll) {
        throw new UnsupportedOperationException("TODO");
    }

    public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
        throw new UnsupportedOperationException("TODO");
    }

    protected boolean isShowEqResult(EquationPanel panel) {
        throw new UnsupportedOperationException("TODO");
    }

    protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
        throw new UnsupportedOperationException("TODO");
    }
}
