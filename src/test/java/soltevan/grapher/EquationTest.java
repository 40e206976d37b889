/*
 * Drives equation lines end to end: plain values and variable definitions, the errors and red
 * styling the user sees, sliders created for undefined variables, and slider dragging and
 * animation. MathExpression parsing rules are checked directly, without the GUI. Drawn results are
 * read from the graph's coordinate rows, where column 5 holds x and column 6 holds y.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.DrawAttributes.GraphType;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;

class EquationTest extends AppTestBase {

    /** Whether the line's graph has rows and each is y = a*x^power. */
    static boolean isDrawnWith(EquationPanel panel, double a, int power) {
        List<Number[]> rows = graph(panel).drawAttributes.coords;
        // A graph with no rows fails. For a=2.5 and power 1, a row with x=2 must have y within
        // 1e-9 of 5.
        return !rows.isEmpty() && rows.stream().allMatch(r -> Math.abs(r[6].doubleValue() - a * Math.pow(r[5].doubleValue(), power)) < 1e-9);
    }

    @Test
    void aNoneLineShowsItsValueAndDefinesVariables() {
        choose(GraphType.None);
        enter(line(0), "2+3*4");
        // 2+3*4 showing 14 confirms that multiplication binds before addition.
        waitFor(() -> MainPanel.getInstance().resultTextArea.getText().equals("14"));
        click("New equation");
        choose(GraphType.None);
        enter(line(1), "a=3");
        // A defined variable appears in the keyboard's list as "a = 3".
        waitFor(() -> Keyboard.getInstance().getItems().contains("a = 3"));
    }

    @Test
    void errorsReachTheUser() {
        enter(line(0), "y=x^");
        // A bad line raises a dialog; answering it returns its message.
        assertEquals("Unexpected end of expression", answerDialog());
        // After an error the first field carries a tooltip and a red style; both are removed once
        // the line is valid.
        waitFor(() -> line(0).eqTextFields[0].getTooltip() != null && line(0).eqTextFields[0].getStyle().contains("red"));
        enter(line(0), "x^2+y^2<4");
        assertTrue(answerDialog().startsWith("Implicit inequalities are not supported."));
        enter(line(0), "x;y=1");
        assertEquals("Cannot have ; in equation.", answerDialog());
        choose(GraphType.Slider);
        enter(line(0), "a");
        assertEquals("Missing equal(=) sign!", answerDialog());
        enter(line(0), "a=2");
        waitFor(() -> line(0).eqTextFields[0].getTooltip() == null);
    }

    @Test
    void anUndefinedVariableGetsASlider() throws Exception {
        enter(line(0), "y=a*x^2");
        // The undefined a gets a new line "a=1", and the graph is drawn with that value, so y =
        // 1*x^2.
        waitFor(() -> GraphManager.getInstance().eqPanels.size() == 2 && line(1).getEqText(1).equals("a=1")
                && isDrawnWith(line(0), 1, 2));
        assertEquals(GraphType.Slider, graph(line(1)).drawAttributes.type);

        // an Enter that comes while the draw of a key press waits for the worker is drawn too
        waitFor(() -> !app.isRefreshShown());
        CountDownLatch hold = new CountDownLatch(1);
        Field worker = GraphRenderer.class.getDeclaredField("executor");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> hold.await(5, TimeUnit.SECONDS));
        type(line(0), 1, "y=b*x", false);
        enter(line(0), "y=b*x");
        hold.countDown();
        // The test passes only if the draw requested by Enter is not lost, which shows up as a
        // slider line for b.
        waitFor(() -> GraphManager.getInstance().eqPanels.stream().anyMatch(p -> p.getEqText(1).equals("b=1")));
    }

    @Test
    void draggingAndAnimatingASlider() {
        enter(line(0), "y=a*x");
        waitFor(() -> GraphManager.getInstance().eqPanels.size() == 2 && isDrawnWith(line(0), 1, 1));
        EquationPanel slider = line(1);
        fxRun(() -> {
            slider.slider.setValue(2.5);
            // A drag event is fired so the panel handles the new value as the user dragging the
            // slider.
            slider.slider.fireEvent(new MouseEvent(MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
        waitFor(() -> slider.getEqText(1).equals("a=2.5") && isDrawnWith(line(0), 2.5, 1));

        fxRun(() -> slider.animButton.setSelected(true));
        // The animation climbs to 10 and then steps back to 9, and the variable table follows the
        // text.
        waitFor(() -> slider.getEqText(1).equals("a=10"));
        waitFor(() -> slider.getEqText(1).equals("a=9") && Evaluator.getInstance().getVarTable().get("a") == 9);
        fxRun(() -> slider.animButton.setSelected(false));
        settle();
        String stopped = slider.getEqText(1);
        sleep(500);
        // Once animation is switched off, the text stays unchanged for half a second.
        assertEquals(stopped, slider.getEqText(1));
    }

    @Test
    void sliderWrapsToItsMinimumWithoutAutoReverse() {
        // The panel is built on the FX thread.
        EquationPanel panel = fx(() -> new EquationPanel("b=9"));
        panel.setSliderValue(9);
        // Without auto-reverse, the step after the maximum wraps to the minimum, -10, and
        // continues upward from there.
        assertEquals("b=10", panel.animateSlider(4, false));
        assertEquals("b=-10", panel.animateSlider(4, false));
        assertEquals("b=-5", panel.animateSlider(4, false));
    }

    @Test
    void expressionRules() {
        List<String> none = List.of();
        assertEquals(14, new MathExpression("2+3*4", none).evaluate());
        // -2^2 is -4, so the power binds before unary minus.
        assertEquals(-4, new MathExpression("-2^2", none).evaluate());
        // 2^3^2 is 512, so powers group from the right: 2^(3^2) = 2^9.
        assertEquals(512, new MathExpression("2^3^2", none).evaluate());
        // log is base 10: 2 + 1 + 1 - 1 + 2 - 1 = 4.
        assertEquals(4, new MathExpression("log(100)+ln(e)+sin(pi/2)-abs(-1)+sqrt(4)-exp(0)", none).evaluate(), 1e-12);
        // The quoted text after the equation is treated as a comment; the point (2, 0) lies on the
        // circle and evaluates to 0.
        assertEquals(0, new MathExpression("x^2+y^2=4 \"circle\"", List.of("x", "y"), true, false).evaluate(2, 0));
        MathExpression definition = new MathExpression("k=b+1", none, false, true);
        assertTrue(definition.isVariable());
        assertEquals("k", definition.getName());
        assertEquals(Set.of("b"), definition.getUndefinedVariables());
        // The definition parses while b is unknown, but evaluating it throws.
        assertEquals("Undefined variable: b", assertThrows(RuntimeException.class, definition::evaluate).getMessage());
        assertTrue(Double.isNaN(new MathExpression("\"only a comment\"", none).evaluate()));
        assertTrue(MathExpression.isComment("\"note\""));
        assertEquals("Missing )", assertThrows(RuntimeException.class, () -> new MathExpression("sin(x", List.of("x"))).getMessage());
        assertEquals("Unexpected ')'", assertThrows(RuntimeException.class, () -> new MathExpression("(1))", none)).getMessage());
        // With both flags false, a line that assigns to a declared variable is rejected.
        assertThrows(RuntimeException.class, () -> new MathExpression("x=1", List.of("x"), false, false));
    }
}
