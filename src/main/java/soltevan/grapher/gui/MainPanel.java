/*
 * Builds the grapher's JavaFX window. The centre holds tabs for the 2D and 3D sheets, the left
 * side holds the equation lines with the draw and axis set-up panels and the keyboard, and the
 * right side holds the coordinate table and a result area, with a toolbar of actions on top.
 * eqBox's children and GraphManager's eqPanels are kept in the same order by inserting and
 * removing at matching indices. Key, focus, slider and animation events on each line become draw
 * calls, which pass a GraphEvent on to GraphRenderer.redraw. Variables that an equation leaves
 * undefined are gathered off the JavaFX thread, and slider lines for them are then inserted below
 * that equation on the JavaFX thread.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.math.BigDecimal;
import java.util.*;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.scene.layout.*;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.*;
import soltevan.grapher.util.ExcelAdapter;

/**
 * getInstance casts the inherited instance to this class, so the cast only holds when this
 * subclass is the one that was launched.
 */
public class MainPanel extends soltevan.calculator.gui.MainPanel {

    /**
     * Kinds of redraw request: KeyPress for typing and table conversion, Enter for the Enter key,
     * Recompute after a first line or a delete, Sheet after an axis change, SheetEnter for slider
     * moves and new slider lines, SheetNoAxis when animation turns on.
     */
    public enum GraphEvent {KeyPress, DrawSetup, Enter, Recompute, Sheet, SheetEnter, SheetNoAxis}

    /**
     * Rows are Object arrays; convertGraphToTableFx copies the first nine slots of each row into a
     * graph's coordinates.
     */
    public final TableView<Object[]> table = new TableView<>();
    /**
     * Shows the current equation's result text, or the coordinates of a point from
     * displayCoordinatesResult.
     */
    public final TextArea resultTextArea = new TextArea();

    /** The equation panels in the order of GraphManager.eqPanels. */
    private final VBox eqBox = new VBox(2);
    private final Label progressLabel = new Label();
    /**
     * Kept from start as the owner of every file chooser dialog.
     */
    private Stage stage;

    public static void main(String[] args) {
        launch(args);
    }

    public static MainPanel getInstance() {
        return (MainPanel) instance;
    }

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        GraphManager.init();
        Axis.setCurrentAxis(Axis2D.instance);

