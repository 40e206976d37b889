/*
 * Checks that drawn graphs match their equations. Each graph's coordinate rows are read, with
 * columns 5, 6 and 7 holding x, y and z. The 3D axis scene is also inspected, counting filled or
 * line meshes and the width-2 boxes that mark points. Tests enter lines through the GUI, switch
 * graph types, coordinate systems, styles and check boxes in DrawSetup, and wait for the scene to
 * catch up. Further tests cover intersections listed in the table, tracing by table selection and
 * clicks, and point colours and labels taken from imported CSV columns.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.*;
import static javafx.scene.shape.DrawMode.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.geometry.Point3D;
import javafx.scene.*;
import javafx.scene.input.*;
import javafx.scene.paint.*;
import javafx.scene.shape.*;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.grapher.math.*;
import soltevan.grapher.math.DrawAttributes.*;

class GraphTest extends AppTestBase {
    /**
     * JUnit gives each test a fresh directory for the CSV files it imports.
     */
    @TempDir
    Path dir;

    static Graph draw(int i, String text) {
        // The first line already exists after clearing, so only later lines need a new equation.
        if (i > 0) click("New equation");
        var p = line(i);
        enter(p, text);
        waitFor(() -> GraphManager.getInstance().functions.get(p) instanceof Graph g && g.isDrawable());
        return graph(p);
    }

    static boolean rows(Graph g, int min, Predicate<Number[]> test) {
        try {
            // The rows are copied before testing. A RuntimeException during the copy or the test
            // counts as not ready yet, and waitFor tries again.
            var rows = List.copyOf(g.drawAttributes.coords);
            return rows.size() >= min && rows.stream().allMatch(test);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static double d(Number n) {
        // Missing cells count as 0.
        return n == null ? 0 : n.doubleValue();
    }

    static boolean near(double a, double b) {
        return Math.abs(a - b) < 1e-3;
    }

    static Predicate<Number[]> radius(double r) {
        // Checks distance from the origin; the row (1, 2, 2) passes for radius 3.
        return w -> near(Math.hypot(Math.hypot(d(w[5]), d(w[6])), d(w[7])), r);
    }

    static Predicate<Number[]> parabola(int z) {
        // For z=1, z must equal x² - y²; for z=0, y must equal x², so (3, 9) passes.
        return w -> near(d(w[6 + z]), d(w[5]) * d(w[5]) - z * d(w[6]) * d(w[6]));
    }

    static int series(Graph g) {
        // Counts the chart series mapped to this graph's draw attributes.
        return Collections.frequency(GraphManager.getInstance().seriesToGraphMap.values(), g.drawAttributes);
    }

    static Stream<Node> tree(Node n) {
        // A SubScene's content hangs off its root rather than its children, so the walk steps into
        // it explicitly.
        return Stream.concat(Stream.of(n), n instanceof Parent p ? p.getChildrenUnmodifiable().stream().flatMap(GraphTest::tree)
                : n instanceof SubScene s ? tree(s.getRoot()) : Stream.empty());
    }

    static <T> Stream<T> nodes(Class<T> type) {
        return tree(Axis3D.instance.getNode()).filter(type::isInstance).map(type::cast);
    }

    static long meshes(DrawMode mode) {
        return nodes(MeshView.class).filter(m -> m.getDrawMode() == mode).count();
    }

    static Stream<Box> boxes() {
        // Only boxes of width 2 are counted as plotted points.
        return nodes(Box.class).filter(b -> b.getWidth() == 2);
    }

    static void surface() {
        choose(GraphType.Graph3D);
        draw(0, "x*y/10");
        waitFor(() -> meshes(FILL) == 1 && app.table.getItems().size() == 1600);
    }

    @Test
    void explicitGraphsDrawWhereDefined() {
        choose(GraphType.Graph3D);
        Graph g = draw(0, "x^2-y^2");
        waitFor(() -> rows(g, 1600, parabola(1)) && meshes(FILL) == 1);
        Graph y = draw(1, "y=x^2"), x = draw(2, "x^2");
        waitFor(() -> rows(y, 400, parabola(0)) && rows(x, 400, parabola(0)) && series(y) + series(x) == 2);
        Graph tan = draw(3, "tan(x)");
        // tan(x) is expected to be split into seven separate series.
        waitFor(() -> series(tan) == 7);
        Graph sqrt = draw(4, "sqrt(x)");
        // y is missing exactly where x is negative, since sqrt has no real value there.
        waitFor(() -> rows(sqrt, 400, w -> w[6] == null == d(w[5]) < 0));
    }

    @Test
    void implicitGraphsAndInequalities() {
        choose(GraphType.Graph3D);
        Graph sphere = draw(0, "x^2+y^2+z^2=9");
        waitFor(() -> rows(sphere, 1000, radius(3)) && boxes().count() > 1000);
        Graph circle = draw(1, "x^2+y^2=4");
        waitFor(() -> rows(circle, 100, radius(2)) && series(circle) == 1);
        Graph below = draw(2, "y<x^2");
        // The inequality gives two series, and every stored point lies below y = x².
        waitFor(() -> series(below) == 2);
        assertTrue(below.inequalityPoints.size() > 800 && below.inequalityPoints.stream().allMatch(w -> d(w[6]) < d(w[5]) * d(w[5])));
    }

    @Test
    void otherCoordinatesAndParametricGraphs() {
        var p = line(0);
        choose(Coordinates.Polar);
        Graph g = draw(0, "r=2");
        waitFor(() -> rows(g, 400, radius(2)));
        choose(Coordinates.Cartesian);
        tick("Parametric", true);
        // The same line is retyped, so g keeps receiving the new rows; the unit circle gives
        // radius 1.
        type(p, 1, "cos(t)", false);
        type(p, 2, "sin(t)", true);
        waitFor(() -> rows(g, 400, radius(1)));
        tick("Parametric", false);
        choose(GraphType.Graph3D);
        choose(Coordinates.Cylindrical);
        enter(p, "z=r");
        // In cylindrical coordinates z=r puts each z at the point's distance from the z axis.
        waitFor(() -> rows(g, 1600, w -> near(d(w[7]), Math.hypot(d(w[5]), d(w[6])))));
        choose(Coordinates.Spherical);
        enter(p, "ρ=3");
        waitFor(() -> rows(g, 1600, radius(3)));
        choose(Coordinates.Cartesian);
        tick("Parametric", true);
        type(p, 1, "cos(u)", false);
        type(p, 2, "sin(u)", false);
        type(p, 3, "v", true);
        // Rows lie on the unit cylinder, while mesh points sit at distance 10 in scene units. The
        // trace test shows the same factor of ten, with an axis value of -10 drawn at -100.
        waitFor(() -> rows(g, 1600, w -> near(Math.hypot(d(w[5]), d(w[6])), 1)) && nodes(MeshView.class)
                .map(m -> ((TriangleMesh) m.getMesh()).getPoints()).anyMatch(a -> near(Math.hypot(a.get(0), a.get(1)), 10)));
    }

    @Test
    void stylesAndShown() {
        surface();
        choose(Style.Planes);
        // The Planes style draws the surface as one line mesh.
        waitFor(() -> meshes(LINE) == 1);
        choose(Style.Points);
        waitFor(() -> boxes().count() == 1600);
        tick("Shown", false);
        // Unticking Shown removes every point box.
        waitFor(() -> boxes().count() == 0);
    }

    @Test
    void intersectionsAreShownAndListed() {
        draw(0, "y=x^2");
        Graph g = draw(1, "y=x+2");
        tick("Intersection", true);
        // x² = x + 2 gives (x - 2)(x + 1) = 0, so the table lists (-1, 1) and (2, 4).
        waitFor(() -> series(g) == 2 && app.table.getItems().stream().map(r -> Math.round(d((Number) r[0])) + "," + Math.round(d((Number) r[1])))
                .toList().equals(List.of("-1,1", "2,4")));
    }

    @Test
    void traceFollowsTheTableAndClicks() {
        surface();
        fxRun(() -> {
            app.table.getSelectionModel().clearAndSelect(0);
            Sphere s = nodes(Sphere.class).findFirst().orElseThrow();
            assertTrue(s.isVisible());
            assertEquals(new Point3D(-100, -100, 100), s.localToParent(Point3D.ZERO));
            // The first row is x = -10, y = -10, z = (-10)(-10)/10 = 10, and the marker sits at
            // ten times those values on the scene axes.
            assertEquals("x = -10\ny = -10\nz = 10", app.resultTextArea.getText());
        });
        enter(line(0), "x^2+y^2+z^2=36");
        waitFor(() -> boxes().count() > 1000 && app.table.getItems().getFirst() instanceof Object[] r
                && near(Math.hypot(Math.hypot(d((Number) r[5]), d((Number) r[6])), d((Number) r[7])), 6));
        fxRun(() -> {
            Box b = boxes().skip(700).findFirst().orElseThrow();
            // A click with a pick result on box 700 must select the row whose point, mapped to
            // axis coordinates, is that box's centre.
            Event.fireEvent(b, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, new PickResult(b, Point3D.ZERO, 700)));
            Object[] row = app.table.getSelectionModel().getSelectedItem();
            AxisAttributes a = Axis3D.instance.getAxisAttributes();
            Point3D picked = new Point3D(a.toAxisCoordinate(0, (Number) row[5]).doubleValue(),
                    a.toAxisCoordinate(1, (Number) row[6]).doubleValue(), a.toAxisCoordinate(2, (Number) row[7]).doubleValue());
            assertTrue(picked.distance(b.localToParent(Point3D.ZERO)) < 1e-6);
        });
    }

    @Test
    void tableColumnsColourAndLabelThePoints() throws Exception {
        choose(GraphType.Graph3D);
        settle();
        tick("Table", true);
        choose(TableColumn.Table4D);
        importCsv("x,y,z,w\n1,1,1,0\n2,2,2,5\n3,3,3,10\n");
        // The w column 0, 5, 10 blends blue to red linearly, so 5 is halfway.
        waitFor(() -> colours().equals(List.of(Color.BLUE, Color.BLUE.interpolate(Color.RED, 0.5), Color.RED)));
        choose(TableColumn.ColorIndex);
        // ColorIndex sets the hue to 210 + 67·w, giving 210, 545 and 880 for the three rows.
        waitFor(() -> colours().equals(Stream.of(0, 5, 10).map(w -> Color.hsb(210 + w * 67, 0.8, 0.8)).toList()));
        choose(TableColumn.Label);
        importCsv("x,y,z,label\n1,1,1,A\n2,2,2,B\n");
        waitFor(() -> nodes(Text.class).filter(t -> List.of("A", "B").contains(t.getText())).count() == 2);
    }

    static List<Color> colours() {
        return boxes().map(b -> ((PhongMaterial) b.getMaterial()).getDiffuseColor()).toList();
    }

    void importCsv(String text) throws Exception {
        settle();
        // The file is stored as the chooser's answer before Import is pressed, so no dialog opens.
        app.files = List.of(Files.writeString(dir.resolve("t.csv"), text).toFile());
        click("Import");
    }
}
