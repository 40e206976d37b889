/*
 * Reports errors and warnings, shows dialogs, moves focus and formats numbers for the calculator.
 * Errors are logged to standard error and shown as non-blocking alerts queued on the JavaFX
 * thread. The methods ending in Fx call showAndWait or focus the UI directly, so they must run on
 * the JavaFX thread. Number text is read through BigDecimal, and results are printed with 10
 * significant digits.
 */
package soltevan.calculator.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import soltevan.calculator.math.CancelException;

public class Util {

    public static void reportError(Throwable e) {
        // a cancelled calculation is no error
        if (e instanceof CancelException || e.getCause() instanceof CancelException) {
            return;
        }
        Log.exception(e);
        String msg = e.getMessage();
        // When a RuntimeException wraps a cause that has a message, the cause's message is shown
        // instead, and toString is the fallback when no message exists.
        if (e instanceof RuntimeException && e.getCause() != null && e.getCause().getMessage() != null) {
            msg = e.getCause().getMessage();
        }
        showError(msg == null ? e.toString() : msg);
    }

    public static void reportError(String msg) {
        Log.info(msg);
        showError(msg);
    }

    private static void showError(String msg) {
        // The alert is queued and not waited for, so this can be called from any thread.
        Platform.runLater(() -> new Alert(AlertType.ERROR, msg).show());
    }

    public static void reportWarningAndWaitFx(String msg) {
        Log.info(msg);
        showMessageDialogFx(AlertType.WARNING, msg);
    }

    public static void showMessageDialogFx(AlertType type, String msg) {
        new Alert(type, msg).showAndWait();
    }

    /**
     * Shows the message with the given buttons and returns the one pressed, or null.
     */
    public static ButtonType showAlertAndWaitFx(AlertType type, String msg, ButtonType... buttons) {
        Optional<ButtonType> result = new Alert(type, msg, buttons).showAndWait();
        return result.orElse(null);
    }

    /**
     * Moves the focus away from the focused control to the root of its window.
     */
    public static void clearFocusFx() {
        for (Window window : Window.getWindows()) {
            if (window.isFocused() && window.getScene() != null) {
                Parent root = window.getScene().getRoot();
                // Making the root traversable and focusing it takes focus away from whatever
                // control had it.
                root.setFocusTraversable(true);
                root.requestFocus();
            }
        }
    }

    /**
     * Parses a decimal number. Throws NumberFormatException for anything else, "" included.
     */
    public static Double createNumber(String text) {
        String s = text.trim();
        if (s.isEmpty()) {
            throw new NumberFormatException("Empty number");
        }
        // BigDecimal accepts forms such as "1e3" and "+5" but rejects "NaN" and "Infinity", which
        // Double.valueOf would accept.
        return Double.valueOf(new BigDecimal(s).doubleValue());
    }

    /**
     * At most 10 significant digits, trailing zeros stripped, plain notation.
     */
    public static String roundCalResult(Number value) {
        double d = value.doubleValue();
        // BigDecimal can't hold NaN or infinity, so these print as "NaN", "Infinity" or
        // "-Infinity".
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        // The exact binary value is rounded: 0.1 + 0.2 = 0.30000000000000004 becomes 0.3000000000
        // and then "0.3"; 1e20 prints as all its digits, and both zeros print as "0".
        BigDecimal result = new BigDecimal(d).round(new MathContext(10)).stripTrailingZeros();
        return result.signum() == 0 ? "0" : result.toPlainString();
    }
}
