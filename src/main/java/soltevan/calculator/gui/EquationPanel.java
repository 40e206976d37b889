package soltevan.calculator.gui;

import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

// SKELETON: to be implemented
public class EquationPanel extends HBox {
    /** Equation fields 1 to 3 at indices 0 to 2. */
    public final TextField[] eqTextFields = new TextField[3];
    public final Slider slider = new Slider(-10, 10, 1);
    public final ToggleButton animButton = new ToggleButton("Animate");

    public EquationPanel(String text) {
    }

    public String getEqText(int index) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setEqText(int index, String text) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isEqTextFieldCurrent(int index) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setEqTooltip(int index, String text, boolean isError) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isAnimButton() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setAnimButton(boolean selected) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSliderValue(double value) {
        throw new UnsupportedOperationException("TODO");
    }

    public String animateSlider(int steps, boolean autoReverse) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Shows the first fieldCount fields, and the slider with its button when slider is set. */
    public void setLayout(int fieldCount, boolean slider) {
        throw new UnsupportedOperationException("TODO");
    }
}
