/*
 * Stops the logback LoggerContext bound to SLF4J when the servlet context shuts down, adding an
 * info status line first; initialization does nothing.
 */
package ch.qos.logback.classic.servlet;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.StatusViaSLF4JLoggerFactory;
import ch.qos.logback.core.spi.ContextAwareBase;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LogbackServletContextListener implements ServletContextListener {

    ContextAwareBase contextAwareBase = new ContextAwareBase();

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // nothing to do on context initialization
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        // If SLF4J is bound to another backend, the factory is not a LoggerContext and nothing is
        // stopped.
        if (iLoggerFactory instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext) iLoggerFactory;
            contextAwareBase.setContext(loggerContext);
            // The status line is added before stop(), while the context is still running.
            StatusViaSLF4JLoggerFactory.addInfo("About to stop "+loggerContext.getClass().getCanonicalName()+" ["+loggerContext.getName()+"]", this);
            loggerContext.stop();
        }
    }
}
