package com.evdero.web.utils;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Helpers for optional SQLite JDBC native support.
 */
@Slf4j
public final class SqliteNativeSupport
{
    private static final String LOADER_CLASS = "org.sqlite.SQLiteJDBCLoader";
    private static final AtomicBoolean failureLogged = new AtomicBoolean();

    private SqliteNativeSupport()
    {
    }

    /**
     * Initialize the SQLite JDBC loader when the driver is present.
     *
     * @throws SQLException if the SQLite native library cannot be loaded.
     */
    public static void ensureLoaded() throws SQLException
    {
        // Reflection keeps the SQLite driver optional at compile time and at run time.
        try
        {
            Class<?> loader = Class.forName(LOADER_CLASS);
            loader.getMethod("initialize").invoke(null);
        }
        catch (ClassNotFoundException unavailable)
        {
            // No SQLite driver on the classpath; nothing to load.
        }
        catch (InvocationTargetException invocationError)
        {
            // The real loader failure is the wrapped cause; the wrapper itself is kept only if it
            // has none.
            Throwable cause = invocationError;
            if (invocationError.getCause() != null)
            {
                cause = invocationError.getCause();
            }

            throw sqliteUnavailable(cause);
        }
        catch (ReflectiveOperationException | LinkageError error)
        {
            throw sqliteUnavailable(error);
        }
    }

    private static SQLException sqliteUnavailable(Throwable cause)
    {
        String detail = describe(cause);

        // Only the first failure in the JVM is logged, but every call still gets its own
        // SQLException.
        if (failureLogged.compareAndSet(false, true))
        {
            log.warn("SQLite native library could not be loaded: {}", detail);
        }

        return new SQLException(detail, cause);
    }

    /**
     * Format a throwable chain for diagnostics.
     *
     * @param throwable the throwable.
     *
     * @return a compact cause-chain description.
     */
    public static String describe(Throwable throwable)
    {
        if (throwable == null)
        {
            return "";
        }

        StringBuilder detail = new StringBuilder();
        int count = 0;

        // At most five links are walked, and a throwable that is its own cause ends the walk, so
        // cycles of that kind cannot loop.
        for (Throwable current = throwable; current != null && count < 5; current = current.getCause() == current ? null : current.getCause(), count++)
        {
            String value = current.getMessage();

            if (value == null || value.isBlank())
            {
                value = current.getClass().getName();
            }

            // Messages already contained in the text are skipped, since wrappers often repeat
            // their cause's message, e.g. "A: B | B" becomes "A: B".
            if (detail.indexOf(value) < 0)
            {
                if (!detail.isEmpty())
                {
                    detail.append(" | ");
                }

                detail.append(value);
            }
        }

        return detail.toString();
    }
}
