/*
 * A singleton panel of controls for the current graph's drawing attributes. Each control is made
 * by combo, check or field, which pair a loader that copies one attribute into the control with a
 * listener that writes the control's value back through write. write changes the current graph's
 * attributes and then updates its equation panel, the table and the drawing. updateFx runs the
 * loaders under the loading flag, since setting a control's value fires its listener.
 */
package soltevan.grapher.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.*;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.*;
import soltevan.grapher.math.DrawAttributes.GraphType;

public class DrawSetup extends VBox {
    private static DrawSetup instance;

    // each loads its control from the current graph's attributes
    private final List<Consumer<DrawAttributes>> loaders = new ArrayList<>();
    // set while the controls are loaded, so that their listeners neither write nor draw
    private boolean loading;

    public static DrawSetup getInstance() {
        if (instance == null) {
            instance = new DrawSetup();
        }
        return instance;
    }

    private DrawSetup() {
        super(4);
        // The loaders are registered in this order, one for each combo box, check box and text
        // field.
        getChildren().addAll(
                row(new Label("Type"), combo(GraphType.values(), d -> d.type, this::setType),
                        new Label("Coordinates"), combo(DrawAttributes.Coordinates.values(), d -> d.coordinates, (d, v) -> d.coordinates = v)),
                row(check("Parametric", d -> d.parametric, (d, v) -> d.parametric = v),
                        check("Table", d -> d.table, (d, v) -> d.switchTableAttributes(v, d.isDrawSurface())),
                        combo(DrawAttributes.TableColumn.values(), d -> d.tableColumn, DrawAttributes::setTableColumn)),
                row(new Label("Style"), combo(DrawAttributes.Style.values(), d -> d.style, (d, v) -> d.style = v),
                        check("Intersection", d -> d.drawIntersection, (d, v) -> d.drawIntersection = v),
                        check("Shown", d -> d.enabled, (d, v) -> d.enabled = v)),
                row(new Label("Slider steps"), field(d -> String.valueOf(d.sliderSteps), (d, v) -> d.sliderSteps = Integer.parseInt(v)),
                        check("Auto reverse", d -> !d.notAutoReverse, (d, v) -> d.notAutoReverse = !v),
                        new Label("Delay (s)"), field(d -> Util.roundCalResult(DrawAttributes.getSliderDelayValue()),
                                (d, v) -> DrawAttributes.setSliderDelayValue(Util.createNumber(v)))));
        // The first load happens during construction, under the loading guard.
        updateFx(false);
    }

    /**
     * Runs only through write, which has already checked that a current graph exists.
     */
    private void setType(DrawAttributes d, GraphType type) {
        Graph g = GraphManager.getInstance().getCurrentGraph();
        d.isAuto = false;
        d.setType(type);
        // not Graph.remove(): that would also end a live table's thread
        Axis oldSheet = g.sheet;
        // The graph's old sheet is captured before it can change, and the removal is queued on the
        // FX thread.
        Platform.runLater(() -> oldSheet.remove(g));
        if (d.isGraph()) {
            // Only types for which isGraph is true get a new sheet, and is3D chooses between the
            // 3D and 2D instances.
            g.sheet = d.is3D() ? Axis3D.instance : Axis2D.instance;
        }
    }

    private static HBox row(Node... nodes) {
        return new HBox(4, nodes);
    }

    private <T> ComboBox<T> combo(T[] items, Function<DrawAttributes, T> get, BiConsumer<DrawAttributes, T> set) {
        ComboBox<T> box = new ComboBox<>(FXCollections.observableArrayList(items));
        // Every change of the value, by the user or by code, goes through write, which drops it
        // while loading.
        box.valueProperty().addListener((o, old, value) -> write(d -> set.accept(d, value)));
        loaders.add(d -> box.setValue(get.apply(d)));
        return box;
    }

    private CheckBox check(String text, Function<DrawAttributes, Boolean> get, BiConsumer<DrawAttributes, Boolean> set) {
        CheckBox box = new CheckBox(text);
        box.selectedProperty().addListener((o, old, value) -> write(d -> set.accept(d, value)));
        loaders.add(d -> box.setSelected(get.apply(d)));
        return box;
    }

    private TextField field(Function<DrawAttributes, String> get, BiConsumer<DrawAttributes, String> set) {
        TextField field = new TextField();
        field.setPrefColumnCount(3);
        // Only Enter commits a field, and the text is trimmed; bad numbers from parseInt or
        // createNumber end in write's NumberFormatException handler.
        field.setOnAction(e -> write(d -> set.accept(d, field.getText().trim())));
        loaders.add(d -> field.setText(get.apply(d)));
        return field;
    }

    /**
     * Each change is applied to the current graph's attributes, then updates that graph's equation
     * panel, the table and the drawing, in that order.
     */
    private void write(Consumer<DrawAttributes> setter) {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        // The loading check stops a reload from writing back the values it has just loaded.
        if (loading || graph == null) {
            return;
        }
        try {
            setter.accept(graph.drawAttributes);
        } catch (NumberFormatException e) {
            Util.reportError("Invalid number.");
            // After an invalid number nothing is updated or redrawn; other exceptions pass to the
            // caller.
            return;
        }
        MainPanel.getInstance().updateEqPanel(graph.panel);
        // the table's columns follow the attributes, and an import maps the file's columns by them
        MainPanel.getInstance().updateTable();
        MainPanel.getInstance().draw(MainPanel.GraphEvent.DrawSetup);
    }

    public void updateFx(boolean unused) {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        // With no current graph the controls keep the values they had.
        if (graph != null) {
            // Raised before the loaders run, because setValue, setSelected and setText fire the
            // controls' listeners.
            loading = true;
            loaders.forEach(loader -> loader.accept(graph.drawAttributes));
            loading = false;
        }
    }
}
