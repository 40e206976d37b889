/*
 * A Function whose equations become rows of nine Number slots that are handed to its sheet for
 * plotting on the JavaFX thread. draw samples explicit, parametric or implicit equations over
 * ranges taken from the sheet's axis attributes, converts polar, cylindrical or spherical values
 * to x, y, z, and collects the points where a 2D inequality holds. Tables keep their imported
 * rows, and a live table starts a daemon thread that checks its file each second and reloads it
 * through TablePanel. drawIntersectionLines finds where this graph meets other plain explicit
 * graphs on the same sheet. The sampling loops call BigMath.checkCancel, and sheet updates are
 * posted with Platform.runLater.
 */
package soltevan.grapher.math;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.TablePanel;

public class Graph extends Function {
    /** Samples along each side of a 3D grid. */
    public static final int GRID = 40;
    /**
     * Sample points along the independent variable of a 2D graph.
     */
    private static final int SAMPLES = 400;
    /**
     * Intervals in each implicit scan, that is, 201 points.
     */
    private static final int STEPS = 200;

    public Axis sheet;
    public final EquationPanel panel;
    public final DrawAttributes drawAttributes;
    public final ArrayList<Number[]> intersectionPoints = new ArrayList<>();
    /** Where a 2D inequality holds. */
    public final ArrayList<Number[]> inequalityPoints = new ArrayList<>();
    private volatile Thread liveThread;

