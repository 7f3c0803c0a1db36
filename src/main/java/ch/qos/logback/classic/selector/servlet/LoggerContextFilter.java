/*
 * Servlet filter that, for each request, sets the logger context obtained from SLF4J as the local
 * context of a ContextJNDISelector, runs the rest of the chain, then removes it in a finally block
 * so the setting is cleared even when the chain throws. With any other selector type the filter
 * only passes the request on.
 */
package ch.qos.logback.classic.selector.servlet;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.selector.ContextJNDISelector;
import ch.qos.logback.classic.selector.ContextSelector;
import ch.qos.logback.classic.util.ContextSelectorStaticBinder;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * Sets the {@link LoggerContext} specific to the application.
 */
public class LoggerContextFilter implements Filter {

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The cast requires SLF4J to be bound to logback; any other factory type raises
		// ClassCastException here.
		LoggerContext mainLC = (LoggerContext) LoggerFactory.getILoggerFactory();
		ContextSelector selector = ContextSelectorStaticBinder.getSingleton().getContextSelector();
		ContextJNDISelector jndiSelector = null;
		if (selector instanceof ContextJNDISelector) {
			jndiSelector = (ContextJNDISelector) selector;
			jndiSelector.setLocalContext(mainLC);
		}

		try {
			chain.doFilter(request, response);
		} finally {
			// Stays null when the selector is not the JNDI type, so there is nothing to remove.
			if (jndiSelector != null) {
				jndiSelector.removeLocalContext();
			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
	}

}
