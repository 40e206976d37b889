package soltevan.grapher.util;

import javafx.scene.control.TableView;

// SKELETON: to be implemented
public class ExcelAdapter {
    public static boolean isPasting = false;

    /** Installs Ctrl+V pasting on the table. */
    public ExcelAdapter(TableView<Object[]> table) {
    }
}
