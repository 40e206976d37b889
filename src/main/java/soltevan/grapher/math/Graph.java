package soltevan.grapher.math;

import java.util.ArrayList;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.Function;

// SKELETON: to be implemented
public class Graph extends Function {
    /** The sheet this graph is drawn on. */
    public Axis sheet;
    public final EquationPanel panel;
    public final DrawAttributes drawAttributes;
    /** x y or x y z rows of 3. */
    public final ArrayList<Number[]> intersectionPoints = new ArrayList<>();

    public Graph(Axis sheet, EquationPanel panel, DrawAttributes drawAttributes) {
        this.sheet = sheet;
        this.panel = panel;
        this.drawAttributes = drawAttributes;
    }

    public static Number[] newRow() {
        return new Number[9];
    }

    public static Number[] newRowZeros() {
        throw new UnsupportedOperationException("TODO");
    }

    public void draw() { throw new UnsupportedOperationException("TODO"); }
    public void clear() { throw new UnsupportedOperationException("TODO"); }
    public void remove() { throw new UnsupportedOperationException("TODO"); }
    public boolean isDrawable() { throw new UnsupportedOperationException("TODO"); }
    public void convertToCartesian(Number[] row) { throw new UnsupportedOperationException("TODO"); }
    public String convertFromImplicitToRegular(String text, boolean setEqualType) { throw new UnsupportedOperationException("TODO"); }
    public void drawIntersectionLines() { throw new UnsupportedOperationException("TODO"); }
    public void clearLabels() { throw new UnsupportedOperationException("TODO"); }
    public boolean isLiveTableThreadRunning() { throw new UnsupportedOperationException("TODO"); }
    public void updateTableName() { throw new UnsupportedOperationException("TODO"); }
}
