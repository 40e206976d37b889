package soltevan.grapher.math;

import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.PickResult;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import soltevan.grapher.gui.TablePanel;

public class Axis3D extends Axis {
    public static final Axis3D instance = new Axis3D();

    private static final Color[] PALETTE = {Color.ROYALBLUE, Color.CRIMSON, Color.GREEN, Color.ORANGE,
            Color.PURPLE, Color.DARKCYAN, Color.BROWN, Color.DEEPPINK};
    // the fixed view: z up, then turned and tilted for an oblique look
    private static final double SPIN = 120, TILT = 25;

    private final Pane pane = new Pane();
    private final Group world = new Group();
    private final Group axes = new Group();
    private final AmbientLight ambientLight = new AmbientLight(Color.gray(0.4));
    private final Sphere traceSphere = new Sphere(3);
    private final PhongMaterial traceMaterial = new PhongMaterial();
    private final Map<Graph, Group> graphNodes = new HashMap<>();

    private Axis3D() {
        world.getTransforms().addAll(new Rotate(TILT, Rotate.X_AXIS), new Rotate(SPIN, Rotate.Y_AXIS),
                new Rotate(90, Rotate.X_AXIS));
        traceSphere.setMaterial(traceMaterial);
        traceSphere.setVisible(false);
        traceSphere.setMouseTransparent(true);
        world.getChildren().addAll(axes, traceSphere);
        // a light in front and a weaker one behind, for surfaces seen from their back
        PointLight front = new PointLight(Color.WHITE);
        front.getTransforms().add(new Translate(-400, -500, -800));
        PointLight back = new PointLight(Color.gray(0.6));
        back.getTransforms().add(new Translate(400, 500, 800));
        PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setNearClip(0.1);
        camera.setFarClip(10000);
        camera.setTranslateZ(-700);

        SubScene subScene = new SubScene(new Group(world, ambientLight, front, back), 400, 400, true, SceneAntialiasing.BALANCED);
        subScene.setFill(Color.WHITE);
        subScene.setCamera(camera);
        subScene.widthProperty().bind(pane.widthProperty());
        subScene.heightProperty().bind(pane.heightProperty());
        pane.getChildren().add(subScene);
        drawAxes();
    }

    /** May be called off the JavaFX thread. */
    @Override
    public void draw() {
        Platform.runLater(this::drawAxes);
    }

    private void drawAxes() {
        axes.getChildren().clear();
        String[] titles = {axisAttributes.getTitleX(), axisAttributes.getTitleY(), axisAttributes.getTitleZ()};
        PhongMaterial black = new PhongMaterial(Color.BLACK);
        for (int i = 0; i < 3; i++) {
            // each axis runs through the data origin, kept inside the cube
            double[] p = new double[3], size = {0.6, 0.6, 0.6};
            for (int k = 0; k < 3; k++) {
                p[k] = Math.max(-100, Math.min(100, axisAttributes.toAxisCoordinate(k, 0).doubleValue()));
            }
            p[i] = 0;
            size[i] = 200;
            Box line = box(p, size[0], size[1], size[2], black);
            p[i] = 110;
            Text title = text(titles[i], p);
            title.setFont(Font.font(14));
            axes.getChildren().addAll(line, title);
        }
    }

