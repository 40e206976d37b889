package soltevan.grapher.math;

import javafx.geometry.Point3D;
import javafx.scene.Node;

// SKELETON: to be implemented
public class Axis3D extends Axis {
    public static final Axis3D instance = new Axis3D();

    /** May be called off the JavaFX thread. */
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

    public void clearAmbientScope() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setTraceSphereVisible(boolean visible) {
        throw new UnsupportedOperationException("TODO");
    }

    /** p is in the scene's axis coordinates. Red when selected, else yellow. */
    public void drawTraceSphere(boolean selected, Point3D p) {
        throw new UnsupportedOperationException("TODO");
    }
}
