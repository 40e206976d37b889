/*
 * Runs graph redraws one at a time on a single worker thread through a JavaFX Task, merging
 * requests that arrive while one is pending. redraw stores the newest event and cancels a running
 * task; onFinished then replays the stored event, schedules the next slider animation frame, or
 * switches the refresh indicator off. createDrawTasks does the actual work: recalculation, drawing
 * chosen by the event, intersection lines, then result, table and panel updates. The static flags
 * are shared between callers, the worker thread and the task's finish handler; only redraw and
 * onFinished hold the class lock.
 */
package soltevan.grapher.math;

import java.util.ConcurrentModificationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.StatisticsGC3;

public class GraphRenderer {
    /**
     * A single thread means draw tasks never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Delays animation frames until the slider delay has passed.
     */
    private static final ScheduledExecutorService executorScheduled = Executors.newSingleThreadScheduledExecutor();
    /**
     * System.nanoTime() at the start of the latest animation frame.
     */
    private static long sliderRenderTime;
    /**
     * True from a request until the task's call() starts; a request arriving meanwhile only
     * replaces the event.
     */
    private static boolean redraw = false;
    private static boolean isDrawing = false;
    private static boolean isSliderRunning = false;
    /**
     * Non-null from submission until onFinished, so a request made while a task is running never
     * submits a second one.
     */
    private static Task<Void> task;
    /**
     * Written by requesting threads and read in call() on the worker thread, hence volatile.
     */
    private static volatile MainPanel.GraphEvent event;

    /**
     * While a redraw is already pending, a new request only records its event. The pending task
     * draws the newest stored event, and onFinished replays it for a task that was cancelled.
     */
    public synchronized static void redraw(MainPanel.GraphEvent event){
        GraphRenderer.event = event;
        if(redraw) {
            // queue up
            return;
        }
        // Trace: redraw(A) submits task T; T starts and clears redraw; redraw(B) stores B, sets
        // redraw and cancels T without submitting; T's finish handler sees redraw set and calls
        // redraw(B), which submits a new task.
        redraw = true;
        cancel();
        if (task == null) {
            task = new Task<Void>() {
                @Override protected Void call() {
                    // Cleared at the start of work so a request made during the draw triggers a
                    // follow-up.
                    redraw = false;
                    createDrawTasks(GraphRenderer.event);
                    return null;
                }
            };
            task.setOnSucceeded(GraphRenderer::onFinished);
            task.setOnFailed(GraphRenderer::onFinished);
            task.setOnCancelled(GraphRenderer::onFinished);
            task.exceptionProperty().addListener((observable, oldError, newError)
                    -> Util.reportError(new RuntimeException(newError)));
            executor.submit(task);
        }
    }

    public static void cancel() {
        // Not applied while sliders animate, so animation frames run to completion.
        if(task!= null && !isSliderRunning) {
            BigMath.setCancel(true);
            task.cancel();
        }
    }

    /**
     * Runs when the task succeeds, fails or is cancelled, and clears task so the next redraw can
     * submit again.
     */
    private synchronized static void onFinished(WorkerStateEvent e){
        task = null;
        if(isSliderAnimationRunning()) {
            // During animation any pending request is dropped; the next frame redraws with
            // SheetNoAxis instead.
            redraw = false;
            // Delay is in seconds, converted to nanoseconds: with 0.1 s and a 30 ms render, the
            // next frame waits 70 ms, or starts at once if rendering took longer.
            long timeRemaining = (long) (DrawAttributes.getSliderDelayValue() * 1000000000f) - (System.nanoTime() - sliderRenderTime);
            if (timeRemaining <= 0) {
                animate();
            } else {
                executorScheduled.schedule(GraphRenderer::animate, timeRemaining, TimeUnit.NANOSECONDS);
            }
        } else if(redraw) {
            redraw = false;
            redraw(event);
        } else {
            // The refresh indicator is switched off only when no further draw follows.
            Platform.runLater(() -> soltevan.calculator.gui.MainPanel.getInstance().toggleRefreshFx(false));
        }
    }

    private static void animate() {
        sliderRenderTime = System.nanoTime();
        GraphRenderer.animateSliders();
        GraphRenderer.redraw(MainPanel.GraphEvent.SheetNoAxis);
    }

