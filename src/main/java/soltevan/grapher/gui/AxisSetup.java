/*
 * A singleton grid for editing the current sheet's axis titles and ranges. Row 0 holds the
 * headings, rows 1 to 3 hold x, y and z, and in each row column 1 is the title and columns 2 and 3
 * are from and to. Pressing Enter in any field stores all nine values into the current Axis's
 * attributes, then redraws the sheet and refreshes the table. update fills the fields again from
 * those attributes.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;

public class AxisSetup extends GridPane {
    private static AxisSetup instance;

    /** Title, from and to of x, y, z. */
    private final TextField[][] fields = new TextField[3][3];

    public static AxisSetup getInstance() {
        if (instance == null) {
            instance = new AxisSetup();
        }
        return instance;
    }

    private AxisSetup() {
        setHgap(4);
        setVgap(4);
        addRow(0, new Label(""), new Label("Title"), new Label("From"), new Label("To"));
        for (int i = 0; i < 3; i++) {
            // The label takes column 0, and the fields of this row go into columns 1 to 3.
            addRow(i + 1, new Label("xyz".substring(i, i + 1)));
            for (int j = 0; j < 3; j++) {
                TextField field = new TextField();
                field.setPrefColumnCount(5);
                field.setOnAction(e -> store());
                fields[i][j] = field;
                add(field, j + 1, i + 1);
            }
        }
        // The fill is queued on the FX thread, so the fields stay empty until it runs.
        update();
    }

    private void store() {
        BigDecimal[][] range = new BigDecimal[3][2];
        // All six numbers are parsed before anything is written, so one bad entry leaves the
        // attributes unchanged.
        try {
            for (int i = 0; i < 3; i++) {
                range[i][0] = new BigDecimal(fields[i][1].getText().trim());
                range[i][1] = new BigDecimal(fields[i][2].getText().trim());
            }
        } catch (NumberFormatException e) {
            Util.reportError("Invalid number.");
            return;
        }
        // The titles are stored as typed, without trimming, while the numbers are trimmed.
        AxisAttributes attributes = Axis.getCurrentAxis().getAxisAttributes();
        for (int i = 0; i < 3; i++) {
            attributes.setTitle(i, fields[i][0].getText());
            attributes.setFrom(i, range[i][0]);
            attributes.setTo(i, range[i][1]);
        }
        MainPanel.getInstance().draw(MainPanel.GraphEvent.Sheet);
        // The table is refreshed after the redraw so it shows the new ranges.
        TablePanel.getInstance().refresh();
    }

    /** Reloads the fields from the current sheet. Callable from any thread. */
    public void update() {
        // Queued on the FX thread, so it can be called from any thread.
        Platform.runLater(() -> {
            AxisAttributes attributes = Axis.getCurrentAxis().getAxisAttributes();
            String[] titles = {attributes.getTitleX(), attributes.getTitleY(), attributes.getTitleZ()};
            for (int i = 0; i < 3; i++) {
                fields[i][0].setText(titles[i]);
                fields[i][1].setText(attributes.from[i].toPlainString());
                fields[i][2].setText(attributes.to[i].toPlainString());
            }
        });
    }
}
