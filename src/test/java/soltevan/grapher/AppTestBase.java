/*
 * Runs one JavaFX program shared by every test class and gives tests helpers that run work on the
 * FX thread and wait for it. The first class starts the toolkit and a TestApp whose file choosers
 * return the files a test stores instead of opening a dialog. Before each test, open dialogs are
 * closed, focus goes back to the main window, and all lines are cleared. Scene access goes through
 * fx or fxRun. waitFor polls a condition on the FX thread until it holds, and fails the test after
 * fifteen seconds.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/**
 * Starts the program once per test run, with file choosers that answer the files a test sets,
 * and drives it as a user does: typing into lines, pressing toolbar buttons, answering dialogs.
 */
public abstract class AppTestBase {
    /**
     * Static, so the program is started once per JVM; Platform.startup cannot be called a second
     * time.
     */
    protected static TestApp app;

    public static class TestApp extends MainPanel {
        /**
         * Volatile because a test thread sets the files and the FX thread reads them.
         */
        public volatile List<File> files;

        @Override
        public File showFileChooserFx(boolean save, String ext, String description) {
            // Both open and save return the first file; a null list means the user cancelled.
            return files == null ? null : files.getFirst();
        }

        @Override
        public List<File> showFileChooserMultiFx(String ext, String description) {
            return files;
        }

        public boolean isRefreshShown() {
            return refreshIndicator.isVisible();
        }
    }

    @BeforeAll
    static void startApp() throws Exception {
        if (app != null) {
            return;
        }
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(() -> {
            app = new TestApp();
            app.start(new Stage());
            started.countDown();
        });
        // Blocks the test thread until the window exists, so no test runs against a half-built
        // program.
        started.await();
    }

    @BeforeEach
    void clearAll() {
        closeDialogs();
        // a closed alert leaves the main window unfocused under Xvfb
        fxRun(() -> Window.getWindows().getFirst().requestFocus());
        click("Clear all");
        // Waits until exactly one line is left and its first field is empty.
        waitFor(() -> GraphManager.getInstance().eqPanels.size() == 1 && line(0).getEqText(1).isEmpty());
        settle();
    }

    protected static <T> T fx(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        // On the FX thread the task runs inline; runLater followed by get would wait on the thread
        // that has to run the task.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            // Exceptions and assertion failures inside the task arrive wrapped in an
            // ExecutionException and surface as this exception's cause.
            throw new RuntimeException(e);
        }
    }

    protected static void fxRun(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is evaluated on the FX thread, so it reads scene state between events; it
        // is rechecked every 50 ms.
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for a condition");
            }
            sleep(50);
        }
    }

    /** Waits for the pending draws and the table's refresh timer. */
    protected static void settle() {
        // Sleeps a fixed 700 ms, then runs an empty task so every event queued before it has been
        // handled.
        sleep(700);
        fxRun(() -> { });
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches the tree depth-first, checking a node before its children, and returns the first
     * match or null.
     */
    protected static Node find(Parent root, java.util.function.Predicate<Node> test) {
        for (Node node : root.getChildrenUnmodifiable()) {
            if (test.test(node)) {
                return node;
            }
            if (node instanceof Parent parent) {
                Node found = find(parent, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the toolbar button with this text. */
    protected static void click(String text) {
        fxRun(() -> {
            // The main window is taken to be the first window whose root is not a DialogPane. If
            // no button has this text, the cast yields null and firing it throws.
            Parent root = Window.getWindows().stream().filter(w -> w.getScene() != null
                    && !(w.getScene().getRoot() instanceof DialogPane)).findFirst().orElseThrow().getScene().getRoot();
            ((Button) find(root, n -> n instanceof Button b && text.equals(b.getText()))).fire();
        });
    }

    protected static EquationPanel line(int index) {
        return GraphManager.getInstance().eqPanels.get(index);
    }

    protected static Graph graph(EquationPanel panel) {
        return fx(() -> (Graph) GraphManager.getInstance().get(panel));
    }

    /** Types the text into the line's field and releases Enter (or another key). */
    protected static void type(EquationPanel panel, int field, String text, boolean enter) {
        fxRun(() -> {
            // Fields are numbered from 1, so field 1 is array slot 0.
            panel.eqTextFields[field - 1].requestFocus();
            panel.eqTextFields[field - 1].setText(text);
            // The program reacts to key releases: Enter commits the line, while A acts as an
            // ordinary keystroke that does not commit.
            KeyCode key = enter ? KeyCode.ENTER : KeyCode.A;
            Event.fireEvent(panel.eqTextFields[field - 1], new KeyEvent(KeyEvent.KEY_RELEASED, "", "", key, false, false, false, false));
        });
    }

    protected static void enter(EquationPanel panel, String text) {
        type(panel, 1, text, true);
    }

    /** Waits for a dialog, answers it with the button of that text and returns its message. */
    protected static String answerDialog(String buttonText) {
        // A one-element array lets the lambda pass the message back out.
        String[] message = new String[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
                    message[0] = pane.getContentText();
                    // A null button text picks the first button. A text that matches no button
                    // throws, which fails the test through fx.
                    ButtonType type = pane.getButtonTypes().stream()
                            .filter(b -> buttonText == null || b.getText().equals(buttonText)).findFirst().orElseThrow();
                    ((Button) pane.lookupButton(type)).fire();
                    return true;
                }
            }
            return false;
        });
        return message[0];
    }

    protected static String answerDialog() {
        return answerDialog(null);
    }

    protected static void closeDialogs() {
        fxRun(() -> {
            // The list is copied because firing a button closes its dialog and removes that window
            // from the live list during the loop.
            for (Window window : List.copyOf(Window.getWindows())) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
                    ((Button) pane.lookupButton(pane.getButtonTypes().getFirst())).fire();
                }
            }
        });
    }

    /** Chooses the item in the DrawSetup box that offers it, once the box shows the current line. */
    protected static void choose(Object item) {
        fxRun(() -> {
            // Refreshing the setup first makes it show the current line, so the box offering the
            // item is present.
            DrawSetup.getInstance().updateFx(false);
            @SuppressWarnings("unchecked")
            ComboBox<Object> box = (ComboBox<Object>) find(DrawSetup.getInstance(), n -> n instanceof ComboBox<?> c && c.getItems().contains(item));
            box.setValue(item);
        });
    }

    /** Ticks or unticks the DrawSetup check box with this text. */
    protected static void tick(String text, boolean selected) {
        fxRun(() -> ((CheckBox) find(DrawSetup.getInstance(), n -> n instanceof CheckBox c && c.getText().equals(text))).setSelected(selected));
    }
}
