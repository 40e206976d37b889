/*
 * Renders graphs inside a 3D SubScene within a Pane, in a cube from -100 to 100 that
 * AxisAttributes maps to and from. A non-table surface whose rows make a full GRID by GRID sample
 * becomes a triangle mesh; anything else becomes small boxes, coloured by the w column for 4D
 * tables. Each plotted graph is one Group tagged with the graph as its user data, which is how
 * remove finds it, and clicking the group maps the hit point back to x, y, z for TablePanel to
 * select. draw, clearAmbientScope and setTraceSphereVisible post their work to the JavaFX thread,
 * while drawTraceSphere changes the sphere directly.
 */
package soltevan.grapher.math;

import java.util.DoubleSummaryStatistics;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.*;
import javafx.scene.input.PickResult;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.*;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import soltevan.grapher.gui.TablePanel;

public class Axis3D extends Axis {
    /**
     * Size of a point's box along x, y and z.
     */
    private static final double[] DOT = {2, 2, 2};
    public static final Axis3D instance = new Axis3D();

    private final Pane pane = new Pane();
    private final Group world = new Group();
    private final Group axes = new Group();
    private final AmbientLight ambientLight = new AmbientLight(Color.gray(0.4));
    /**
     * Radius 3, hidden until drawTraceSphere shows it, and mouse transparent so clicks reach the
     * graph groups.
     */
    private final Sphere traceSphere = new Sphere(3);

    private Axis3D() {
        // z up, then turned and tilted for an oblique view
        world.getTransforms().addAll(new Rotate(25, Rotate.X_AXIS), new Rotate(120, Rotate.Y_AXIS),
                new Rotate(90, Rotate.X_AXIS));
        traceSphere.setVisible(false);
        traceSphere.setMouseTransparent(true);
        world.getChildren().addAll(axes, traceSphere);
        PointLight light = new PointLight();
        light.getTransforms().add(new Translate(-400, -500, -800));
        PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setFarClip(10000);
        camera.setTranslateZ(-700);
        // The depth buffer is on, so nearer shapes hide farther ones.
        SubScene subScene = new SubScene(new Group(world, ambientLight, light), 400, 400, true, SceneAntialiasing.BALANCED);
        subScene.setFill(Color.WHITE);
        subScene.setCamera(camera);
        subScene.widthProperty().bind(pane.widthProperty());
        subScene.heightProperty().bind(pane.heightProperty());
        pane.getChildren().add(subScene);
        drawAxes();
    }

    @Override
    public void draw() {
        // Posted to the JavaFX thread, while the constructor calls drawAxes directly.
        Platform.runLater(this::drawAxes);
    }

    private void drawAxes() {
        String[] titles = {axisAttributes.getTitleX(), axisAttributes.getTitleY(), axisAttributes.getTitleZ()};
        // Cleared first, so each redraw does not stack axes on the old ones.
        axes.getChildren().clear();
        for (int i = 0; i < 3; i++) {
            // For i = 0 the box is 200 by 0.6 by 0.6, centred on the origin so it spans -100 to
            // 100, and the title sits just past its end at (110, 0, 0).
            double[] size = {0.6, 0.6, 0.6}, end = new double[3];
            size[i] = 200;
            end[i] = 110;
            add(axes, box(size, new PhongMaterial(Color.BLACK)), new double[3]);
            add(axes, new Text(titles[i]), end);
        }
    }

