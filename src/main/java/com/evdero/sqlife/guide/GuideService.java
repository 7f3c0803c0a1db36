/*
 * Keeps component providers registered under context ids, allows at most one running
 * GuideExecutor, and batches guide activations that fire when a provider's condition turns from
 * false to true. signalCondition checks the condition once for each matching script and remembers
 * the last result per context, script and condition. On a rising edge it calls offer, which merges
 * activations into a pending batch that a single scheduler thread flushes 300 ms later. A flush
 * holds the batch back while a guide runs, and the terminal-state callback in start schedules a
 * new flush when that guide ends.
 */
package com.evdero.sqlife.guide;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class GuideService {
  /**
   * Providers keyed by context id; several contexts may serve the same component id.
   */
  private final Map<String, GuideComponentProvider> providers = new ConcurrentHashMap<>();
  private final AtomicReference<GuideExecutor> activeExecutor = new AtomicReference<>();
  private final Consumer<GuideActivationBatch> activationConsumer;
  /**
   * Last seen result per context, script and condition, used to detect a false-to-true edge; a
   * missing entry counts as false, so the first TRUE result for a key fires an offer.
   */
  private final Map<String, Boolean> conditionStates = new ConcurrentHashMap<>();
  /**
   * A single daemon thread runs the delayed flushes, so flushes never overlap and the thread does
   * not keep the JVM alive.
   */
  private final ScheduledExecutorService activationScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> { Thread thread = new Thread(runnable, "sqlife-guide-activation"); thread.setDaemon(true); return thread; });
  /**
   * Guards pendingActivations and activationFlush, which are read and replaced by callers, the
   * scheduler thread and executor callbacks.
   */
  private final Object activationLock = new Object();
  private GuideActivationBatch pendingActivations;
  private ScheduledFuture<?> activationFlush;

  public GuideService() { this(batch -> {}); }
  public GuideService(Consumer<GuideActivationBatch> activationConsumer) { this.activationConsumer = activationConsumer == null ? batch -> {} : activationConsumer; }

  public GuideRegistration registerProvider(String contextId, GuideComponentProvider provider) {
    if (contextId == null || contextId.isBlank()) throw new IllegalArgumentException("contextId is required");
    if (provider == null) throw new IllegalArgumentException("provider is required");
    providers.put(contextId, provider);
    // The returned registration removes the entry only while it still maps to this provider, so it
    // cannot remove a newer provider registered later under the same context id.
    return new GuideRegistration(() -> providers.remove(contextId, provider));
  }

  public Optional<GuideComponentProvider> provider(String contextId) {
    return Optional.ofNullable(providers.get(contextId));
  }

  public Optional<ProviderContext> providerFor(String componentId) {
    return providerContexts(componentId).stream().findFirst();
  }

  /**
   * Results are sorted by context id, so providerFor picks the lowest one; for contexts b and a on
   * the same component it returns a.
   */
  public List<ProviderContext> providerContexts(String componentId) {
    return providers.entrySet().stream()
        .filter(entry -> entry.getValue().componentId().equals(componentId))
        .map(entry -> new ProviderContext(entry.getKey(), entry.getValue()))
        .sorted(Comparator.comparing(ProviderContext::contextId))
        .toList();
  }

  /**
   * Debounces activations: arrivals merge into one pending batch, and a flush is scheduled only
   * when none is pending, 300 ms after the first arrival. Null or empty batches are ignored.
   */
  public void offer(GuideActivationBatch batch) {
    if (batch == null || batch.activations().isEmpty()) return;
    synchronized (activationLock) {
      if (pendingActivations == null) pendingActivations = new GuideActivationBatch();
      batch.activations().forEach(pendingActivations::add);
      if (activationFlush == null || activationFlush.isDone()) activationFlush = activationScheduler.schedule(this::flushActivations, 300, TimeUnit.MILLISECONDS);
    }
  }

  private void flushActivations() {
    GuideActivationBatch batch;
    synchronized (activationLock) {
      // While a guide is running, pending activations are kept and the flush retries every 300 ms;
      // with nothing pending the flush simply clears itself.
      if (activeExecutor.get() != null || pendingActivations == null || pendingActivations.activations().isEmpty()) {
        activationFlush = null;
        if (activeExecutor.get() != null && pendingActivations != null) activationFlush = activationScheduler.schedule(this::flushActivations, 300, TimeUnit.MILLISECONDS);
        return;
      }
      batch = pendingActivations;
      pendingActivations = null;
      activationFlush = null;
    }
    // The consumer runs outside the lock, so other threads calling offer are not blocked while it
    // runs.
    activationConsumer.accept(batch);
  }

  /**
   * Ignores the signal when no provider is registered for contextId or when the catalog or
   * condition name is null; only scripts for that provider's component whose automatic offer names
   * this condition are checked.
   */
  public void signalCondition(String contextId, GuideCatalog catalog, String conditionName) {
    ProviderContext context = providers.entrySet().stream()
        .filter(entry -> entry.getKey().equals(contextId))
        .findFirst()
        .map(entry -> new ProviderContext(entry.getKey(), entry.getValue()))
        .orElse(null);
    if (context == null || catalog == null || conditionName == null) return;
    List<GuideScript> candidates = catalog.scripts().stream()
        .filter(script -> script.component().equals(context.provider().componentId()))
        .filter(script -> script.automaticOffer() != null && conditionName.equals(script.automaticOffer().condition()))
        .toList();
    if (candidates.isEmpty()) return;
    // One run context serves all checks and is cleaned up once every check has finished, whether
    // any of them failed or not.
    GuideRunContext runContext = new GuideRunContext("activation-check", contextId, GuideExecutionMode.NORMAL, context.provider());
    CompletableFuture.allOf(candidates.stream().map(script -> context.provider().check(conditionName, runContext).whenComplete((result, error) -> {
      // An exception or null result counts as false, which resets the stored state so that a later
      // TRUE can fire again.
      boolean enabled = error == null && result != null && result.state() == GuideConditionState.TRUE;
      // NUL separators keep keys distinct where names contain the same characters, such as context
      // a with script b-c versus context a-b with script c.
      String stateKey = contextId + "\0" + script.id() + "\0" + conditionName;
      boolean previous = conditionStates.getOrDefault(stateKey, false);
      conditionStates.put(stateKey, enabled);
      // Only a false-to-true edge offers the script; repeated TRUE results do nothing until a
      // result other than TRUE is seen.
      if (enabled && !previous) {
        GuideActivationBatch batch = new GuideActivationBatch(); batch.add(new GuideActivation(script, contextId, context.provider())); offer(batch);
      }
    }).thenApply(result -> (Void) null).toCompletableFuture()).toArray(CompletableFuture[]::new)).whenComplete((value, error) -> runContext.cleanup());
  }

  /**
   * Builds the executor first and then claims the single active slot; if another guide already
   * holds it, empty is returned and the new executor is never started.
   */
  public Optional<GuideExecutor> start(GuideActivation activation, GuideExecutionMode mode, Consumer<GuideRunState> stateConsumer, BiConsumer<Integer, GuideStepState> stepConsumer) {
    GuideExecutor executor = new GuideExecutor(activation.script(), activation.componentContextId(), mode, activation.provider(), state -> {
      // On any terminal state the slot is released, and if activations were held back a flush is
      // scheduled so they are delivered now that no guide is running.
      if (state == GuideRunState.COMPLETED || state == GuideRunState.CANCELLED || state == GuideRunState.INTERRUPTED || state == GuideRunState.FAILED) {
        activeExecutor.compareAndSet(activeExecutor.get(), null);
        synchronized (activationLock) { if (pendingActivations != null && (activationFlush == null || activationFlush.isDone())) activationFlush = activationScheduler.schedule(this::flushActivations, 300, TimeUnit.MILLISECONDS); }
      }
      // The caller's state consumer is notified after the service's own bookkeeping.
      if (stateConsumer != null) stateConsumer.accept(state);
    }, stepConsumer);
    if (!activeExecutor.compareAndSet(null, executor)) return Optional.empty();
    executor.start();
    return Optional.of(executor);
  }

  public Optional<GuideExecutor> activeExecutor() { return Optional.ofNullable(activeExecutor.get()); }

  /** Runtime provider registration active for one component context. */
  public record ProviderContext(String contextId, GuideComponentProvider provider) {
    public String componentId() { return provider.componentId(); }
  }
}
