package soltevan.grapher.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.TextFieldTableCell;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel.GraphEvent;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.util.ExcelAdapter;

public class TablePanel {

	// ************** Constants **************
	private static final String NONE_SELECTED_ERROR = 
			"No graph selected! Please click on an empty line to select it. Then try again.";

	/**
	 * Regex that removes every U+FEFF byte order mark and every double quote from a line.
	 */
	private final static String BOM_QUOTES = "[\uFEFF\"]";	
	/**
	 * The UTF-8 byte order mark as it appears when its three bytes are read as single-byte
	 * characters. It is removed separately from BOM_QUOTES.
	 */
	private final static String BOM_STRING = "\u00EF\u00BB\u00BF";
	
	// ************** Static **************
	private final static int LABEL_INDEX = 9;
	
	// ************** Static **************
	private static final TablePanel instance = new TablePanel();

	// ************** Variables **************
	
	private final int[] toColumnIndex = new int[9];
	
	/** Caches the table columns */
	private ArrayList<String> columns;

	/**
	 * Set by refresh() from any thread. The timer thread reads it and clears it.
	 */
	private boolean refresh = false;

	/** When importing coordinates, are the numbers organized in rows or grids */
	private boolean importGrids;

	
	public static TablePanel getInstance() {
		return instance;
	}
	
	private TablePanel() {
		
		// Start thread to refresh table every 500ms
		final int delay = 500; 
		ScheduledExecutorService tableRefreshThread = Executors.newSingleThreadScheduledExecutor();
		// Exceptions are caught inside the task because a scheduled task that throws is never run
		// again.
		tableRefreshThread.scheduleAtFixedRate(() -> {
			try {
				
				// The flag is cleared before set(), so a refresh() requested while set() runs
				// triggers another pass. While the slider runs the flag stays set, and the table
				// is rebuilt once the slider stops.
				if (refresh && !GraphRenderer.isSliderRunning()) {
					refresh = false;
					set();
				}
			} catch (Exception e) {
				Util.reportError(e);
			}
		}, delay, delay, TimeUnit.MILLISECONDS);
	}

	/*########################################*/
	/*              Private Methods           */
	/*########################################*/
	
	/**
	 * Used every time a refresh is done. Determine which coordinates will be shown.  
	 */
	private void updateColumnIndexArray(DrawAttributes drawAtt) {
		// n is the next free column position.
		int n = 0;
		
		Arrays.fill(toColumnIndex, -1);
		
		if (!drawAtt.isGraph()) {
			
			// Clear coordinate array if not a graph
			getCoordinates().clear();
			
		} else if (drawAtt.is2D()) {	

			if (drawAtt.isParametric()) {
				toColumnIndex[n++] = 0; // t
			}
			
			if (drawAtt.isPolar()) { 
				toColumnIndex[n++] = 2; // r 
				toColumnIndex[n++] = 3; // theta 
			}
			
			toColumnIndex[n++] = 5; // x 
			toColumnIndex[n++] = 6; // y
			
			
		} else if (drawAtt.is3D()) {
			
			if (drawAtt.isParametric()) {
				toColumnIndex[n++] = 0;
				toColumnIndex[n++] = 1;
			}
			
			if (drawAtt.isPolar()) {
				toColumnIndex[n++] = 2; // rho
				toColumnIndex[n++] = 3; // phi
				toColumnIndex[n++] = 4; // theta
			}
			
			toColumnIndex[n++] = 5; // x
			toColumnIndex[n++] = 6; // y
			toColumnIndex[n++] = 7; // z
		}
		
		// Add 'w' column for 4D
		if (drawAtt.isTable4D())
			toColumnIndex[n] = 8;

		// 'w' and the label both go into slot n, after the last coordinate. The label is written
		// last, so it takes that slot when both flags are set.
		if (drawAtt.isTableLabel())
			toColumnIndex[n] = LABEL_INDEX;
	}

