/*
 * Draws graphs on a JavaFX line chart whose axis ranges are set from the axis attributes rather
 * than from the data. A graph is drawn as its coordinates, then its intersection points when asked
 * for, then its inequality points. A line is split into separate series wherever a value is
 * missing or jumps across the visible y range. Each series added is recorded in GraphManager's
 * seriesToGraphMap against the graph's draw attributes, and remove finds a graph's series again
 * through that map.
 */
package soltevan.grapher.math;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

public class Axis2D extends Axis {
    /**
     * The only instance, because the constructor is private.
     */
    public static final Axis2D instance = new Axis2D();

    private final NumberAxis xAxis = new NumberAxis();
    private final NumberAxis yAxis = new NumberAxis();
    private final LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);

    private Axis2D() {
        // Auto ranging is off, so the chart keeps from..to instead of fitting the data.
        xAxis.setAutoRanging(false);
        yAxis.setAutoRanging(false);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        chart.setCreateSymbols(false);
        // NONE keeps points in row order, so parametric and implicit curves are not re-sorted by
        // x.
        chart.setAxisSortingPolicy(LineChart.SortingPolicy.NONE);
        draw();
    }

    @Override
    public void draw() {
        NumberAxis[] axes = {xAxis, yAxis};
        for (int i = 0; i < 2; i++) {
            double from = axisAttributes.from[i].doubleValue(), to = axisAttributes.to[i].doubleValue();
            axes[i].setLowerBound(from);
            axes[i].setUpperBound(to);
            // Ten ticks per axis; for -10 to 10 the unit is 2.
            axes[i].setTickUnit((to - from) / 10);
        }
        xAxis.setLabel(axisAttributes.getTitleX());
        yAxis.setLabel(axisAttributes.getTitleY());
    }

    @Override
    public void plot(Graph graph) {
        remove(graph);
        DrawAttributes att = graph.drawAttributes;
        // Tables, implicit equations and the Points style are drawn as dots.
        boolean dots = att.isTable() || att.isImplicit || att.isDrawPoints();
        // Coordinates hold x and y in slots 5 and 6, while intersection rows hold them in slots 0
        // and 1.
        addSeries(graph, att.coords, 5, att.isTableLabel() ? att.labels : null, dots);
        if (att.isDrawIntersection()) {
            addSeries(graph, graph.intersectionPoints, 0, null, true);
        }
        addSeries(graph, graph.inequalityPoints, 5, null, true);
    }

    /** Dots (or labels), or lines, from the rows' slots x at xIndex and y after it. */
    private void addSeries(Graph graph, List<Number[]> rows, int xIndex, List<String> labels, boolean dots) {
        double low = axisAttributes.from[1].doubleValue(), high = axisAttributes.to[1].doubleValue(), lastY = Double.NaN;
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        for (int i = 0; i < rows.size(); i++) {
            Number[] row = rows.get(i);
            // A missing or non-finite x or y counts as no value.
            double y = isFinite(row[xIndex]) && isFinite(row[xIndex + 1]) ? row[xIndex + 1].doubleValue() : Double.NaN;
            // a line breaks where it has no value, and at an asymptote: a jump from beyond one y bound to beyond the other
            if (!dots && (Double.isNaN(y) || lastY < low && y > high || lastY > high && y < low)) {
                add(graph, series, false);
                series = new XYChart.Series<>();
            }
            if (!Double.isNaN(y)) {
                XYChart.Data<Number, Number> data = new XYChart.Data<>(row[xIndex], y);
                if (dots) {
                    // A padded empty Region gives a small dot; rows beyond the label list get an
                    // empty label.
                    data.setNode(labels == null ? new Region() : new Text(i < labels.size() ? labels.get(i) : ""));
                    data.getNode().setStyle("-fx-padding: 2;");
                }
                series.getData().add(data);
            }
            lastY = y;
        }
        // Adds the last open series.
        add(graph, series, dots);
    }

    private void add(Graph graph, XYChart.Series<Number, Number> series, boolean dots) {
        // Empty series are skipped, so the map holds only series that are on the chart.
        if (!series.getData().isEmpty()) {
            chart.getData().add(series);
            if (dots) {
                // The style is set after the series joins the chart, when its line node exists;
                // the transparent stroke hides the line between dots.
                series.getNode().setStyle("-fx-stroke: transparent;");
            }
            GraphManager.getInstance().seriesToGraphMap.put(series, graph.drawAttributes);
        }
    }

    private static boolean isFinite(Number n) {
        return n != null && Double.isFinite(n.doubleValue());
    }

    @Override
    public void remove(Graph graph) {
        // also the series left over when GraphManager.clear() emptied the map
        Map<XYChart.Series<Number, Number>, DrawAttributes> map = GraphManager.getInstance().seriesToGraphMap;
        chart.getData().removeIf(s -> map.getOrDefault(s, graph.drawAttributes) == graph.drawAttributes);
        // Also removes the map entries for this graph, compared by identity.
        map.values().removeIf(d -> d == graph.drawAttributes);
    }

    @Override
    public Node getNode() {
        return chart;
    }
}
