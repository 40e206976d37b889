package soltevan.grapher.gui;

import javafx.scene.layout.VBox;

// SKELETON: to be implemented
public class DrawSetup extends VBox {

    public static DrawSetup getInstance() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Loads the controls from the current graph without drawing. */
    public void updateFx(boolean unused) {
        throw new UnsupportedOperationException("TODO");
    }
}