	/**
	 * Rebuilds the columns and rows of the table from the current graph. This runs on the timer
	 * thread, so every TableView change goes through Platform.runLater. Nothing happens when there
	 * is no current graph.
	 */
	public void set() {
		
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		if (graph == null) return;
		
		DrawAttributes drawAttributes = graph.drawAttributes;
		
		// Determine which column to add
		ArrayList<String> newColumns = drawAttributes.getAllParamVariables();

		this.columns = new ArrayList<>(newColumns);
	
		AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
		
		// Replace any occurrence of xyz by the axis title
		boolean zAlreadyFound = false;
		// Walking from the end means the 'z' renamed is the last one in the list. Earlier 'z'
		// entries keep their name.
		for (int i = columns.size()-1; i >= 0; --i) {
			if (columns.get(i).equals("x")) {
				columns.set(i, axisAttributes.getTitleX());
			} else if (columns.get(i).equals("y")) {
				columns.set(i, axisAttributes.getTitleY());
			} else if (columns.get(i).equals("z") && !zAlreadyFound) {
				columns.set(i, axisAttributes.getTitleZ());
				zAlreadyFound = true; // Only replace the first occurrence of 'z'
			}
		}
		// Cell selection vs row selection
		Platform.runLater(() -> MainPanel.getInstance().table.getSelectionModel().setCellSelectionEnabled(drawAttributes.isTable()));
		
		// Get the coordinate array based on the mode	(Graph/Intersection)	
		// Create a copy since we may need to sort the coordinates
		ArrayList<Number[]> originalCoordinates = getCoordinates();
		updateColumnIndexArray(drawAttributes);

		// If no coordinates found, clear the current table
		if (originalCoordinates == null || originalCoordinates.isEmpty()) {
			Platform.runLater(() -> MainPanel.getInstance().table.getItems().clear());
			return;
		}
		
		// Sorting and duplicate removal work on this copy, so the graph's own list keeps its
		// order.
		ArrayList<Number[]> coordinates = new ArrayList<>(originalCoordinates);
		
		// Check if need to clean duplicates, not necessary for table mode
		// Must not exceed 100k points
		if (coordinates.size() < 100000 && !drawAttributes.isTable()) {
			
			try {
				// Sort the table if it has less than 100K rows
				sort(coordinates);
	
				// Remove duplicates 		    
				for (int i = coordinates.size()-1; i > 0; --i) {
					
					// Determine if row i is identical to row i-1
					boolean isSameAsLastRow = true;
					// A row of nulls only is never removed as a duplicate. A value against a
					// null in the same slot counts as different.
					boolean isNullRow = true;
					
					for (int j = 0; j < coordinates.get(i).length; ++j)
						if (coordinates.get(i)[j] != null) {
							isNullRow = false;
							if (!coordinates.get(i)[j].equals(coordinates.get(i-1)[j])) {
								isSameAsLastRow = false;
							} 
						} else if (coordinates.get(i-1)[j] != null) {
							isSameAsLastRow = false;
						}
	
					// Remove row i if it is repeated
					if (isSameAsLastRow && !isNullRow) {
						coordinates.remove(i);
					}
				}
				coordinates.trimToSize();
				
			} catch (ConcurrentModificationException e) {
				// The table is still built from the copy as it stands.
				Log.exception(e);
			}
		} // end if

		// ****************************************
		//                Create Columns
		// ****************************************
		List<TableColumn<Object[], String>> columns = new ArrayList<>();
		for (int col = 0; col < this.columns.size(); ++col) {
			
			TableColumn<Object[], String> tableColumn = new TableColumn<>(this.columns.get(col));
			
			// Intersection points hold x, y, z at slots 0 to 2, so the column position is used as
			// the slot directly.
			int colIndex = graph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];
			if (colIndex == -1)
				throw new RuntimeException("Index -1 for column " + col);
			
			// Configure the table columns to accept edits
			tableColumn.setCellFactory(TextFieldTableCell.forTableColumn());

            // Get the cell value. Note Object[] here is actually a row of the table
			tableColumn.setCellValueFactory(cellData -> getCellValue(cellData.getValue(), colIndex));
			
			// Listen for when the user edits the cell
			// When the edit is committed, edit.getRowValue() returns the old row values (not the updated one!)
			tableColumn.setOnEditCommit(edit -> setCellValueFx(edit.getNewValue(), edit.getRowValue(), edit.getTablePosition()));

			// Add to the column collection
			columns.add(tableColumn);
		} // end for

		// Note the rows as an array of object
		ObservableList<Object[]> viewRows = FXCollections.observableArrayList();

		// Add rows except when there are no columns
		if (!this.columns.isEmpty()) {
			int rowCount = 0;
			for (Number[] row : coordinates) {
				
				int n;
				if (drawAttributes.isDrawIntersection()) {
					n = 3; 
				} else {
					// Ten slots hold the nine coordinates plus the label at LABEL_INDEX.
					// Intersection rows hold only x, y, z.
					n = 10;
				}
				
				Object[] viewRow = new Object[n];
				System.arraycopy(row, 0, viewRow, 0, Math.min(row.length, 9));
				// Labels are taken in row order, one per shown row.
				if (drawAttributes.isTableLabel() && drawAttributes.labels != null)
					viewRow[LABEL_INDEX] = drawAttributes.labels.get(rowCount++);
				
				viewRows.add(viewRow);
			}
		}
			
