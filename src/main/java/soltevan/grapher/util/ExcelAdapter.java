package soltevan.grapher.util;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.MainPanel.GraphEvent;
import soltevan.grapher.gui.TablePanel;

/** Pastes tab- or comma-separated cells from the clipboard into the table. */
public class ExcelAdapter {
    public static boolean isPasting = false;

    private static final KeyCombination PASTE = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);

    /** Installs Ctrl+V pasting on the table. */
    public ExcelAdapter(TableView<Object[]> table) {
        table.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (PASTE.match(e)) {
                paste(table);
                e.consume();
            }
        });
    }

    private void paste(TableView<Object[]> table) {
        String text = Clipboard.getSystemClipboard().getString();
        if (text == null) return;

        TablePosition<Object[], ?> focused = table.getFocusModel().getFocusedCell();
        int startRow = focused == null || focused.getRow() < 0 ? 0 : focused.getRow();
        int startCol = focused == null || focused.getColumn() < 0 ? 0 : focused.getColumn();

        isPasting = true;
        try {
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                int row = startRow + i;
                String[] cells = lines[i].split("[\t,]");
                for (int j = 0; j < cells.length && startCol + j < table.getColumns().size(); j++) {
                    // TablePanel appends a blank row whenever the last row gets a value
                    if (row >= table.getItems().size()) break;
                    @SuppressWarnings("unchecked")
                    TableColumn<Object[], String> column = (TableColumn<Object[], String>) table.getColumns().get(startCol + j);
                    EventHandler<TableColumn.CellEditEvent<Object[], String>> handler = column.getOnEditCommit();
                    if (handler != null)
                        handler.handle(new TableColumn.CellEditEvent<>(table,
                                new TablePosition<>(table, row, column), TableColumn.editCommitEvent(), cells[j]));
                }
            }
        } finally {
            isPasting = false;
        }
        MainPanel.getInstance().draw(GraphEvent.Enter);
        TablePanel.getInstance().refresh();
    }
}
