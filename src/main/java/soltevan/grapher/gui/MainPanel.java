package soltevan.grapher.gui;

import java.io.File;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.math.GraphRenderer;

// SKELETON: to be implemented
public class MainPanel extends soltevan.calculator.gui.MainPanel {

    public enum GraphEvent {KeyPress, DrawSetup, Enter, Recompute, Sheet, SheetEnter, SheetNoAxis}

    public final TableView<Object[]> table = new TableView<>();
    public final TextArea resultTextArea = new TextArea();

    public static void main(String[] args) {
        launch(args);
    }

    public static MainPanel getInstance() {
        return (MainPanel) instance;
    }

    @Override
    public void start(Stage stage) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void stop() {
        System.exit(0);
    }

    public void draw(GraphEvent event) {
        GraphRenderer.redraw(event);
    }

    /** Inserts a new equation after the given one, at the end when after is null. JavaFX thread. */
    public EquationPanel insertEquation(String text, EquationPanel after, boolean focus) {
        throw new UnsupportedOperationException("TODO");
    }

    public void addEquationVariables(EquationPanel panel) {
        throw new UnsupportedOperationException("TODO");
    }

    public void addEquationVariables() {
        throw new UnsupportedOperationException("TODO");
    }

    public void updateMainResult() {
        throw new UnsupportedOperationException("TODO");
    }

    public void updateTable() {
        throw new UnsupportedOperationException("TODO");
    }

    public void updateEqPanel(EquationPanel panel) {
        throw new UnsupportedOperationException("TODO");
    }

    public void initProgressBar(boolean visible, String text, int max) {
        throw new UnsupportedOperationException("TODO");
    }

    public void displayCoordinatesResult(Number x, Number y, Number z) {
        throw new UnsupportedOperationException("TODO");
    }

    public void convertGraphToTableFx() {
        throw new UnsupportedOperationException("TODO");
    }

    public File showFileChooserFx(boolean save, String ext, String description) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<File> showFileChooserMultiFx(String ext, String description) {
        throw new UnsupportedOperationException("TODO");
    }
}
