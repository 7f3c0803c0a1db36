/*
 * Runs a guide script step by step as a state machine and reports run-state changes and per-step
 * states to optional listeners. start either runs the steps automatically with a one-second pause
 * between them or, in debug mode, waits for advanceDebug to run one step at a time. Each step is
 * an asynchronous chain: an optional skip condition, a pre-check, then the behavior. The behavior
 * either goes to the component provider or is performed on the JavaFX thread against a resolved
 * target node. Interruption, failure, cancellation and completion each move the run to a terminal
 * state and run the context's registered cleanup actions, which stop timers, close alerts and
 * remove highlights.
 */
package com.evdero.sqlife.guide;

import com.evdero.common.ResourceBundleHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Executes a guide through the common finite state machine.
 */
public final class GuideExecutor {

    /**
     * Signals that a step stopped the run; it is the failure carried by the future that interrupt
     * returns.
     */
    public static final class GuideInterruptedException extends RuntimeException {

        public GuideInterruptedException(String messageKey, String detail) {
            // The message is the key alone when detail is null, otherwise both joined, so
            // "Guide.TargetUnavailable" with "button" gives "Guide.TargetUnavailable: button".
            super(messageKey + (detail == null ? "" : ": " + detail));
        }
    }

    private final GuideScript script;
    private final GuideRunContext context;
    private final GuideExecutionMode mode;
    /**
     * One entry per script step, in script order; markStep and processStep keep it matching what
     * the step listener was told.
     */
    private final List<GuideStepState> stepStates;
    private final Consumer<GuideRunState> stateListener;
    private final BiConsumer<Integer, GuideStepState> stepListener;
    /**
     * Set while a debug step is in flight so repeated advanceDebug calls cannot start the same
     * step twice; cleared in that step's completion callback.
     */
    private final AtomicBoolean advancementLocked = new AtomicBoolean();
    /**
     * Volatile so state() can read it without taking the executor lock.
     */
    private volatile GuideRunState state = GuideRunState.PREPARING;
    /**
     * Index of the next step to run; it equals the number of steps once every step has been
     * skipped or completed.
     */
    private int currentStep;
    /**
     * The node carrying the highlight style class, and below it its tooltip; both are changed by
     * code posted to the JavaFX thread.
     */
    private Node currentTarget;
    private Tooltip currentTip;

    public GuideExecutor(GuideScript script, String componentContextId, GuideExecutionMode mode,
                         GuideComponentProvider provider, Consumer<GuideRunState> stateListener,
                         BiConsumer<Integer, GuideStepState> stepListener) {
        this.script = Objects.requireNonNull(script);
        this.mode = Objects.requireNonNull(mode);
        this.context = new GuideRunContext(script.id(), componentContextId, mode, provider);
        this.stepStates = new ArrayList<>();
        // Seeds one PENDING entry per step so indexes match script.steps().
        script.steps().forEach(step -> stepStates.add(GuideStepState.PENDING));
        // Null listeners are replaced by no-op ones so later code can call them without checks.
        this.stateListener = stateListener == null ? state -> { } : stateListener;
        this.stepListener = stepListener == null ? (index, stepState) -> { } : stepListener;
    }

    /**
     * Only a call made in PREPARING has effect. In debug mode nothing runs yet; otherwise the
     * first step starts on the calling thread and later steps are chained by processNext.
     */
    public synchronized void start() {
        if (state != GuideRunState.PREPARING) {
            return;
        }
        if (mode == GuideExecutionMode.DEBUG) {
            transition(GuideRunState.WAITING_FOR_STEP);
        } else {
            transition(GuideRunState.RUNNING);
            processNext(false);
        }
    }

