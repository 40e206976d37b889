package soltevan.calculator.gui;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ListView;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Util;

/** The list of defined variables. */
public class Keyboard extends ListView<String> {
    private static Keyboard instance;

    /** Created on the first call, which comes from the JavaFX thread. */
    public static Keyboard getInstance() {
        if (instance == null)
            instance = new Keyboard();
        return instance;
    }

    /** Lists "name = value" for each defined variable. Callable from any thread. */
    public void updateVarList() {
        Platform.runLater(() -> {
            List<String> items = Evaluator.getInstance().getVarTable().entrySet().stream()
                    .map(e -> e.getKey() + " = " + Util.roundCalResult(e.getValue())).sorted().toList();
            getItems().setAll(items);
        });
    }
}
