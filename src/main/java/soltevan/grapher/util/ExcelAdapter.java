/*
 * Adds clipboard pasting to a table. A key filter catches the paste shortcut and splits the
 * clipboard text into lines and cells. Each cell is sent through its column's edit-commit handler,
 * as if the user had typed it. The static isPasting flag is raised while those commits run and
 * lowered in a finally block, even if a handler throws. Once the flag is down, the main panel
 * redraws and the table panel refreshes.
 */
package soltevan.grapher.util;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;

/** Pastes tab- or comma-separated cells from the clipboard into the table. */
public class ExcelAdapter {
    public static boolean isPasting = false;

    private static final KeyCombination PASTE = KeyCombination.keyCombination("Shortcut+V");

    /** Installs Ctrl+V pasting on the table. */
    public ExcelAdapter(TableView<Object[]> table) {
        // A filter runs before the table's own key handling, and consuming the event stops the
        // table from also acting on the shortcut.
        table.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (PASTE.match(e)) {
                paste(table);
                e.consume();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void paste(TableView<Object[]> table) {
        String text = Clipboard.getSystemClipboard().getString();
        if (text == null) return;
        TablePosition<Object[], ?> focused = table.getFocusModel().getFocusedCell();
        // With no focused cell, or a row or column of -1, pasting starts at the top-left cell.
        int startRow = focused == null ? 0 : Math.max(focused.getRow(), 0);
        int startCol = focused == null ? 0 : Math.max(focused.getColumn(), 0);

        isPasting = true;
        try {
            // Splitting on an optional \r accepts both Windows and Unix line endings; trailing
            // empty lines are dropped by split.
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                int row = startRow + i;
                // Tabs and commas both separate cells. For example, with focus at row 2, column 1,
                // the text "5,6\n7" writes 5 to (2,1), 6 to (2,2) and 7 to (3,1), provided those
                // columns and rows exist.
                String[] cells = lines[i].split("[\t,]");
                // Cells that would fall past the last column are dropped.
                for (int j = 0; j < cells.length && startCol + j < table.getColumns().size(); j++) {
                    // Rows grow as TablePanel appends a blank row after the last one gets a value
                    if (row >= table.getItems().size()) break;
                    // Each column is assumed to hold String cell values, because the commit event
                    // carries the raw clipboard text.
                    TableColumn<Object[], String> column = (TableColumn<Object[], String>) table.getColumns().get(startCol + j);
                    column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table,
                            new TablePosition<>(table, row, column), TableColumn.editCommitEvent(), cells[j]));
                }
            }
        } finally {
            isPasting = false;
        }
        MainPanel.getInstance().draw(MainPanel.GraphEvent.Enter);
        TablePanel.getInstance().refresh();
    }
}
