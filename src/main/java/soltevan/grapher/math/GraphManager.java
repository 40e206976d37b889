/*
 * Keeps one Graph per EquationPanel as the graphing subclass of FunctionManager, and turns panel
 * text into expressions, drawings and axis ranges. calculate resets the graph's shared parse state
 * and parses each equation the draw type needs, newExpression choosing the graph type and implicit
 * form. draw then renders or clears one graph and shows any failure in the result area, and
 * drawAll runs it over every panel after redrawing the axes. The zoom methods rewrite the current
 * axis's from/to ranges, either from plotted coordinates or by a factor. init must run before
 * getInstance, which casts the shared FunctionManager.instance.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.MainPanel;

public class GraphManager extends FunctionManager {
    /**
     * Maps chart series to draw attributes; clear() empties it along with the graphs.
     */
    public Map<XYChart.Series<Number, Number>, DrawAttributes> seriesToGraphMap = new HashMap<>();

    /**
     * Installs this manager as the shared FunctionManager.instance, so getInstance returns null
     * until this runs.
     */
    public static void init() {
        instance = new GraphManager();
    }

    public static GraphManager getInstance() {
        return (GraphManager) FunctionManager.instance;
    }

    private GraphManager() {
    }

    /**
     * Gets the specified function for this panel.
     */
    public Function get(EquationPanel key) {
        // Creates the Graph lazily on first request, bound to whichever axis is current at that
        // moment; later sheet switches do not rebind it.
        Graph graph = (Graph) functions.get(key);
        if (graph == null) {
            graph = new Graph(Axis.getCurrentAxis(), key, new DrawAttributes());
            functions.put(key, graph);
        }
        return graph;
    }

    @Override
    public synchronized void remove(EquationPanel key) {
        if (key != null) {
            // The graph's own remove() runs while the entry can still be found by key, before the
            // base class drops it from functions.
            Graph graph = (Graph) functions.get(key);
            graph.remove();
            super.remove(key);
        }
    }

    @Override
    public Graph getCurrentGraph() {
        // Unlike get(), this reads functions directly and never creates a Graph, so it can return
        // null even with a current panel.
        if (currentEqPanel != null) {
            return (Graph) functions.get(currentEqPanel);
        }
        return null;
    }

    public DrawAttributes getCurrentDrawAttributes() {
        Graph graph = getCurrentGraph();
        if (graph == null) {
            return null;
        }
        return graph.drawAttributes;
    }

    public void calculate(EquationPanel panel, boolean popErrorMsg) {
        Graph graph = (Graph) get(panel);
        DrawAttributes drawAtt = graph.drawAttributes;
        // validVariables is shared across panels, so it is emptied and refilled with this graph's
        // parameter variables before any parsing.
        validVariables.clear();
        validVariables.addAll(Arrays.asList(drawAtt.getParamVariables()));
        // Resets the flags from any earlier text; newExpression sets isImplicit back to true when
        // the new text needs it.
        drawAtt.equalType = DrawAttributes.EqualType.EqualTo;
        drawAtt.isImplicit = false;
        panel.setEqTooltip(1, null, false);

        if (drawAtt.isTable()) { //do nothing
        } else if (drawAtt.isParametric()) {
            // A 3D parametric graph parses equations 1, 2 and 3; a 2D one parses 1 and 2.
            int n = drawAtt.is3D() ? 3 : 2;
            for (int i = 1; i <= n; i++) {
                super.calculate(panel, i, isPopError(popErrorMsg, panel, i), null);
            }
        } else {
            // While the panel's animation button is on, drawAtt.equation1, which
            // GraphRenderer.animateSliders rewrites each frame, is passed to the base calculate;
            // otherwise null is passed.
            super.calculate(panel, 1, popErrorMsg, panel.isAnimButton() ? drawAtt.equation1 : null);
            MathExpression equation = graph.getEquation(1);
            // A slider equation must parse to a bare variable, whose value from the evaluator's
            // variable table is pushed to the slider; anything else is reported as an invalid
            // variable definition.
            if (drawAtt.isSlider() && !panel.isAnimButton() && equation != null) {
                if (equation.isVariable()) {
                    Number value = Evaluator.getInstance().getVarTable().get(equation.getName());
                    if (value != null) {
                        panel.setSliderValue(value.doubleValue()); //updates equation field text
                    }
                } else {
                    displayError(panel, popErrorMsg);
                }
            }
        }
    }

    public void displayError(EquationPanel panel, boolean popErrorMsg) {
        Function func = get(panel);
        // The result area is passed to the base displayError only when this panel is current and
        // its first equation field is the current one; otherwise null is passed.
        boolean isTextFieldCurrent = panel.isEqTextFieldCurrent(1);
        boolean isTextFieldFocused = panel == getCurrentEqPanel() && isTextFieldCurrent;
        TextArea eqResultTextArea = MainPanel.getInstance().resultTextArea;
        super.displayError(panel, 1, isTextFieldFocused ? eqResultTextArea : null, func, popErrorMsg, "Invalid variable definition.");
    }

    private boolean isPopError(boolean popErrorMsg, EquationPanel panel, int equationIndex) {
        // Popups are raised only for the equation whose text field is current, so a parametric
        // error pops once rather than for every index.
        return popErrorMsg && panel.isEqTextFieldCurrent(equationIndex);
    }

    protected boolean isShowEqResult(EquationPanel panel) {
        // The equation result is shown only for graphs whose draw type is none.
        return ((Graph) get(panel)).drawAttributes.isNone();
    }

    public void draw(EquationPanel panel, boolean popErrorMsg) {
        Graph graph = (Graph) get(panel);
        DrawAttributes drawAtt = graph.drawAttributes;
        String errMsg = null;
        try {
            if (drawAtt.isGraph()) {
                graph.draw();
            } else {
                graph.clear();
            }
        } catch (CancelException err) {
            // Cancellation is rethrown so it escapes draw and drawAll instead of being turned into
            // an error message below.
            throw err;
        } catch (Exception e) {
            Log.exception(e);
            errMsg = e.getMessage();
            if (errMsg == null) {
                // Fallback when the exception carries no message.
                errMsg = "Invalid Operation!";
            }
        } catch (OutOfMemoryError e) {
            Log.exception(e);
            errMsg = "Out of Memory!";
        } catch (StackOverflowError e) {
            Log.exception(e);
            errMsg = "Stack Overflow!";
        } catch (Throwable e) {
            Log.exception(e);
            errMsg = "Unexpected Error: " + e.getMessage();
        }
        // On failure the message goes to the result area, is stored as equation 1's result text,
        // and pops up only if requested.
        if (errMsg != null) {
            displayError(panel, 1, MainPanel.getInstance().resultTextArea, graph, false, errMsg);
            MathExpression equation = graph.getEquation(1);
            if (equation != null) {
                equation.setResultText(errMsg);
            }
            if (popErrorMsg) {
                Util.reportError(errMsg);
            }
        }
    }

    public void drawAll(boolean currentSheetOnly, boolean redrawAxis) {
        // draw axis before drawing graphs
        if (redrawAxis) {
            if (!currentSheetOnly || Axis2D.instance == Axis.getCurrentAxis()) {
                Platform.runLater(Axis2D.instance::draw); // JavaFX is not thread safe. So have to queue up another task
            }
            if (!currentSheetOnly || Axis3D.instance == Axis.getCurrentAxis()) {
                // Unlike the 2D axis, the 3D axis is drawn directly on the calling thread.
                Axis3D.instance.draw();
            }
        }

        try {
            // A ConcurrentModificationException from eqPanels changing mid-loop is logged and ends
            // the pass, leaving the remaining panels undrawn.
            for (EquationPanel eqPanel : eqPanels) {
                Graph graph = (Graph) get(eqPanel);
                if (currentSheetOnly && graph.sheet != Axis.getCurrentAxis()) {
                    continue;
                }
                draw(eqPanel, false);
            }
        } catch (ConcurrentModificationException e) {
            Log.exception(e);
        }
    }

    public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
        // Ignores all three arguments and asks MainPanel for a Recompute draw.
        MainPanel.getInstance().draw(MainPanel.GraphEvent.Recompute);
    }

    @Override
    public void clear() {
        seriesToGraphMap.clear();
        // Each graph is removed before super.clear() drops the map that holds them.
        for (EquationPanel key : functions.keySet()) {
            ((Graph) functions.get(key)).remove();
        }
        super.clear();
    }

    /**
     * Fits the current axis to the bounding box of every enabled, drawable graph on that axis,
     * reading x, y and z from coordinate indices 5, 6 and 7 after polar points go through
     * convertToCartesian. Points with any null component are skipped, and the first complete point
     * seeds both min and max. For x values 1, -2 and 4 the range becomes -2 to 4.
     */
    public void zoomAll() {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        Number x1 = null;
        Number x2 = null;
        Number y1 = null;
        Number y2 = null;
        Number z1 = null;
        Number z2 = null;
        boolean firstRun = true;
        for (EquationPanel eqPanel : eqPanels) {
            Graph graph = (Graph) get(eqPanel);
            if (graph.isDrawable()) {
                int xIndex = 5; //Note:check index if it changes
                if (graph.sheet == Axis.getCurrentAxis() && graph.drawAttributes.enabled) {
                    for (Number[] coordinate : graph.drawAttributes.coords) {
                        if (graph.drawAttributes.isPolar()) { //convert from polar to cartesian
                            graph.convertToCartesian(coordinate);
                        }
                        Number x = coordinate[xIndex];
                        Number y = coordinate[xIndex + 1];
                        Number z = coordinate[xIndex + 2];
                        if (x != null && y != null && z != null) {
                            if (firstRun) {
                                x2 = x1 = x;
                                y2 = y1 = y;
                                z2 = z1 = z;
                                firstRun = false;
                                continue;
                            }
                            // Once min and max are seeded, a value cannot be both below min and
                            // above max, so else-if is enough.
                            if (math.compare(x, x1) < 0) {
                                x1 = x;
                            } else if (math.compare(x, x2) > 0) {
                                x2 = x;
                            }
                            if (math.compare(y, y1) < 0) {
                                y1 = y;
                            } else if (math.compare(y, y2) > 0) {
                                y2 = y;
                            }
                            if (math.compare(z, z1) < 0) {
                                z1 = z;
                            } else if (math.compare(z, z2) > 0) {
                                z2 = z;
                            }
                        }
                    }
                }
            }
            // This check sits inside the panel loop, so the axis is rewritten after each panel
            // once the running box is non-degenerate. If every point shares one value on any axis,
            // for example z is always 0, nothing is set.
            if (x1 != null && math.compare(x1, x2) != 0 && math.compare(y1, y2) != 0 && math.compare(z1, z2) != 0) {
                AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
                axisAttributes.setFrom(0, math.toBigDecimal(x1));
                axisAttributes.setFrom(1, math.toBigDecimal(y1));
                axisAttributes.setFrom(2, math.toBigDecimal(z1));
                axisAttributes.setTo(0, math.toBigDecimal(x2));
                axisAttributes.setTo(1, math.toBigDecimal(y2));
                axisAttributes.setTo(2, math.toBigDecimal(z2));
            }
        }
    }

    /**
     * Grows the current axis range to cover one graph's points and returns whether it changed.
     * Because min and max start from the existing from/to values, the range can only widen: with x
     * from -10 to 10 and a point at x=15, x becomes -10 to 15.
     */
    public boolean zoomAll(Graph graph) {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        MathLib<Number> math = Evaluator.getInstance().getMath();
        Number x1 = math.createNumber(axisAttributes.from[0]);
        Number y1 = math.createNumber(axisAttributes.from[1]);
        Number z1 = math.createNumber(axisAttributes.from[2]);
        Number x2 = math.createNumber(axisAttributes.to[0]);
        Number y2 = math.createNumber(axisAttributes.to[1]);
        Number z2 = math.createNumber(axisAttributes.to[2]);

        int xIndex = 5;
        if (graph.sheet == Axis.getCurrentAxis() && graph.drawAttributes.enabled) {
            for (Number[] coordinate : graph.drawAttributes.coords) {
                if (graph.drawAttributes.isPolar()) { //convert from polar to cartesian
                    graph.convertToCartesian(coordinate);
                }
                Number x = coordinate[xIndex];
                Number y = coordinate[xIndex + 1];
                Number z = coordinate[xIndex + 2];
                if (x != null && y != null && z != null) {
                    if (math.compare(x, x1) < 0) {
                        x1 = x;
                    } else if (math.compare(x, x2) > 0) {
                        x2 = x;
                    }
                    if (math.compare(y, y1) < 0) {
                        y1 = y;
                    } else if (math.compare(y, y2) > 0) {
                        y2 = y;
                    }
                    if (math.compare(z, z1) < 0) {
                        z1 = z;
                    } else if (math.compare(z, z2) > 0) {
                        z2 = z;
                    }
                }
            }
        }
        if (x1 != null && math.compare(x1, x2) != 0 && math.compare(y1, y2) != 0 && math.compare(z1, z2) != 0) {
            BigDecimal[] from = {math.toBigDecimal(x1), math.toBigDecimal(y1), math.toBigDecimal(z1)};
            BigDecimal[] to = {math.toBigDecimal(x2), math.toBigDecimal(y2), math.toBigDecimal(z2)};
            // compareTo ignores scale, so 1.0 and 1.00 count as equal and do not mark a change.
            boolean changed = false;
            for (int i = 0; i < 3; i++) {
                if (axisAttributes.from[i].compareTo(from[i]) != 0 || axisAttributes.to[i].compareTo(to[i]) != 0) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                return false;
            }
            for (int i = 0; i < 3; i++) {
                axisAttributes.setFrom(i, from[i]);
                axisAttributes.setTo(i, to[i]);
            }
            // AxisSetup is refreshed only when the range actually changed, matching the true
            // return.
            AxisSetup.getInstance().update();
            return true;
        }
        return false;
    }

    /**
     * Moves each end of every axis by range/fac, inward to zoom in and outward to zoom out; fac
     * must be nonzero or BigDecimal.divide throws. With x from -10 to 10 and fac 2, zooming in
     * gives fac 4, dx 5 and -5 to 5, while zooming out gives dx -10 and -20 to 20.
     */
    public void zoom(BigDecimal fac, boolean in) {
        if (in) {
            fac = fac.add(fac);// times 2
        }
        AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        MathContext mc = Config.getInstance().getMathContext();
        BigDecimal x1 = axisAttributes.from[0];
        BigDecimal x2 = axisAttributes.to[0];
        BigDecimal y1 = axisAttributes.from[1];
        BigDecimal y2 = axisAttributes.to[1];
        BigDecimal z1 = axisAttributes.from[2];
        BigDecimal z2 = axisAttributes.to[2];
        BigDecimal dx = x2.subtract(x1, mc).divide(fac, mc);
        BigDecimal dy = y2.subtract(y1, mc).divide(fac, mc);
        BigDecimal dz = z2.subtract(z1, mc).divide(fac, mc);
        if (!in) {
            dx = dx.negate();
            dy = dy.negate();
            dz = dz.negate();
        }
        axisAttributes.setFrom(0, x1.add(dx));
        axisAttributes.setFrom(1, y1.add(dy));
        axisAttributes.setFrom(2, z1.add(dz));
        axisAttributes.setTo(0, x2.subtract(dx));
        axisAttributes.setTo(1, y2.subtract(dy));
        axisAttributes.setTo(2, z2.subtract(dz));
    }

    protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
        Graph graph = (Graph) func;
        DrawAttributes drawAtt = graph.drawAttributes;

        String[] graphVariables = drawAtt.getGraphVariables();
        // The equal variable is always the last graph variable.
        drawAtt.equalVariableIndex = graphVariables.length - 1;
        // In auto mode, a comment line becomes a Function type; other text becomes a 2D or 3D
        // graph depending on which axis the graph belongs to.
        if (drawAtt.isAuto) {
            if (MathExpression.isComment(text)) {
                drawAtt.setType(DrawAttributes.GraphType.Function);
            } else {
                drawAtt.setType(graph.sheet instanceof Axis3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
            }
        }

        if (drawAtt.isGraph()) {
            String textWithZEquals;
            // Text with no =, < or > is treated as an expression for the equal variable: with last
            // variable v, x+1 becomes v=x+1.
            if (text.indexOf('=') == -1 && text.indexOf('>') == -1 && text.indexOf('<') == -1) {
                textWithZEquals = graphVariables[drawAtt.equalVariableIndex] + "=" + text; // add z= before implict equation
            } else {
                textWithZEquals = text;
            }
            String regular = graph.convertFromImplicitToRegular(textWithZEquals, true);
            // The text counts as implicit when it cannot be rewritten in regular form, or when the
            // rewritten form still uses the equal variable after parsing.
            if (regular == null || new MathExpression(regular, validVariables).getUsedValidVariables().contains(graphVariables[drawAtt.equalVariableIndex])) {
                // regular is null or still implicit (z is used after parsed)
                drawAtt.isImplicit = true;
            } else {
                text = regular;
            }
        }

        // Validation applies only to implicit graph text that is non-empty once quotes are
        // removed.
        if (drawAtt.isGraph() && drawAtt.isImplicit && !MathExpression.removeQuotes(text).trim().isEmpty()) {
            // The checks for ; and for inequalities are skipped when the draw type is none.
            if (!drawAtt.isNone()) {
                if (text.indexOf(';') != -1) {
                    throw new RuntimeException("Cannot have ; in equation.");
                }
                if (text.indexOf('>') != -1 || text.indexOf('<') != -1) {
                    throw new RuntimeException("Implicit inequalities are not supported.\nPlease rearrange your equation into explicit inequality (e.g. start with z< or z>).");
                }
            }
            if (text.indexOf('=') == -1) {
                throw new RuntimeException("Missing equal(=) sign! Try typing " + graphVariables[drawAtt.equalVariableIndex] + "= in front of your equation.");
            }
        } else if (drawAtt.isSlider() && text.indexOf('=') == -1) {
            throw new RuntimeException("Missing equal(=) sign!");
        }
        // Implicit parsing is requested only for 2D and 3D draw types, even if isImplicit was set
        // for another type.
        boolean implicit = drawAtt.isImplicit && (drawAtt.is2D() || drawAtt.is3D());
        // Only none, slider, table and implicit expressions may contain an equals sign.
        boolean allowEqual = drawAtt.isNone() || drawAtt.isSlider() || drawAtt.isTable() || implicit;
        return new MathExpression(text, validVariables, implicit, allowEqual);
    }

    public boolean isSliderAnimationRunning() {
        // Any exception while scanning the panels is logged and reported as not animating.
        try {
            for (EquationPanel panel : eqPanels) {
                if (panel.isAnimButton()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return false;
    }
}
