package soltevan.grapher.math;

import java.math.BigDecimal;

public class AxisAttributes {
    /** Lower bounds of x, y, z. */
    public final BigDecimal[] from = {BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10)};
    /** Upper bounds of x, y, z. */
    public final BigDecimal[] to = {BigDecimal.TEN, BigDecimal.TEN, BigDecimal.TEN};
    private final String[] titles = {"x", "y", "z"};

    public String getTitleX() {
        return titles[0];
    }

    public String getTitleY() {
        return titles[1];
    }

    public String getTitleZ() {
        return titles[2];
    }

    public void setTitle(int index, String title) {
        titles[index] = title;
    }

    public void setFrom(int index, BigDecimal value) {
        from[index] = value;
    }

    public void setTo(int index, BigDecimal value) {
        to[index] = value;
    }

    /** Maps from..to of the axis onto the 3D scene's cube, -100 to 100. */
    public Number toAxisCoordinate(int index, Number value) {
        double f = from[index].doubleValue();
        return -100 + 200 * (value.doubleValue() - f) / (to[index].doubleValue() - f);
    }

    /** The inverse of toAxisCoordinate. */
    public Number fromAxisCoordinate(int index, double value) {
        double f = from[index].doubleValue();
        return f + (value + 100) * (to[index].doubleValue() - f) / 200;
    }
}
