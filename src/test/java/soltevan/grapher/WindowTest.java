/*
 * Drives the main window end to end: the axis setup grid, zoom buttons, deleting, clearing and
 * recomputing equations, and cancelling a slow 3D draw. The static helpers find the 2D chart's x
 * axis, pick a sheet tab and type into an axis field. They are shared with TableTest. After each
 * test both sheets get their axes set back to -10 to 10 with titles x, y and z.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

class WindowTest extends AppTestBase {

    static NumberAxis xAxis() {
        // The 2D sheet's node is a LineChart, and its x axis is a NumberAxis.
        return (NumberAxis) ((LineChart<?, ?>) Axis2D.instance.getNode()).getXAxis();
    }

    static void showSheet(int tab) {
        fxRun(() -> ((TabPane) find(Window.getWindows().getFirst().getScene().getRoot(), n -> n instanceof TabPane))
                .getSelectionModel().select(tab));
    }

    /** Types into the AxisSetup field of that axis (0 x, 1 y, 2 z) and column (0 title, 1 from, 2 to) and presses Enter. */
    static void axisField(int axis, int column, String text) {
        fxRun(() -> {
            // Grid row and column are offset by one from the arguments, so axisField(0, 2, "5")
            // picks the field at row 1, column 3, the upper bound of the x axis.
            TextField field = (TextField) AxisSetup.getInstance().getChildren().stream()
                    .filter(n -> n instanceof TextField && GridPane.getRowIndex(n) == axis + 1 && GridPane.getColumnIndex(n) == column + 1)
                    .findFirst().orElseThrow();
            field.setText(text);
            // Firing an ActionEvent stands in for pressing Enter, which is what makes the field's
            // value take effect.
            field.fireEvent(new ActionEvent());
        });
    }

    @AfterEach
    void resetSheets() {
        showSheet(0);
        for (Axis sheet : List.of(Axis2D.instance, soltevan.grapher.math.Axis3D.instance)) {
            AxisAttributes a = sheet.getAxisAttributes();
            for (int i = 0; i < 3; i++) {
                a.setFrom(i, BigDecimal.valueOf(-10));
                a.setTo(i, BigDecimal.TEN);
                // The substring gives "x", "y" and "z" for i = 0, 1, 2.
                a.setTitle(i, "xyz".substring(i, i + 1));
            }
        }
        // Refreshes the setup fields so they show the restored values.
        AxisSetup.getInstance().update();
    }

    @Test
    void startsWithOneEmptyEquation() {
        assertTrue(fx(() -> Window.getWindows().getFirst().isShowing()));
        assertEquals(1, GraphManager.getInstance().eqPanels.size());
        assertEquals("", line(0).getEqText(1));
    }

    @Test
    void axisSetupRedrawsTheSheetAndNamesTheColumns() {
        enter(line(0), "y=x");
        axisField(0, 2, "5");
        waitFor(() -> xAxis().getUpperBound() == 5);
        axisField(0, 0, "time");
        // Renaming the x axis renames the first table column as well.
        waitFor(() -> MainPanel.getInstance().table.getColumns().stream().map(TableColumn::getText).toList().equals(List.of("time", "y")));
    }

    @Test
    void zoomChangesTheRangeAndZoomAllFitsThe3DGraphs() {
        click("Zoom in");
        // Zooming in from -10..10 gives -7.5..7.5; zooming out from there gives an upper bound of
        // 11.25.
        waitFor(() -> xAxis().getUpperBound() == 7.5 && xAxis().getLowerBound() == -7.5);
        click("Zoom out");
        waitFor(() -> xAxis().getUpperBound() == 11.25);

        showSheet(1);
        click("New equation");
        EquationPanel panel = line(1);
        enter(panel, "x^2-y^2");
        waitFor(() -> graph(panel).isDrawable());
        click("Zoom all");
        AxisAttributes a = Axis.getCurrentAxis().getAxisAttributes();
        // On -10..10, x^2-y^2 ranges from -100 to 100, so Zoom all must stretch the z axis past
        // ±90.
        waitFor(() -> a.to[2].doubleValue() > 90 && a.from[2].doubleValue() < -90);
    }

    @Test
    void deleteClearAndRecompute() {
        enter(line(0), "y=x");
        click("New equation");
        EquationPanel second = line(1);
        enter(second, "y=2*x");
        Graph secondGraph = graph(second);
        waitFor(() -> GraphManager.getInstance().seriesToGraphMap.containsValue(secondGraph.drawAttributes));
        click("Delete equation");
        waitFor(() -> GraphManager.getInstance().eqPanels.size() == 1
                && !GraphManager.getInstance().seriesToGraphMap.containsValue(secondGraph.drawAttributes));

        Graph first = graph(line(0));
        Axis2D.instance.getAxisAttributes().setTo(0, BigDecimal.valueOf(5));
        click("Recompute");
        // After Recompute, the last point must have x equal to the new upper bound of 5.
        waitFor(() -> xAxis().getUpperBound() == 5 && first.drawAttributes.coords.getLast()[5].doubleValue() == 5);

        click("Clear all");
        // Clear all still leaves one empty equation and removes every plotted series.
        waitFor(() -> GraphManager.getInstance().eqPanels.size() == 1 && line(0).getEqText(1).isEmpty()
                && GraphManager.getInstance().seriesToGraphMap.isEmpty());
    }

    @Test
    void aNewEditCancelsALongDraw() {
        showSheet(1);
        click("New equation");
        EquationPanel panel = line(1);
        StringBuilder slow = new StringBuilder("x^2+y^2+z^2=9");
        for (int i = 0; i < 400; i++) {
            // Each 0*sin(x) term adds nothing to the value, so the sphere keeps radius 3, but 400
            // of them make evaluation slow enough for the refresh indicator to show.
            slow.append("+0*sin(x)");
        }
        enter(panel, slow.toString());
        waitFor(app::isRefreshShown);
        enter(panel, "x^2+y^2+z^2=1");
        waitFor(() -> !app.isRefreshShown());
        Graph graph = graph(panel);
        assertTrue(graph.isDrawable());
        // Every point must lie on the radius-1 sphere; a point left over from the cancelled
        // radius-3 draw would be off by about 2.
        for (Number[] row : graph.drawAttributes.coords) {
            double r = Math.sqrt(row[5].doubleValue() * row[5].doubleValue() + row[6].doubleValue() * row[6].doubleValue()
                    + row[7].doubleValue() * row[7].doubleValue());
            assertEquals(1, r, 1e-3);
        }
    }
}