    @Override
    public void plot(Graph graph) {
        remove(graph);
        DrawAttributes att = graph.drawAttributes;
        List<Number[]> rows = att.coords;
        int n = Graph.GRID;
        PhongMaterial material = new PhongMaterial(color(GraphManager.getInstance().eqPanels.indexOf(graph.panel)));
        Group group = new Group();
        if (!att.isTable() && !att.isImplicit && !att.isDrawPoints() && rows.size() == n * n) {
            TriangleMesh mesh = new TriangleMesh();
            mesh.getTexCoords().addAll(0, 0);
            boolean[] valid = new boolean[n * n];
            float[] points = new float[n * n * 3];
            for (int i = 0; i < n * n; i++) {
                double[] p = toAxis(rows.get(i), 5);
                valid[i] = p != null;
                for (int k = 0; valid[i] && k < 3; k++) {
                    points[3 * i + k] = (float) p[k];
                }
            }
            mesh.getPoints().setAll(points);
            for (int i = 0; i < n - 1; i++) {
                for (int j = 0; j < n - 1; j++) {
                    int a = i * n + j, b = a + 1, c = a + n, d = c + 1;
                    if (valid[a] && valid[b] && valid[c] && valid[d]) {
                        mesh.getFaces().addAll(a, 0, d, 0, b, 0, a, 0, c, 0, d, 0);
                    }
                }
            }
            MeshView view = new MeshView(mesh);
            view.setMaterial(material);
            view.setCullFace(CullFace.NONE);
            view.setDrawMode(att.isDrawPlanes() ? DrawMode.LINE : DrawMode.FILL);
            group.getChildren().add(view);
        } else {
            DoubleSummaryStatistics w = rows.stream().filter(r -> r[8] != null).mapToDouble(r -> r[8].doubleValue()).summaryStatistics();
            for (int i = 0; i < rows.size(); i++) {
                Number[] row = rows.get(i);
                double[] p = toAxis(row, 5);
                if (p == null) {
                    continue;
                }
                PhongMaterial m = material;
                double v = row[8] == null ? 0 : row[8].doubleValue();
                if (att.isTableColorIndex()) {
                    m = new PhongMaterial(color((int) v));
                } else if (att.isTable4D()) {
                    // blue at the smallest w, red at the largest
                    double t = (v - w.getMin()) / (w.getMax() - w.getMin());
                    m = new PhongMaterial(Color.BLUE.interpolate(Color.RED, t >= 0 ? t : 0));
                }
                group.getChildren().add(box(p, 2, 2, 2, m));
                if (att.isTableLabel() && i < att.labels.size()) {
                    group.getChildren().add(text(att.labels.get(i), p));
                }
            }
        }
        if (att.isDrawIntersection()) {
            PhongMaterial red = new PhongMaterial(Color.RED);
            for (Number[] row : graph.intersectionPoints) {
                double[] p = toAxis(row, 0);
                if (p != null) {
                    group.getChildren().add(box(p, 2.5, 2.5, 2.5, red));
                }
            }
        }
        group.setOnMouseClicked(e -> {
            PickResult pick = e.getPickResult();
            Point3D p = world.sceneToLocal(pick.getIntersectedNode().localToScene(pick.getIntersectedPoint()));
            TablePanel.getInstance().selectRowFx(axisAttributes.fromAxisCoordinate(0, p.getX()),
                    axisAttributes.fromAxisCoordinate(1, p.getY()), axisAttributes.fromAxisCoordinate(2, p.getZ()));
        });
        graphNodes.put(graph, group);
        world.getChildren().add(group);
    }

    private static Color color(int i) {
        return PALETTE[Math.floorMod(i, PALETTE.length)];
    }

    /** The row's x y z from slot i on in axis coordinates, or null when not finite or outside the cube. */
    private double[] toAxis(Number[] row, int i) {
        double[] p = new double[3];
        for (int k = 0; k < 3; k++) {
            p[k] = row[i + k] == null ? Double.NaN : axisAttributes.toAxisCoordinate(k, row[i + k]).doubleValue();
            if (!(Math.abs(p[k]) <= 100.001)) {
                return null;
            }
        }
        return p;
    }

    private static Box box(double[] p, double width, double height, double depth, PhongMaterial material) {
        Box box = new Box(width, height, depth);
        box.setMaterial(material);
        box.getTransforms().add(new Translate(p[0], p[1], p[2]));
        return box;
    }

    /** A text at p that faces the viewer. */
    private static Text text(String s, double[] p) {
        Text text = new Text(s);
        text.getTransforms().addAll(new Translate(p[0], p[1], p[2]), new Rotate(-90, Rotate.X_AXIS),
                new Rotate(-SPIN, Rotate.Y_AXIS), new Rotate(-TILT, Rotate.X_AXIS));
        return text;
    }

    @Override
    public void remove(Graph graph) {
        world.getChildren().remove(graphNodes.remove(graph));
    }

    @Override
    public Node getNode() {
        return pane;
    }

    public void clearAmbientScope() {
        Platform.runLater(() -> ambientLight.getScope().clear());
    }

    public void setTraceSphereVisible(boolean visible) {
        Platform.runLater(() -> traceSphere.setVisible(visible));
    }

    /** p is in the scene's axis coordinates. Red when selected, else yellow. */
    public void drawTraceSphere(boolean selected, Point3D p) {
        traceSphere.getTransforms().setAll(new Translate(p.getX(), p.getY(), p.getZ()));
        traceMaterial.setDiffuseColor(selected ? Color.RED : Color.YELLOW);
        traceSphere.setVisible(true);
    }
}
