package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

public class Axis2D extends Axis {
    public static final Axis2D instance = new Axis2D();

    private final NumberAxis xAxis = new NumberAxis();
    private final NumberAxis yAxis = new NumberAxis();
    private final LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
    private final Map<Graph, List<XYChart.Series<Number, Number>>> graphSeries = new HashMap<>();

    private Axis2D() {
        xAxis.setAutoRanging(false);
        yAxis.setAutoRanging(false);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        chart.setCreateSymbols(false);
        chart.setAxisSortingPolicy(LineChart.SortingPolicy.NONE);
        draw();
    }

    @Override
    public void draw() {
        setBounds(xAxis, 0, axisAttributes.getTitleX());
        setBounds(yAxis, 1, axisAttributes.getTitleY());
    }

    private void setBounds(NumberAxis axis, int i, String title) {
        double from = axisAttributes.from[i].doubleValue();
        double to = axisAttributes.to[i].doubleValue();
        axis.setLowerBound(from);
        axis.setUpperBound(to);
        axis.setTickUnit((to - from) / 10);
        axis.setLabel(title);
    }

    @Override
    public void plot(Graph graph) {
        remove(graph);
        DrawAttributes att = graph.drawAttributes;
        graphSeries.put(graph, new ArrayList<>());
        // one colour a graph, by its place in the equation list
        String color = "CHART_COLOR_" + (Math.floorMod(GraphManager.getInstance().eqPanels.indexOf(graph.panel), 8) + 1);
        if (att.isTable() || att.isImplicit || att.isDrawPoints()) {
            addDots(graph, att.coords, 5, att.isTableLabel() ? att.labels : null, color, 2);
        } else {
            addLines(graph, att.coords, color);
        }
        if (att.isDrawIntersection()) {
            addDots(graph, graph.intersectionPoints, 0, null, color, 4);
        }
        addDots(graph, graph.inequalityPoints, 5, null, color, 2);
    }

    /** Curves, split into one series per unbroken piece. */
    private void addLines(Graph graph, List<Number[]> rows, String color) {
        double low = axisAttributes.from[1].doubleValue();
        double high = axisAttributes.to[1].doubleValue();
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        double lastY = Double.NaN;
        for (Number[] row : rows) {
            boolean valid = isFinite(row[5]) && isFinite(row[6]);
            double y = valid ? row[6].doubleValue() : Double.NaN;
            // a jump from beyond one y bound to beyond the other is an asymptote, not a line
            boolean jump = lastY < low && y > high || lastY > high && y < low;
            if ((!valid || jump) && !series.getData().isEmpty()) {
                addLine(graph, series, color);
                series = new XYChart.Series<>();
            }
            if (valid) {
                series.getData().add(new XYChart.Data<>(row[5], row[6]));
            }
            lastY = y;
        }
        addLine(graph, series, color);
    }

    private void addLine(Graph graph, XYChart.Series<Number, Number> series, String color) {
        if (!series.getData().isEmpty()) {
            add(graph, series);
            series.getNode().setStyle("-fx-stroke: " + color + ";");
        }
    }

    /** A series of dots (or labels) from the rows' slots x at xIndex and y after it. */
    private void addDots(Graph graph, List<Number[]> rows, int xIndex, List<String> labels, String color, int size) {
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        for (int i = 0; i < rows.size(); i++) {
            Number[] row = rows.get(i);
            if (isFinite(row[xIndex]) && isFinite(row[xIndex + 1])) {
                XYChart.Data<Number, Number> data = new XYChart.Data<>(row[xIndex], row[xIndex + 1]);
                data.setNode(labels == null ? new Region() : new Text(i < labels.size() ? labels.get(i) : ""));
                series.getData().add(data);
            }
        }
        if (!series.getData().isEmpty()) {
            add(graph, series);
            series.getNode().setStyle("-fx-stroke: transparent;");
            if (labels == null) {
                series.getData().forEach(d -> d.getNode().setStyle("-fx-padding: " + size + "; -fx-background-color: " + color + ";"));
            }
        }
    }

    private void add(Graph graph, XYChart.Series<Number, Number> series) {
        chart.getData().add(series);
        graphSeries.get(graph).add(series);
        GraphManager.getInstance().seriesToGraphMap.put(series, graph.drawAttributes);
    }

    private static boolean isFinite(Number n) {
        return n != null && Double.isFinite(n.doubleValue());
    }

    @Override
    public void remove(Graph graph) {
        List<XYChart.Series<Number, Number>> list = graphSeries.remove(graph);
        if (list != null) {
            chart.getData().removeAll(list);
            list.forEach(GraphManager.getInstance().seriesToGraphMap::remove);
        }
    }

    @Override
    public Node getNode() {
        return chart;
    }
}
