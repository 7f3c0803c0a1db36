package com.evdero.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Custom Logback appender that creates GitHub issues for ERROR level logs
 * Features:
 * - Async processing to avoid blocking application threads
 * - Exception deduplication using stack trace hashing
 * - Skips RuntimeException/SQLException and their derivatives
 */
public class GitHubIssueAppender extends AppenderBase<ILoggingEvent> {

    private String githubToken;
    private String githubOwner;
    private String githubRepo;
    private String apiBase = "https://api.github.com";
    private boolean persistOnly = true;
    private int maxRetries = 3;
    private int networkTimeoutSeconds = 10;

    private volatile GitHubClient gitHubClient;
    private ExecutorService executor;
    private final Map<String, Long> deduplicationCache = new ConcurrentHashMap<>();
    private static final long DEDUPLICATION_TTL_MS = TimeUnit.HOURS.toMillis(1); // 1 hour

    private final Map<String, Boolean> exceptionTypeCache = new ConcurrentHashMap<>();

    @Override
    public void start() {
        // Create executor with daemon threads so they don't block JVM shutdown
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "GitHubIssueAppender");
            t.setDaemon(true);
            return t;
        });

        // We'll create the GitHubClient lazily when first needed
        super.start();
    }

    /**
     * Only process ERROR level logs
     */
    @Override
    protected void append(ILoggingEvent event) {
        // Levels above ERROR pass as well; anything below is dropped before any work is queued.
        if (!event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            return;
        }

        // Process it asynchronously to avoid blocking the logging thread
        executor.submit(() -> processEvent(event));
    }

    /**
     * Process the log event asynchronously
     */
    private void processEvent(ILoggingEvent event) {
        try {
            // Both gates must pass: persistOnly must be false and the system property
            // "sqlife.submit-errors" must be exactly "true" (case-insensitive); a missing property
            // parses as false, so the default configuration never submits.
            boolean submitErrors = Boolean.parseBoolean(System.getProperty("sqlife.submit-errors"));
            // Skip if persist only mode is enabled
            if (persistOnly || !submitErrors) {
                return;
            }

            // Skip exceptions we don't want to report
            if (event.getThrowableProxy() != null &&
                shouldSkipException(event.getThrowableProxy().getClassName())) {
                return;
            }

            // Get or create the GitHub client
            GitHubClient client = getOrCreateGitHubClient();

            if (client != null && shouldCreateIssue(event)) {
                // Create the GitHub issue
                client.createIssue(formatIssueTitle(event), formatIssueBody(event));
            }
        } catch (Exception e) {
            // Failures go to Logback's status system rather than a logger, so reporting errors
            // cannot recurse back into this appender.
            addError("Error processing log event", e);
        }
    }

    /**
     * Check if the exception is one we should skip reporting to GitHub
     * Uses caching to improve performance
     */
    private boolean shouldSkipException(String className) {
        // computeIfAbsent caches the verdict per class name, so Class.forName runs at most once
        // per name; a class that becomes loadable later keeps its first verdict.
        return exceptionTypeCache.computeIfAbsent(className, this::checkExceptionType);
    }

    /**
     * Check if an exception class is one we should not report to GitHub
     * RuntimeException and SQLException and any of their derivatives are not reported
     */
    private boolean checkExceptionType(String className) {
        try {
            // Class.forName uses this class's loader, so exceptions defined in a loader it cannot
            // see fall through to the name-based check below.
            Class<?> clazz = Class.forName(className);

            // Check if it's assignable to RuntimeException
            // This will catch RuntimeException and its subclasses like NullPointerException, etc.
            if (RuntimeException.class.isAssignableFrom(clazz)) {
                return true;
            }
            // Check if it's assignable to SQLException
            // This will catch SQLException and any derivative like SQLTimeoutException, BatchUpdateException, etc.
            if (SQLException.class.isAssignableFrom(clazz)) {
                return true;
            }
            return false;
        } catch (ClassNotFoundException e) {
            // If we can't determine the class type, check based on package and class name
            if ("java.lang.RuntimeException".equals(className) ||
                "java.sql.SQLException".equals(className)) {
                return true;
            }
            // Special check for SQL exceptions which might have different package structures
            if (className.startsWith("java.sql.")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Get or create the GitHub client (lazy initialization)
     */
    private GitHubClient getOrCreateGitHubClient() {
        // Double-checked locking; the volatile field makes the constructed client visible to other
        // threads once assigned.
        if (gitHubClient == null) {
            synchronized (this) {
                if (gitHubClient == null) {
                    // Get the GitHub token from environment variable if not set in logback.xml
                    String token = githubToken;
                    // A token set in logback.xml wins; the GITHUB_TOKEN environment variable is
                    // read only when the configured token is null or empty.
                    if (token == null || token.isEmpty()) {
                        token = System.getenv("GITHUB_TOKEN");
                    }

                    // Debug logging
                    addInfo("GitHubIssueAppender configuration:");
                    // Only whether the token is present is logged, never its value.
                    addInfo("  githubToken: " + (token != null && !token.isEmpty() ? "[SET]" : "[NOT SET]"));
                    addInfo("  githubOwner: " + (githubOwner != null ? githubOwner : "[NOT SET]"));
                    addInfo("  githubRepo: " + (githubRepo != null ? githubRepo : "[NOT SET]"));
                    addInfo("  maxRetries: " + maxRetries);
                    addInfo("  networkTimeoutSeconds: " + networkTimeoutSeconds);
                    addInfo("  persistOnly: " + persistOnly);

                    // When any of token, owner or repo is missing, the field stays null and this
                    // whole block runs again on the next call, repeating the info and warning
                    // lines each time.
                    if (token != null && !token.isEmpty() &&
                        githubOwner != null && !githubOwner.isEmpty() &&
                        githubRepo != null && !githubRepo.isEmpty()) {
                        gitHubClient = new GitHubClient(
                            githubOwner,
                            githubRepo,
                            token,
                            maxRetries,
                            networkTimeoutSeconds,
                            apiBase
                        );
                        addInfo("GitHubClient initialized successfully");
                    } else {
                        addWarn("GitHubClient not initialized - missing required configuration");
                    }
                }
            }
        }
        return gitHubClient;
    }

    /**
     * Check if we should create an issue for this event (deduplication logic)
     */
    private boolean shouldCreateIssue(ILoggingEvent event) {
        // Events without a throwable are never deduplicated, so a repeated plain error message
        // opens a new issue every time.
        if (event.getThrowableProxy() == null) {
            return true; // Always create issue if no exception
        }

        // Calculate hash of the exception
        String hash = computeStackTraceHash(event.getThrowableProxy());

        // Check if we've seen this exception recently
        long currentTime = System.currentTimeMillis();

        // Clean up expired entries from cache
        deduplicationCache.entrySet().removeIf(entry ->
            currentTime - entry.getValue() > DEDUPLICATION_TTL_MS
        );

        Long lastSeen = deduplicationCache.get(hash);
        // The check and the put are not atomic, but only the single executor thread calls this, so
        // two identical events cannot both pass.
        if (lastSeen != null && currentTime - lastSeen < DEDUPLICATION_TTL_MS) {
            return false; // We've seen this exception recently, skip it
        }

        // Update cache with this exception
        deduplicationCache.put(hash, currentTime);
        return true;
    }

    /**
     * Compute a hash of the stack trace for deduplication
     */
    private String computeStackTraceHash(IThrowableProxy throwableProxy) {
        try {
            // The digest covers class name, message and at most the first 10 frames; two traces
            // differing only below frame 10 hash the same.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Hash the exception class name
            if (throwableProxy.getClassName() != null) {
                // getBytes() uses the platform default charset, so the same trace can hash
                // differently on JVMs with different default encodings.
                digest.update(throwableProxy.getClassName().getBytes());
            }

            // Hash the message
            if (throwableProxy.getMessage() != null) {
                digest.update(throwableProxy.getMessage().getBytes());
            }

            // Hash the top few stack trace elements
            StackTraceElementProxy[] stackTrace = throwableProxy.getStackTraceElementProxyArray();
            int maxElementsToHash = Math.min(10, stackTrace != null ? stackTrace.length : 0);
            for (int i = 0; i < maxElementsToHash; i++) {
                digest.update(stackTrace[i].getStackTraceElement().toString().getBytes());
            }

            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so a SHA-256 digest of 32 bytes
                // yields a 64-character key.
                String hex = String.format("%02x", b);
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback to simple hash if SHA-256 is not available
            return throwableProxy.getClassName() + ":" + throwableProxy.getMessage();
        }
    }

    /**
     * Format the issue title from the log event
     * Format: [ERROR] ExceptionType: Message
     */
    private String formatIssueTitle(ILoggingEvent event) {
        if (event.getThrowableProxy() != null) {
            String exceptionClass = event.getThrowableProxy().getClassName();
            // lastIndexOf returns -1 for a name without a dot, so +1 keeps the whole name.
            String exceptionName = exceptionClass.substring(exceptionClass.lastIndexOf('.') + 1);
            String message = event.getThrowableProxy().getMessage();

            // Truncate message if too long
            if (message != null && message.length() > 80) {
                // 77 characters plus "..." gives exactly 80, keeping the title within the limit it
                // checks.
                message = message.substring(0, 77) + "...";
            }

            return String.format("[ERROR] %s: %s", exceptionName,
                message != null ? message : "");
        }

        // For non-exception errors, use the log message
        String msg = event.getFormattedMessage();
        if (msg != null && msg.length() > 100) {
            // 97 characters plus "..." gives exactly 100.
            msg = msg.substring(0, 97) + "...";
        }
        return "[ERROR] " + (msg != null ? msg : "Application Error");
    }

    /**
     * Format the issue body from the log event
     * Based on the actual stack trace plus capturing localized datetime & timezone the area region,
     * along with operating system & what computer architecture is being used.
     */
    private String formatIssueBody(ILoggingEvent event) {
        StringBuilder body = new StringBuilder();

        body.append("## Error Details\n\n");
        body.append("**Logger:** ").append(event.getLoggerName()).append("\n");
        body.append("**Level:** ").append(event.getLevel()).append("\n");
        body.append("**Thread:** ").append(event.getThreadName()).append("\n");
        body.append("**Arch & OS:** ").append(System.getProperty("os.arch")).append(" & ").append(System.getProperty("os.name")).append("\n");
        Instant instant = Instant.ofEpochMilli(event.getTimeStamp());
        ZoneId zi = ZoneId.systemDefault();
        // Locale.US fixes the zone display name to English regardless of the host locale.
        String area = zi.getDisplayName(TextStyle.FULL, Locale.US);
        body.append("**Region:** ").append(area).append("\n");
        ZonedDateTime zdt = instant.atZone(zi);
        // Pattern Z prints the offset as e.g. +0100, pairing the local time with its UTC offset.
        body.append("**Timestamp:** ").append(zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z"))).append("\n\n");

        if (event.getFormattedMessage() != null && !event.getFormattedMessage().isEmpty()) {
            body.append("**Message:**\n```\n");
            body.append(event.getFormattedMessage());
            body.append("\n```\n\n");
        }

        if (event.getThrowableProxy() != null) {
            body.append("## Stack Trace\n\n");
            body.append("```\n");
            body.append(formatThrowable(event.getThrowableProxy()));
            body.append("\n```\n");
        }

        return body.toString();
    }

    /**
     * Format throwable with stack trace
     */
    private String formatThrowable(IThrowableProxy throwableProxy) {
        StringBuilder sb = new StringBuilder();
        formatThrowableRecursive(throwableProxy, sb, "");
        return sb.toString();
    }

    private void formatThrowableRecursive(IThrowableProxy throwableProxy, StringBuilder sb, String indent) {
        sb.append(indent).append(throwableProxy.getClassName()).append(": ")
            .append(throwableProxy.getMessage()).append("\n");

        StackTraceElementProxy[] stackTrace = throwableProxy.getStackTraceElementProxyArray();
        if (stackTrace != null) {
            for (StackTraceElementProxy element : stackTrace) {
                // Every frame is written, unlike the hash which uses only the first 10.
                sb.append(indent).append("\tat ")
                    .append(element.getStackTraceElement()).append("\n");
            }
        }

        IThrowableProxy cause = throwableProxy.getCause();
        if (cause != null) {
            // Causes reuse the same indent, matching the flat layout of Java's own printed traces;
            // recursion depth equals the cause chain length.
            sb.append(indent).append("Caused by: ");
            formatThrowableRecursive(cause, sb, indent);
        }
    }


    /**
     * Manually submit an issue to GitHub
     *
     * @param title The issue title
     * @param body The issue body
     * @return true if the issue was successfully submitted, false otherwise
     */
    public boolean submitIssue(String title, String body) {
        GitHubClient client = getOrCreateGitHubClient();
        if (client != null) {
            // Unlike processEvent, this path bypasses persistOnly, the system property, exception
            // filtering and deduplication.
            return client.createIssue(title, body);
        }
        return false;
    }

    /**
     * Opportunistic version of {@link #submitIssue(String, String)} for fire-and-forget
     * callers: looks up the registered {@code GitHubIssueAppender} from the Logback
     * configuration and submits if one is wired in. Returns {@code false} (without
     * throwing) if no client is available or if the submission attempt fails.
     */
    public static boolean reportIssue(String title, String body) {
        // Any non-null issue number counts as success.
        return reportIssueWithNumber(title, body) != null;
    }

    /**
     * Same as {@link #reportIssue(String, String)}, but returns the created issue
     * number on success.
     */
    public static Long reportIssueWithNumber(String title, String body) {
        GitHubClient client = configuredClient();
        // Returns null both when no client exists and when createIssueWithNumber itself returns
        // null.
        return client == null ? null : client.createIssueWithNumber(title, body);
    }

    /**
     * Returns the GitHubClient of the registered GitHubIssueAppender, or null if no
     * appender is configured or if the client cannot be initialized.
     *
     * <p>Callers MUST handle a null return and skip submission.</p>
     */
    public static GitHubClient configuredClient() {
        // Access the Logback configuration to find the registered GitHubIssueAppender
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Only the first GitHubIssueAppender found is used; iteration order follows the context's
        // logger list.
        for (Logger logger : context.getLoggerList()) {
            for (Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
                 it.hasNext(); ) {
                Appender<ILoggingEvent> appender = it.next();
                if (appender instanceof GitHubIssueAppender) {
                    // Calling this may lazily build the client, so it can log configuration lines
                    // as a side effect.
                    return ((GitHubIssueAppender) appender).getOrCreateGitHubClient();
                }
            }
        }
        return null;
    }

    @Override
    public void stop() {
        // Shutdown executors gracefully with timeout
        if (executor != null) {
            // shutdown lets queued events finish; up to 5 seconds are allowed before pending tasks
            // are dropped with shutdownNow.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // The interrupt flag is restored so callers of stop still see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        // Shutdown the GitHub client if it was initialized
        if (gitHubClient != null) {
            // The executor is stopped first so no queued task uses the client after its shutdown.
            gitHubClient.shutdown();
        }

        super.stop();
    }


    // Getters and setters for logback.xml configuration
    public String getGithubToken() {
        return githubToken;
    }

    public void setGithubToken(String githubToken) {
        this.githubToken = githubToken;
        addInfo("setGithubToken called with: " + (githubToken != null && !githubToken.isEmpty() ? "[REDACTED]" : "null/empty"));
    }

    public String getGithubOwner() {
        return githubOwner;
    }

    public void setGithubOwner(String githubOwner) {
        this.githubOwner = githubOwner;
        addInfo("setGithubOwner called with: " + githubOwner);
    }

    public String getGithubRepo() {
        return githubRepo;
    }

    public void setGithubRepo(String githubRepo) {
        this.githubRepo = githubRepo;
        addInfo("setGithubRepo called with: " + githubRepo);
    }

    public void setApiBase(String apiBase) {
        this.apiBase = apiBase;
        addInfo("setApiBase called with: " + apiBase);
    }

    public void setPersistOnly(boolean persistOnly) {
        this.persistOnly = persistOnly;
        addInfo("setPersistOnly called with: " + persistOnly);
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        addInfo("setMaxRetries called with: " + maxRetries);
    }

    public void setNetworkTimeoutSeconds(int networkTimeoutSeconds) {
        this.networkTimeoutSeconds = networkTimeoutSeconds;
        addInfo("setNetworkTimeoutSeconds called with: " + networkTimeoutSeconds);
    }
}