    /**
     * Runs just the current step, and only in debug mode while waiting for a step, with steps left
     * and no step in flight. If it finishes without error and the run is still RUNNING, the run
     * completes after the last step or goes back to waiting. An error moves it to FAILED unless
     * interrupt already made it terminal.
     */
    public synchronized void advanceDebug() {
        if (mode != GuideExecutionMode.DEBUG || state != GuideRunState.WAITING_FOR_STEP
                || currentStep >= script.steps().size()
                || !advancementLocked.compareAndSet(false, true)) {
            return;
        }
        transition(GuideRunState.RUNNING);
        processStep(currentStep, true).whenComplete((ignored, error) -> {
            synchronized (this) {
                advancementLocked.set(false);
                if (error != null) {
                    fail(error);
                } else if (state == GuideRunState.RUNNING) {
                    if (currentStep >= script.steps().size()) {
                        complete();
                    } else {
                        transition(GuideRunState.WAITING_FOR_STEP);
                    }
                }
            }
        });
    }

    /**
     * Has no effect once the run is terminal; otherwise marks it cancelled and runs cleanup, and
     * pending step callbacks then find a non-RUNNING state and stop.
     */
    public synchronized void cancel() {
        if (isTerminal(state)) {
            return;
        }
        transition(GuideRunState.CANCELLED);
        context.cleanup();
    }

    public GuideRunState state() {
        return state;
    }

    /**
     * Returns an unmodifiable snapshot, so callers see the states as of this call and cannot
     * change the executor's list.
     */
    public List<GuideStepState> stepStates() {
        return List.copyOf(stepStates);
    }

    public GuideRunContext context() {
        return context;
    }

