package soltevan.grapher.gui;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.util.ExcelAdapter;

public class MainPanel extends soltevan.calculator.gui.MainPanel {

    public enum GraphEvent {KeyPress, DrawSetup, Enter, Recompute, Sheet, SheetEnter, SheetNoAxis}

    public final TableView<Object[]> table = new TableView<>();
    public final TextArea resultTextArea = new TextArea();

    /** The equation panels on screen, in the order of GraphManager.eqPanels. */
    private final VBox eqBox = new VBox(2);
    private final ProgressBar progressBar = new ProgressBar();
    private final Label progressLabel = new Label();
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
        tabPane.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> {
            Axis.setCurrentAxis(tab == tab3D ? Axis3D.instance : Axis2D.instance);
            AxisSetup.getInstance().update();
            draw(GraphEvent.Sheet);
        });

        ScrollPane eqScroll = new ScrollPane(eqBox);
        eqScroll.setFitToWidth(true);
        Keyboard.getInstance().setPrefHeight(120);
        VBox left = new VBox(4, eqScroll, DrawSetup.getInstance(), AxisSetup.getInstance(), Keyboard.getInstance());
        VBox.setVgrow(eqScroll, Priority.ALWAYS);
        left.setPrefWidth(370);

        table.setEditable(true);
        table.getSelectionModel().selectedItemProperty().addListener(
                (o, old, row) -> TablePanel.getInstance().rowSelectedFx(row));
        new ExcelAdapter(table);
        resultTextArea.setEditable(false);
        resultTextArea.setPrefRowCount(4);
        VBox right = new VBox(4, table, resultTextArea);
        VBox.setVgrow(table, Priority.ALWAYS);
        right.setPrefWidth(260);

        GraphManager gm = GraphManager.getInstance();
        initProgressBar(false, "", 0);
        ToolBar toolBar = new ToolBar(
                button("New equation", () -> insertEquation("", gm.getCurrentEqPanel(), true)),
                button("Delete equation", this::deleteEquation),
                button("Clear all", () -> {
                    gm.clear();
                    Evaluator.getInstance().getVarTable().clear();
                    eqBox.getChildren().clear();
                    insertEquation("", null, true);
                    draw(GraphEvent.Recompute);
                }),
                button("Recompute", () -> gm.calculateAll(true, true, true)),
                button("Zoom in", () -> zoom(true)),
                button("Zoom out", () -> zoom(false)),
                button("Zoom all", () -> {
                    gm.zoomAll();
                    AxisSetup.getInstance().update();
                    draw(GraphEvent.Sheet);
                }),
                button("Import", () -> TablePanel.getInstance().importCoordinatesFx()),
                button("Import live", () -> TablePanel.getInstance().importCoordinatesLiveFx()),
                button("Export", () -> TablePanel.getInstance().exportCoordinatesFx()),
                button("Add row", () -> TablePanel.getInstance().addRowFx()),
                button("Remove row", () -> TablePanel.getInstance().removeRowFx()),
                refreshIndicator, progressBar, progressLabel);

        BorderPane root = new BorderPane(tabPane, toolBar, right, null, left);
        stage.setScene(new Scene(root, 1200, 800));
        stage.setTitle("Grapher");
        stage.show();

        insertEquation("", null, true);
        draw(GraphEvent.Recompute);
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(text);
        button.setOnAction(e -> action.run());
        return button;
    }

    private void zoom(boolean in) {
        GraphManager.getInstance().zoom(BigDecimal.valueOf(4), in);
        AxisSetup.getInstance().update();
        draw(GraphEvent.Sheet);
    }

    private void deleteEquation() {
        GraphManager gm = GraphManager.getInstance();
        EquationPanel current = gm.getCurrentEqPanel();
        if (current == null) return;
        int i = gm.eqPanels.indexOf(current);
        gm.get(current); // remove() expects the panel's graph to exist
        gm.remove(current);
        eqBox.getChildren().remove(current);
        if (gm.eqPanels.isEmpty()) {
            insertEquation("", null, true);
        } else {
            EquationPanel next = gm.eqPanels.get(Math.min(i, gm.eqPanels.size() - 1));
            gm.setCurrentEqPanel(next);
            next.eqTextFields[0].requestFocus();
        }
        draw(GraphEvent.Recompute);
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
        GraphManager gm = GraphManager.getInstance();
        EquationPanel panel = new EquationPanel(text);
        int i = after == null ? gm.eqPanels.size() : gm.eqPanels.indexOf(after) + 1;
        gm.eqPanels.add(i, panel);
        eqBox.getChildren().add(i, panel);

        panel.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            if (e.getCode() == KeyCode.ENTER)
                draw(GraphEvent.Enter);
            else if (!e.getCode().isNavigationKey() && !e.getCode().isModifierKey())
                draw(GraphEvent.KeyPress);
        });
        panel.focusWithinProperty().addListener((o, was, is) -> {
            if (is) {
                gm.setCurrentEqPanel(panel);
                DrawSetup.getInstance().updateFx(false);
                updateTable();
                updateMainResult();
            }
        });
        // Bubbling handlers run after the slider has taken the new value
        panel.slider.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> draw(GraphEvent.SheetEnter));
        panel.slider.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> draw(GraphEvent.SheetEnter));
        panel.animButton.selectedProperty().addListener((o, was, is) -> {
            if (is) draw(GraphEvent.SheetNoAxis);
        });

        if (focus) {
            panel.eqTextFields[0].requestFocus();
            gm.setCurrentEqPanel(panel);
        }
        return panel;
    }

    /** Inserts a slider line for each undefined variable of the panel. Worker thread. */
    public void addEquationVariables(EquationPanel panel) {
        addEquationVariables(List.of(panel));
    }

    public void addEquationVariables() {
        addEquationVariables(new ArrayList<>(GraphManager.getInstance().eqPanels));
    }

    private void addEquationVariables(List<EquationPanel> panels) {
        Map<EquationPanel, Set<String>> names = new LinkedHashMap<>();
        for (EquationPanel panel : panels) {
            Function function = GraphManager.getInstance().get(panel);
            for (int i = 1; i <= 3; i++)
                if (function.getEquation(i) != null)
                    names.computeIfAbsent(panel, p -> new TreeSet<>()).addAll(function.getEquation(i).getUndefinedVariables());
        }
        names.values().removeIf(Set::isEmpty);
        if (names.isEmpty()) return;
        Platform.runLater(() -> {
            boolean inserted = false;
            for (Map.Entry<EquationPanel, Set<String>> e : names.entrySet()) {
                EquationPanel after = e.getKey();
                for (String name : e.getValue()) {
                    // Quick repeated events may ask for a name whose line exists already
                    if (GraphManager.getInstance().eqPanels.stream()
                            .anyMatch(p -> p.getEqText(1).replace(" ", "").startsWith(name + "=")))
                        continue;
                    after = insertEquation(name + "=1", after, false);
                    DrawAttributes d = ((Graph) GraphManager.getInstance().get(after)).drawAttributes;
                    d.setType(DrawAttributes.GraphType.Slider);
                    d.isAuto = false;
                    updateEqPanel(after);
                    inserted = true;
                }
            }
            // Only a new line is worth a redraw; otherwise this would loop
            if (inserted)
                draw(GraphEvent.SheetEnter);
        });
    }

    public void updateMainResult() {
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

    /** Shows the fields and the slider the panel's graph type wants. */
    public void updateEqPanel(EquationPanel panel) {
        DrawAttributes d = ((Graph) GraphManager.getInstance().get(panel)).drawAttributes;
        Platform.runLater(() -> panel.setLayout(d.isParametric() ? (d.is3D() ? 3 : 2) : 1, d.isSlider()));
    }

    public void initProgressBar(boolean visible, String text, int max) {
        Platform.runLater(() -> {
            progressBar.setVisible(visible);
            progressLabel.setVisible(visible);
            progressLabel.setText(text);
        });
    }

    public void displayCoordinatesResult(Number x, Number y, Number z) {
        resultTextArea.setText("x = " + Util.roundCalResult(x) + "\ny = " + Util.roundCalResult(y)
                + (z == null ? "" : "\nz = " + Util.roundCalResult(z)));
    }

    /** The rows shown in the table become the current graph's table rows, in table order. */
    public void convertGraphToTableFx() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        DrawAttributes d = graph.drawAttributes;
        boolean label = d.isTableLabel();
        d.coords.clear();
        if (label) d.labels.clear();
        for (Object[] item : table.getItems()) {
            Number[] row = new Number[9];
            for (int i = 0; i < Math.min(9, item.length); i++)
                row[i] = (Number) item[i];
            d.coords.add(row);
            if (label) d.labels.add(item.length > 9 && item[9] != null ? item[9].toString() : "");
        }
        d.switchTableAttributes(true, d.isDrawSurface());
        GraphManager.getInstance().getCurrentEqPanel().setEqText(1, "[table]");
        draw(GraphEvent.KeyPress);
    }

    public File showFileChooserFx(boolean save, String ext, String description) {
        FileChooser chooser = fileChooser(ext, description);
        return save ? chooser.showSaveDialog(stage) : chooser.showOpenDialog(stage);
    }

    public List<File> showFileChooserMultiFx(String ext, String description) {
        return fileChooser(ext, description).showOpenMultipleDialog(stage);
    }

    private static FileChooser fileChooser(String ext, String description) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, "*." + ext));
        return chooser;
    }
}