    public Graph(Axis sheet, EquationPanel panel, DrawAttributes drawAttributes) {
        this.sheet = sheet;
        this.panel = panel;
        this.drawAttributes = drawAttributes;
        // An Axis3D sheet makes a 3D graph; any other sheet makes a 2D graph.
        drawAttributes.setType(sheet instanceof Axis3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
    }

    public static Number[] newRow() {
        // All nine slots start null, which stands for no value.
        return new Number[9];
    }

    public static Number[] newRowZeros() {
        Number[] row = newRow();
        Arrays.fill(row, 0.0);
        return row;
    }

    public void draw() {
        DrawAttributes da = drawAttributes;
        // A disabled graph leaves the sheet but keeps its rows.
        if (!da.enabled) {
            Platform.runLater(() -> sheet.remove(this));
            return;
        }
        // sampled apart, so that a plot still showing the last rows doesn't see them half made
        ArrayList<Number[]> inequality = new ArrayList<>();
        // Tables are not sampled; polar tables get x, y, z filled in from their r and θ slots.
        if (!da.isTable()) {
            ArrayList<Number[]> rows = sample(inequality);
            da.coords.clear();
            da.coords.addAll(rows);
        } else if (da.isPolar()) {
            da.coords.forEach(this::convertToCartesian);
        }
        inequalityPoints.clear();
        inequalityPoints.addAll(inequality);
        // Started only when no live thread is alive.
        if (da.isLiveTable() && !isLiveTableThreadRunning()) {
            startLiveTable();
        }
        Platform.runLater(() -> sheet.plot(this));
    }

    /** None when an equation is missing or has undefined variables. */
    private ArrayList<Number[]> sample(ArrayList<Number[]> inequality) {
        DrawAttributes da = drawAttributes;
        ArrayList<Number[]> rows = new ArrayList<>();
        // The implicit flag counts only for a graph that is not parametric.
        boolean param = da.isParametric(), implicit = da.isImplicit && !param, is3D = da.is3D();
        String[] p = da.getParamVariables(), out = da.getCoordVariables();
        // Parametric graphs need one equation for each output coordinate, two in 2D and three in
        // 3D.
        MathExpression[] eqs = new MathExpression[param ? out.length : 1];
        for (int e = 0; e < eqs.length; e++) {
            eqs[e] = getEquation(e + 1);
            if (eqs[e] == null || !eqs[e].getUndefinedVariables().isEmpty()) {
                return rows;
            }
        }
        // Parametric 3D Cartesian gives u v x y z; otherwise the parameters alone, the last of
        // which is the dependent variable.
        String[] names = param ? (String.join(" ", p) + " " + String.join(" ", out)).split(" ") : p;
        // 2D takes 400 samples along one variable (m = 1), and 3D takes a 40 by 40 grid. g is the
        // index of the solved variable: 1 in 2D, 2 in 3D.
        int n = is3D ? GRID : SAMPLES, m = is3D ? n : 1, g = is3D ? 2 : 1;
        boolean any = implicit; // an empty expression gives no value at all
        // k is the variable solved for; an implicit equation is scanned along each variable
        for (int k = implicit ? 0 : g; k <= g; k++) {
            // a and b are the other indices: k = 0 gives 1 and 2, k = 1 gives 0 and 2, and k = 2
            // gives 0 and 1.
            int a = k == 0 ? 1 : 0, b = k == 2 ? 1 : 2, solved = k;
            for (int q = 0; q < n * m; q++) {
                BigMath.checkCancel();
                double[] v = new double[p.length];
                // q / m is the row index and q % m the column; in 2D q itself.
                v[a] = at(p[a], q / m, n);
                if (is3D) {
                    v[b] = at(p[b], q % m, n);
                }
                if (!implicit) {
                    double[] w = Arrays.copyOf(v, names.length);
                    for (int e = 0; e < eqs.length; e++) {
                        // The output goes after the parameters when parametric, or else into the
                        // dependent slot g; for 2D x, y, y lands in w[1].
                        any |= Double.isFinite(w[param ? p.length + e : g] = eqs[e].evaluate(v));
                    }
                    rows.add(row(names, w));
                    continue;
                }
                // The last call inside root is f(m), which leaves v[solved] at the root found, so
                // row(p, v) records it.
                DoubleUnaryOperator f = s -> {
                    v[solved] = s;
                    return eqs[0].evaluate(v);
                };
                double last = 0, fLast = Double.NaN;
                for (int s = 0; s <= STEPS; s++) {
                    double x = at(p[k], s, STEPS + 1), fx = f.applyAsDouble(x);
                    // A sign change between two samples is checked by bisection. For 1/x, a change
                    // across 0 is a pole, root gives NaN, and no row is added.
                    if (fLast > 0 != fx > 0 && !Double.isNaN(root(f, last, x))) {
                        rows.add(row(p, v));
                    }
                    last = x;
                    fLast = fx;
                }
            }
        }
        // No finite value at all means nothing is drawn.
        if (!any) {
            rows.clear();
        }
        // Only 2D explicit graphs get the inequality grid, 40 by 40 over x and y.
        if (!is3D && !param && !implicit && da.equalType != DrawAttributes.EqualType.EqualTo) {
            for (int q = 0; q < GRID * GRID; q++) {
                BigMath.checkCancel();
                double x = at("x", q / GRID, GRID), y = at("y", q % GRID, GRID);
                // θ is kept in [0, 2π): (0, -1) gives atan2 = -π/2, which becomes 3π/2, with r =
                // 1.
                double[] v = da.isPolar() ? new double[] {(Math.atan2(y, x) + 2 * Math.PI) % (2 * Math.PI), Math.hypot(x, y)} : new double[] {x, y};
                double f = eqs[0].evaluate(v[0], 0);
                // For y < x², the point (1, 0) is kept because 0 < 1.
                if (da.equalType == DrawAttributes.EqualType.LessThan ? v[1] < f : v[1] > f) {
                    inequality.add(row(new String[] {"x", "y"}, new double[] {x, y}));
                }
            }
        }
        return rows;
    }

    private Number[] row(String[] names, double[] v) {
        Number[] row = newRow();
        for (int i = 0; i < v.length; i++) {
            // Non-finite values become null.
            row[slot(names[i])] = num(v[i]);
        }
        convertToCartesian(row);
        return row;
    }

    private int slot(String name) {
        return switch (name) {
            case "t", "u" -> 0;
            case "v" -> 1;
            case "r", "ρ" -> 2;
            case "φ" -> 3;
            // θ goes to slot 4 only for spherical 3D. Any other name, such as z, goes to 4 for
            // cylindrical and to 7 otherwise.
            case "θ" -> drawAttributes.is3D() && !drawAttributes.isCylindrical() ? 4 : 3;
            case "x" -> 5;
            case "y" -> 6;
            default -> drawAttributes.isCylindrical() ? 4 : 7;
        };
    }

    /** Sample i of n over the variable's range. */
    private double at(String name, int i, int n) {
        AxisAttributes att = sheet.getAxisAttributes();
        int axis = "xyz".indexOf(name);
        double from = axis < 0 ? 0 : att.from[axis].doubleValue(), to = switch (name) {
            case "r", "ρ" -> Math.max(Math.abs(att.from[0].doubleValue()), Math.abs(att.to[0].doubleValue()));
            case "φ" -> Math.PI;
            case "x", "y", "z" -> att.to[axis].doubleValue();
            default -> 2 * Math.PI;
        };
        return from + (to - from) * i / (n - 1);
    }

    private static Double num(double d) {
        return Double.isFinite(d) ? d : null;
    }

    /** By bisection; NaN when f keeps its sign or has a pole there. */
    private static double root(DoubleUnaryOperator f, double a, double b) {
        double fa = f.applyAsDouble(a), fb = f.applyAsDouble(b), m = a;
        // NaN in either end, or the same sign at both ends, has no crossing to bisect.
        if (Double.isNaN(fa + fb) || fa > 0 == fb > 0) {
            return Double.NaN;
        }
        // Near a pole f grows past both end values, and the final test rejects it.
        double bound = Math.max(Math.abs(fa), Math.abs(fb));
        // 30 halvings shrink the interval to 2^-30 of its length.
        for (int i = 0; i < 30; i++) {
            m = (a + b) / 2;
            double fm = f.applyAsDouble(m);
            // fa keeps its sign, so moving a or b keeps a sign change between them.
            if (fm > 0 == fa > 0) {
                a = m;
            } else {
                b = m;
            }
        }
        return Math.abs(f.applyAsDouble(m)) <= bound ? m : Double.NaN;
    }

    public void clear() {
        // Imported table rows are kept.
        if (!drawAttributes.isTable()) {
            drawAttributes.coords.clear();
        }
        intersectionPoints.clear();
        inequalityPoints.clear();
        Platform.runLater(() -> sheet.remove(this));
    }

    public void remove() {
        drawAttributes.liveTableFile = null; // ends the live thread
        Platform.runLater(() -> sheet.remove(this));
    }

    public boolean isDrawable() {
        return drawAttributes.enabled && drawAttributes.isGraph() && !drawAttributes.coords.isEmpty();
    }

    public void convertToCartesian(Number[] row) {
        boolean is3D = drawAttributes.is3D();
        // Cartesian rows have no r or θ, so they stay as they are.
        if (row[2] == null || row[3] == null || is3D && row[4] == null) {
            return;
        }
        double r = row[2].doubleValue(), t = row[3].doubleValue(), s = 1, z = 0;
        if (is3D && drawAttributes.isCylindrical()) {
            z = row[4].doubleValue();
        } else if (is3D) {
            s = Math.sin(t);
            z = r * Math.cos(t);
            t = row[4].doubleValue();
        }
        // In 2D, r = 2 and θ = π/2 give x ≈ 0 and y = 2.
        row[5] = num(r * s * Math.cos(t));
        row[6] = num(r * s * Math.sin(t));
        if (is3D) {
            row[7] = num(z);
        }
    }

    /** "d=expr", "d<expr" or "d>expr", d the dependent variable, give expr; anything else null. */
    public String convertFromImplicitToRegular(String text, boolean setEqualType) {
        String[] vars = drawAttributes.getGraphVariables();
        // For 2D Cartesian, "y < x^2" gives " x^2" with LessThan, while "x = 1" gives null. DOTALL
        // lets the rest span several lines.
        Matcher m = Pattern.compile("\\s*" + Pattern.quote(vars[vars.length - 1]) + "\\s*([=<>])(.*)", Pattern.DOTALL).matcher(text);
        if (setEqualType && m.matches()) {
            drawAttributes.equalType = DrawAttributes.EqualType.values()["=<>".indexOf(m.group(1))];
        }
        return m.matches() ? m.group(2) : null;
    }

    public void drawIntersectionLines() {
        ArrayList<Number[]> points = new ArrayList<>();
        boolean is3D = drawAttributes.is3D();
        int n = is3D ? GRID : SAMPLES, m = is3D ? n : 1;
        GraphManager manager = GraphManager.getInstance();
        for (EquationPanel panel : new ArrayList<>(manager.eqPanels)) {
            Graph other = (Graph) manager.get(panel);
            // A graph that is not plain explicit, itself, or one on another sheet or of the other
            // dimension, is skipped.
            if (other == this || !intersects() || !other.intersects() || other.sheet != sheet || other.drawAttributes.is3D() != is3D) {
                continue;
            }
            for (int q = 0; q < n * m; q++) {
                BigMath.checkCancel();
                int i = q / m, j = q % m;
                // to the next sample along x, and in 3D along y too
                for (int dir = 0; dir < (is3D ? 2 : 1); dir++) {
                    // Steps to the next sample along x, or along y in 3D. At the grid edge the
                    // step is 0, and the dx + dy test below drops that point.
                    double x = at("x", i, n), y = at("y", j, n);
                    double dx = dir == 0 && i + 1 < n ? at("x", i + 1, n) - x : 0, dy = dir == 1 && j + 1 < n ? at("y", j + 1, n) - y : 0;
                    // Solves this graph minus the other for t in [0, 1] along the step. When there
                    // is no crossing r is NaN, which carries into px or py.
                    double r = root(t -> value(x + t * dx, y + t * dy) - other.value(x + t * dx, y + t * dy), 0, 1);
                    double px = x + r * dx, py = y + r * dy, f = value(px, py);
                    if (dx + dy != 0 && Double.isFinite(f)) {
                        // 2D rows are {x, y} and 3D rows {x, y, z}, matching slots 0 on that the
                        // sheets read.
                        points.add(is3D ? new Number[] {px, py, f} : new Number[] {px, f});
                    }
                }
            }
        }
        intersectionPoints.clear();
        intersectionPoints.addAll(points);
        Platform.runLater(() -> sheet.plot(this));
    }

    private boolean intersects() {
        DrawAttributes da = drawAttributes;
        return isDrawable() && !da.isImplicit && !da.isParametric() && !da.isTable() && !da.isPolar();
    }

    private double value(double x, double y) {
        // In 2D, y is not used.
        return drawAttributes.is3D() ? getEquation(1).evaluate(x, y, 0) : getEquation(1).evaluate(x, 0);
    }

    public void clearLabels() {
        drawAttributes.labels.clear();
    }

    public boolean isLiveTableThreadRunning() {
        Thread t = liveThread;
        return t != null && t.isAlive();
    }

    public void updateTableName() {
        File file = drawAttributes.liveTableFile;
        if (file != null) {
            panel.setEqText(1, "[" + file.getName() + "]");
        }
    }

    private void startLiveTable() {
        File file = drawAttributes.liveTableFile;
        liveThread = new Thread(() -> {
            // Only changes after the thread starts trigger a reload.
            long modified = file.lastModified();
            while (file.equals(drawAttributes.liveTableFile)) {
                try {
                    // Checks once a second; an interrupt ends the thread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (file.lastModified() != modified) {
                    modified = file.lastModified();
                    Platform.runLater(() -> reloadLiveTableFx(file));
                }
            }
        }, "Live table");
        // A daemon, so it does not keep the JVM alive.
        liveThread.setDaemon(true);
        liveThread.start();
    }

    private void reloadLiveTableFx(File file) {
        // Checked again, because the file may have changed between posting and running.
        if (file.equals(drawAttributes.liveTableFile)) {
            try {
                TablePanel.getInstance().openFileFx(file, this, true);
                draw();
                TablePanel.getInstance().refresh();
            } catch (Exception e) {
                Util.reportError(e);
            }
        }
    }
}