    /**
     * Runs the current step and, in automatic mode, schedules the next one. With three steps the
     * order is step 0, a one-second pause, step 1, a pause, step 2, then completion with no pause
     * after the last step.
     */
    private void processNext(boolean singleStep) {
        if (currentStep >= script.steps().size()) {
            complete();
            return;
        }
        processStep(currentStep, singleStep).whenComplete((ignored, error) -> {
            synchronized (this) {
                if (error != null) {
                    fail(error);
                    return;
                }
                // A cancel or interrupt during the step leaves the run terminal, so nothing
                // further is scheduled.
                if (state != GuideRunState.RUNNING) {
                    return;
                }
                if (singleStep) {
                    if (currentStep >= script.steps().size()) {
                        complete();
                    } else {
                        transition(GuideRunState.WAITING_FOR_STEP);
                    }
                } else if (currentStep >= script.steps().size()) {
                    complete();
                } else {
                    // The delayed task runs on another thread and re-takes the lock, re-checking
                    // RUNNING so a cancel during the pause stops the chain.
                    CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS)
                            .execute(() -> {
                                synchronized (GuideExecutor.this) {
                                    if (state == GuideRunState.RUNNING) {
                                        processNext(false);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Drives one step through its stages and returns a future that completes normally when the
     * step is skipped or completed, and exceptionally when it is interrupted or a stage fails.
     * currentStep advances only on those two normal outcomes.
     */
    private CompletionStage<Void> processStep(int index, boolean singleStep) {
        GuideScript.Step step = script.steps().get(index);
        stepStates.set(index, GuideStepState.RUNNING);
        stepListener.accept(index, GuideStepState.RUNNING);

        // Without a skip condition the step is treated as not skipped.
        return (step.skipIf() == null ? CompletableFuture.completedFuture(GuideCheckResult.falseResult())
                : check(step.skipIf()))
                .thenCompose(skipResult -> {
                    if (skipResult.state() == GuideConditionState.TRUE) {
                        markStep(index, GuideStepState.SKIPPED);
                        currentStep++;
                        return CompletableFuture.completedFuture(null);
                    }
                    // A skip condition that is neither TRUE nor FALSE cannot decide the step, so
                    // the run is interrupted instead.
                    if (skipResult.state() != GuideConditionState.FALSE) {
                        return interrupt("Guide.ConditionUnavailable", conditionDetail(step.skipIf(), skipResult));
                    }
                    return check(step.preCheck()).thenCompose(preCheck -> {
                        // A missing pre-check counts as TRUE through check(null); any other
                        // non-TRUE result interrupts with the condition's own keys or the result's
                        // defaults.
                        if (preCheck.state() != GuideConditionState.TRUE) {
                            return interrupt(failureTitle(step.preCheck(), preCheck),
                                    failureMessage(step.preCheck(), preCheck));
                        }
                        // The step is executed before it is marked completed.
                        return executeStep(step).thenCompose(result -> {
                            if (!result.success()) {
                                return interrupt(result.messageKey(), result.detail());
                            }
                            markStep(index, GuideStepState.COMPLETED);
                            currentStep++;
                            return CompletableFuture.completedFuture(null);
                        });
                    });
                })
                .toCompletableFuture();
    }

    /**
     * A missing condition passes. Provider checks are bounded by the script's default timeout, and
     * a timeout completes the chain exceptionally, which ends the run as FAILED.
     */
    private CompletionStage<GuideCheckResult> check(GuideScript.Condition condition) {
        if (condition == null) {
            return CompletableFuture.completedFuture(GuideCheckResult.trueResult());
        }
        return withTimeout(context.provider().check(condition.name(), context));
    }

    /**
     * A step without a behavior completes at once. Component actions are delegated to the provider
     * under the timeout; other actions resolve their target first and fail with
     * Guide.TargetUnavailable and the selector when a declared target is not found.
     */
    private CompletionStage<GuideActionResult> executeStep(GuideScript.Step step) {
        GuideScript.Behavior behavior = step.behavior();
        if (behavior == null) {
            return CompletableFuture.completedFuture(GuideActionResult.completed());
        }
        // Component actions go to the provider off the FX thread; only the target highlight is
        // posted to the FX thread here, before the provider call.
        if ("component".equals(behavior.action())) {
            if (step.target() != null) {
                Optional<Node> target = context.provider().resolveTarget(
                        step.target().scope(), step.target().selector(), context);
                if (target.isEmpty()) {
                    return CompletableFuture.completedFuture(GuideActionResult.failure(
                            "Guide.TargetUnavailable", step.target().selector()));
                }
                Platform.runLater(() -> presentTarget(target.get(), step.tipKey()));
            }
            // A null behavior name throws here, inside the step's future chain, so the chain fails
            // and the run ends as FAILED.
            return withTimeout(context.provider().execute(
                    Objects.requireNonNull(behavior.name(), "component behavior name"),
                    behavior.arguments(),
                    context));
        }
        Optional<Node> target = step.target() == null ? Optional.empty()
                : context.provider().resolveTarget(step.target().scope(), step.target().selector(), context);
        if (step.target() != null && target.isEmpty()) {
            return CompletableFuture.completedFuture(GuideActionResult.failure(
                    "Guide.TargetUnavailable", step.target().selector()));
        }

        return executeGeneric(behavior, target, step.tipKey());
    }

    /**
     * Performs the action on the JavaFX thread and returns a future completed there, either
     * directly or, for wait and type, by a timeline. A runtime exception becomes a
     * Guide.ExecutionFailed result instead of escaping the FX callback. Unlike provider calls,
     * this future is not wrapped in withTimeout.
     */
    private CompletionStage<GuideActionResult> executeGeneric(GuideScript.Behavior behavior,
                                                              Optional<Node> target,
                                                              String tipKey) {
        CompletableFuture<GuideActionResult> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // The target is highlighted before the action runs, so a confirmation or wait
                // alert can take its window as owner.
                target.ifPresent(node -> presentTarget(node, tipKey));
                switch (behavior.action()) {
                    case "explain" -> result.complete(GuideActionResult.completed());
                    case "wait" -> waitWithMessage(behavior, result);
                    case "confirm" -> {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                                ResourceBundleHolder.tr(behavior.messageKey(), "Continue with this guide step?"),
                                ButtonType.OK, ButtonType.CANCEL);
                        initOwner(alert);
                        alert.setTitle(ResourceBundleHolder.tr(behavior.titleKey(), "Guide confirmation"));
                        alert.setHeaderText(null);
                        // showAndWait blocks in a nested event loop until the user answers;
                        // closing the dialog without a button counts as CANCEL, which fails the
                        // step with Guide.Common.Cancel.
                        ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
                        result.complete(choice == ButtonType.OK
                                ? GuideActionResult.completed()
                                : GuideActionResult.failure("Guide.Common.Cancel", "user declined"));
                    }
                    case "message" -> result.complete(GuideActionResult.completed());
                    case "click" -> {
                        // Fires the button's action as if clicked; a target that is not a Button
                        // fails the step.
                        if (target.orElse(null) instanceof Button button) {
                            button.fire();
                            result.complete(GuideActionResult.completed());
                        } else {
                            result.complete(GuideActionResult.failure("Guide.TargetUnavailable", "button"));
                        }
                    }
                    case "type" -> {
                        if (target.orElse(null) instanceof TextInputControl input) {
                            // With the "require-empty" write policy, non-blank existing text fails
                            // the step instead of being overwritten; the return leaves the posted
                            // task once the result is completed.
                            if ("require-empty".equals(script.defaults().writePolicy())
                                    && !input.getText().isBlank()) {
                                result.complete(GuideActionResult.failure(
                                        "Guide.Common.PrecheckTitle", "input is not empty"));
                                return;
                            }
                            typeText(input, String.valueOf(behavior.value()), result);
                        } else {
                            result.complete(GuideActionResult.failure("Guide.TargetUnavailable", "text input"));
                        }
                    }
                    case "select" -> {
                        if (target.orElse(null) instanceof ComboBox<?> combo) {
                            @SuppressWarnings("unchecked")
                            ComboBox<Object> typed = (ComboBox<Object>) combo;
                            // The value is set as the script holds it; the cast only lets an
                            // Object be passed to the combo box.
                            typed.setValue(behavior.value());
                            result.complete(GuideActionResult.completed());
                        } else {
                            result.complete(GuideActionResult.failure("Guide.TargetUnavailable", "combo box"));
                        }
                    }
                    case "set" -> {
                        // A spinner without a value factory is treated the same as a missing
                        // target.
                        if (target.orElse(null) instanceof Spinner<?> spinner
                                && spinner.getValueFactory() != null) {
                            @SuppressWarnings("unchecked")
                            SpinnerValueFactory<Object> factory =
                                    (SpinnerValueFactory<Object>) spinner.getValueFactory();
                            factory.setValue(behavior.value());
                            result.complete(GuideActionResult.completed());
                        } else {
                            result.complete(GuideActionResult.failure("Guide.TargetUnavailable", "spinner"));
                        }
                    }
                    // Unknown actions fail the step with the action name as detail.
                    default -> result.complete(GuideActionResult.failure(
                            "Guide.UnsupportedAction", behavior.action()));
                }
            } catch (RuntimeException e) {
                result.complete(GuideActionResult.failure("Guide.ExecutionFailed", e.getMessage()));
            }
        });
        return result;
    }

    /**
     * Shows an optional, non-blocking information alert and completes the result after the parsed
     * delay, closing the alert at that moment. The registered cleanup stops the timeline and
     * closes the alert if the run ends first.
     */
    private void waitWithMessage(GuideScript.Behavior behavior,
                                 CompletableFuture<GuideActionResult> result) {
        long millis = waitMillis(behavior.value());
        // The alert appears only when a message key is given; a title key alone shows nothing.
        Alert alert = behavior.messageKey() == null ? null
                : new Alert(Alert.AlertType.INFORMATION,
                        ResourceBundleHolder.tr(behavior.messageKey(), "Prepare the environment for this guide."));
        if (alert != null) {
            initOwner(alert);
            alert.setTitle(behavior.titleKey() == null ? "Guide preparation"
                    : ResourceBundleHolder.tr(behavior.titleKey(), "Guide preparation"));
            alert.setHeaderText(null);
            alert.show();
        }
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(millis), event -> {
            if (alert != null) {
                alert.close();
            }
            result.complete(GuideActionResult.completed());
        }));
        context.addCleanup(() -> {
            timeline.stop();
            if (alert != null) {
                alert.close();
            }
        });
        timeline.play();
    }

    /**
     * Parses a wait duration into milliseconds. Null or unparsable text gives 1000; "250ms" gives
     * 250, "1.5s" gives 1500, a bare "40" means 40 milliseconds, and results are at least 1, so
     * "0" or "-5" gives 1.
     */
    private static long waitMillis(Object value) {
        if (value == null) {
            return 1_000L;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        try {
            // The "ms" suffix must be tested before "s", because "250ms" also ends with "s".
            if (text.endsWith("ms")) {
                return Math.max(1L, Long.parseLong(text.substring(0, text.length() - 2)));
            }
            if (text.endsWith("s")) {
                return Math.max(1L, Math.round(Double.parseDouble(
                        text.substring(0, text.length() - 1)) * 1_000));
            }
            return Math.max(1L, Long.parseLong(text));
        } catch (NumberFormatException ignored) {
            return 1_000L;
        }
    }

    /**
     * Runs on the JavaFX thread. Moves the highlight to the new node and focuses it. For a
     * non-blank tip key it also shows a tooltip that does not auto-hide, using the key itself as
     * fallback text.
     */
    private void presentTarget(Node target, String tipKey) {
        clearCurrentTarget();
        target.getStyleClass().add("sqlife-guide-target");
        target.requestFocus();
        currentTarget = target;
        if (tipKey != null && !tipKey.isBlank()) {
            Tooltip tooltip = new Tooltip(ResourceBundleHolder.tr(tipKey, tipKey));
            tooltip.setAutoHide(false);
            tooltip.setWrapText(true);
            tooltip.setMaxWidth(360);
            // Converts the target's bottom-left corner to screen coordinates, and the tooltip
            // appears 8 pixels below it; the result is null when the node is not in a showing
            // window, and then no tooltip is shown.
            var bounds = target.localToScreen(0, target.getBoundsInLocal().getHeight());
            if (bounds != null) {
                tooltip.show(target, bounds.getX(), bounds.getY() + 8);
                currentTip = tooltip;
            }
        }
        // A cleanup action is added on every call; running it more than once does no harm, because
        // clearCurrentTarget does nothing once both fields are null.
        context.addCleanup(this::clearCurrentTarget);
    }

    /**
     * The null checks let this run both before each new highlight and from cleanup without double
     * work.
     */
    private void clearCurrentTarget() {
        if (currentTip != null) {
            currentTip.hide();
            currentTip = null;
        }
        if (currentTarget != null) {
            currentTarget.getStyleClass().remove("sqlife-guide-target");
            currentTarget = null;
        }
    }

    /**
     * Simulates typing by replacing the whole text with ever longer prefixes. The delay per
     * character is 1000 divided by the typing speed, at least 20 ms: speed 10 gives 100 ms, so
     * "abc" shows "", "a", "ab", "abc" at 0, 100, 200 and 300 ms. Speed 100 would give 10 ms and
     * is raised to 20.
     */
    private void typeText(TextInputControl input, String text,
                          CompletableFuture<GuideActionResult> result) {
        long keyDelay = Math.max(20, Math.round(1_000.0 / script.defaults().typing().speed()));
        Timeline timeline = new Timeline();
        // The loop runs to text.length inclusive so the last frame holds the full text, while the
        // first frame clears the field.
        for (int i = 0; i <= text.length(); i++) {
            final int length = i;
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(keyDelay * i), event -> {
                input.setText(text.substring(0, length));
                input.positionCaret(length);
            }));
        }
        // The result completes only after the last frame, so the next step waits for typing to
        // finish.
        timeline.setOnFinished(event -> result.complete(GuideActionResult.completed()));
        context.addCleanup(timeline::stop);
        timeline.play();
    }

    /**
     * Bounds a stage by the script's default timeout; on expiry the future completes exceptionally
     * with a TimeoutException.
     */
    private <T> CompletionStage<T> withTimeout(CompletionStage<T> stage) {
        return stage.toCompletableFuture().orTimeout(script.defaults().timeout().toMillis(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Under the lock, moves a non-terminal run to INTERRUPTED, records the message key and detail
     * in the context values and runs cleanup. It always returns a failed future so the step chain
     * stops. The completion callbacks then call fail, which does nothing because the state is
     * already terminal, so INTERRUPTED stays in place.
     */
    private CompletionStage<Void> interrupt(String messageKey, String detail) {
        synchronized (this) {
            if (!isTerminal(state)) {
                transition(GuideRunState.INTERRUPTED);
                context.values().put("interrupt.messageKey", messageKey);
                context.values().put("interrupt.detail", detail);
                context.cleanup();
            }
        }
        return CompletableFuture.failedFuture(new GuideInterruptedException(messageKey, detail));
    }

    private void markStep(int index, GuideStepState stepState) {
        stepStates.set(index, stepState);
        stepListener.accept(index, stepState);
    }

    /**
     * Callers hold the executor lock. Nothing happens after a terminal state, so a run cancelled
     * during its last step stays cancelled.
     */
    private void complete() {
        if (isTerminal(state)) {
            return;
        }
        transition(GuideRunState.COMPLETED);
        context.cleanup();
        showFinalMessage();
    }

    /**
     * Posted to the JavaFX thread and shown without blocking. Cleanup has already cleared the
     * highlighted target, so the owner normally comes from the first showing window.
     */
    private void showFinalMessage() {
        GuideScript.FinalMessage message = script.finalMessage();
        if (message == null || message.messageKey() == null) {
            return;
        }
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                    ResourceBundleHolder.tr(message.messageKey(), "The guide configuration is complete."));
            initOwner(alert);
            alert.setTitle(message.titleKey() == null ? "Guide complete"
                    : ResourceBundleHolder.tr(message.titleKey(), "Guide complete"));
            alert.setHeaderText(null);
            alert.show();
        });
    }

    /**
     * Uses the highlighted target's window as owner when there is one, otherwise the first showing
     * window; with neither, the alert stays unowned.
     */
    private void initOwner(Alert alert) {
        Window owner = currentTarget != null && currentTarget.getScene() != null
                ? currentTarget.getScene().getWindow()
                : Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null);
        if (owner != null) {
            alert.initOwner(owner);
        }
    }

