package soltevan.grapher.gui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.*;
import soltevan.grapher.math.DrawAttributes.GraphType;

public class DrawSetup extends VBox {
    private static DrawSetup instance;

    private final ComboBox<GraphType> type = new ComboBox<>();
    private final ComboBox<DrawAttributes.Coordinates> coordinates = new ComboBox<>();
    private final CheckBox parametric = new CheckBox("Parametric");
    private final CheckBox table = new CheckBox("Table");
    private final ComboBox<DrawAttributes.TableColumn> tableColumn = new ComboBox<>();
    private final ComboBox<DrawAttributes.Style> style = new ComboBox<>();
    private final CheckBox intersection = new CheckBox("Intersection");
    private final CheckBox shown = new CheckBox("Shown");
    private final TextField steps = new TextField();
    private final CheckBox autoReverse = new CheckBox("Auto reverse");
    private final TextField delay = new TextField();
    // Set while the controls are loaded, so their listeners neither write nor draw.
    private boolean loading;

    /** The first call must be on the JavaFX thread. */
    public static DrawSetup getInstance() {
        if (instance == null) {
            instance = new DrawSetup();
        }
        return instance;
    }

    private DrawSetup() {
        super(4);
        type.getItems().setAll(GraphType.values());
        coordinates.getItems().setAll(DrawAttributes.Coordinates.values());
        tableColumn.getItems().setAll(DrawAttributes.TableColumn.values());
        style.getItems().setAll(DrawAttributes.Style.values());
        steps.setPrefColumnCount(3);
        delay.setPrefColumnCount(3);
        getChildren().addAll(row(new Label("Type"), type, new Label("Coordinates"), coordinates),
                row(parametric, table, tableColumn),
                row(new Label("Style"), style, intersection, shown),
                row(new Label("Slider steps"), steps, autoReverse, new Label("Delay (s)"), delay));

        onChange(type.valueProperty(), g -> {
            GraphType t = type.getValue();
            g.drawAttributes.isAuto = false;
            g.drawAttributes.setType(t);
            Axis sheet = t == GraphType.Graph2D ? Axis2D.instance : t == GraphType.Graph3D ? Axis3D.instance : g.sheet;
            if (sheet != g.sheet) {
                // not Graph.remove(): that would also end a live table's thread
                Axis oldSheet = g.sheet;
                Platform.runLater(() -> oldSheet.remove(g));
                g.sheet = sheet;
            }
            MainPanel.getInstance().updateEqPanel(g.panel);
        });
        onChange(coordinates.valueProperty(), g -> g.drawAttributes.coordinates = coordinates.getValue());
        onChange(parametric.selectedProperty(), g -> {
            g.drawAttributes.parametric = parametric.isSelected();
            MainPanel.getInstance().updateEqPanel(g.panel);
        });
        onChange(table.selectedProperty(), g -> g.drawAttributes.switchTableAttributes(table.isSelected(), g.drawAttributes.isDrawSurface()));
        onChange(tableColumn.valueProperty(), g -> g.drawAttributes.setTableColumn(tableColumn.getValue()));
        onChange(style.valueProperty(), g -> g.drawAttributes.style = style.getValue());
        onChange(intersection.selectedProperty(), g -> g.drawAttributes.drawIntersection = intersection.isSelected());
        onChange(shown.selectedProperty(), g -> g.drawAttributes.enabled = shown.isSelected());
        onChange(autoReverse.selectedProperty(), g -> g.drawAttributes.notAutoReverse = !autoReverse.isSelected());
        steps.setOnAction(e -> write(g -> g.drawAttributes.sliderSteps = Integer.parseInt(steps.getText().trim())));
        delay.setOnAction(e -> write(g -> DrawAttributes.setSliderDelayValue(Util.createNumber(delay.getText()))));
        updateFx(false);
    }

    private static HBox row(Node... nodes) {
        return new HBox(4, nodes);
    }

    private void onChange(ObservableValue<?> value, Consumer<Graph> setter) {
        value.addListener((o, old, now) -> write(setter));
    }

    /** Applies a user change to the current graph and redraws. */
    private void write(Consumer<Graph> setter) {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (loading || graph == null) {
            return;
        }
        try {
            setter.accept(graph);
        } catch (NumberFormatException e) {
            Util.reportError("Invalid number.");
            return;
        }
        MainPanel.getInstance().draw(MainPanel.GraphEvent.DrawSetup);
    }

    /** Loads the controls from the current graph without drawing. */
    public void updateFx(boolean unused) {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        setDisable(graph == null);
        if (graph == null) {
            return;
        }
        DrawAttributes da = graph.drawAttributes;
        loading = true;
        type.setValue(da.type);
        coordinates.setValue(da.coordinates);
        parametric.setSelected(da.parametric);
        table.setSelected(da.table);
        tableColumn.setValue(da.tableColumn);
        style.setValue(da.style);
        intersection.setSelected(da.drawIntersection);
        shown.setSelected(da.enabled);
        autoReverse.setSelected(!da.notAutoReverse);
        // a field being edited keeps its text: this runs after every draw
        if (!steps.isFocused()) {
            steps.setText(String.valueOf(da.getSliderStepsValue()));
        }
        if (!delay.isFocused()) {
            delay.setText(Util.roundCalResult(DrawAttributes.getSliderDelayValue()));
        }
        loading = false;
    }
}
