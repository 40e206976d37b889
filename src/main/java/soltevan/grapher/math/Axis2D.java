package soltevan.grapher.math;

import javafx.scene.Node;

// SKELETON: to be implemented
public class Axis2D extends Axis {
    public static final Axis2D instance = new Axis2D();

    @Override
    public void draw() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void plot(Graph graph) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void remove(Graph graph) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Node getNode() {
        throw new UnsupportedOperationException("TODO");
    }
}
