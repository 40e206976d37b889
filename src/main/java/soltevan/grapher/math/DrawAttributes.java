package soltevan.grapher.math;

import java.io.File;
import java.util.ArrayList;

// SKELETON: to be implemented
public class DrawAttributes {
    public enum GraphType {None, Function, Graph2D, Graph3D, Slider}
    public enum Coordinates {Cartesian, Polar, Cylindrical, Spherical}
    public enum TableColumn {None, Table4D, ColorIndex, Label}
    public enum Style {Surface, Planes, Points}
    public enum EqualType {EqualTo, LessThan, GreaterThan}

    public static final String[] SPHERICAL = {"θ", "φ"};

    public GraphType type = GraphType.Graph2D;
    public Coordinates coordinates = Coordinates.Cartesian;
    public boolean parametric;
    public boolean table;
    public TableColumn tableColumn = TableColumn.None;
    public Style style = Style.Surface;
    public boolean drawIntersection;
    public boolean enabled = true;
    public boolean isAuto = true;
    public boolean isImplicit;
    public int equalVariableIndex;
    public EqualType equalType = EqualType.EqualTo;
    public volatile File liveTableFile;
    /** The animated text of a slider's equation. */
    public String equation1;
    public int sliderSteps = 20;
    public boolean notAutoReverse;
    private static double sliderDelay = 0.1;
    public final ArrayList<Number[]> coords = new ArrayList<>();
    public final ArrayList<String> labels = new ArrayList<>();

    public static double getSliderDelayValue() {
        return sliderDelay;
    }

    public static void setSliderDelayValue(double seconds) {
        sliderDelay = seconds;
    }

    public int getSliderStepsValue() {
        return sliderSteps;
    }

    public void setType(GraphType type) {
        this.type = type;
    }

    public boolean is2D() { throw new UnsupportedOperationException("TODO"); }
    public boolean is3D() { throw new UnsupportedOperationException("TODO"); }
    public boolean isGraph() { throw new UnsupportedOperationException("TODO"); }
    public boolean isNone() { throw new UnsupportedOperationException("TODO"); }
    public boolean isSlider() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPolar() { throw new UnsupportedOperationException("TODO"); }
    public boolean isCylindrical() { throw new UnsupportedOperationException("TODO"); }
    public boolean isParametric() { throw new UnsupportedOperationException("TODO"); }
    public boolean isTable() { throw new UnsupportedOperationException("TODO"); }
    public boolean isTable4D() { throw new UnsupportedOperationException("TODO"); }
    public boolean isTableColorIndex() { throw new UnsupportedOperationException("TODO"); }
    public boolean isTableLabel() { throw new UnsupportedOperationException("TODO"); }
    public boolean isLiveTable() { throw new UnsupportedOperationException("TODO"); }
    public boolean isDrawSurface() { throw new UnsupportedOperationException("TODO"); }
    public boolean isDrawPlanes() { throw new UnsupportedOperationException("TODO"); }
    public boolean isDrawPoints() { throw new UnsupportedOperationException("TODO"); }
    public boolean isDrawIntersection() { throw new UnsupportedOperationException("TODO"); }

    /** Switching labels on pads labels with "" to the row count. */
    public void setTableColumn(TableColumn column) { throw new UnsupportedOperationException("TODO"); }

    public void switchTableAttributes(boolean table, boolean surface) { throw new UnsupportedOperationException("TODO"); }

    public String[] getGraphVariables() { throw new UnsupportedOperationException("TODO"); }
    public String[] getParamVariables() { throw new UnsupportedOperationException("TODO"); }
    public ArrayList<String> getAllParamVariables() { throw new UnsupportedOperationException("TODO"); }
}