        Tab tab3D = new Tab("3D", Axis3D.instance.getNode());
        TabPane tabPane = new TabPane(new Tab("2D", Axis2D.instance.getNode()), tab3D);
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Switching tabs changes the sheet that new graphs and axis set-up work on, and then
        // redraws it.
        tabPane.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> {
            Axis.setCurrentAxis(tab == tab3D ? Axis3D.instance : Axis2D.instance);
            updateAxes();
        });

        ScrollPane eqScroll = new ScrollPane(eqBox);
        eqScroll.setFitToWidth(true);
        Keyboard.getInstance().setPrefHeight(120);
        VBox left = new VBox(4, eqScroll, DrawSetup.getInstance(), AxisSetup.getInstance(), Keyboard.getInstance());
        VBox.setVgrow(eqScroll, Priority.ALWAYS);
        left.setPrefWidth(370);

        TablePanel tablePanel = TablePanel.getInstance();
        table.setEditable(true);
        // The selected row can be null when the selection is cleared, and it is passed on as it
        // is.
        table.getSelectionModel().selectedItemProperty().addListener((o, old, row) -> tablePanel.rowSelectedFx(row));
        new ExcelAdapter(table);
        resultTextArea.setEditable(false);
        resultTextArea.setPrefRowCount(4);
        VBox right = new VBox(4, table, resultTextArea);
        VBox.setVgrow(table, Priority.ALWAYS);
        right.setPrefWidth(260);

        GraphManager gm = GraphManager.getInstance();
        // New equation goes after the current line, and Clear all empties the graphs, the variable
        // table and the box before adding one fresh empty line.
        ToolBar toolBar = new ToolBar(
                button("New equation", () -> insertEquation("", gm.getCurrentEqPanel(), true)),
                button("Delete equation", this::deleteEquation),
                button("Clear all", () -> {
                    gm.clear();
                    Evaluator.getInstance().getVarTable().clear();
                    eqBox.getChildren().clear();
                    insertFirstEquation();
                }),
                button("Recompute", () -> gm.calculateAll(true, true, true)),
                button("Zoom in", () -> zoom(true)),
                button("Zoom out", () -> zoom(false)),
                button("Zoom all", () -> {
                    gm.zoomAll();
                    updateAxes();
                }),
                button("Import", tablePanel::importCoordinatesFx),
                button("Import live", tablePanel::importCoordinatesLiveFx),
                button("Export", tablePanel::exportCoordinatesFx),
                button("Add row", tablePanel::addRowFx),
                button("Remove row", tablePanel::removeRowFx),
                refreshIndicator, progressLabel);

        // BorderPane order is centre, top, right, bottom, left, so there is no bottom region.
        stage.setScene(new Scene(new BorderPane(tabPane, toolBar, right, null, left), 1200, 800));
        stage.setTitle("Grapher");
        stage.show();
        // Added after show, so the new line's text field asks for focus while the scene is
        // showing.
        insertFirstEquation();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(text);
        button.setOnAction(e -> action.run());
        return button;
    }

    private void zoom(boolean in) {
        // Zooms by a factor of 4, in or out, and then refreshes the axis set-up and the sheet.
        GraphManager.getInstance().zoom(BigDecimal.valueOf(4), in);
        updateAxes();
    }

    private void updateAxes() {
        AxisSetup.getInstance().update();
        draw(GraphEvent.Sheet);
    }

    /**
     * Used at start, by Clear all and when a delete empties the list, so at least one line is
     * always shown.
     */
    private void insertFirstEquation() {
        insertEquation("", null, true);
        draw(GraphEvent.Recompute);
    }

    private void deleteEquation() {
        GraphManager gm = GraphManager.getInstance();
        EquationPanel current = gm.getCurrentEqPanel();
        // The index is read before the removal, because afterwards the panel is no longer in the
        // list.
        int i = gm.eqPanels.indexOf(current);
        gm.remove(current);
        eqBox.getChildren().remove(current);
        if (gm.eqPanels.isEmpty()) {
            insertFirstEquation();
            return;
        }
        // Focus moves to the line that took the deleted one's place, or to the new last line. With
        // three lines, deleting index 2 gives min(2, 1), which is index 1, and deleting index 0
        // picks the former second line.
        EquationPanel next = gm.eqPanels.get(Math.min(i, gm.eqPanels.size() - 1));
        gm.setCurrentEqPanel(next);
        next.eqTextFields[0].requestFocus();
        draw(GraphEvent.Recompute);
    }

    @Override
    public void stop() {
        // Ends the whole JVM, including any other threads that are still running.
        System.exit(0);
    }

    public void draw(GraphEvent event) {
        GraphRenderer.redraw(event);
    }

    /** After the given one, at the end when after is null. JavaFX thread. */
    public EquationPanel insertEquation(String text, EquationPanel after, boolean focus) {
        GraphManager gm = GraphManager.getInstance();
        EquationPanel panel = new EquationPanel(text);
        // With after at index 1, i is 2; the same index in both lists keeps the box in eqPanels
        // order.
        int i = after == null ? gm.eqPanels.size() : gm.eqPanels.indexOf(after) + 1;
        gm.eqPanels.add(i, panel);
        eqBox.getChildren().add(i, panel);
        gm.get(panel); // the graph takes the sheet shown now, so the new line can take an import

        // Navigation and modifier keys, such as arrows or Shift, cause no redraw.
        panel.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                draw(GraphEvent.Enter);
            } else if (!e.getCode().isNavigationKey() && !e.getCode().isModifierKey()) {
                draw(GraphEvent.KeyPress);
            }
        });
        // Gaining focus anywhere in the line makes it current and refreshes the set-up, the table
        // and the result for it.
        panel.focusWithinProperty().addListener((o, was, is) -> {
            if (is) {
                gm.setCurrentEqPanel(panel);
                DrawSetup.getInstance().updateFx(false);
                updateTable();
                updateMainResult();
            }
        });
        // bubbling handlers run after the slider has taken the new value
        panel.slider.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> draw(GraphEvent.SheetEnter));
        panel.slider.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> draw(GraphEvent.SheetEnter));
        // Only switching animation on asks for a redraw; switching it off does nothing here.
        panel.animButton.selectedProperty().addListener((o, was, is) -> {
            if (is) {
                draw(GraphEvent.SheetNoAxis);
            }
        });

        // insertSliders passes false, so the line being typed in keeps the focus and stays
        // current.
        if (focus) {
            panel.eqTextFields[0].requestFocus();
            gm.setCurrentEqPanel(panel);
        }
        return panel;
    }

    public void addEquationVariables(EquationPanel panel) {
        addEquationVariables(List.of(panel));
    }

    public void addEquationVariables() {
        // A copy, so the loop walks a fixed list while the JavaFX thread inserts slider lines into
        // the live one.
        addEquationVariables(new ArrayList<>(GraphManager.getInstance().eqPanels));
    }

    /** Worker thread: the names are read here, the lines inserted on the JavaFX thread. */
    private void addEquationVariables(List<EquationPanel> panels) {
        for (EquationPanel panel : panels) {
            // A TreeSet merges names shared by equations 1 to 3 and sorts them, so the sliders
            // come out in alphabetical order.
            Set<String> names = new TreeSet<>();
            for (int i = 1; i <= 3; i++) {
                MathExpression equation = GraphManager.getInstance().get(panel).getEquation(i);
                if (equation != null) {
                    names.addAll(equation.getUndefinedVariables());
                }
            }
            if (!names.isEmpty()) {
                Platform.runLater(() -> insertSliders(panel, names));
            }
        }
    }

    /**
     * Each new line goes after the one inserted before it, so names {a, b} under line P give P,
     * a=1, b=1.
     */
    private void insertSliders(EquationPanel after, Set<String> names) {
        GraphManager gm = GraphManager.getInstance();
        for (String name : names) {
            // quick repeated events may ask for a name whose line exists already
            if (gm.eqPanels.stream().noneMatch(p -> p.getEqText(1).replace(" ", "").startsWith(name + "="))) {
                after = insertEquation(name + "=1", after, false);
                // A slider that is not auto, laid out by updateEqPanel to show its slider.
                DrawAttributes d = ((Graph) gm.get(after)).drawAttributes;
                d.setType(DrawAttributes.GraphType.Slider);
                d.isAuto = false;
                updateEqPanel(after);
                // only a new line is worth a redraw; otherwise this would loop
                draw(GraphEvent.SheetEnter);
            }
        }
    }

    public void updateMainResult() {
        // Posted with runLater, so it can be called from any thread; it shows empty text when
        // there is no graph, equation or result.
        Platform.runLater(() -> {
            Graph graph = GraphManager.getInstance().getCurrentGraph();
            MathExpression equation = graph == null ? null : graph.getEquation(1);
            String text = equation == null ? null : equation.getResultText();
            resultTextArea.setText(text == null ? "" : text);
        });
    }

    public void updateTable() {
        TablePanel.getInstance().refresh();
    }

    public void updateEqPanel(EquationPanel panel) {
        DrawAttributes d = ((Graph) GraphManager.getInstance().get(panel)).drawAttributes;
        // Parametric 3D gets three equation fields, parametric 2D two, and anything else one.
        panel.setLayout(d.isParametric() ? (d.is3D() ? 3 : 2) : 1, d.isSlider());
    }

    public void initProgressBar(boolean visible, String text, int max) {
        // Only the label changes: it shows the text when visible and is emptied otherwise.
        Platform.runLater(() -> progressLabel.setText(visible ? text : ""));
    }

    public void displayCoordinatesResult(Number x, Number y, Number z) {
        // The z line is left out when z is null, as for a 2D point.
        resultTextArea.setText("x = " + Util.roundCalResult(x) + "\ny = " + Util.roundCalResult(y)
                + (z == null ? "" : "\nz = " + Util.roundCalResult(z)));
    }

    /**
     * Replaces the current graph's coordinates with the table's rows and turns the graph into a
     * table that keeps its surface or points style.
     */
    public void convertGraphToTableFx() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        DrawAttributes d = graph.drawAttributes;
        d.coords.clear();
        graph.clearLabels();
        for (Object[] item : table.getItems()) {
            // Each row becomes nine slots like Graph.newRow; shorter rows are padded with null,
            // and the cells have to be Numbers or null for the typed copy.
            d.coords.add(Arrays.copyOf(item, 9, Number[].class));
        }
        d.switchTableAttributes(true, d.isDrawSurface());
        d.setTableColumn(d.tableColumn); // a label column gets a blank label a row
        graph.panel.setEqText(1, "[table]");
        draw(GraphEvent.KeyPress);
    }

    public File showFileChooserFx(boolean save, String ext, String description) {
        FileChooser chooser = fileChooser(ext, description);
        // The dialogs return null when they are cancelled.
        return save ? chooser.showSaveDialog(stage) : chooser.showOpenDialog(stage);
    }

    public List<File> showFileChooserMultiFx(String ext, String description) {
        return fileChooser(ext, description).showOpenMultipleDialog(stage);
    }

    private static FileChooser fileChooser(String ext, String description) {
        FileChooser chooser = new FileChooser();
        // ext is given without the dot, so "csv" becomes the pattern *.csv.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, "*." + ext));
        return chooser;
    }
}
