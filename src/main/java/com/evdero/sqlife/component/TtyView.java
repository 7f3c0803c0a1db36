/*
 * Hosts an interactive terminal for a database command-line client inside a JavaFX pane. A
 * background thread chooses and starts a ClientSession from the connection settings. The session's
 * output goes into a TerminalScreen, and its input comes from scene-level key filters,
 * input-method events and clipboard actions. Output and input only set the dirty flag. An
 * AnimationTimer polls that flag at most about thirty times a second, and draw copies a frame on a
 * pool thread before painting the canvas, overlay and history bar on the FX thread. The
 * TerminalScreen object is the lock for all terminal state, and the status flags change only on
 * the FX thread.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.xterm.ClientSession;
import com.evdero.sqlife.xterm.LocalClientConfig;
import com.evdero.sqlife.xterm.LocalClientSession;
import com.evdero.sqlife.xterm.TerminalComposition;
import com.evdero.sqlife.xterm.TerminalFrame;
import com.evdero.sqlife.xterm.TerminalKeyboard;
import com.evdero.sqlife.xterm.TerminalRenderer;
import com.evdero.sqlife.xterm.TerminalScreen;
import com.evdero.sqlife.xterm.TerminalSelection;
import com.evdero.sqlife.xterm.TerminalSurface;
import com.evdero.sqlife.xterm.UnsupportedLocalTerminalException;
import com.evdero.sqlife.xterm.oracle.OracleSqlPlusConfig;
import com.evdero.sqlife.xterm.oracle.SqlPlusSession;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/** JavaFX component that renders a local client terminal. */
public final class TtyView extends BorderPane {
    /**
     * Shared by every view: two daemon threads copy frames and close history under the terminal
     * lock, so the FX thread never waits on that lock for a full snapshot. Being daemons, they do
     * not keep the JVM alive.
     */
    private static final ExecutorService SNAPSHOTS = Executors.newFixedThreadPool(2, Thread.ofPlatform().daemon()
            .name("tty-snapshot-", 0).factory());

    private final Canvas canvas = new Canvas(840, 480);
    /**
     * Sits above canvas and holds only the selection highlight and the input-method preview; it is
     * mouse transparent so clicks reach canvas.
     */
    private final Canvas overlay = new Canvas(840, 480);
    private final ScrollBar history = new ScrollBar();
    private final Font font = terminalFont();
    private final TerminalRenderer renderer = new TerminalRenderer(canvas, font);
    /**
     * Starts at 100 by 30 until the first layout resizes it. Text the screen emits on its own is
     * passed to write and from there to the session. This object is also the monitor that every
     * synchronized block here uses.
     */
    private final TerminalScreen terminal = new TerminalScreen(100, 30, this::write);
    private final TerminalSelection selection = new TerminalSelection();
    private final TerminalComposition composition = new TerminalComposition();
    /**
     * Starts true so the first timer tick paints a frame.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(true);
    private final Label workingDirectory = pathLabel();
    private final Label status = new Label(ResourceBundleHolder.tr("Tty.starting"));
    private final ContextMenu menu = new ContextMenu();
    /**
     * Volatile because it is set on the start thread and read on the FX thread and the session's
     * callback threads.
     */
    private volatile ClientSession session;
    private Runnable onNormalExit;
    /**
     * Volatile because the snapshot pool and receive read it outside the FX thread; once true it
     * never resets.
     */
    private volatile boolean disposed;
    private boolean active = true;
    private boolean failed;
    private boolean processExited;
    /**
     * Touched only on the FX thread; it keeps at most one snapshot in flight at a time.
     */
    private boolean snapshotPending;
    /**
     * Set while draw moves the scroll bar, so the value listener does not treat that as a user
     * scroll.
     */
    private boolean updatingHistory;
    /**
     * Set when a key press already sent a sequence, so the matching KEY_TYPED event is dropped;
     * cleared on the next press or release.
     */
    private boolean suppressTyped;
    private boolean connected;
    private String failureKey;
    /**
     * Null until the first snapshot is painted; the mouse handlers do nothing before then.
     */
    private TerminalFrame visibleFrame;
    /**
     * Index of the first shown row counted from the top of history; draw uses its change to shift
     * the selection.
     */
    private int visibleTop;
    private Scene inputScene;
    private long lastFrame;
    private long lastBlink;
    private boolean blink = true;

