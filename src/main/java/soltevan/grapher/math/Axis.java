package soltevan.grapher.math;

import javafx.scene.Node;

/**
 * A sheet that graphs are drawn on.
 */
public abstract class Axis {
    private static volatile Axis currentAxis;

    protected final AxisAttributes axisAttributes = new AxisAttributes();

    public static Axis getCurrentAxis() {
        return currentAxis;
    }

    public static void setCurrentAxis(Axis axis) {
        currentAxis = axis;
    }

    public AxisAttributes getAxisAttributes() {
        return axisAttributes;
    }

    /** Draws the axes from the attributes. */
    public abstract void draw();

    /** Shows the graph's rows on the sheet, replacing what it showed before. JavaFX thread. */
    public abstract void plot(Graph graph);

    /** Removes the graph from the sheet. JavaFX thread. */
    public abstract void remove(Graph graph);

    /** The sheet's node, shown in its tab. */
    public abstract Node getNode();
}
