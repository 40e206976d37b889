package soltevan.calculator.gui;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import soltevan.calculator.util.Util;

/**
 * One equation line: up to three fields, and a slider with its animate button for a slider line.
 */
public class EquationPanel extends HBox {
    /** Equation fields 1 to 3 at indices 0 to 2. */
    public final TextField[] eqTextFields = new TextField[3];
    public final Slider slider = new Slider(-10, 10, 1);
    public final ToggleButton animButton = new ToggleButton("Animate");

    private volatile int currentField;
    private volatile boolean animSelected;
    // The animation state, also read and written by the worker thread.
    private volatile double sliderValue = slider.getValue();
    private volatile int direction = 1;
    // Set while this class moves the slider, so the value listener ignores it. JavaFX thread.
    private boolean settingSlider;

    public EquationPanel(String text) {
        setSpacing(4);
        for (int i = 0; i < 3; i++) {
            final int index = i;
            TextField field = new TextField(i == 0 ? text : "");
            field.focusedProperty().addListener((o, old, focused) -> {
                if (focused) {
                    currentField = index;
                }
            });
            HBox.setHgrow(field, Priority.ALWAYS);
            eqTextFields[i] = field;
        }
        slider.setPrefWidth(120);
        slider.valueProperty().addListener((o, old, value) -> {
            if (!settingSlider) { // a user drag
                sliderValue = value.doubleValue();
                eqTextFields[0].setText(sliderText(sliderValue));
            }
        });
        animButton.selectedProperty().addListener((o, old, selected) -> animSelected = selected);
        getChildren().addAll(eqTextFields);
        getChildren().addAll(slider, animButton);
        showLayout(1, false);
    }

    public String getEqText(int index) {
        return eqTextFields[index - 1].getText();
    }

    public void setEqText(int index, String text) {
        if (Platform.isFxApplicationThread()) {
            eqTextFields[index - 1].setText(text);
        } else {
            Platform.runLater(() -> eqTextFields[index - 1].setText(text));
        }
    }

    public boolean isEqTextFieldCurrent(int index) {
        return currentField == index - 1;
    }

    public void setEqTooltip(int index, String text, boolean isError) {
        Platform.runLater(() -> {
            TextField field = eqTextFields[index - 1];
            field.setTooltip(text == null ? null : new Tooltip(text));
            field.setStyle(isError ? "-fx-border-color: red;" : "");
        });
    }

    public boolean isAnimButton() {
        return animSelected;
    }

    public void setAnimButton(boolean selected) {
        animSelected = selected;
        Platform.runLater(() -> animButton.setSelected(selected));
    }

    public void setSliderValue(double value) {
        sliderValue = value;
        Platform.runLater(() -> moveSlider(value, sliderText(value)));
    }

    public String animateSlider(int steps, boolean autoReverse) {
        double min = slider.getMin();
        double max = slider.getMax();
        double step = (max - min) / steps;
        double eps = step * 1e-9;
        if (!autoReverse) {
            direction = 1;
        }
        double value = sliderValue + direction * step;
        if (value > max + eps || value < min - eps) {
            double end = direction > 0 ? max : min;
            if (Math.abs(sliderValue - end) > eps) {
                value = end; // reach the end first
            } else if (autoReverse) {
                direction = -direction;
                value = sliderValue + direction * step;
            } else {
                value = min;
            }
        }
        value = Math.max(min, Math.min(max, value));
        sliderValue = value;
        String text = sliderText(value);
        final double v = value;
        Platform.runLater(() -> moveSlider(v, text));
        return text;
    }

    /** Shows the first fieldCount fields, and the slider with its button when slider is set. */
    public void setLayout(int fieldCount, boolean slider) {
        Platform.runLater(() -> showLayout(fieldCount, slider));
    }

    private void showLayout(int fieldCount, boolean showSlider) {
        for (int i = 0; i < 3; i++) {
            show(eqTextFields[i], i < fieldCount);
        }
        show(slider, showSlider);
        show(animButton, showSlider);
    }

    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    private void moveSlider(double value, String text) {
        settingSlider = true;
        slider.setValue(value);
        settingSlider = false;
        eqTextFields[0].setText(text);
    }

    /** "name=value", name being field 1's text before '='. */
    private String sliderText(double value) {
        String text = getEqText(1);
        int eq = text.indexOf('=');
        String name = (eq < 0 ? text : text.substring(0, eq)).trim();
        return name + "=" + Util.roundCalResult(value);
    }
}