    @Override
    public void plot(Graph graph) {
        remove(graph);
        DrawAttributes att = graph.drawAttributes;
        List<Number[]> rows = att.coords;
        int n = Graph.GRID;
        // The colour follows the line's position in the equation list.
        PhongMaterial material = new PhongMaterial(color(GraphManager.getInstance().eqPanels.indexOf(graph.panel)));
        Group group = new Group();
        // A mesh needs exactly n * n rows, which is 1600.
        if (!att.isTable() && !att.isImplicit && !att.isDrawPoints() && rows.size() == n * n) {
            TriangleMesh mesh = new TriangleMesh();
            // A single texture coordinate, used by every vertex of every face.
            mesh.getTexCoords().addAll(0, 0);
            double[][] p = new double[n * n][];
            for (int i = 0; i < n * n; i++) {
                p[i] = toAxis(rows.get(i), 5);
                for (int k = 0; k < 3; k++) {
                    // A point outside the cube is stored as 0, but every face that uses it is
                    // skipped below.
                    mesh.getPoints().addAll(p[i] == null ? 0 : (float) p[i][k]);
                }
            }
            // a stops before the last grid row, so c and d stay in range. b % n != 0 skips the
            // quad that would wrap to the next row: with n = 40, a = 39 gives b = 40, which is
            // skipped. Each quad is the two triangles a-d-b and a-c-d.
            for (int a = 0; a < n * n - n; a++) {
                int b = a + 1, c = a + n, d = c + 1;
                if (b % n != 0 && p[a] != null && p[b] != null && p[c] != null && p[d] != null) {
                    mesh.getFaces().addAll(a, 0, d, 0, b, 0, a, 0, c, 0, d, 0);
                }
            }
            MeshView view = new MeshView(mesh);
            view.setMaterial(material);
            // Both sides of the surface are drawn.
            view.setCullFace(CullFace.NONE);
            view.setDrawMode(att.isDrawPlanes() ? DrawMode.LINE : DrawMode.FILL);
            group.getChildren().add(view);
        } else {
            // If no row has a w, min is +infinity and max is -infinity, so t is NaN and the colour
            // falls back to blue. Equal values give NaN the same way. With w from 2 to 6, a w of 4
            // gives t = 0.5.
            DoubleSummaryStatistics w = rows.stream().filter(r -> r[8] != null).mapToDouble(r -> r[8].doubleValue()).summaryStatistics();
            for (int i = 0; i < rows.size(); i++) {
                Number[] row = rows.get(i);
                double[] p = toAxis(row, 5);
                double v = row[8] == null ? 0 : row[8].doubleValue(), t = (v - w.getMin()) / (w.getMax() - w.getMin());
                // a colour index picks from the palette, else w goes from blue (smallest) to red
                Color c = att.isTableColorIndex() ? color((int) v) : Color.BLUE.interpolate(Color.RED, t >= 0 ? t : 0);
                add(group, box(DOT, att.isTable4D() ? new PhongMaterial(c) : material), p);
                // A label sits at the same point as its dot.
                if (att.isTableLabel() && i < att.labels.size()) {
                    add(group, new Text(att.labels.get(i)), p);
                }
            }
        }
        if (att.isDrawIntersection()) {
            PhongMaterial red = new PhongMaterial(Color.RED);
            // Intersection rows hold x, y, z in slots 0 to 2.
            graph.intersectionPoints.forEach(row -> add(group, box(DOT, red), toAxis(row, 0)));
        }
        group.setOnMouseClicked(e -> {
            PickResult pick = e.getPickResult();
            // The hit point goes from the hit node's local space through the scene into world
            // space, which is in axis coordinates, and each coordinate is then turned back into a
            // value.
            Point3D p = world.sceneToLocal(pick.getIntersectedNode().localToScene(pick.getIntersectedPoint()));
            TablePanel.getInstance().selectRowFx(axisAttributes.fromAxisCoordinate(0, p.getX()),
                    axisAttributes.fromAxisCoordinate(1, p.getY()), axisAttributes.fromAxisCoordinate(2, p.getZ()));
        });
        group.setUserData(graph);
        world.getChildren().add(group);
    }

    /** Colour i of a palette of well distinguished hues, blue first. */
    private static Color color(int i) {
        // Hues step by 67 degrees from 210, so i = 1 gives 277 and i = 2 gives 344.
        return Color.hsb(210 + i * 67, 0.8, 0.8);
    }

    /** x y z from slot i on in axis coordinates; null when not finite or outside the cube. */
    private double[] toAxis(Number[] row, int i) {
        double[] p = new double[3];
        for (int k = 0; k < 3; k++) {
            // A null slot becomes NaN, and the negated test also rejects NaN because comparisons
            // with NaN are false. The small margin above 100 keeps points that rounding pushes
            // just past a face.
            p[k] = row[i + k] == null ? Double.NaN : axisAttributes.toAxisCoordinate(k, row[i + k]).doubleValue();
            if (!(Math.abs(p[k]) <= 100.001)) {
                return null;
            }
        }
        return p;
    }

    private static Box box(double[] size, PhongMaterial material) {
        Box box = new Box(size[0], size[1], size[2]);
        box.setMaterial(material);
        return box;
    }

    private static void add(Group group, Node node, double[] p) {
        if (p != null) {
            // setAll replaces any translate the node had before.
            node.getTransforms().setAll(new Translate(p[0], p[1], p[2]));
            group.getChildren().add(node);
        }
    }

    @Override
    public void remove(Graph graph) {
        // The axes group and the trace sphere have no user data, so they are never removed here.
        world.getChildren().removeIf(node -> node.getUserData() == graph);
    }

    @Override
    public Node getNode() {
        return pane;
    }

    public void clearAmbientScope() {
        // An empty scope lets the ambient light reach every node under its parent.
        Platform.runLater(() -> ambientLight.getScope().clear());
    }

    public void setTraceSphereVisible(boolean visible) {
        Platform.runLater(() -> traceSphere.setVisible(visible));
    }

    /** p is in the scene's axis coordinates. Red when selected, else yellow. */
    public void drawTraceSphere(boolean selected, Point3D p) {
        // p needs no mapping, and nothing is posted here, so callers have to be on the JavaFX
        // thread.
        traceSphere.getTransforms().setAll(new Translate(p.getX(), p.getY(), p.getZ()));
        traceSphere.setMaterial(new PhongMaterial(selected ? Color.RED : Color.YELLOW));
        traceSphere.setVisible(true);
    }
}