		// Updating the TableView must be done on the JavaFX thread
		Platform.runLater(() -> {
			
			TableView<Object[]> table = MainPanel.getInstance().table;
			
			// Set the columns in the Table
			table.getColumns().setAll(columns);
				
			// Set the rows in the Table
			table.setItems(viewRows);
			
			if (table.isFocused())
				Util.clearFocusFx();
		});
	}
	
	/**
	 *  Coordinates of the current graph, or its intersection points
	 */
	public ArrayList<Number[]> getCoordinates() {
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		return graph.drawAttributes.isDrawIntersection() ? 
				graph.intersectionPoints : graph.drawAttributes.coords;
	}
	
	private void sort(ArrayList<Number[]> coordinates) {
		
		final MathLib<Number> math = Evaluator.getInstance().getMath();
		
		// Default ordering - row
		coordinates.sort((o1, o2) -> {

			// If there are null values, a number is ordered before a null  
			for (int i = 0; i < o1.length; ++i) {
				// A number sorts before a null. Columns are compared left to right until one
				// differs.
				if (o1[i] == null && o2[i] == null) {
					continue;
				}
				if (o1[i] == null || o2[i] == null) {
					return o1[i] != null ? -1 : 1;
				}
				
				int compare = math.compare(o1[i], o2[i]);
				if (compare != 0)
					return compare;
			}
			return 0;
		});
	}

	/**
	 * Return the value of the cell as a string ("" if null)
	 */
	private ReadOnlyObjectWrapper<String> getCellValue(Object[] row, int index) {
		
		final String value;
		
		// An index past the row end covers short intersection rows, and the label slot in rows
		// that have none.
		if (index >= row.length || row[index] == null)
			value = "";
		else if (row[index] instanceof Number n)
			value = Util.roundCalResult(n);
		else 
			value = row[index].toString();

		return new ReadOnlyObjectWrapper<>(value);
	}
	
	/*########################################*/
	/*             Public Methods             */
	/*########################################*/
	

	private void setCellValueFx(Object value, Object[] viewRow, TablePosition<Object[], String> position) {
	    
	    try { 
	    	// Change the graph type to table mode ?
			Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
		    // A graph is converted to a table before its first edit is stored.
		    if (!currentGraph.drawAttributes.isTable())
		    	MainPanel.getInstance().convertGraphToTableFx();

		    // New value. Note the original string may contain extra leading/trailing spaces
	    	String valueStr = ((String)value).trim();
	    	int col = position.getColumn();
	    	
			// Determine the column index the user actually clicked
			int colIndex = currentGraph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];

			// Set the edited value
			if (colIndex == LABEL_INDEX) {
				
				viewRow[colIndex] = valueStr;
				currentGraph.drawAttributes.labels.set(position.getRow(), valueStr);
				
			} else {

				// The view row and the model row get the same parsed number. A value that does not
				// parse throws before either one changes.
				Number[] actualRow = currentGraph.drawAttributes.coords.get(position.getRow());
				viewRow[colIndex] = actualRow[colIndex] = Util.createNumber(valueStr);
			}
			
			// Add a new row if the row user is editing is the last
			Number[] lastRow = null;

			ArrayList<Number[]> coordinates = getCoordinates();
			if (!coordinates.isEmpty())
				lastRow = coordinates.getLast(); 
			
			// Keeps an empty row at the end to type into. A blank row is appended when the last
			// row has any value in slots 0 to 7, or when there are no rows.
			if (lastRow == null || ((lastRow[0] != null || lastRow[1] != null || lastRow[2] != null || lastRow[3] != null
					|| lastRow[4] != null || lastRow[5] != null || lastRow[6] != null || lastRow[7] != null))) {
				addNewRowFx(Graph.newRow());
			}
			
			// During a paste every cell passes through here, so redraw and reselection are left
			// out.
			if (!ExcelAdapter.isPasting) {
				
				MainPanel.getInstance().draw(GraphEvent.Enter);
				rowSelectedFx(viewRow);
			}
			
			// Polar rows are rebuilt at once instead of waiting for the timer.
			if (currentGraph.drawAttributes.isPolar()) 
				getInstance().set();
				
			MainPanel.getInstance().table.requestFocus();
			
		} catch (CancelException e) {
			// Nothing to do
			
		} catch (Exception e) {
			Log.exception(e);
			Util.reportWarningAndWaitFx(e.getMessage() == null ? 
					"Invalid entry!" : e.getMessage());
		}
	}
	
	/**
	 * Add a row of zeros after the selected row of the table, or at the top if none is selected.
	 */
	public void addRowFx() {
		
		TableView<Object[]> table = MainPanel.getInstance().table;
		
		// Determine which row the user clicked 
		int selectedIndex = table.getSelectionModel().getSelectedIndex();
		// Example: a selection at row 4 inserts at row 5. With no selection the row is inserted at
		// 0.
		int row = selectedIndex == -1 ? 0 : selectedIndex+1;
		Number[] newRow = Graph.newRowZeros();
		
		// Also adds an empty label at the same position
		addNewRowFx(row, newRow); 
		
		table.getSelectionModel().clearAndSelect(row, table.getColumns().getFirst());
		table.requestFocus();
		
		if (!GraphManager.getInstance().getCurrentGraph().drawAttributes.isTable()) {
			MainPanel.getInstance().convertGraphToTableFx();
		} else {
			MainPanel.getInstance().draw(GraphEvent.KeyPress);
		}
	}

	public void removeRowFx() {
		
		TableView<Object[]> table = MainPanel.getInstance().table;
		
		int row = table.getSelectionModel().getSelectedIndex();
		if (row == -1) {
			return;
		}
		
		removeRowFx(row);
		// The same index is selected again, moved back to the last row if the removed row was
		// last. Nothing is selected when no rows remain.
		row = Math.min(row, getCoordinates().size() - 1);
		if (row >= 0)
			table.getSelectionModel().clearAndSelect(row, table.getColumns().getFirst());
		
		if (!GraphManager.getInstance().getCurrentGraph().drawAttributes.isTable()) {
			MainPanel.getInstance().convertGraphToTableFx();
		} else {
			MainPanel.getInstance().draw(GraphEvent.KeyPress);
		}
		
		table.requestFocus();
	}

	public void refresh() {
		this.refresh = true;
	}

	
	public void openFileFx(File file, Graph graph, boolean isLive) throws FileNotFoundException {

		Log.info("Importing coordinates: " + file);
		Log.info("graph: " + graph.toString());
		
		ArrayList<Number[]> coordinates = graph.drawAttributes.coords;
		coordinates.clear();
		graph.clearLabels(); // clear labels
		
		DrawAttributes drawAttributes = graph.drawAttributes;

		int ignoredRows = 0;
		String errorMsg = "";
		int errorRow = 0, errorCol = 0;
		
		int fileCols = 0;
		boolean hasHeader = false;

		// The file is opened up to three times: once to find the separator, once to read the
		// header, and once more from the start when the first line turns out to be data.
		Scanner scanner = new Scanner(file);
		
		// Check for separator	
		char csvSeparator = ',';
		if (scanner.hasNextLine()) {
			String firstLineStr = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
			scanner.close();
			
			// ';' takes priority over tab, and tab over ','. A first line with none of them is
			// rejected, so single-column files cannot be imported. An empty file keeps ','.
			if (firstLineStr.indexOf(';') != -1)
				csvSeparator = ';';
			else if (firstLineStr.indexOf('\t') != -1)
				csvSeparator = '\t';
			else if (firstLineStr.indexOf(',') == -1)
				throw new RuntimeException("Invalid csv file: Missing comma or tab separators.");
		} else {
			scanner.close();
		}

		scanner = new Scanner(file);

		// Determine the header (if any)
		if (scanner.hasNextLine()) {
			
			String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
			
			// Count the number of columns in the file
			int indexOfComma;
			do {	
				indexOfComma = s.indexOf(csvSeparator);
				
				String header;
				if (indexOfComma == -1)
					header = s.trim();
				else {
					header = s.substring(0, indexOfComma).trim();
					s = s.substring(indexOfComma+1);
				}
				
				// Check if first row is valid header and increment columns
				if (fileCols == 0) {
					try {
						Util.createNumber(header);

					} catch (NumberFormatException e) {
						hasHeader = true;
					}
				}
				
				fileCols++;
				
			} while (indexOfComma != -1);
		}
		
		// Determine if grids or rows
		if (!isLive) importGrids = false;
		if (hasHeader) {
			// errorRow counts file lines, so a header line counts as row 1.
			errorRow = 1;
			
		} else {

			scanner.close();	
			scanner = new Scanner(file);
			
			
			// Determine if rows or grids 
			if (fileCols != 0) {
				
				// For 2D and 3D, assume 3 coordinates per grid	
				if (!(drawAttributes.is2D() || drawAttributes.is3D() && fileCols == 3 
						|| drawAttributes.isTableLabel() || drawAttributes.isTableColorIndex())) {
					// The user is asked only for a graph that is not 2D, not 3D with exactly 3
					// file columns, and not a label or color-index table. A live re-import never
					// asks and keeps the earlier row or grid choice. A normal import starts from
					// rows.
					final ButtonType grid = new ButtonType("Grid");
					
					if (!isLive)
						importGrids = grid == Util.showAlertAndWaitFx(AlertType.CONFIRMATION, 
								"In this file, are the coordinates represented by each row or each grid?",
								new ButtonType("Row"), grid);
				}

				// Check for empty columns in the selected graph type
				if (!isLive && !importGrids && columns.size() != fileCols) {
					String message = "There are " + fileCols + " columns in file but there are " + columns.size() 
							+ " columns available for current graph type." + "\n"
							+ "The coordinates will be imported anyways.";
					
					Util.reportWarningAndWaitFx(message);
				}
			}
		}
		
		// Import rows mode
		if (!importGrids) {

			while (scanner.hasNextLine()) {
				
				String line = "";
				
				try {
					// errorRow stops counting at the first rejected row, so it ends at that row's
					// line number, blank lines included.
					String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
					line = s;
					
					// Ignore hidden characters along with the first row if it contains header
					if (ignoredRows == 0)
						errorRow++;
					
					// Ignore if it contains only white space
					if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty())
						continue;
					
					int indexOfComma;
					Number[] newRow = new Number[9];
					String label = "";
					
					int i = 0;
					
					// Add a 'dummy' comma to make it a valid CSV
					s = s + csvSeparator;
					// The appended separator closes the last field. Reading stops after fileCols
					// or nine fields, and fields whose column is -1 are skipped.
					while ((indexOfComma = s.indexOf(csvSeparator)) != -1 && i < fileCols && i < toColumnIndex.length) {
						
						String numStr = s.substring(0, indexOfComma).trim();

						if (ignoredRows == 0) {
							errorMsg = numStr;
							errorCol = i+1;
						}
							
						// Label if any
						if (drawAttributes.isTableLabel() && toColumnIndex[i] == LABEL_INDEX)
							label = numStr;
						
						// Regular row
						else if (toColumnIndex[i] != -1)
							newRow[toColumnIndex[i]] = Util.createNumber(numStr); // this may throw exception

						s = s.substring(indexOfComma+1);
						i++;
					}
					// A row is added only when every mapped field parsed. One bad field drops the
					// whole row.
					coordinates.add(newRow);
				
					if (drawAttributes.isTableLabel())
						graph.drawAttributes.labels.add(label);
					
				} catch (NumberFormatException err) {
					ignoredRows++;
					Log.info("ImportRows Error: " + line);
				}
			}
			
		} else { // Grid mode
			
			// Grid layout: the first line holds y values after an ignored corner cell, and each
			// later line starts with an x value followed by z values. Example: first line ",1,2"
			// and line "10,5,6" add (10,1,5) and (10,2,6) in slots 5, 6, 7.
			Number[] firstRow = new Number[fileCols];
			Number firstNumberOfThisRow = null;
			boolean firstLine = true;
			
			while (scanner.hasNextLine()) {
				
				String line = "";
				try {
					String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
					line = s;
					
					// Ignore hidden characters along with the first row if it contains header
					if (ignoredRows == 0)
						errorRow++;

					// Ignore if it contains only white space
					if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty())
						continue;
					
					int i = 0;

					// Add a 'dummy' comma to make it a valid CSV
					s = s + csvSeparator;
					
					int indexOfComma;
					while ((indexOfComma = s.indexOf(csvSeparator)) != -1 && i < fileCols) {
						
						String numStr = s.substring(0, indexOfComma).trim();
						if (ignoredRows == 0)
							errorMsg = numStr;
						
						if (firstLine) {
							firstRow[i] = i == 0 ? null : Util.createNumber(numStr); // this may throw exception
							
						} else if (i == 0) {
							
							firstNumberOfThisRow = Util.createNumber(numStr); // this may throw exception
							
						} else {					
							Number[] newPair = new Number[] {null, null, null, null, null, firstNumberOfThisRow, firstRow[i], 
									Util.createNumber(numStr), null};
							
							coordinates.add(newPair);
				
							if (drawAttributes.isTableLabel())
								graph.drawAttributes.labels.add("");
						}
						s = s.substring(indexOfComma + 1);
						++i;
					}
					
					// A bad number in the first line leaves firstLine set, so the next line is
					// read as the y line. A bad number in a later line keeps the points already
					// added from that line.
					firstLine = false;
					
				} catch (NumberFormatException err) {
					ignoredRows++;
					Log.info("ImportRows Error: " + line);
				}
			}
		}

		scanner.close();

		// Check if one ore more rows contained invalid number
		if (coordinates.isEmpty()) {
			
			String message;
			if (errorMsg.isEmpty()) {
				
				message = "Could not find any valid numbers in the file!";
				
			} else {
				
				message = "The file contains invalid number:\n" + errorMsg;
			}
			
			// No rows at all is an error. errorMsg then holds the first field that failed, if any
			// did.
			throw new RuntimeException(message);
			
		} else if (ignoredRows != 0) {
			
			// When some rows were dropped, the import is kept and the count plus the first failing
			// value are reported. errorCol is tracked only in row mode.
			String message = ignoredRows + " row" + (ignoredRows > 1 ? "s" : "") 
					+ " contained invalid numbers and " + (ignoredRows > 1 ? "were" : "was") 
					+ " not imported. ";
			
			message += coordinates.size() + " row" + (coordinates.size() > 1 ? "s were" : " was") 
					+ " imported successfully.\n";			
			
			message += "First invalid number is at [row=" + errorRow + ", col=" + errorCol + "] with this value: ";
			message += errorMsg.isEmpty() ? "empty" : errorMsg;
			
			Util.reportError(message);
		}
		
		// Update the graph equation text
		if (graph == GraphManager.getInstance().getCurrentGraph() && graph.drawAttributes.isLiveTable()) 
			graph.updateTableName();
	}
	
	public void exportCoordinatesFx() {
		
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		if (graph == null) {
			
			// Inform user no graph were selected
			Util.showMessageDialogFx(AlertType.WARNING, NONE_SELECTED_ERROR);
			return;
		}
			
		DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
		if (!drawAttributes.isGraph()) {
			
			// Inform user that export only works on actual graphs
			Util.showMessageDialogFx(AlertType.WARNING,
					"The selected equation is not not a graph! Only graphs can be exported.\n"
					+ "Please click on a graph equation then try again.");
			return;
		}
		
		File file = MainPanel.getInstance().showFileChooserFx(true, "csv", "Comma Separated Values");
		if (file == null) return;
		
		Log.info("Exporting coordinates..." + file);
		try (FileWriter out = new FileWriter(file)) {

			// Output the headers	
			StringBuilder s = new StringBuilder();
			boolean alreadyFoundZ = false;
			
			// Headers come from the column names cached by the last set(), including the axis
			// titles.
			for (int i = 0; i < columns.size(); ++i) {
				String columnName = columns.get(i);
				
				// Replace 'theta' and 'phi' back to their original names
				if (columnName.equals(DrawAttributes.SPHERICAL[0])) {
					columnName = "theta"; 
					
				} else if (columnName.equals(DrawAttributes.SPHERICAL[1])) {
					columnName = "phi"; 
					
				} else if (columnName.equalsIgnoreCase("z") && !alreadyFoundZ) {
					
					// Understand 'z' as height only if cyl coord 
					if (drawAttributes.isCylindrical()) {
						columnName = "height"; // need for replace z because it can be shared with cylinder
						alreadyFoundZ = true;
					}
				}
				s.append(columnName).append(i < columns.size() - 1 ? "," : "");
			}
			out.write(s + "\n");
			
			// Output the coordinate array
			ArrayList<Number[]> coordinates = getCoordinates();
			for (int rowIndex = 0; rowIndex < coordinates.size(); ++rowIndex) {
				Number[] row = coordinates.get(rowIndex);
				s = new StringBuilder();
				for (int i = 0; i < columns.size(); ++i) {
					int index = drawAttributes.isDrawIntersection() ? i : toColumnIndex[i];
					// The label has no slot in the row: it is written after the loop
					if (index == LABEL_INDEX) break;
					Number val = row[index];
					// A row is written up to its first null value. Each value is followed by a
					// comma, and the label, if any, comes after the last one.
					if (val == null) break;
					
					s.append(val).append(",");
				}
				if (drawAttributes.isTableLabel()) 
					s.append(GraphManager.getInstance().getCurrentGraph().drawAttributes.labels.get(rowIndex));
			
				out.write(s + "\n");
			}
		} catch (Exception e) {
			
			Util.reportError(e);
		}
		
	}
	
	public void importCoordinatesFx() {

		try {
			Graph graph = GraphManager.getInstance().getCurrentGraph();
			if (graph == null) {
				
				// Inform user no graph were selected
				Util.showMessageDialogFx(AlertType.WARNING, NONE_SELECTED_ERROR);
				return;
				
			} else if (!graph.drawAttributes.isGraph()) {
				
				// Inform user that import doesn't work on table input
				Util.showMessageDialogFx(AlertType.WARNING,
						"Cannot import coordinates in this graph type.\n"
						+ "Please change the graph type to either 2D or 3D then try again.");
				return;
			}
			
			List<File> files = MainPanel.getInstance().showFileChooserMultiFx("csv", "Comma Separated Values");
			if (files == null) 
				return;
			
			// End last updater thread if the file changed
			graph.drawAttributes.liveTableFile = null;
			if (graph.isLiveTableThreadRunning()) {
				
				// Polls every second and shuts itself down once the live table thread has stopped.
				// awaitTermination blocks here for at most 30 seconds.
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				scheduler.scheduleAtFixedRate(() -> {
				    if (!graph.isLiveTableThreadRunning()) { scheduler.shutdown(); }}, 0, 1, TimeUnit.SECONDS);
				
				// Wait at most 30 seconds for the old table updater to finish
				if (!scheduler.awaitTermination(30, TimeUnit.SECONDS))
					Log.info("Timed out while waiting for live table.");
			}

			// Insert entries after the current position
			ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().eqPanels;

			int i = eqPanels.indexOf(GraphManager.getInstance().getCurrentEqPanel());
			EquationPanel newPanel = GraphManager.getInstance().getCurrentEqPanel();
			boolean isFirstFile = true;
			
			for (File file : files) {
				
				// Each further file gets a new equation inserted right after the previous one, and
				// i follows its position in eqPanels.
				if (!isFirstFile) {
					MainPanel.getInstance().insertEquation("", newPanel, false);
					newPanel = eqPanels.get(++i);
				}
				
				newPanel.setEqText(1, "[" + file.getName() + "]");
				Graph newGraph = (Graph) GraphManager.getInstance().get(newPanel);
				
				DrawAttributes drawAttributes = newGraph.drawAttributes;
				if (!drawAttributes.isTable())
					drawAttributes.switchTableAttributes(true, false);

				// Open the table file
				openFileFx(file, newGraph, false);
				
				// Only set on the first iteration
				if (isFirstFile) {
					// One refresh covers the table of the current graph, which holds the first
					// file.
					refresh();
					isFirstFile = false;
				}
			}
			
			// Update graph
			if (files.size() <= 1 && !GraphManager.getInstance().zoomAll(graph)) 
				MainPanel.getInstance().draw(GraphEvent.KeyPress);
			else
				MainPanel.getInstance().draw(GraphEvent.Recompute);

		} catch (Throwable e) {
			Util.reportError(e);
		}
	}
	
	public void importCoordinatesLiveFx() {
		
		try {
			Graph graph = GraphManager.getInstance().getCurrentGraph();
			if (graph == null) {
				// Inform user no graph were selected
				Util.showMessageDialogFx(AlertType.WARNING, NONE_SELECTED_ERROR);
				return;
			} 
			
			File file = MainPanel.getInstance().showFileChooserFx(false, "csv", "Comma Separated Values");
			if (file == null) return;
			
			DrawAttributes drawAttributes = graph.drawAttributes;
			if (!drawAttributes.isTable())
				drawAttributes.switchTableAttributes(true, false);

			// The live file is recorded before the first read.
			drawAttributes.liveTableFile = file;
			
			// May need to show if grid or row mode
			openFileFx(file, graph, false); 
			refresh();
			graph.draw();
		
		} catch (Exception e) {
			Log.exception(e);
			Util.reportError(e);
		}
	}
	
	
	public void selectRowFx(Number pX, Number pY, Number pZ) {
		
		boolean is3D = GraphManager.getInstance().getCurrentGraph().drawAttributes.is3D();
		final MathLib<Number> math = Evaluator.getInstance().getMath();
		
		// In 2D, a zero pZ returns without selecting anything.
		if (!is3D && math.compare(pZ, math.zero()) == 0)
			return;

		// The rows as the table shows them (sorted, without duplicates), so the index found is the table's
		List<Object[]> coordinates = MainPanel.getInstance().table.getItems();
		double distance = Double.MAX_VALUE;
		int resultRow = -1;
		for (int i = 0; i < coordinates.size(); ++i) {
		
			final Number x, y, z;
			Number two, dx, dy, dz;
			
			if (GraphManager.getInstance().getCurrentGraph().drawAttributes.isDrawIntersection()) {
		
				x = (Number) coordinates.get(i)[0];
				y = (Number) coordinates.get(i)[1];
				z = (Number) coordinates.get(i)[2];
				
			} else {
				x = (Number) coordinates.get(i)[5];
				y = (Number) coordinates.get(i)[6];
				z = (Number) coordinates.get(i)[7];
			}

			// Rows missing x or y, or z in 3D, are skipped.
			if (x == null || y == null || is3D && z == null) continue;
				
			two = math.createNumber(2.0);
			dx = math.pow(math.subtract(x, pX), two);
			dy = math.pow(math.subtract(y, pY), two);
			dz = math.pow(math.subtract(z, pZ), two);
			
			// This is the squared distance. The first row with the smallest value wins.
			double distance_i = dx.doubleValue() + dy.doubleValue() + dz.doubleValue();
		    if (distance_i < distance) { 
		        distance = distance_i;
		        resultRow = i;
		    }
		}
		
		if (resultRow != -1) {
			MainPanel.getInstance().table.getSelectionModel().clearAndSelect(resultRow);
			MainPanel.getInstance().table.scrollTo(resultRow);
			MainPanel.getInstance().table.requestFocus();
		}
	}
	
	public void rowSelectedFx(Object[] row) {
		
		if (row == null) return;
		
		try {

			DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;

			// Check if row contains label. If it does, ignore this value since we don't draw trace point for them  
			int n = drawAttributes.isTableLabel() ? row.length - 1 : row.length;
			
			Number x, y, z = null;
			// More than three slots means a full coordinate row, with x, y, z at slots 5, 6, 7.
			// Intersection rows hold them at 0, 1, 2.
			if (n > 3) {
				x = (Number) row[5];
				y = (Number) row[6];
				if (drawAttributes.is3D())
					z = (Number) row[7];
			} else {
				x = (Number) row[0];
				y = (Number) row[1];
				if (drawAttributes.is3D())
					z = (Number) row[2];
			}
			
			boolean is2D = drawAttributes.is2D();

			TextArea resultTextArea = MainPanel.getInstance().resultTextArea;
			
			if (x != null && y != null && (z != null || is2D)) {
				
				Axis axis = is2D ? Axis2D.instance : Axis3D.instance;
				AxisAttributes axisAttributes = axis.getAxisAttributes();
		
				// Coordinates are converted to axis space before the trace sphere is placed.
				Point3D p = new Point3D(

						axisAttributes.toAxisCoordinate(0, x).doubleValue(), 
						axisAttributes.toAxisCoordinate(1, y).doubleValue(), 
						is2D ? 0 : axisAttributes.toAxisCoordinate(2, z).doubleValue());

				boolean isSphereSelected = !drawAttributes.isDrawSurface() && !drawAttributes.isDrawPlanes();
				if (!is2D)
					Axis3D.instance.drawTraceSphere(isSphereSelected, p);

				MainPanel.getInstance().displayCoordinatesResult(x, y, is2D ? null : z);
				
			} else {
				if (!drawAttributes.isTable() || (drawAttributes.isDrawPoints() && !is2D))
					Axis3D.instance.setTraceSphereVisible(false);

				resultTextArea.setText("");
			}
			
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	/**
	 * The model, the view and the label list grow together, so a row index means the same row in
	 * all three.
	 */
	private void addNewRowFx(Number[] newRow) {
		
		// Add the new row to both the model and the view
		getCoordinates().add(newRow);

		Object[] viewRow = new Object[10];
		// newRow must have at least 9 entries. Slot 9 of the view row is kept for the label.
		System.arraycopy(newRow, 0, viewRow, 0, 9);

		MainPanel.getInstance().table.getItems().add(viewRow);

		// Add an empty to the label list at the same position
		Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
		if (currentGraph.drawAttributes.isTableLabel())
			currentGraph.drawAttributes.labels.add("");
	}
	
	private void addNewRowFx(int row, Number[] newRow) {
		
		// Add the new row to both the model and the view
		getCoordinates().add(row, newRow);
		Object[] viewRow = new Object[10];
		System.arraycopy(newRow, 0, viewRow, 0, 9);

		MainPanel.getInstance().table.getItems().add(row, viewRow);

		// Add an empty to the label list at the same position
		Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
		if (currentGraph.drawAttributes.isTableLabel())
			currentGraph.drawAttributes.labels.add(row, "");
	}
	
	private void removeRowFx(int row) {
		
		// Remove the row from the model and the view
		getCoordinates().remove(row);
		MainPanel.getInstance().table.getItems().remove(row);

		// Remove the label if any
		ArrayList<String> labels = GraphManager.getInstance().getCurrentGraph().drawAttributes.labels;
		// A label is removed only when the index falls within the label list.
		if (labels != null && row < labels.size())
			labels.remove(row);
	}
}