    private static boolean isSliderAnimationRunning() {
        // Caches the result for isSliderRunning() and cancel().
        isSliderRunning = GraphManager.getInstance().isSliderAnimationRunning();
        return isSliderRunning;
    }

    public static boolean isSliderRunning() {
        return isSliderRunning;
    }

    private static void animateSliders() {
        try {
            for (EquationPanel panel : GraphManager.getInstance().eqPanels) {
                if(panel.isAnimButton()) {
                    DrawAttributes drawAttributes = ((Graph) GraphManager.getInstance().get(panel)).drawAttributes;
                    try {
                        // The advanced text goes into equation1, which GraphManager.calculate uses
                        // for animated panels.
                        drawAttributes.equation1 = panel.animateSlider(drawAttributes.getSliderStepsValue(),!drawAttributes.notAutoReverse);
                    } catch( Exception e) {
                        // A failing slider stops its own animation before the exception
                        // propagates.
                        panel.setAnimButton(false);
                        throw e;
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            Log.exception(e);
        }
    }

    private static void createDrawTasks(MainPanel.GraphEvent event) {
        isDrawing = true;
        StatisticsGC3.start();
        Platform.runLater(() -> soltevan.calculator.gui.MainPanel.getInstance().toggleRefreshFx(true));
        EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        // Passes true only for Enter and SheetEnter events.
        GraphManager.getInstance().calculateAll(event == MainPanel.GraphEvent.Enter||event == MainPanel.GraphEvent.SheetEnter);
        boolean isDrawAll = false;
        // KeyPress and DrawSetup redraw only the current panel; Enter does the same with error
        // popups; Recompute draws every sheet with axes; Sheet draws the current sheet with axes;
        // SheetEnter and SheetNoAxis draw it without. Any other event draws only intersections.
        if(event == MainPanel.GraphEvent.KeyPress || event == MainPanel.GraphEvent.DrawSetup) {
            GraphManager.getInstance().draw(currentEqPanel, false);
        } else if(event == MainPanel.GraphEvent.Enter) {
            GraphManager.getInstance().draw(currentEqPanel, true);
            MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
        } else if(event == MainPanel.GraphEvent.Recompute) {
            isDrawAll = true;
            Axis3D.instance.clearAmbientScope();
            GraphManager.getInstance().drawAll(false, true);
            MainPanel.getInstance().addEquationVariables();
        } else if(event == MainPanel.GraphEvent.Sheet) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, true);
        } else if(event == MainPanel.GraphEvent.SheetEnter) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, false);
            MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
        } else if(event == MainPanel.GraphEvent.SheetNoAxis) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, false);
        }
        if(isDrawAll) {
            Axis3D.instance.setTraceSphereVisible(false);
        }
        for(EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
            Graph graph = (Graph) GraphManager.getInstance().get(eqPanel);
            if(graph.drawAttributes.isDrawIntersection() && graph.isDrawable()) {
                // When only the current panel was drawn, every other graph with intersections is
                // drawn here first, so its lines are computed from fresh data.
                if (!isDrawAll && eqPanel != currentEqPanel) {
                    graph.draw();
                }
                graph.drawIntersectionLines();
            }
        }
        isDrawing = false;

        MainPanel.getInstance().updateMainResult();
        Keyboard.getInstance().updateVarList();
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        // The table is updated unless the current graph is itself a table.
        if(graph == null || !graph.drawAttributes.isTable()) {
            MainPanel.getInstance().updateTable();
        }
        updateEqPanels();
        MainPanel.getInstance().initProgressBar(false, null, 0);
        // Reached only when nothing above threw.
        Config.getInstance().setLastRunSuccessful(true);
        StatisticsGC3.stop();
    }

    public static boolean isDrawing() {
        return isDrawing;
    }

    protected static void updateEqPanels() {
        // The draw setup is refreshed on the FX thread; the panels below are updated from the
        // calling thread, and only those with a parsed first equation.
        Platform.runLater(() -> DrawSetup.getInstance().updateFx(false));

        for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
            Graph graph = (Graph) GraphManager.getInstance().get(eqPanel);
            if (graph.getEquation(1) != null) {
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
        }
    }

}
