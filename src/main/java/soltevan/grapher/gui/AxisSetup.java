package soltevan.grapher.gui;

import javafx.scene.layout.GridPane;

// SKELETON: to be implemented
public class AxisSetup extends GridPane {

    public static AxisSetup getInstance() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Reloads the fields from the current sheet. Callable from any thread. */
    public void update() {
        throw new UnsupportedOperationException("TODO");
    }
}
