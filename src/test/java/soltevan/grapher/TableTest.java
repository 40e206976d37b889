/*
 * Checks the data table that lists a graph's computed points through the running app: sorting,
 * cell edits, paste, file import (plain, 3D, grid, live) and CSV export. The static helpers read
 * table columns, cells and a graph's coordinate rows, and look in GraphManager's series map for a
 * plotted point. Actions run through the shared base class, and each check then polls with waitFor
 * because the work finishes later on the FX thread. After each test the first sheet is shown
 * again.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.grapher.math.DrawAttributes.TableColumn.Label;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.grapher.math.DrawAttributes.Coordinates;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

class TableTest extends AppTestBase {
    @TempDir
    Path dir;

    static List<String> cols() {
        return app.table.getColumns().stream().map(TableColumn::getText).toList();
    }

    static String cell(int row, int col) {
        return String.valueOf(app.table.getColumns().get(col).getCellData(row));
    }

    static int size() {
        return app.table.getItems().size();
    }

    /**
     * Joins columns 5, 6 and, when not null, 7 of each coordinate row, so a 2D row with 1.0 and
     * 2.0 becomes "1.0 2.0" and an empty row becomes "null null".
     */
    static List<String> rows(Graph g) {
        return g.drawAttributes.coords.stream().map(r -> r[5] + " " + r[6] + (r[7] == null ? "" : " " + r[7])).toList();
    }

    /**
     * True when some series mapped to this graph's draw attributes (matched by identity) holds a
     * point whose x and y equal the given values exactly.
     */
    static boolean plotted(Graph g, double x, double y) {
        return GraphManager.getInstance().seriesToGraphMap.entrySet().stream().anyMatch(e -> e.getValue() == g.drawAttributes
                && e.getKey().getData().stream().anyMatch(d -> d.getXValue().doubleValue() == x && d.getYValue().doubleValue() == y));
    }

    File csv(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    void use(String name, String text) throws Exception {
        app.files = List.of(csv(name, text));
    }

    /**
     * Builds a CellEditEvent and hands it straight to the column's commit handler on the FX
     * thread, as if the user had finished editing that cell. It returns before the handler runs,
     * so callers must wait for the result.
     */
    @SuppressWarnings("unchecked")
    static void commit(int row, int col, String text) {
        Platform.runLater(() -> {
            TableColumn<Object[], String> c = (TableColumn<Object[], String>) app.table.getColumns().get(col);
            c.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(app.table, new TablePosition<>(app.table, row, c), TableColumn.editCommitEvent(), text));
        });
    }

    List<String> export(String firstColumn) throws Exception {
        // Waiting for the expected first header makes sure the table has been rebuilt for the
        // current coordinates before exporting; the output path must be set before Export is
        // clicked.
        waitFor(() -> cols().getFirst().equals(firstColumn));
        app.files = List.of(dir.resolve("out.csv").toFile());
        click("Export");
        return Files.readAllLines(app.files.getFirst().toPath());
    }

    @AfterEach
    void showFirstSheet() {
        // Puts sheet 0 back in front so the next test does not start on the sheet this test left
        // open.
        WindowTest.showSheet(0);
    }

    @Test
    void showsSortedRowsWithoutDuplicates() {
        enter(line(0), "x^2+y^2=25");
        waitFor(() -> cols().equals(List.of("x", "y")) && size() > 100);
        // Column 5 holds x, and the list must already be in ascending order.
        List<Double> xs = fx(() -> app.table.getItems().stream().map(r -> ((Number) r[5]).doubleValue()).toList());
        assertTrue(xs.stream().sorted().toList().equals(xs));

        enter(line(0), "y=x");
        click("New equation");
        enter(line(1), "y=-x");
        click("New equation");
        enter(line(2), "y=-2*x");
        waitFor(() -> graph(line(2)).isDrawable());
        fxRun(() -> line(0).eqTextFields[0].requestFocus());
        // All three lines pass through the origin, so a single expected row shows that coinciding
        // intersection points are listed only once.
        tick("Intersection", true);
        waitFor(() -> size() == 1);
    }

    @Test
    void editingACellMakesATable() {
        enter(line(0), "y=x");
        Graph g = graph(line(0));
        waitFor(() -> size() == 400);
        // Row 0 of y=x over the default range has x = -10, so setting y to 5 should plot (-10, 5),
        // change the line to "[table]" and add an empty row at the end (400 + 1).
        commit(0, 1, "5");
        waitFor(() -> line(0).getEqText(1).equals("[table]") && plotted(g, -10, 5) && size() == 401
                && rows(g).getLast().equals("null null"));
        commit(0, 1, "abc");
        // Invalid input raises a dialog and leaves both the cell and the row count unchanged.
        assertTrue(answerDialog().startsWith("Character a is neither"));
        assertEquals("5 401", fx(() -> cell(0, 1) + " " + rows(g).size()));

        fxRun(() -> app.table.getSelectionModel().clearAndSelect(0));
        click("Add row");
        // The added row goes in after the selected row 0, so it appears at index 1 with y "0".
        waitFor(() -> rows(g).size() == 402 && cell(1, 1).equals("0"));
        fxRun(() -> app.table.getSelectionModel().clearAndSelect(0));
        click("Remove row");
        // Removing row 0 drops the (-10, 5) point, and the row added before moves up to index 0.
        waitFor(() -> rows(g).size() == 401 && cell(0, 0).equals("0") && !plotted(g, -10, 5));
    }

    @Test
    void pasteFillsCells() {
        enter(line(0), "y=x");
        Graph g = graph(line(0));
        waitFor(() -> size() == 400);
        fxRun(() -> {
            Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, "1\t2\n3\t4\n"));
            // Focus is put on the last row (399) so the two pasted lines fill it and then grow the
            // table.
            app.table.getFocusModel().focus(399, app.table.getColumns().getFirst());
            // A V key press with Control held, sent straight to the table, triggers its paste
            // handling.
            app.table.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.V, false, true, false, false));
        });
        waitFor(() -> plotted(g, 3, 4) && rows(g).subList(399, 402).equals(List.of("1.0 2.0", "3.0 4.0", "null null")));
    }

    @Test
    void importsSeveralFilesIntoNewLines() throws Exception {
        // The files use comma, semicolon and tab separators, and only the first has a header row,
        // which must be skipped.
        app.files = List.of(csv("h.csv", "x,y\n1,2\n3,4"), csv("s.csv", "5;6"), csv("t.csv", "7\t8\n"));
        click("Import");
        waitFor(() -> GraphManager.getInstance().eqPanels.size() == 3 && plotted(graph(line(2)), 7, 8) && cell(1, 1).equals("4"));
        assertEquals(List.of("1.0 2.0", "3.0 4.0"), rows(graph(line(0))));
        assertEquals(List.of("5.0 6.0"), rows(graph(line(1))));
    }

    @Test
    void imports3DRowsAndGrids() throws Exception {
        enter(line(0), "y=x");
        waitFor(() -> size() == 400);
        WindowTest.showSheet(1);
        click("New equation");
        waitFor(() -> app.table.getItems().isEmpty());
        use("p.csv", "1,2,3\n4,5,6");
        click("Import");
        Graph g = graph(line(1));
        waitFor(() -> rows(g).equals(List.of("1.0 2.0 3.0", "4.0 5.0 6.0")));

        use("g.csv", "0,1,2,3\n10,5,6,7\n");
        // Import runs on its own thread because it stops at a dialog that this thread has to
        // answer.
        new Thread(() -> click("Import")).start();
        assertTrue(answerDialog("Grid").contains("each grid"));
        // Choosing Grid reads the first row as the second coordinate (1, 2, 3), the first column
        // as the first (10) and the inner cells as the third; the corner 0 is ignored.
        waitFor(() -> rows(g).equals(List.of("10.0 1.0 5.0", "10.0 2.0 6.0", "10.0 3.0 7.0")) && size() == 3);
    }

    @Test
    void importReportsBadRows() throws Exception {
        use("b.csv", "x,y\n1,2\na,3\n4,b\n5,6");
        click("Import");
        // The reported position is [row=3, col=1] for the value "a" on the file's third line, and
        // the two good rows are still imported.
        assertEquals("2 rows contained invalid numbers and were not imported. 2 rows were imported successfully.\n"
                + "First invalid number is at [row=3, col=1] with this value: a", answerDialog());
        waitFor(() -> rows(graph(line(0))).equals(List.of("1.0 2.0", "5.0 6.0")));
        use("n.csv", "x,y\nc,d");
        click("Import");
        assertEquals("The file contains invalid number:\nc", answerDialog());
    }

    @Test
    void importLiveFollowsTheFile() throws Exception {
        File live = csv("l.csv", "1,2\n");
        app.files = List.of(live);
        click("Import live");
        Graph g = graph(line(0));
        waitFor(() -> cell(0, 1).equals("2"));
        // Rewriting the watched file should add the new row without another import.
        Files.writeString(live.toPath(), "1,2\n3,4\n");
        waitFor(() -> cell(1, 1).equals("4") && plotted(g, 3, 4));

        use("o.csv", "7,8\n");
        click("Import");
        // A normal import into the same line replaces its data and must stop the live thread.
        waitFor(() -> rows(g).equals(List.of("7.0 8.0")) && !g.isLiveTableThreadRunning());
        Files.writeString(live.toPath(), "5,6\n");
        // Gives a still-running live thread time to pick up the change, which would make the
        // assert below fail.
        sleep(2000);
        assertEquals(List.of("7.0 8.0"), rows(g));
    }

    @Test
    void exportWritesHeaderRowsAndLabels() throws Exception {
        use("a.csv", "1,2\n3,4\n");
        click("Import");
        waitFor(() -> cell(1, 1).equals("4"));
        choose(Label);
        // Choosing Label adds a third column that can be edited like the others.
        waitFor(() -> cols().size() == 3);
        commit(1, 2, "b");
        waitFor(() -> cell(1, 2).equals("b"));
        assertEquals(List.of("x,y,label", "1.0,2.0,", "3.0,4.0,b", ""), export("x"));

        WindowTest.showSheet(1);
        click("New equation");
        enter(line(1), "1");
        choose(Coordinates.Cylindrical);
        // Cylindrical and spherical coordinates export their own three columns followed by x, y
        // and z.
        assertEquals("r,theta,height,x,y,z", export("r").getFirst());
        choose(Coordinates.Spherical);
        assertEquals("ρ,phi,theta,x,y,z", export("ρ").getFirst());
        enter(line(1), "\"note\"");
        // A quoted text line is not a graph, so Export opens an error dialog; clicking from
        // another thread lets this thread answer it.
        new Thread(() -> click("Export")).start();
        assertTrue(answerDialog().contains("not a graph"));
    }
}
