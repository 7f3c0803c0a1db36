/*
 * Runs an interactive terminal pane that links a TerminalScreen to an SSH shell channel, paints it
 * on a canvas with a see-through overlay for selection and input-method preedit, and sends
 * keyboard, mouse, wheel and clipboard input back to the remote side. Remote output arrives on
 * transport threads, is fed into the screen under the screen's own monitor, and asks for a draw.
 * The frame timer drains those requests at most about every 33 ms, and each draw captures a
 * snapshot, usually on a shared two-thread pool, that is rendered on the JavaFX thread only if its
 * version is still current. snapshotVersion drops stale snapshots and connectionVersion drops
 * callbacks from replaced transports. Input and animation run only while input is active, the node
 * has a scene and its window is showing, and close() stops the transport, timers and listeners.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.xterm.TerminalComposition;
import com.evdero.sqlife.xterm.TerminalDiagnostics;
import com.evdero.sqlife.xterm.TerminalFrame;
import com.evdero.sqlife.xterm.TerminalKeyLocation;
import com.evdero.sqlife.xterm.TerminalKeyboard;
import com.evdero.sqlife.xterm.TerminalRenderer;
import com.evdero.sqlife.xterm.TerminalResize;
import com.evdero.sqlife.xterm.TerminalScreen;
import com.evdero.sqlife.xterm.TerminalSelection;
import com.evdero.sqlife.xterm.TerminalSurface;
import com.evdero.sqlife.xterm.TerminalTransport;
import com.evdero.sqlife.xterm.TerminalUpdates;
import com.evdero.sqlife.xterm.TerminalWriter;
import com.jcraft.jsch.ChannelShell;

import java.awt.Desktop;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.input.InputMethodTextRun;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Window;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

@Slf4j
public class SshView extends VBox {
    // First installed monospace family preferred for the current OS.
    private static final String TERMINAL_FONT_FAMILY = preferredTerminalFontFamily(
            System.getProperty("os.name", ""), Font.getFamilies());
    /**
     * Point size used to build the renderer font; setFontSize only accepts values from 6 to 48,
     * and the cell size and grid follow from it.
     */
    private int fontSize = 18;
    /**
     * Unmanaged, so layoutChildren only positions it and resizeGrid sets its size; the initial
     * 840x480 matches the preferred size set in the constructor.
     */
    private final Canvas canvas = new Canvas(840, 480);
    /**
     * Stacked above the main canvas and holds the selection highlight and the input-method
     * preedit, so these can be repainted without a full terminal render; it ignores the mouse so
     * events reach the canvas.
     */
    private final Canvas interactionOverlay = new Canvas(840, 480);
    /**
     * Its value is the index of the first visible row counted from the top of history, that is
     * historyRows minus historyOffset.
     */
    private final ScrollBar historyScrollBar = new ScrollBar();
    /**
     * Set while render pushes snapshot values into the scroll bar, so the value listener does not
     * treat them as a user scroll and move the history offset again.
     */
    private boolean updatingHistoryScrollBar;
    /**
     * Shared by every view and made of daemon threads, so a pending capture never keeps the JVM
     * alive.
     */
    private static final ExecutorService snapshotReader = Executors.newFixedThreadPool(2,
            Thread.ofPlatform().daemon().name("terminal-snapshot-", 0).factory());
    /**
     * True while a background capture is in flight; draw() retries on a later frame instead of
     * starting a second capture.
     */
    private boolean snapshotPending;
    /**
     * Increased whenever the viewport or selection changes, and by each draw; a background
     * snapshot is rendered only if this still equals the value it captured.
     */
    private long snapshotVersion;
    /**
     * One menu shared by all views; hideFor lets a view close it only while that view owns it.
     */
    private final static ClipboardMenu clipboardMenu = new ClipboardMenu();
    private final TerminalSelection selection = new TerminalSelection();
    private final TerminalComposition composition = new TerminalComposition();
    /**
     * The last frame actually rendered; mouse, hyperlink and input-method geometry resolve against
     * it, so they match what the user sees rather than the live screen.
     */
    private TerminalFrame visibleFrame;
    /**
     * Index of the viewport's top row in history terms; the change between two renders is the
     * shift passed to the selection.
     */
    private int visibleTop;
    /**
     * Last pointer position of a selection drag, reused by auto-scroll and by render to extend the
     * selection when the viewport moves under a still pointer.
     */
    private double selectionMouseX;
    private double selectionMouseY;
    private boolean selectionDragged;
    /**
     * Set by a triple click; while it holds and a selection exists, snapshots also carry the
     * screen's selection viewport.
     */
    private boolean logicalLineSelection;
    /**
     * Limits auto-scroll during a drag to one step every 100 ms.
     */
    private long lastSelectionScrollNanos;
    private boolean selecting;
    private boolean overlayDirty = true;
    /**
     * Records whether Shift was held at the last press, so a right click with Shift opens the
     * local menu even when the remote program tracks the mouse.
     */
    private boolean localContextMenu;
    /**
     * Replaceable through setHyperlinkOpenerForTest.
     */
    private Consumer<String> hyperlinkOpener = this::openHyperlink;

    // All access is on JavaFX Application thread.
    private TerminalRenderer renderer = new TerminalRenderer(canvas, terminalFont());
    /**
     * Run by updates.drain(); resizing first makes the following draw use the new grid.
     */
    private final TerminalUpdates updates = new TerminalUpdates(resizeNeeded -> {
        if (resizeNeeded)
            resizeGrid();
        draw();
    });
    private long lastFrameNanos;
    private int renderedFrames;
    private final AnimationTimer frameTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            // Runs on every pulse, before the frame throttle, so auto-scroll timing does not
            // depend on draws happening.
            autoScrollSelection(now);
            // Coalesce PTY bursts to a steady 30 FPS without requesting draws
            // while the terminal is idle. Resize is event-driven.
            if (now - lastFrameNanos < 33_333_333L)
                return;
            // lastFrameNanos advances only when drain returns true, so an idle pulse does not push
            // back the next eligible draw.
            if (updates.drain())
                lastFrameNanos = now;
        }
    };
    /**
     * Diagnostic text is only written to the debug log.
     */
    private final TerminalDiagnostics diagnostics = new TerminalDiagnostics(text -> log.debug("{}", text));

    /**
     * Toggled by blinkTimer and passed to the renderer; renderedBlinkVisible records the phase of
     * the last render so redrawForTest can repeat it.
     */
    private boolean blinkVisible = true;
    private boolean renderedBlinkVisible = true;

    /**
     * Flips the blink phase every 500 ms and only requests a draw; the frame throttle still
     * decides when painting happens.
     */
    private final Timeline blinkTimer = new Timeline(new KeyFrame(Duration.millis(500), event -> {
        blinkVisible = !blinkVisible;
        requestDraw();
    }));

    /**
     * The 100x30 size is provisional until resizeGrid runs; replies the screen produces go through
     * write, so they reach the test writer or the current transport. The screen object is also the
     * lock for all shared terminal state in this class.
     */
    private final TerminalScreen terminal = new TerminalScreen(100, 30, this::write);
    private final ReadOnlyStringWrapper terminalTitle = new ReadOnlyStringWrapper("");

    /**
     * Volatile because transport threads, the resize worker and the snapshot pool read these
     * fields outside the FX thread.
     */
    private volatile TerminalTransport transport;
    private volatile TerminalWriter testWriter;
    private volatile ChannelShell shellChannel;
    private volatile TerminalResize ptyResize;
    private volatile boolean disposed;
    /**
     * Each connect increments it and each transport callback compares it with the value it
     * captured, so output from a replaced transport never reaches the screen.
     */
    private long connectionVersion;
    private java.lang.Runnable disconnectHandler = () -> {};
    private boolean inputActive;
    private boolean inputFiltersInstalled;
    /**
     * Set when KEY_PRESSED has already handled a key, so the matching KEY_TYPED is swallowed
     * instead of sending the character twice; cleared on release or on the next press.
     */
    private boolean suppressKeypadTyped;
    private Scene inputScene;
    private boolean reportedFocus;
    private javafx.stage.Window observedWindow;
    /**
     * Losing window focus hides the menu and ends any drag, since the mouse release may never
     * arrive.
     */
    private final ChangeListener<Boolean> windowFocusListener = (obs, oldV, newV) -> {
        if (!newV) {
            clipboardMenu.hideFor(this);
            selecting = false;
        }
        updateFocusReporting();
    };
    private final ChangeListener<Boolean> windowShowingListener = (obs, oldV, newV) -> updateAnimationState();
    private final ChangeListener<Node> focusOwnerListener = (obs, oldV, newV) -> updateFocusReporting();
    private final EventHandler<KeyEvent> keyPressedFilter = event -> handleKeyPressed(event);
    private final EventHandler<KeyEvent> keyTypedFilter = event -> handleKeyTyped(event);
    private final EventHandler<KeyEvent> keyReleasedFilter = event -> suppressKeypadTyped = false;
    private final ChangeListener<Window> windowListener = (obs, oldWindow, newWindow) -> observeWindow(newWindow);

    /**
     * Sets up the child nodes and all input handlers, then does one synchronous full draw so the
     * pane shows content before any timer runs.
     */
    public SshView() {
        blinkTimer.setCycleCount(Animation.INDEFINITE);
        setMinSize(0, 0);
        setPrefSize(840, 480);
        canvas.setManaged(false);
        interactionOverlay.setManaged(false);
        interactionOverlay.setMouseTransparent(true);
        historyScrollBar.setOrientation(Orientation.VERTICAL);
        historyScrollBar.setManaged(false);
        historyScrollBar.setFocusTraversable(false);
        historyScrollBar.setUnitIncrement(1);
        // Turns the bar value back into a history offset: with 200 history rows, a value of 150
        // means an offset of 50 rows back.
        historyScrollBar.valueProperty().addListener((_, _, value) -> {
            if (updatingHistoryScrollBar || disposed) return;
            synchronized (terminal) {
                terminal.setHistoryOffset(terminal.historyRows() - (int) Math.round(value.doubleValue()));
            }
            // The selection refers to the old viewport rows, so it is dropped along with any drag
            // in progress.
            snapshotVersion++;
            selection.clear();
            selecting = false;
            overlayDirty = true;
            requestDraw();
        });
        getChildren().addAll(canvas, interactionOverlay, historyScrollBar);
        // Size changes only queue a resize request; the grid is rebuilt when the frame timer
        // drains it.
        widthProperty().addListener((_, _, _) -> updates.request(true));
        heightProperty().addListener((_, _, _) -> updates.request(true));

        canvas.setFocusTraversable(true);
        // When the remote program tracks the mouse and the menu was triggered by a click without
        // Shift, the press handler already reported the right button, so the local menu is
        // suppressed.
        canvas.setOnContextMenuRequested(event -> {
            if (!inputActive || disposed) return;
            boolean reportedToTerminal;
            synchronized (terminal) {
                reportedToTerminal = !event.isKeyboardTrigger() && !localContextMenu
                        && terminal.mouseTracking() != 0;
            }
            if (reportedToTerminal) {
                event.consume();
                return;
            }
            canvas.requestFocus();
            clipboardMenu.showFor(this, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        canvas.setOnMousePressed(event -> {
            // A primary press closes the shared menu even when input is inactive.
            if (event.getButton() == MouseButton.PRIMARY) clipboardMenu.hide();
            if (!inputActive || disposed) return;
            localContextMenu = event.isShiftDown();
            canvas.requestFocus();
            String link = hyperlinkAt(event.getX(), event.getY());
            // Ctrl or Cmd with a primary click on a hyperlink opens it locally and is not reported
            // to the remote side.
            if (event.getButton() == MouseButton.PRIMARY
                    && (event.isControlDown() || event.isMetaDown()) && link != null) {
                hyperlinkOpener.accept(link);
                event.consume();
            } else if (event.getButton() == MouseButton.PRIMARY && localMouse(event)) {
                selecting = true;
                selectionDragged = false;
                selectionMouseX = event.getX();
                selectionMouseY = event.getY();
                // A triple click or more switches snapshots to include the selection viewport.
                logicalLineSelection = event.getClickCount() >= 3;
                snapshotVersion++;
                // The click count goes to TerminalSelection, so word or line selection on repeated
                // clicks is decided there.
                selection.start(visibleFrame, mouseRow(event.getY()),
                        mouseColumn(event.getX(), mouseRow(event.getY())), event.getClickCount());
                overlayDirty = true;
                requestDraw();
                event.consume();
            } else {
                handleMouse(event, false, false);
                event.consume();
            }
        });
        // A primary release finishes a local selection; any other release is reported to the
        // remote side.
        canvas.setOnMouseReleased(event -> {
            if (selecting && event.getButton() == MouseButton.PRIMARY) {
                selection.finish(mouseRow(event.getY()), mouseColumn(event.getX(), mouseRow(event.getY())));
                selecting = false;
                overlayDirty = true;
                requestDraw();
                event.consume();
            } else handleMouse(event, true, false);
        });
        canvas.setOnMouseDragged(event -> {
            if (selecting) {
                selectionDragged = true;
                selectionMouseX = event.getX();
                selectionMouseY = event.getY();
                selection.drag(mouseRow(event.getY()),
                        mouseColumn(event.getX(), mouseRow(event.getY())));
                overlayDirty = true;
                requestDraw();
                event.consume();
            } else handleMouse(event, false, true);
        });
        // The hand cursor shows a clickable link; motion is reported only when local mouse
        // handling does not apply.
        canvas.setOnMouseMoved(event -> {
            canvas.setCursor(hyperlinkAt(event.getX(), event.getY()) == null
                    ? Cursor.TEXT : Cursor.HAND);
            if (!localMouse(event)) handleMouse(event, false, true);
        });
        canvas.setOnInputMethodTextChanged(event -> handleInputMethod(event));
        // Places the input-method candidate window just below the cursor cell, shifted by the
        // width of the preedit text.
        canvas.setInputMethodRequests(new InputMethodRequests() {
            @Override public Point2D getTextLocation(int offset) {
                int column = visibleFrame == null ? 0 : visibleFrame.cursorColumn;
                int row = visibleFrame == null ? 0 : visibleFrame.cursorRow;
                // With cursor column 10, an offset spanning 3 columns and 9-pixel cells, x is 117
                // and y is the bottom of the cursor row; x is clamped to the canvas width.
                Point2D point = canvas.localToScreen(
                        Math.min(canvas.getWidth(), (column + composition.columnOffset(offset))
                                * rowCellWidth(row)), (row + 1) * renderer.cellHeight());
                return point == null ? new Point2D(0, 0) : point;
            }
            // Maps a screen point back to a preedit offset only on the cursor row and returns -1
            // elsewhere or before the first frame.
            @Override public int getLocationOffset(int x, int y) {
                Point2D local = canvas.screenToLocal(x, y);
                return local == null || visibleFrame == null
                        || mouseRow(local.getY()) != visibleFrame.cursorRow
                        ? -1 : composition.offsetAtColumn(Math.max(0, mouseColumn(local.getX(),
                        visibleFrame.cursorRow) - visibleFrame.cursorColumn));
            }
            @Override public void cancelLatestCommittedText() {}
            @Override public String getSelectedText() { return selection.text(); }
        });
        canvas.setOnScroll(event -> {
            if (!inputActive || disposed || event.getDeltaY() == 0) return;
            // Each 40 units of wheel delta is one notch, clamped to 1..32; a delta of 120 gives 3
            // notches, which is 9 history rows or 3 wheel reports.
            int lines = Math.clamp((int) Math.ceil(Math.abs(event.getDeltaY()) / 40), 1, 32);
            synchronized (terminal) {
                // Scrolls history locally when Shift is held, the remote side is not tracking the
                // mouse, or the view is already scrolled back; a positive delta moves further into
                // history.
                if (event.isShiftDown() || terminal.mouseTracking() == 0
                        || terminal.historyOffset() > 0) {
                    terminal.setHistoryOffset(terminal.historyOffset()
                            + (event.getDeltaY() > 0 ? lines * 3 : -lines * 3));
                    snapshotVersion++;
                    selection.clear();
                    selecting = false;
                    overlayDirty = true;
                    requestDraw();
                    event.consume();
                    return;
                }
            }
            // Sends one report per notch using the xterm wheel-up (64) and wheel-down (65) button
            // codes.
            for (int line = 0; line < lines; line++)
                sendMouse(event.getDeltaY() > 0 ? 64 : 65, event.getX(), event.getY(), false, false,
                        event.isShiftDown(), event.isAltDown(), event.isControlDown());
            synchronized (terminal) {
                // The event is consumed only when the remote side is tracking the mouse.
                if (terminal.mouseTracking() != 0) event.consume();
            }
        });
        // Moves the key filters and focus and window listeners from the old scene to the new one,
        // so listeners never stay on a detached scene.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (inputScene != null) {
                removeInputFilters(inputScene);
                inputScene.focusOwnerProperty().removeListener(focusOwnerListener);
                inputScene.windowProperty().removeListener(windowListener);
            }
            inputScene = newScene;
            observeWindow(newScene == null ? null : newScene.getWindow());
            if (newScene != null) {
                newScene.focusOwnerProperty().addListener(focusOwnerListener);
                newScene.windowProperty().addListener(windowListener);
            }
            updateAnimationState();
            installInputFilters();
            // Takes focus back after the pane moves to a new scene.
            if (inputActive && newScene != null) requestConsoleFocus();
        });
        draw(true);
    }

    /**
     * Only positions the children: the canvas and overlay sit at the top-left inset and the scroll
     * bar fills the right edge; the canvas size is set in resizeGrid.
     */
    @Override protected void layoutChildren() {
        super.layoutChildren();
        canvas.relocate(getInsets().getLeft(), getInsets().getTop());
        interactionOverlay.relocate(canvas.getLayoutX(), canvas.getLayoutY());
        historyScrollBar.resizeRelocate(getWidth() - getInsets().getRight()
                        - historyScrollBar.prefWidth(-1), getInsets().getTop(),
                historyScrollBar.prefWidth(-1),
                Math.max(0, getHeight() - getInsets().getTop() - getInsets().getBottom()));
    }

    /**
     * Timers run only while the pane is usable and its window is showing; on restart a resize is
     * queued because the size may have changed while they were stopped.
     */
    private void updateAnimationState() {
        if (disposed || !inputActive || inputScene == null
                || observedWindow == null || !observedWindow.isShowing()) {
            frameTimer.stop();
            blinkTimer.stop();
            return;
        }
        frameTimer.start();
        blinkTimer.play();
        updates.request(true);
    }

    /**
     * Scrolls history while a drag is held outside the canvas: a pointer above the top moves back
     * into history, one below the bottom moves toward live output, by at most 3 rows per step.
     */
    private void autoScrollSelection(long now) {
        if (!selecting || !selectionDragged
                || disposed || !inputActive || snapshotPending || observedWindow == null
                || !observedWindow.isFocused() || now - lastSelectionScrollNanos < 100_000_000)
            return;
        int direction = selectionMouseY < 0 ? 1 : selectionMouseY >= canvas.getHeight() ? -1 : 0;
        if (direction == 0) return;
        lastSelectionScrollNanos = now;
        synchronized (terminal) {
            int offset = terminal.historyOffset();
            terminal.setHistoryOffset(offset + direction * Math.min(3, terminal.rows()));
            // If the offset was already at its limit nothing changed, so no redraw is needed.
            if (terminal.historyOffset() == offset) return;
        }
        snapshotVersion++;
        overlayDirty = true;
        requestDraw();
    }

    /**
     * Fits the canvas to the content area minus the scroll bar, then sizes the grid by whole
     * cells: a 824x480 canvas with 10x20 cells gives 82 columns and 24 rows.
     */
    private void resizeGrid() {
        if (disposed) return;
        snapshotVersion++; // cancel snapshots captured for the old grid
        if (getWidth() > 0 && getHeight() > 0) {
            canvas.setWidth(Math.max(1,
                    getWidth() - getInsets().getLeft() - getInsets().getRight()
                            - historyScrollBar.prefWidth(-1)));
            canvas.setHeight(Math.max(1, getHeight() - getInsets().getTop() - getInsets().getBottom()));
        }
        // Uses the natural cell width, so column-mode scaling in render does not change the column
        // count.
        int cols = Math.max(1, (int) (canvas.getWidth() / renderer.naturalCellWidth()));
        int rows = Math.max(1, (int) (canvas.getHeight() / renderer.cellHeight()));
        synchronized (terminal) {
            terminal.resizeViewport(cols, rows);
            terminal.setPixelSize((int) canvas.getWidth(), (int) canvas.getHeight());
        }
        diagnostics.resized();
        if (interactionOverlay.getWidth() != canvas.getWidth()
                || interactionOverlay.getHeight() != canvas.getHeight()) {
            interactionOverlay.setWidth(canvas.getWidth());
            interactionOverlay.setHeight(canvas.getHeight());
            overlayDirty = true;
        }
        updatePtySize();
    }

    /**
     * Reads the grid under the lock and queues the size, in cells and pixels, for the remote PTY;
     * it does nothing before a connection exists.
     */
    private void updatePtySize() {
        TerminalResize resize = ptyResize;
        if (resize == null) return;
        int cols, rows;
        synchronized (terminal) {
            cols = terminal.columns();
            rows = terminal.rows();
        }
        int widthPixels = (int) canvas.getWidth(), heightPixels = (int) canvas.getHeight();
        resize.request(new TerminalResize.Size(cols, rows, widthPixels, heightPixels));
    }

    /**
     * Uses the channel's own streams.
     */
    public void connect(ChannelShell channel) throws Exception {
        connect(channel, channel.getInputStream(), channel.getOutputStream());
    }

    /**
     * Replaces any previous transport under the lock: the version is bumped, the parser is reset,
     * and the new transport starts only after its fields are set.
     */
    public void connect(ChannelShell channel, InputStream input, OutputStream output) throws Exception {

        TerminalTransport oldTransport;
        TerminalResize oldResize;
        synchronized (terminal) {
            // A closed view disconnects the new channel at once and never attaches it.
            if (disposed) {
                channel.disconnect();
                return;
            }
            oldTransport = transport;
            transport = null;
            oldResize = ptyResize;
            ptyResize = null;
            // Captured by every callback below; a later connect or close changes connectionVersion
            // and silences them.
            long version = ++connectionVersion;
            // A reused console must not inherit escape-parser state.
            terminal.acceptUnicode("\033c");
            TerminalTransport next = new TerminalTransport(input, output,
                    text -> {
                        synchronized (terminal) {
                            if (disposed || version != connectionVersion) return;
                            terminal.acceptUnicode(text);
                        }
                        diagnostics.received(text.length());
                        requestDraw();
                    },
                    () -> {
                        // Lets the screen handle end of input, but only for the current
                        // connection.
                        synchronized (terminal) {
                            if (!disposed && version == connectionVersion)
                                terminal.endOfInput();
                        }
                        requestDraw();
                    },
                    error -> diagnostics.failed(),
                    () -> {
                        // The disconnect notice is sent even if disconnecting the channel throws.
                        try {
                            channel.disconnect();
                        } finally {
                            notifyDisconnected(version);
                        }
                    });
            transport = next;
            shellChannel = channel;
            // Size changes run on the transport's executor and are ignored once the channel is
            // replaced, disconnected or the view is closed; a failure is counted in diagnostics.
            ptyResize = new TerminalResize(next::execute, terminalSize -> {
                if (disposed || shellChannel != channel || !channel.isConnected())
                    return;
                try {
                    channel.setPtySize(terminalSize.columns(), terminalSize.rows(),
                            terminalSize.width(), terminalSize.height());
                } catch (Exception error) {
                    diagnostics.failed();
                }
            });
            next.start();
        }
        // The old resize worker and transport are closed after the lock is released; their
        // callbacks are already inert because the version changed.
        if (oldResize != null) oldResize.close();
        if (oldTransport != null) oldTransport.closeAsync();
        // On the FX thread, queues a resize so the new channel gets the current PTY size, unless
        // another connect or close came first.
        Platform.runLater(() -> {
            if (disposed || shellChannel != channel) return;
            updates.request(true);
            if (inputActive) canvas.requestFocus();
        });
    }

    /**
     * Test hook that feeds text straight into the screen as if it were remote output.
     */
    void acceptOutputForTest(String text) {
        synchronized (terminal) {
            terminal.acceptUnicode(text);
        }
        requestDraw();
    }

    String screenLineForTest(int row) {
        synchronized (terminal) {
            return terminal.screenLine(row);
        }
    }

    /**
     * Once set, the test writer takes precedence over the transport in write, and a write error
     * fails the test with an AssertionError.
     */
    void setOutputForTest(OutputStream output) {
        if (testWriter != null) testWriter.close();
        testWriter = new TerminalWriter(output, error -> { throw new AssertionError(error); });
    }

    /**
     * Waits up to 2000 ms for queued test writes; true when none are pending or no test writer is
     * set.
     */
    boolean awaitWritesForTest() {
        try {
            return testWriter == null || testWriter.awaitIdle(2000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Forces a blink phase, resizes and renders synchronously.
     */
    void drawForTest(boolean visible) {
        blinkVisible = visible;
        resizeGrid();
        draw(true);
    }

    /**
     * Redraws with the blink phase of the last render, then restores the current phase.
     */
    void redrawForTest() {
        boolean saved = blinkVisible;
        blinkVisible = renderedBlinkVisible;
        try {
            draw(true);
        } finally {
            blinkVisible = saved;
        }
    }

    int renderedFramesForTest() {
        return renderedFrames;
    }

    double cellWidthForTest() {
        return renderer.cellWidth();
    }

    double cellHeightForTest() {
        return renderer.cellHeight();
    }

    void setHyperlinkOpenerForTest(Consumer<String> opener) {
        hyperlinkOpener = opener;
    }

    String compositionForTest() {
        return composition.composed();
    }

    /**
     * Null input is ignored; the test writer wins over the transport, and input is dropped when
     * neither exists.
     */
    private void write(String input) {
        if (input == null) return;
        TerminalWriter writer = testWriter;
        if (writer != null) {
            writer.send(input);
            return;
        }
        TerminalTransport current = transport;
        if (current != null) current.send(input);
    }

    /**
     * Same routing as the String overload, for byte input.
     */
    private void write(byte[] input) {
        if (input == null) return;
        TerminalWriter writer = testWriter;
        if (writer != null) {
            writer.send(input);
            return;
        }
        TerminalTransport current = transport;
        if (current != null) current.send(input);
    }

    /**
     * Moves the focus and showing listeners to the new window and then re-evaluates focus
     * reporting and animation.
     */
    private void observeWindow(Window newWindow) {
        if (observedWindow != null) {
            observedWindow.focusedProperty().removeListener(windowFocusListener);
            observedWindow.showingProperty().removeListener(windowShowingListener);
        }
        observedWindow = newWindow;
        if (observedWindow != null) {
            observedWindow.focusedProperty().addListener(windowFocusListener);
            observedWindow.showingProperty().addListener(windowShowingListener);
        }
        updateFocusReporting();
        updateAnimationState();
    }

    /**
     * Reports focus changes to the screen only when the combined state changes; focus means input
     * is active, the canvas owns focus and the window is focused.
     */
    private void updateFocusReporting() {
        boolean focused = !disposed && inputActive
                && inputScene != null && inputScene.getFocusOwner() == canvas
                && observedWindow != null && observedWindow.isFocused();
        if (focused == reportedFocus) return;
        reportedFocus = focused;
        synchronized (terminal) {
            terminal.focus(focused);
        }
    }

    /**
     * Motion events carry no button, so the held button is used with primary, middle, secondary
     * priority; -1 stands for no button.
     */
    private void handleMouse(MouseEvent event, boolean release, boolean motion) {
        if (!inputActive || disposed) return;
        MouseButton button = motion
                ? (event.isPrimaryButtonDown() ? MouseButton.PRIMARY
                    : event.isMiddleButtonDown() ? MouseButton.MIDDLE
                    : event.isSecondaryButtonDown() ? MouseButton.SECONDARY : MouseButton.NONE)
                : event.getButton();
        int code = button == MouseButton.PRIMARY ? 0
                : button == MouseButton.MIDDLE ? 1
                : button == MouseButton.SECONDARY ? 2 : -1;
        if (sendMouse(code, event.getX(), event.getY(), release, motion,
                event.isShiftDown(), event.isAltDown(), event.isControlDown())) {
            event.consume();
        }
    }

    /**
     * Returns false without reporting while the view is scrolled back; pixels are converted to
     * cells and clamped to the grid. The result tells the caller whether the remote side tracks
     * the mouse, which decides whether the event is consumed.
     */
    private boolean sendMouse(int button, double pixelX, double pixelY,
                              boolean release, boolean motion, boolean shift, boolean alt, boolean control) {
        synchronized (terminal) {
            if (terminal.historyOffset() > 0) return false;
            int column = Math.clamp((int) (pixelX / renderer.cellWidth()),
                    0, terminal.columns() - 1);
            int row = Math.clamp((int) (pixelY / renderer.cellHeight()),
                    0, terminal.rows() - 1);
            write(terminal.mouse(button, column, row, release, motion, shift, alt, control));
            return terminal.mouseTracking() != 0;
        }
    }

    public ReadOnlyStringProperty terminalTitleProperty() { return terminalTitle.getReadOnlyProperty(); }

    /**
     * A null handler becomes a no-op, so notifyDisconnected can always run it.
     */
    public void setDisconnectHandler(java.lang.Runnable handler) {
        disconnectHandler = handler == null ? () -> {} : handler;
    }

    /**
     * Runs the handler on the FX thread, skipping it if the view was closed or reconnected since
     * this transport ended.
     */
    private void notifyDisconnected(long version) {
        Platform.runLater(() -> {
            synchronized (terminal) {
                if (disposed || version != connectionVersion) return;
            }
            disconnectHandler.run();
        });
    }

    void requestConsoleFocus() {
        Platform.runLater(() -> {
            if (inputActive && !disposed) canvas.requestFocus();
        });
    }

    /**
     * Deactivating clears the preedit and any drag and repaints the overlay at once, since the
     * timers stop and would not do it.
     */
    void setInputActive(boolean active) {
        inputActive = active && !disposed;
        if (!inputActive) clipboardMenu.hideFor(this);
        if (!inputActive) {
            composition.clear();
            selecting = false;
            overlayDirty = true;
            drawInteractionOverlay();
        }
        if (active) installInputFilters();
        else if (inputScene != null) removeInputFilters(inputScene);
        if (active) requestConsoleFocus();
        updateFocusReporting();
        updateAnimationState();
    }

    /**
     * Does nothing when already installed, so repeated activation adds no duplicate filters. Scene
     * filters see keys before the focused node's handlers, and ownsKeyboard limits them to this
     * pane.
     */
    private void installInputFilters() {
        if (!inputActive || inputScene == null || inputFiltersInstalled) return;
        inputScene.addEventFilter(KeyEvent.KEY_PRESSED, keyPressedFilter);
        inputScene.addEventFilter(KeyEvent.KEY_TYPED, keyTypedFilter);
        inputScene.addEventFilter(KeyEvent.KEY_RELEASED, keyReleasedFilter);
        inputFiltersInstalled = true;
    }

    private void removeInputFilters(Scene scene) {
        scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyPressedFilter);
        scene.removeEventFilter(KeyEvent.KEY_TYPED, keyTypedFilter);
        scene.removeEventFilter(KeyEvent.KEY_RELEASED, keyReleasedFilter);
        suppressKeypadTyped = false;
        inputFiltersInstalled = false;
    }

    /**
     * Order matters: copy and paste shortcuts first, then the input-method preedit, then the
     * keyboard lock, and only then translation into terminal bytes.
     */
    private void handleKeyPressed(KeyEvent event) {
        if (!ownsKeyboard(event)) return;
        composition.newKey();
        suppressKeypadTyped = false;
        // Cmd+C or Ctrl+Shift+C copies only when a selection exists; otherwise the key falls
        // through to normal translation.
        boolean copy = event.getCode() == KeyCode.C
                && (event.isMetaDown() || event.isControlDown() && event.isShiftDown());
        if (copy && !selection.empty()) {
            copySelection();
            suppressKeypadTyped = true;
            event.consume();
            return;
        }
        boolean paste = event.getCode() == KeyCode.V
                && (event.isMetaDown() || event.isControlDown() && event.isShiftDown());
        if (paste) {
            pasteClipboard();
            suppressKeypadTyped = true;
            event.consume();
            return;
        }
        // While a preedit is shown, keys belong to the input method; Escape alone cancels it here.
        if (!composition.composed().isEmpty()) {
            if (event.getCode() == KeyCode.ESCAPE) {
                composition.clear();
                overlayDirty = true;
                requestDraw();
                event.consume();
            }
            return;
        }
        String translated;
        synchronized (terminal) {
            if (terminal.keyboardLocked()) {
                event.consume();
                return;
            }
            translated = TerminalKeyboard.pressed(event,
                    terminal.applicationCursor(), terminal.applicationKeypad(),
                    terminal.backarrowKey(), TerminalKeyLocation.keypad(event));
            // With newline mode on, Enter sends CR LF instead of CR.
            if ("\r".equals(translated) && event.getCode() == KeyCode.ENTER
                    && terminal.newlineMode()) translated += "\n";
        }
        // A translated key jumps back to live output and marks the following KEY_TYPED for
        // suppression.
        if (translated != null) {
            suppressKeypadTyped = true;
            followLiveOutput();
            write(translated);
            event.consume();
        }
    }
    /**
     * Does nothing after close or without a selection.
     */
    private void copySelection() {
        if (disposed || selection.empty()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(selection.text());
        Clipboard.getSystemClipboard().setContent(content);
    }

    private void pasteClipboard() {
        if (!inputActive || disposed) return;
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) pasteText(clipboard.getString());
    }

    /**
     * Ignored while the keyboard is locked; in bracketed paste mode TerminalKeyboard wraps the
     * text accordingly.
     */
    void pasteText(String text) {
        if (text == null) return;
        boolean bracketed;
        synchronized (terminal) {
            if (terminal.keyboardLocked()) return;
            bracketed = terminal.bracketedPaste();
        }
        followLiveOutput();
        write(TerminalKeyboard.paste(text, bracketed));
    }

    /**
     * Returns the view to live output when sending input; a no-op when already at the bottom, so
     * the selection survives.
     */
    private void followLiveOutput() {
        synchronized (terminal) {
            if (terminal.historyOffset() == 0) return;
            terminal.setHistoryOffset(0);
        }
        snapshotVersion++;
        selection.clear();
        selecting = false;
        overlayDirty = true;
        requestDraw();
    }

    /**
     * Handles input-method events only while the canvas owns focus; committed text is sent to the
     * remote side and the rest stays as preedit in the overlay.
     */
    private void handleInputMethod(InputMethodEvent event) {
        if (!inputActive || disposed || inputScene == null
                || inputScene.getFocusOwner() != canvas) return;
        synchronized (terminal) {
            if (terminal.keyboardLocked()) {
                event.consume();
                return;
            }
        }
        followLiveOutput();
        StringBuilder composed = new StringBuilder();
        for (InputMethodTextRun run : event.getComposed()) {
            // Caps the preedit at 1024 chars: with 1000 collected and a run of 50, only 24 more
            // are appended.
            int room = 1024 - composed.length();
            if (room <= 0) break;
            composed.append(run.getText(), 0, Math.min(room, run.getText().length()));
        }
        composition.update(composed.toString(), event.getCommitted(),
                event.getCaretPosition());
        if (!event.getCommitted().isEmpty()) write(event.getCommitted());
        overlayDirty = true;
        requestDraw();
        event.consume();
    }

    /**
     * Sends printable characters not already handled on key press. Ctrl or Meta keys and control
     * characters below 32 or 127 are left to the pressed handler; Alt sends an ESC prefix.
     */
    private void handleKeyTyped(KeyEvent event) {
        if (!ownsKeyboard(event)) return;
        if (suppressKeypadTyped) {
            suppressKeypadTyped = false;
            event.consume();
            return;
        }
        if (event.isControlDown() || event.isMetaDown()) return;
        synchronized (terminal) {
            if (terminal.keyboardLocked()) {
                event.consume();
                return;
            }
        }
        String character = event.getCharacter();
        // Swallowed when TerminalComposition reports that this character should be suppressed.
        if (character != null && composition.suppressTyped(character)) {
            event.consume();
            return;
        }
        if (character == null
                || character.isEmpty()
                || character.equals(KeyEvent.CHAR_UNDEFINED)
                || character.charAt(0) < 32
                || character.charAt(0) == 127)
            return;
        followLiveOutput();
        write(event.isAltDown() ? "\033" + character : character);
        event.consume();
    }

    /**
     * The pane owns a key when focus is on the canvas or nowhere, and the event targets the
     * canvas, this pane, or something that is not a Node.
     */
    private boolean ownsKeyboard(KeyEvent event) {
        if (!inputActive || disposed || inputScene == null) return false;
        Node focused = inputScene.getFocusOwner();
        return (focused == null || focused == canvas)
                && (!(event.getTarget() instanceof Node target) || target == canvas || target == this);
    }

    /**
     * Drawing is always queued through updates, so bursts collapse into one frame.
     */
    private void requestDraw() { updates.request(false); }

    private void draw() { draw(false); }

    /**
     * A full redraw captures and renders synchronously on the FX thread; otherwise the capture
     * runs on the pool and at most one is in flight.
     */
    private void draw(boolean fullRedraw) {
        if (disposed) return;
        // Decided on the FX thread before dispatch, since the pool thread must not read the
        // selection fields.
        boolean lineSnapshot = logicalLineSelection && !selection.empty();
        if (fullRedraw) {
            snapshotVersion++; // async snapshots are obsolete after reset/resize
            render(captureSnapshot(lineSnapshot), true);
            return;
        }
        if (snapshotPending) {
            // A snapshot is already in flight; retry on a later frame.
            requestDraw();
            return;
        }
        // The version captured here is compared again when the result returns.
        snapshotPending = true;
        long version = ++snapshotVersion;
        snapshotReader.execute(() -> {
            final Snapshot snapshot;
            try {
                snapshot = captureSnapshot(lineSnapshot);
            } catch (RuntimeException error) {
                // Never let a transient snapshot failure wedge the pane:
                // the FX thread must still clear the pending marker.
                log.warn("Cannot capture terminal viewport", error);
                Platform.runLater(() -> {
                    snapshotPending = false;
                    if (!disposed) requestDraw();
                });
                return;
            }
            Platform.runLater(() -> {
                snapshotPending = false;
                // The pending flag is cleared even for a stale result, so a later request can
                // start a fresh capture.
                if (!disposed && version == snapshotVersion) {
                    render(snapshot, false);
                }
            });
        });
    }

    /**
     * Reads every field under one lock, so the frame, history counts and selection viewport agree
     * with each other.
     */
    private Snapshot captureSnapshot(boolean capturesSelection) {
        synchronized (terminal) {
            return new Snapshot(terminal.viewportSnapshot(),
                    terminal.columnModeRequested(), terminal.historyRows(),
                    terminal.historyOffset(), terminal.rows(),
                    capturesSelection ? terminal.selectionViewportSnapshot() : null);
        }
    }

    /**
     * Syncs the scroll bar, horizontal scale, PTY size, selection and title to the snapshot, then
     * paints the canvas and, only when needed, the overlay.
     */
    private void render(Snapshot snapshot, boolean fullRedraw) {
        if (disposed) return;
        renderedFrames++;
        diagnostics.rendered();
        TerminalFrame frame = snapshot.frame();
        boolean columnMode = snapshot.columnMode();
        updatingHistoryScrollBar = true;
        try {
            historyScrollBar.setMax(snapshot.historyRows());
            historyScrollBar.setVisibleAmount(snapshot.rows());
            historyScrollBar.setBlockIncrement(Math.max(1, snapshot.rows() - 1));
            // For example, 200 history rows at offset 50 gives value 150.
            historyScrollBar.setValue(snapshot.historyRows() - snapshot.historyOffset());
            historyScrollBar.setDisable(snapshot.historyRows() == 0);
        } finally {
            updatingHistoryScrollBar = false;
        }
        // In column mode the grid is squeezed to fit: 132 columns of 10-pixel cells on a
        // 1000-pixel canvas gives a scale of about 0.758; the scale never exceeds 1.
        double columnScale = columnMode
                ? Math.min(1, canvas.getWidth() / (frame.columns * renderer.naturalCellWidth()))
                : 1;
        if (columnScale != renderer.horizontalScale()) overlayDirty = true;
        // Clamped to a tiny positive value so the scale never reaches zero.
        renderer.setHorizontalScale(Math.max(Double.MIN_NORMAL, columnScale));

        // A change in grid size is passed on to the remote PTY.
        if (visibleFrame == null
                || visibleFrame.columns != frame.columns
                || visibleFrame.rows != frame.rows) {
            updatePtySize();
        }
        // The selection is shifted by the change in viewport top; when moveViewport returns false
        // the drag ends.
        int newTop = snapshot.historyRows() - snapshot.historyOffset();
        TerminalScreen.SelectionViewport selectionViewport = snapshot.selectionViewport();
        boolean selectionMoved = selectionViewport == null
                ? selection.moveViewport(frame, newTop - visibleTop)
                : selection.moveViewport(selectionViewport.frame(), newTop - visibleTop,
                selectionViewport.firstRow(), frame.rows);
        if (!selectionMoved) {
            selecting = false;
            overlayDirty = true;
        }
        if (newTop != visibleTop) overlayDirty = true;
        visibleTop = newTop;
        // The preedit is repainted when the cursor, its line size or the default colors change,
        // because it is drawn at the cursor with those colors.
        if (!composition.composed().isEmpty()
                && (visibleFrame == null || visibleFrame.cursorRow != frame.cursorRow
                || visibleFrame.lineSize(frame.cursorRow) != frame.lineSize(frame.cursorRow)
                || visibleFrame.cursorColumn != frame.cursorColumn
                || visibleFrame.defaultBackground != frame.defaultBackground
                || visibleFrame.defaultForeground != frame.defaultForeground))
            overlayDirty = true;
        visibleFrame = frame;
        // Keeps extending a drag when the viewport scrolls under a still pointer.
        if (selecting && selectionDragged) {
            selection.drag(mouseRow(selectionMouseY),
                    mouseColumn(selectionMouseX, mouseRow(selectionMouseY)));
            overlayDirty = true;
        }
        terminalTitle.set(frame.title);
        updateFocusReporting();

        // renderedBlinkVisible records the phase used, for redrawForTest.
        renderer.draw(frame, blinkVisible, fullRedraw);
        renderedBlinkVisible = blinkVisible;
        if (overlayDirty || fullRedraw) drawInteractionOverlay();
    }

    /**
     * Clamped, so a pointer above or below the canvas maps to the first or last row.
     */
    private int mouseRow(double y) {
        return Math.clamp((int) (y / renderer.cellHeight()), 0, visibleFrame.rows - 1);
    }

    /**
     * Scales the cell width by the frame's per-row scale; before the first frame it is the plain
     * cell width.
     */
    private double rowCellWidth(int row) {
        return renderer.cellWidth() * (visibleFrame == null ? 1 : visibleFrame.lineScale(row));
    }

    /**
     * With 9-pixel cells and a row scale of 2, x = 95 gives column 5; the result is clamped to
     * that row's column count.
     */
    private int mouseColumn(double x, int row) {
        return Math.clamp((int) (x / rowCellWidth(row)), 0, visibleFrame.lineColumns(row) - 1);
    }

    /**
     * Returns null outside the grid or to the right of a row's last column; otherwise the link
     * stored in the cell.
     */
    private String hyperlinkAt(double x, double y) {
        if (visibleFrame == null || x < 0 || y < 0
                || x >= visibleFrame.columns * renderer.cellWidth()
                || y >= visibleFrame.rows * renderer.cellHeight()) return null;
        int row = mouseRow(y);
        if (x >= visibleFrame.lineColumns(row) * rowCellWidth(row)) return null;
        int column = mouseColumn(x, row);
        return visibleFrame.cell(row, column).hyperlink();
    }

    /**
     * Opens the link off the FX thread on the common pool; a failure is only counted in
     * diagnostics.
     */
    private void openHyperlink(String link) {
        CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().browse(java.net.URI.create(link));
            } catch (Exception error) {
                diagnostics.failed();
            }
        });
    }

    /**
     * False before the first frame; otherwise true when Shift is held, the remote side is not
     * tracking, or the view is scrolled back.
     */
    private boolean localMouse(MouseEvent event) {
        if (visibleFrame == null) return false;
        synchronized (terminal) {
            return event.isShiftDown() || terminal.mouseTracking() == 0
                    || terminal.historyOffset() > 0;
        }
    }

    /**
     * Clears and repaints the whole overlay; each row's selected cells are merged into runs, each
     * filled with a single rectangle.
     */
    private void drawInteractionOverlay() {
        overlayDirty = false;
        GraphicsContext graphics = interactionOverlay.getGraphicsContext2D();
        graphics.clearRect(0, 0, interactionOverlay.getWidth(), interactionOverlay.getHeight());
        if (visibleFrame == null) return;
        graphics.setFill(Color.rgb(70, 120, 230, 0.40));
        if (!selection.empty()) {
            for (int row = 0; row < visibleFrame.rows; row++) {
                int column = 0;
                while (column < visibleFrame.columns) {
                    if (!selection.contains(row, column)) {
                        column++;
                        continue;
                    }
                    int start = column++;
                    while (column < visibleFrame.columns && selection.contains(row, column)) column++;
                    graphics.fillRect(start * rowCellWidth(row), row * renderer.cellHeight(),
                            (column - start) * rowCellWidth(row), renderer.cellHeight());
                }
            }
        }
        // The preedit covers the cursor row from the cursor to the right edge with the default
        // background, clipped to that strip, underlined, with a caret line.
        if (!composition.composed().isEmpty() && inputActive && visibleFrame.cursorVisible) {
            double x = visibleFrame.cursorColumn * rowCellWidth(visibleFrame.cursorRow);
            double y = visibleFrame.cursorRow * renderer.cellHeight();
            int background = visibleFrame.defaultBackground;
            // Colors are packed as 0xRRGGBB and unpacked into their three channels.
            graphics.setFill(Color.rgb(background >> 16 & 255, background >> 8 & 255, background & 255));
            graphics.fillRect(x, y, canvas.getWidth() - x, renderer.cellHeight());
            graphics.save();
            graphics.beginPath();
            graphics.rect(x, y, canvas.getWidth() - x, renderer.cellHeight());
            graphics.clip();
            int foreground = visibleFrame.defaultForeground;
            graphics.setFill(Color.rgb(foreground >> 16 & 255, foreground >> 8 & 255, foreground & 255));
            graphics.setFont(terminalFont());
            // Uses the column-mode scale times the cursor row's scale, so the preedit matches the
            // cell widths.
            double scale = renderer.horizontalScale() * visibleFrame.lineScale(visibleFrame.cursorRow);
            if (scale != 1) {
                graphics.save();
                graphics.translate(x, y);
                graphics.scale(scale, 1);
                graphics.fillText(composition.composed(), 0, renderer.baseline());
                graphics.restore();
            } else graphics.fillText(composition.composed(), x, y + renderer.baseline());
            graphics.setStroke(graphics.getFill());
            graphics.strokeLine(x, y + renderer.cellHeight() - 2, canvas.getWidth(), y + renderer.cellHeight() - 2);
            double caret = x + composition.columnOffset(composition.caret()) * rowCellWidth(visibleFrame.cursorRow);
            graphics.strokeLine(caret, y, caret, y + renderer.cellHeight());
            graphics.restore();
        }
    }

    /**
     * Tries the preferred families for the OS in order, matching installed names
     * case-insensitively and returning the installed spelling; falls back to the logical
     * Monospaced family.
     */
    static String preferredTerminalFontFamily(String osName, List<String> installed) {
        List<String> preferred = osName.startsWith("Windows")
                ? List.of("Cascadia Mono", "Consolas")
                : osName.startsWith("Mac")
                ? List.of("SF Mono", "Menlo")
                : osName.startsWith("Linux")
                ? List.of("JetBrains Mono", "DejaVu Sans Mono")
                : List.of();
        for (String family : preferred) {
            for (String available : installed) {
                if (family.equalsIgnoreCase(available)) return available;
            }
        }
        return "Monospaced";
    }

    private Font terminalFont() {
        return Font.font(TERMINAL_FONT_FAMILY, fontSize);
    }

    /**
     * Out-of-range or unchanged sizes are ignored; a new renderer changes the cell size, so a
     * resize is queued.
     */
    public void setFontSize(int fontSize) {
        if (fontSize < 6 || fontSize > 48 || this.fontSize == fontSize) return;
        this.fontSize = fontSize;
        renderer = new TerminalRenderer(canvas, terminalFont());
        updates.request(true);
        requestDraw();
    }

    /**
     * Only the first call has effect: under the lock it marks the view closed and bumps the
     * connection version so transport callbacks stop, then closes workers outside the lock and
     * detaches listeners on the FX thread.
     */
    public void close() {
        updates.close();
        TerminalTransport old;
        TerminalWriter oldWriter;
        TerminalResize oldResize;
        synchronized (terminal) {
            if (disposed) return;
            disposed = true;
            connectionVersion++;
            terminal.closeHistory();
            old = transport;
            transport = null;
            oldWriter = testWriter;
            testWriter = null;
            shellChannel = null;
            oldResize = ptyResize;
            ptyResize = null;
        }
        if (oldResize != null) oldResize.close();
        if (old != null) old.closeAsync();
        if (oldWriter != null) oldWriter.close();
        java.lang.Runnable cleanup = () -> {
            setInputActive(false);
            frameTimer.stop();
            blinkTimer.stop();
            observeWindow(null);
            if (inputScene != null) {
                inputScene.focusOwnerProperty().removeListener(focusOwnerListener);
                inputScene.windowProperty().removeListener(windowListener);
            }
            TerminalSurface.retire(canvas);
            TerminalSurface.retire(interactionOverlay);
        };
        // Runs the FX cleanup directly when already on that thread, otherwise posts it.
        if (Platform.isFxApplicationThread()) cleanup.run();
        else Platform.runLater(cleanup);
    }

    /**
     * Writes the message into the terminal as a line, using a default text for null, then asks for
     * a draw.
     */
    public void showError(String message) {
        synchronized (terminal) {
            terminal.accept("SSH channel error: "
                    + (message == null ? "unknown error" : message) + "\r\n");
        }
        draw();
    }

    /**
     * Immutable capture handed from the snapshot thread to the FX thread; selectionViewport is
     * null unless a line selection was requested.
     */
    private record Snapshot(TerminalFrame frame, boolean columnMode, int historyRows,
                            int historyOffset, int rows, TerminalScreen.SelectionViewport selectionViewport) {}

    /**
     * Copy and paste menu shared by all views, acting on whichever view opened it last.
     */
    private static final class ClipboardMenu extends ContextMenu {
        private final MenuItem copy = new MenuItem(ResourceBundleHolder.tr("Menu.copy"),
                Icons.of(MaterialDesignC.CONTENT_COPY));
        private final MenuItem paste = new MenuItem(ResourceBundleHolder.tr("Menu.paste"),
                Icons.of(MaterialDesignC.CONTENT_PASTE));
        /**
         * Weak, so the shared static menu never keeps a closed view reachable.
         */
        private WeakReference<SshView> context;

        private ClipboardMenu() {
            setAutoHide(true);
            // A click that auto-hides the menu still reaches the node under it.
            setConsumeAutoHidingEvents(false);
            focusedProperty().addListener((obs, oldV, newV) -> {
                if (!newV) hide();
            });
            getItems().addAll(copy, paste);
            copy.setOnAction(event -> {
                SshView owner = context == null ? null : context.get();
                if (owner != null) owner.copySelection();
            });
            paste.setOnAction(event -> {
                SshView owner = context == null ? null : context.get();
                if (owner != null) owner.pasteClipboard();
            });
            setOnHidden(event -> context = null);
        }

        /**
         * Copy is enabled only with a selection; paste needs an unlocked keyboard, text on the
         * clipboard, and an open transport or a test writer.
         */
        private void showFor(SshView owner, double x, double y) {
            hide();
            context = new WeakReference<>(owner);
            copy.setDisable(owner.selection.empty());
            synchronized (owner.terminal) {
                paste.setDisable(owner.terminal.keyboardLocked()
                    || !Clipboard.getSystemClipboard().hasString()
                    || (owner.testWriter == null && (owner.transport == null
                    || owner.transport.isClosed())));
            }
            show(owner.canvas, x, y);
        }

        /**
         * Hides the menu only when it was opened for this view.
         */
        private void hideFor(SshView owner) {
            if (context != null && context.get() == owner) hide();
        }
    }
}
