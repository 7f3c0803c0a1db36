package com.evdero.control;

import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts the matches of a search in the background. {@link #result()} gives the count once it is
 * known; {@link #completion()} completes with it; {@link #close()} stops the count.
 */
public class SearchCount implements AutoCloseable {

  /** The count, empty while it runs or when it was closed before finishing. */
  public record Result(OptionalLong count) {
  }

  /**
   * Daemon threads, so a running count never keeps the JVM alive; the cached pool reuses idle
   * threads.
   */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "code-area-search-count");
    thread.setDaemon(true);
    return thread;
  });

  private final CompletableFuture<Result> completion;
  /**
   * Volatile so that a close on another thread is seen by the counting loop.
   */
  private volatile boolean closed;

  SearchCount(CharSequence text, Pattern pattern, SearchQuery query, int from, int to) {
    completion = CompletableFuture.supplyAsync(() -> {
      Matcher matcher = SearchCursor.matcher(text, pattern, from, to);
      long count = 0;
      // The flag is checked between finds, so close stops the count at the next match, not inside
      // a single long find.
      while (!closed && matcher.find()) {
        if (query.accepts(text, matcher)) {
          count++;
        }
      }
      // A count cut short by close reports empty rather than a partial number.
      return new Result(closed ? OptionalLong.empty() : OptionalLong.of(count));
    }, EXECUTOR);
  }

  public CompletableFuture<Result> completion() {
    return completion;
  }

  public Result result() {
    // This never blocks, because join runs only once the count is done. An exceptional completion
    // also gives an empty result.
    return completion.isDone() && !completion.isCompletedExceptionally()
        ? completion.join() : new Result(OptionalLong.empty());
  }

  @Override
  public void close() {
    closed = true;
  }
}
