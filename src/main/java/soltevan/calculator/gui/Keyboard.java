package soltevan.calculator.gui;

import javafx.scene.control.ListView;

// SKELETON: to be implemented
public class Keyboard extends ListView<String> {

    public static Keyboard getInstance() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Lists "name = value" for each defined variable. Callable from any thread. */
    public void updateVarList() {
        throw new UnsupportedOperationException("TODO");
    }
}
