/*
 * Shows a row of three equation fields, a slider and an Animate toggle, and is used from both the
 * JavaFX thread and a worker thread. The fx helper runs a UI change at once on the FX thread and
 * queues it from any other thread. Volatile copies of the focused field, the toggle state, the
 * slider value and the animation direction let the worker read that state without reading the
 * controls. Moving the slider, by hand or through animateSlider, rewrites field 1 as "name=value"
 * and keeps the name written before its '='.
 */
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

public class EquationPanel extends HBox {
    /** Equation fields 1 to 3 at indices 0 to 2. */
    public final TextField[] eqTextFields = new TextField[3];
    /**
     * The range is -10 to 10 and the slider starts at 1; animateSlider splits this range into
     * equal steps.
     */
    public final Slider slider = new Slider(-10, 10, 1);
    public final ToggleButton animButton = new ToggleButton("Animate");

    // also read and written by the worker thread
    private volatile int currentField;
    private volatile boolean animSelected;
    private volatile double sliderValue = slider.getValue();
    /**
     * +1 moves toward max and -1 toward min; animateSlider flips it at an end.
     */
    private volatile int direction = 1;
    // set while this class moves the slider, so that the value listener ignores it
    private boolean settingSlider;

    public EquationPanel(String text) {
        super(4);
        for (int i = 0; i < 3; i++) {
            int index = i;
            eqTextFields[i] = new TextField(i == 0 ? text : "");
            eqTextFields[i].focusedProperty().addListener((o, old, focused) -> {
                if (focused) {
                    currentField = index;
                }
            });
            HBox.setHgrow(eqTextFields[i], Priority.ALWAYS);
        }
        slider.setPrefWidth(120);
        slider.valueProperty().addListener((o, old, value) -> {
            // Moves made by setSliderValue are skipped here, so only user drags update the copied
            // value and field 1.
            if (!settingSlider) {
                sliderValue = value.doubleValue();
                eqTextFields[0].setText(sliderText(sliderValue));
            }
        });
        animButton.selectedProperty().addListener((o, old, selected) -> animSelected = selected);
        getChildren().addAll(eqTextFields);
        getChildren().addAll(slider, animButton);
        // At first only field 1 is visible, and the slider and toggle are hidden.
        setLayout(1, false);
    }

    /**
     * On the FX thread the change is done before return; from any other thread it happens later,
     * so that caller can't read it back at once.
     */
    private static void fx(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * The index is 1-based, from 1 to 3; any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getEqText(int index) {
        return eqTextFields[index - 1].getText();
    }

    public void setEqText(int index, String text) {
        fx(() -> eqTextFields[index - 1].setText(text));
    }

    public boolean isEqTextFieldCurrent(int index) {
        return currentField == index - 1;
    }

    public void setEqTooltip(int index, String text, boolean isError) {
        TextField field = eqTextFields[index - 1];
        fx(() -> {
            // Null text removes the tooltip; an error adds a red border, and an empty style clears
            // it.
            field.setTooltip(text == null ? null : new Tooltip(text));
            field.setStyle(isError ? "-fx-border-color: red;" : "");
        });
    }

    public boolean isAnimButton() {
        return animSelected;
    }

    public void setAnimButton(boolean selected) {
        // The copy is set before the toggle update is queued, so isAnimButton reports the new
        // state at once.
        animSelected = selected;
        fx(() -> animButton.setSelected(selected));
    }

    public void setSliderValue(double value) {
        sliderValue = value;
        // The text is built now, from field 1 as it reads at call time.
        String text = sliderText(value);
        fx(() -> {
            // Raising the guard makes the value listener skip this change, since sliderValue and
            // field 1 are set here.
            settingSlider = true;
            slider.setValue(value);
            settingSlider = false;
            eqTextFields[0].setText(text);
        });
    }

    public String animateSlider(int steps, boolean autoReverse) {
        // With steps 20, step is (10 - -10) / 20 = 1; the end test allows a gap of step * 1e-9 for
        // floating-point drift.
        double min = slider.getMin(), max = slider.getMax(), step = (max - min) / steps, value;
        if (!autoReverse) {
            // Without auto reverse the slider always heads toward max, so after a wrap it climbs
            // again.
            direction = 1;
        }
        // at the end it bounces back, or wraps to min
        if (Math.abs(sliderValue - (direction > 0 ? max : min)) < step * 1e-9) {
            direction = -direction;
            // With step 1 at value 10 and direction +1, auto reverse flips direction to -1 and
            // returns 9; otherwise it returns -10, and the next call resets direction to +1.
            value = autoReverse ? sliderValue + direction * step : min;
        } else {
            // Clamping stops an overshooting step, such as 9.5 + 1, at 10, so the next call finds
            // the end.
            value = Math.max(min, Math.min(max, sliderValue + direction * step));
        }
        setSliderValue(value);
        return sliderText(value);
    }

    /**
     * The slider parameter hides the field of the same name, so the field is reached through
     * this.slider.
     */
    public void setLayout(int fieldCount, boolean slider) {
        fx(() -> {
            for (int i = 0; i < 3; i++) {
                show(eqTextFields[i], i < fieldCount);
            }
            show(this.slider, slider);
            show(animButton, slider);
        });
    }

    /**
     * Turning managed off as well takes the node out of the HBox layout, so a hidden node leaves
     * no gap.
     */
    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /** "name=value", name being field 1's text before '='. */
    private String sliderText(double value) {
        String text = getEqText(1);
        // The text is split at the first '='; with "a = 3" and 2.5 the result is "a=2.5".
        return text.split("=")[0].trim() + "=" + Util.roundCalResult(value);
    }
}