    /**
     * Records the error message under failure.detail, or an empty string for a null error, and
     * runs cleanup. It is ignored after any terminal state, so an interrupt keeps its own state
     * and keys.
     */
    private void fail(Throwable error) {
        if (isTerminal(state)) {
            return;
        }
        transition(GuideRunState.FAILED);
        context.values().put("failure.detail", error == null ? "" : error.getMessage());
        context.cleanup();
    }

    /**
     * Listeners are called synchronously on the thread making the transition, which may be the
     * JavaFX thread, a provider thread or a timer thread.
     */
    private void transition(GuideRunState nextState) {
        state = nextState;
        stateListener.accept(nextState);
    }

    /**
     * The four listed states end the run; cancel, complete, fail and interrupt all do nothing once
     * one of them is reached.
     */
    private static boolean isTerminal(GuideRunState state) {
        return state == GuideRunState.COMPLETED || state == GuideRunState.CANCELLED
                || state == GuideRunState.INTERRUPTED || state == GuideRunState.FAILED;
    }

    /**
     * Keys supplied by the script take precedence over the check result's defaults; failureMessage
     * follows the same rule.
     */
    private static String failureTitle(GuideScript.Condition condition, GuideCheckResult result) {
        return condition != null && condition.failureTitleKey() != null
                ? condition.failureTitleKey() : result.defaultTitleKey();
    }

    private static String failureMessage(GuideScript.Condition condition, GuideCheckResult result) {
        return condition != null && condition.failureMessageKey() != null
                ? condition.failureMessageKey() : result.defaultMessageKey();
    }

    /**
     * Prefers the result's default message key, then the condition name, then an empty string.
     */
    private static String conditionDetail(GuideScript.Condition condition, GuideCheckResult result) {
        return result.defaultMessageKey() == null
                ? (condition == null ? "" : condition.name()) : result.defaultMessageKey();
    }
}
