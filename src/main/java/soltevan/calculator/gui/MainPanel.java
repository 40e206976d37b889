package soltevan.calculator.gui;

import javafx.application.Application;

// SKELETON: to be implemented
public abstract class MainPanel extends Application {
    protected static MainPanel instance;

    public MainPanel() {
        instance = this;
    }

    public static MainPanel getInstance() {
        return instance;
    }

    /** Shows a small progress indicator while a draw runs. */
    public void toggleRefreshFx(boolean visible) {
        throw new UnsupportedOperationException("TODO");
    }
}