    public TtyView() {
        setMinSize(0, 0);
        setPrefSize(840, 540);
        status.setVisible(true);
        status.managedProperty().bind(status.visibleProperty());
        workingDirectory.setMinWidth(0);
        HBox.setHgrow(workingDirectory, Priority.ALWAYS);
        setTop(new HBox(8, workingDirectory, status));
        // Canvas and overlay fill the width left of the scroll bar's preferred width, for example
        // 856 minus 16 gives 840. The terminal is resized only when the size really changed, so
        // ordinary layout passes do not send resizes to the client.
        Pane surface = new Pane(canvas, overlay, history) {
            @Override protected void layoutChildren() {
                double scrollbar = history.prefWidth(-1);
                double width = Math.max(1, getWidth() - scrollbar);
                double height = Math.max(1, getHeight());
                if (canvas.getWidth() != width || canvas.getHeight() != height) {
                    canvas.setWidth(width);
                    canvas.setHeight(height);
                    overlay.setWidth(width);
                    overlay.setHeight(height);
                    resizeTerminal();
                }
                history.resizeRelocate(width, 0, scrollbar, height);
            }
        };
        surface.setMinSize(0, 0);
        surface.setPrefSize(840, 480);
        canvas.setManaged(false);
        overlay.setManaged(false);
        overlay.setMouseTransparent(true);
        history.setManaged(false);
        history.setOrientation(Orientation.VERTICAL);
        history.setFocusTraversable(false);
        // The bar's value is the top visible row, so the offset is historyRows minus value. With
        // 200 history rows, a value of 150 shows 50 rows back, and a value of 200 shows the live
        // screen.
        history.valueProperty().addListener((source, oldValue, newValue) -> {
            if (updatingHistory || disposed) return;
            synchronized (terminal) {
                terminal.setHistoryOffset(terminal.historyRows() - newValue.intValue());
            }
            selection.clear();
            dirty.set(true);
        });
        setCenter(surface);
        canvas.setFocusTraversable(true);
        // Pressing focuses canvas, which ownsInput requires before any key is handled; the click
        // count goes to selection.start.
        canvas.setOnMousePressed(event -> {
            canvas.requestFocus();
            menu.hide();
            if (visibleFrame != null && event.getButton() == MouseButton.PRIMARY) {
                selection.start(visibleFrame, mouseRow(event.getY()), mouseColumn(event.getX(), event.getY()),
                        event.getClickCount());
                dirty.set(true);
            }
            event.consume();
        });
        canvas.setOnMouseDragged(event -> {
            if (visibleFrame != null && event.isPrimaryButtonDown()) {
                selection.drag(mouseRow(event.getY()), mouseColumn(event.getX(), event.getY()));
                dirty.set(true);
            }
            event.consume();
        });
        canvas.setOnMouseReleased(event -> {
            if (visibleFrame != null && event.getButton() == MouseButton.PRIMARY) {
                selection.finish(mouseRow(event.getY()), mouseColumn(event.getX(), event.getY()));
                dirty.set(true);
            }
            event.consume();
        });
        // Each wheel event moves three rows whatever its size; a positive deltaY goes further back
        // into history.
        canvas.setOnScroll(event -> {
            synchronized (terminal) {
                terminal.setHistoryOffset(terminal.historyOffset() + (event.getDeltaY() > 0 ? 3 : -3));
            }
            selection.clear();
            dirty.set(true);
            event.consume();
        });
        MenuItem copy = new MenuItem(ResourceBundleHolder.tr("Menu.copy"));
        MenuItem paste = new MenuItem(ResourceBundleHolder.tr("Menu.paste"));
        copy.setOnAction(event -> copySelection());
        paste.setOnAction(event -> pasteClipboard());
        menu.getItems().addAll(copy, paste);
        // Both items are enabled or disabled from the current state each time the menu opens.
        canvas.setOnContextMenuRequested(event -> {
            copy.setDisable(selection.empty());
            paste.setDisable(session == null || !session.isReady());
            menu.show(canvas, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        // Composed runs are joined for the on-screen preview, while committed text is sent to the
        // client at once.
        canvas.setOnInputMethodTextChanged(event -> {
            if (!ownsInput()) return;
            StringBuilder text = new StringBuilder();
            event.getComposed().forEach(run -> text.append(run.getText()));
            composition.update(text.toString(), event.getCommitted(), event.getCaretPosition());
            if (!event.getCommitted().isEmpty()) userWrite(event.getCommitted());
            dirty.set(true);
            event.consume();
        });
        // Places the input-method candidate window under the cursor cell, shifted by the
        // composition's column offset. For example, cursor column 10 plus offset 2 with cellWidth
        // 11 gives x = 132, and cursor row 4 with cellHeight 22 gives y = 110 before conversion to
        // screen coordinates.
        canvas.setInputMethodRequests(new InputMethodRequests() {
            @Override public Point2D getTextLocation(int offset) {
                if (visibleFrame == null) return canvas.localToScreen(0, 0);
                return canvas.localToScreen((visibleFrame.cursorColumn + composition.columnOffset(offset))
                                * renderer.cellWidth(), (visibleFrame.cursorRow + 1) * renderer.cellHeight());
            }
            @Override public int getLocationOffset(int x, int y) {
                return composition.caret();
            }
            @Override public void cancelLatestCommittedText() {
                composition.clear();
                dirty.set(true);
            }
            @Override public String getSelectedText() {
                return selection.text();
            }
        });
        // The key filters are moved to whichever scene this view joins.
        sceneProperty().addListener((source, old, current) -> attachInput(current));
        // The timer runs from construction on, but handle skips every tick while the view has no
        // scene or is inactive.
        timer.start();
    }

    /**
     * Config resolution and session start run on a virtual thread, and every UI change is posted
     * back with Platform.runLater. Only the first session to arrive is installed; any later one is
     * closed.
     */
    public void start(DbCfg dbCfg) {
        Thread.ofVirtual().name("local-client-start").start(() -> {
            try {
                // Forwards the exit code to clientExited on the FX thread.
                java.util.function.Consumer<Integer> exited = code -> Platform.runLater(() -> clientExited(code));
                String dbType = dbCfg.getDbType();
                // A missing type takes the IllegalArgumentException path, so its translated
                // message is shown as it stands.
                if (dbType == null) {
                    throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.unsupportedClient"));
                }
                java.nio.file.Path workingDirectory;
                java.nio.file.Path executable;
                ClientSession local;
                // Type "01" uses SqlPlusSession; "02", "03", "04" and "06" use LocalClientSession.
                // Both get the same output, connected, failure and exit callbacks.
                switch (dbType) {
                    case "01" -> {
                        OracleSqlPlusConfig config = OracleSqlPlusConfig.from(dbCfg);
                        workingDirectory = config.workingDirectory();
                        executable = config.executable();
                        local = new SqlPlusSession(config, dbCfg.getDbPwd(), TtyView.this::receive,
                                () -> updateStatus("Tty.connected"), TtyView.this::fail, exited);
                    }
                    case "02", "03", "04", "06" -> {
                        LocalClientConfig config = LocalClientConfig.from(dbCfg);
                        workingDirectory = config.workingDirectory();
                        executable = config.executable();
                        local = new LocalClientSession(config, dbCfg.getDbPwd(), TtyView.this::receive,
                                () -> updateStatus("Tty.connected"), TtyView.this::fail, exited);
                    }
                    default -> throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.unsupportedClient"));
                }
                // Shows the path, and names the executable in the starting message unless a
                // connect, failure or exit status has already arrived.
                Platform.runLater(() -> {
                    if (disposed) return;
                    this.workingDirectory.setText(workingDirectory.toString());
                    if (!failed && !connected && !processExited) {
                        status.setText(ResourceBundleHolder.tr("Tty.starting") + " (" + executable.getFileName() + ")");
                    }
                });
                // The disposed check and the session install share the lock that close uses to set
                // disposed. Either close sees this session and closes it, or this code sees
                // disposed and closes local itself.
                synchronized (terminal) {
                    if (disposed) {
                        local.close();
                        return;
                    }
                    if (session != null) {
                        local.close();
                        return;
                    }
                    session = local;
                    local.start();
                }
                // The resize sends the current grid size to the new session.
                Platform.runLater(() -> {
                    if (!disposed) {
                        resizeTerminal();
                        focusTerminal();
                    }
                });
            } catch (Exception | LinkageError ex) {
                Platform.runLater(() -> {
                    if (disposed) return;
                    failed = true;
                    // An IllegalArgumentException shows its own message; any other failure shows
                    // the translated key.
                    failureKey = ex instanceof UnsupportedLocalTerminalException
                            ? "Tty.unsupportedWindowsVersion" : "Tty.startFailed";
                    status.setText(ex instanceof IllegalArgumentException
                            ? ex.getMessage() : ResourceBundleHolder.tr(failureKey));
                    status.setVisible(true);
                });
            }
        });
    }

    /**
     * The callback runs on the FX thread, and only for exit code 0 when clientExited counts the
     * exit as normal.
     */
    public void setOnNormalExit(Runnable onNormalExit) {
        this.onNormalExit = onNormalExit;
    }

    /**
     * Runs on the FX thread and acts once per view because of processExited. The && binds tighter
     * than ||. A failure keyed Tty.ioFailed, after connecting, with code 0, is replaced by the
     * exit message and runs onNormalExit. A Tty.startFailed failure keeps its text.
     */
    void clientExited(int code) {
        if (disposed || processExited) return;
        processExited = true;
        // An I/O failure after a connected session ends with code 0 still counts as a normal exit.
        if (!failed || code == 0 && connected && "Tty.ioFailed".equals(failureKey)) {
            failed = false;
            status.setText(ResourceBundleHolder.tr("Tty.exited").formatted(code));
            status.setVisible(true);
            if (code == 0 && onNormalExit != null) onNormalExit.run();
        }
    }

    /**
     * While inactive the timer stops painting and key handling stops; on reactivation a redraw is
     * forced and focus is requested again.
     */
    public void setInputActive(boolean active) {
        this.active = active;
        if (!active) {
            menu.hide();
            composition.clear();
        } else {
            dirty.set(true);
            focusTerminal();
        }
    }

    public void focusTerminal() {
        if (active && !disposed) canvas.requestFocus();
    }

    /**
     * connected is recorded even when the text is suppressed, so clientExited can still treat a
     * later I/O failure with code 0 as normal. On success the label is hidden.
     */
    void updateStatus(String key) {
        Platform.runLater(() -> {
            if ("Tty.connected".equals(key)) connected = true;
            if (disposed || failed || processExited) return;
            status.setText(ResourceBundleHolder.tr(key));
            status.setVisible(false);
            dirty.set(true);
        });
    }

    /**
     * Tty.ioFailed is ignored after the process exited, and it cannot replace an earlier,
     * different failure. For example, Tty.startFailed followed by Tty.ioFailed keeps
     * Tty.startFailed; any other key replaces what is there.
     */
    void fail(String key) {
        Platform.runLater(() -> {
            if (disposed || processExited && "Tty.ioFailed".equals(key)) return;
            if (failureKey != null && !"Tty.ioFailed".equals(failureKey) && "Tty.ioFailed".equals(key)) return;
            failed = true;
            failureKey = key;
            status.setText(ResourceBundleHolder.tr(key));
            status.setVisible(true);
        });
    }

    /**
     * Called from session threads; it only feeds the screen and marks dirty, and the timer does
     * the painting.
     */
    private void receive(String text) {
        synchronized (terminal) {
            if (!disposed) terminal.acceptUnicode(text);
        }
        dirty.set(true);
    }

    /**
     * Reads the volatile field once, so output sent before a session exists is dropped.
     */
    private void write(String text) {
        ClientSession current = session;
        if (current != null) current.send(text);
    }

    /**
     * Any user input jumps back to the live screen and drops the selection before sending.
     */
    private void userWrite(String text) {
        synchronized (terminal) {
            terminal.setHistoryOffset(0);
        }
        selection.clear();
        write(text);
        dirty.set(true);
    }

    /**
     * The filters sit on the whole scene, so keys count only while canvas holds focus; other
     * controls in the scene keep their keys.
     */
    private boolean ownsInput() {
        return active && !disposed && inputScene != null && inputScene.getFocusOwner() == canvas;
    }

    /**
     * Filters leave the old scene before being added to the new one. Passing null, as close does,
     * only removes them.
     */
    private void attachInput(Scene scene) {
        if (inputScene != null) {
            inputScene.removeEventFilter(KeyEvent.KEY_PRESSED, pressed);
            inputScene.removeEventFilter(KeyEvent.KEY_TYPED, typed);
            inputScene.removeEventFilter(KeyEvent.KEY_RELEASED, released);
        }
        inputScene = scene;
        if (inputScene != null && !disposed) {
            inputScene.addEventFilter(KeyEvent.KEY_PRESSED, pressed);
            inputScene.addEventFilter(KeyEvent.KEY_TYPED, typed);
            inputScene.addEventFilter(KeyEvent.KEY_RELEASED, released);
        }
    }

    /**
     * Kept in fields because removeEventFilter needs the same handler instances that were added.
     */
    private final javafx.event.EventHandler<KeyEvent> pressed = this::keyPressed;
    private final javafx.event.EventHandler<KeyEvent> typed = this::keyTyped;
    private final javafx.event.EventHandler<KeyEvent> released = event -> {
        if (ownsInput()) {
            suppressTyped = false;
            event.consume();
        }
    };

    /**
     * The command chord is Meta, or Ctrl with Shift, so a plain Ctrl+C still reaches the client as
     * a control key. Other keys go to TerminalKeyboard, with the terminal's cursor, keypad and
     * backarrow modes read under the lock. The event is always consumed while this view owns
     * input.
     */
    private void keyPressed(KeyEvent event) {
        if (!ownsInput()) return;
        composition.newKey();
        suppressTyped = false;
        boolean command = event.isMetaDown() || event.isControlDown() && event.isShiftDown();
        if (command && event.getCode() == KeyCode.C) {
            copySelection();
        } else if (command && event.getCode() == KeyCode.V) {
            pasteClipboard();
        } else {
            String sequence;
            synchronized (terminal) {
                sequence = TerminalKeyboard.pressed(event, terminal.applicationCursor(),
                        terminal.applicationKeypad(), terminal.backarrowKey());
            }
            if (sequence != null) {
                suppressTyped = true;
                userWrite(sequence);
            }
        }
        event.consume();
    }

    /**
     * Text is dropped if the press already sent a sequence, Ctrl or Meta is held, the composition
     * claims it, or it is empty or holds a control character. With Alt held, an ESC prefix is
     * added, so Alt+x sends ESC then x.
     */
    private void keyTyped(KeyEvent event) {
        if (!ownsInput()) return;
        String text = event.getCharacter();
        if (!suppressTyped && !event.isControlDown() && !event.isMetaDown()
                && !composition.suppressTyped(text) && !text.isEmpty()
                && text.codePoints().noneMatch(Character::isISOControl)) {
            userWrite(event.isAltDown() ? "\u001B" + text : text);
        }
        event.consume();
    }

    private void copySelection() {
        if (selection.empty()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(selection.text());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * getString gives null when the clipboard holds no text; bracketed-paste mode is read under
     * the lock before wrapping.
     */
    private void pasteClipboard() {
        String text = Clipboard.getSystemClipboard().getString();
        if (text == null) return;
        String pasted;
        synchronized (terminal) {
            pasted = TerminalKeyboard.paste(text, terminal.bracketedPaste());
        }
        userWrite(pasted);
    }

    /**
     * The grid comes from the natural cell width and the cell height, clamped to 1..1000 columns
     * and 1..500 rows. For example, 840 by 480 with cells 11 by 22 gives 76 columns and 21 rows.
     * The local screen is resized first, then the session.
     */
    private void resizeTerminal() {
        int columns = Math.max(1, Math.min(1000, (int) Math.floor(canvas.getWidth() / renderer.naturalCellWidth())));
        int rows = Math.max(1, Math.min(500, (int) Math.floor(canvas.getHeight() / renderer.cellHeight())));
        synchronized (terminal) {
            terminal.resizeViewport(columns, rows);
        }
        selection.clear();
        dirty.set(true);
        ClientSession current = session;
        if (current != null) current.resize(columns, rows);
    }

    /**
     * If a snapshot is still in flight, dirty is set again so the next tick retries and the change
     * is not lost.
     */
    private void draw() {
        if (snapshotPending) {
            dirty.set(true);
            return;
        }
        snapshotPending = true;
        SNAPSHOTS.execute(() -> {
            Snapshot snapshot;
            synchronized (terminal) {
                // The pending flag is cleared through runLater because only the FX thread touches
                // it.
                if (disposed) {
                    Platform.runLater(() -> snapshotPending = false);
                    return;
                }
                snapshot = new Snapshot(terminal.viewportSnapshot(), terminal.historyRows(), terminal.historyOffset());
            }
            Platform.runLater(() -> {
                snapshotPending = false;
                if (disposed) return;
                // The selection moves by the change in top so it stays on the same text. If top
                // goes from 100 to 103 as output scrolls, it moves by 3.
                int top = snapshot.historyRows - snapshot.historyOffset;
                selection.moveViewport(snapshot.frame, top - visibleTop);
                visibleTop = top;
                visibleFrame = snapshot.frame;
                renderer.draw(visibleFrame, blink, false);
                // The guard keeps these setValue calls from reaching the listener as a user
                // scroll, and finally resets it even if a setter throws.
                updatingHistory = true;
                try {
                    history.setMax(snapshot.historyRows);
                    history.setVisibleAmount(visibleFrame.rows);
                    history.setValue(top);
                    history.setDisable(snapshot.historyRows == 0);
                } finally {
                    updatingHistory = false;
                }
                drawOverlay();
            });
        });
    }

    /**
     * Clears the overlay each time, then fills every selected cell, widened by lineScale for
     * scaled lines. A non-empty composition is painted from the cursor to the right edge, in white
     * on black.
     */
    private void drawOverlay() {
        GraphicsContext context = overlay.getGraphicsContext2D();
        context.clearRect(0, 0, overlay.getWidth(), overlay.getHeight());
        context.setFill(Color.rgb(70, 120, 230, 0.40));
        for (int row = 0; row < visibleFrame.rows; row++) {
            for (int column = 0; column < visibleFrame.lineColumns(row); column++) {
                if (selection.contains(row, column)) {
                    context.fillRect(column * renderer.cellWidth() * visibleFrame.lineScale(row),
                            row * renderer.cellHeight(), renderer.cellWidth() * visibleFrame.lineScale(row), renderer.cellHeight());
                }
            }
        }
        if (!composition.composed().isEmpty()) {
            double x = visibleFrame.cursorColumn * renderer.cellWidth();
            double y = visibleFrame.cursorRow * renderer.cellHeight();
            context.setFill(Color.BLACK);
            context.fillRect(x, y, overlay.getWidth() - x, renderer.cellHeight());
            context.setFill(Color.WHITE);
            context.setFont(font);
            context.fillText(composition.composed(), x, y + renderer.baseline());
        }
    }

    /**
     * Clamped so a press or drag outside the canvas maps to the nearest edge row; callers have
     * already checked that visibleFrame is set.
     */
    private int mouseRow(double y) {
        return Math.clamp((int) (y / renderer.cellHeight()), 0, visibleFrame.rows - 1);
    }

    /**
     * Divides by the row's own scale, so with cellWidth 10, scale 2 and x = 45 the column is 2,
     * then clamped to that line's columns.
     */
    private int mouseColumn(double x, double y) {
        int row = mouseRow(y);
        return Math.clamp((int) (x / (renderer.cellWidth() * visibleFrame.lineScale(row))),
                0, visibleFrame.lineColumns(row) - 1);
    }

    /**
     * The tooltip is bound to the text, so a cut-off path can still be read in full.
     */
    private static Label pathLabel() {
        Label label = new Label();
        label.setMaxWidth(Double.MAX_VALUE);
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(label.textProperty());
        label.setTooltip(tooltip);
        return label;
    }

    /**
     * Takes the first installed family from a per-OS list, falls back to Monospaced, and always
     * uses size 18.
     */
    private static Font terminalFont() {
        String os = System.getProperty("os.name");
        List<String> candidates = os.startsWith("Windows") ? List.of("Cascadia Mono", "Consolas")
                : os.startsWith("Mac") ? List.of("SF Mono", "Menlo") : List.of("JetBrains Mono", "DejaVu Sans Mono");
        String family = candidates.stream().filter(Font.getFamilies()::contains).findFirst().orElse("Monospaced");
        return Font.font(family, 18);
    }

    /**
     * Blink flips every half second and forces a redraw. Frames are at least about 33 ms apart.
     * Because getAndSet runs only after the time check, changes inside that gap stay dirty until
     * the next allowed frame.
     */
    private final AnimationTimer timer = new AnimationTimer() {
        @Override public void handle(long now) {
            if (!active || disposed || getScene() == null) return;
            if (now - lastBlink > 500_000_000L) { blink = !blink; lastBlink = now; dirty.set(true); }
            if (now - lastFrame >= 33_333_333L && dirty.getAndSet(false)) {
                lastFrame = now;
                draw();
            }
        }
    };

    /** Stops polling, detaches input, closes the client session and retires the drawing surfaces. */
    public boolean close() {
        // disposed is set under the terminal lock so start and the snapshot pool see it before
        // they touch the session or terminal. A second call returns true without repeating the
        // shutdown.
        synchronized (terminal) {
            if (disposed) return true;
            disposed = true;
        }
        timer.stop();
        menu.hide();
        attachInput(null);
        composition.clear();
        selection.clear();
        ClientSession current = session;
        if (current != null) current.close();
        // History is closed on the snapshot pool, so it waits for the lock there and not on the FX
        // thread.
        SNAPSHOTS.execute(() -> {
            synchronized (terminal) {
                terminal.closeHistory();
            }
        });
        TerminalSurface.retire(canvas);
        TerminalSurface.retire(overlay);
        return true;
    }

    /**
     * The frame and both history counts are captured under one lock, so top and the scroll bar
     * match the painted frame.
     */
    private record Snapshot(TerminalFrame frame, int historyRows, int historyOffset) {
    }
}
