/*
 * Holds a graph's drawing settings, such as its kind, coordinate system, parametric and table
 * flags, style and inequality type, together with its rows and labels. Its queries turn these
 * flags into variable names: the parameters Graph samples, the coordinate names that Graph maps to
 * row slots, and the columns the table shows. isThreeD answers 2D or 3D even for None and Slider
 * lines. The slider delay is static, so it is one value for every graph.
 */
package soltevan.grapher.math;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawAttributes {
    /**
     * None and Slider are not graphs, so isGraph is false for them.
     */
    public enum GraphType {None, Function, Graph2D, Graph3D, Slider}
    public enum Coordinates {Cartesian, Polar, Cylindrical, Spherical}
    /**
     * The extra table column: w for Table4D, a palette index for ColorIndex (which also counts as
     * 4D), or a text label.
     */
    public enum TableColumn {None, Table4D, ColorIndex, Label}
    public enum Style {Surface, Planes, Points}
    /**
     * The order has to match "=<>" in Graph.convertFromImplicitToRegular, which indexes values()
     * by position.
     */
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
    /**
     * The live table thread loops while this still equals its file, so setting null or another
     * file ends it.
     */
    public volatile File liveTableFile;
    public String equation1;
    public int sliderSteps = 20;
    public boolean notAutoReverse;
    /**
     * In seconds.
     */
    private static double sliderDelay = 0.1;
    /**
     * Rows of nine slots: 0 t or u, 1 v, 2 r or ρ, 3 θ or φ, 4 θ or cylindrical z, 5 to 7 x y z, 8
     * w.
     */
    public final ArrayList<Number[]> coords = new ArrayList<>();
    /**
     * Matched to coords by index.
     */
    public final ArrayList<String> labels = new ArrayList<>();
    // so that a comment or value line keeps the variables of its sheet
    private boolean lastGraph3D;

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
        // Only the 2D and 3D types update the flag, so Slider or None keeps the dimension of the
        // last graph type.
        if (isGraph()) {
            lastGraph3D = is3D();
        }
    }

    public boolean is2D() { return type == GraphType.Graph2D; }
    public boolean is3D() { return type == GraphType.Graph3D; }
    public boolean isGraph() { return is2D() || is3D(); }
    public boolean isNone() { return type == GraphType.None; }
    public boolean isSlider() { return type == GraphType.Slider; }
    public boolean isPolar() { return coordinates != Coordinates.Cartesian; }
    public boolean isCylindrical() { return coordinates == Coordinates.Cylindrical; }
    public boolean isParametric() { return parametric; }
    public boolean isTable() { return table; }
    /**
     * True for a colour index as well as for Table4D, so both get the w column.
     */
    public boolean isTable4D() { return isTableColorIndex() || table && tableColumn == TableColumn.Table4D; }
    public boolean isTableColorIndex() { return table && tableColumn == TableColumn.ColorIndex; }
    public boolean isTableLabel() { return table && tableColumn == TableColumn.Label; }
    public boolean isLiveTable() { return table && liveTableFile != null; }
    public boolean isDrawSurface() { return style == Style.Surface; }
    public boolean isDrawPlanes() { return style == Style.Planes; }
    public boolean isDrawPoints() { return style == Style.Points; }
    public boolean isDrawIntersection() { return drawIntersection; }

    public void setTableColumn(TableColumn column) {
        tableColumn = column;
        // Pads with blanks and never trims; 3 rows and 1 label give 2 blanks.
        while (column == TableColumn.Label && labels.size() < coords.size()) {
            labels.add("");
        }
    }

    public void switchTableAttributes(boolean table, boolean surface) {
        this.table = table;
        isAuto = false;
        style = surface ? Style.Surface : Style.Points;
    }

    private boolean isThreeD() {
        // A Slider line set after Graph3D gives true, because it is neither 2D nor 3D and
        // lastGraph3D holds.
        return is3D() || !is2D() && lastGraph3D;
    }

    private String[] cartesian() {
        return isThreeD() ? new String[] {"x", "y", "z"} : new String[] {"x", "y"};
    }

    /** The coordinates' own variables in the order of the rows' slots 2 to 4. */
    String[] getCoordVariables() {
        if (!isPolar()) {
            return cartesian();
        }
        if (!isThreeD()) {
            return new String[] {"r", "θ"};
        }
        // Graph.slot maps spherical ρ, φ, θ to slots 2, 3 and 4.
        return isCylindrical() ? new String[] {"r", "θ", "z"} : new String[] {"ρ", "φ", "θ"};
    }

    /** The last one is the dependent variable. */
    public String[] getGraphVariables() {
        // In parametric graphs x, y, z are the outputs; otherwise r depends on θ, z on r and θ,
        // and ρ on θ and φ.
        if (parametric || !isPolar()) {
            return cartesian();
        }
        if (!isThreeD()) {
            return new String[] {"θ", "r"};
        }
        return isCylindrical() ? new String[] {"r", "θ", "z"} : new String[] {"θ", "φ", "ρ"};
    }

    public String[] getParamVariables() {
        if (isNone() || isSlider()) {
            return new String[0];
        }
        if (parametric) {
            // Parametric 2D uses t; parametric 3D uses u and v.
            return isThreeD() ? new String[] {"u", "v"} : new String[] {"t"};
        }
        return getGraphVariables();
    }

    /** The table's columns. */
    public ArrayList<String> getAllParamVariables() {
        ArrayList<String> list = new ArrayList<>();
        if (!isGraph()) {
            return list;
        }
        if (drawIntersection) {
            // Intersection rows hold only x, y and in 3D z.
            list.addAll(List.of(cartesian()));
            return list;
        }
        if (parametric) {
            list.addAll(List.of(getParamVariables()));
        }
        if (isPolar()) {
            list.addAll(List.of(getCoordVariables()));
        }
        list.addAll(List.of(cartesian()));
        if (isTable4D()) {
            list.add("w");
        }
        if (isTableLabel()) {
            list.add("label");
        }
        return list;
    }
}
