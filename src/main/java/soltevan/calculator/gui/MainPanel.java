package soltevan.calculator.gui;

import javafx.application.Application;
import javafx.scene.control.ProgressIndicator;

public abstract class MainPanel extends Application {
    protected static MainPanel instance;

    /** Small indicator shown while a draw runs; the subclass places it. */
    protected final ProgressIndicator refreshIndicator = new ProgressIndicator();

    public MainPanel() {
        instance = this;
        refreshIndicator.setPrefSize(18, 18);
        refreshIndicator.setMaxSize(18, 18);
        refreshIndicator.setVisible(false);
    }

    public static MainPanel getInstance() {
        return instance;
    }

    /** Shows a small progress indicator while a draw runs. */
    public void toggleRefreshFx(boolean visible) {
        refreshIndicator.setVisible(visible);
    }
}
