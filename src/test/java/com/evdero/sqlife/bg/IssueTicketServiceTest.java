/*
 * Submits feedback tickets through IssueTicketService, using a GitHubIssueAppender aimed at a
 * local HTTP server, then reads saved tickets back through LocalClient. setUp sets a temp home,
 * starts the server and swaps the root logger's configured GITHUB appender for a test one.
 * tearDown undoes these steps in reverse order. The shared status decides whether the server
 * accepts a ticket.
 */
package com.evdero.sqlife.bg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import com.evdero.common.dto.IssueTicket;
import com.evdero.logging.GitHubIssueAppender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * A feedback ticket as the feedback window sends it: posted through the GitHubIssueAppender of the
 * logging configuration to a GitHub-issues stand-in on loopback, saved and listed through
 * LocalClient.
 */
class IssueTicketServiceTest {

    private static String savedHome;
    private static LocalClient client;
    private static HttpServer github;
    private static Appender<ILoggingEvent> configured;
    private static GitHubIssueAppender appender;
    /**
     * Read by the server handler on each request. Each test sets it first: 201 accepts the ticket,
     * 422 refuses it.
     */
    private static final AtomicInteger status = new AtomicInteger(201);

    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("sqlife-tickets");
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        client = new LocalClient();
        // Port 0 lets the OS pick a free port on loopback. The actual port is read back when
        // building the API base.
        github = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        github.createContext("/repos/local/sqlife/issues", exchange -> {
            // The request body is read fully before the response headers are sent.
            exchange.getRequestBody().readAllBytes();
            // A fixed reply whose number 7 is the value the accepting test expects.
            byte[] body = "{\"number\":7,\"state\":\"open\"}".getBytes();
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        github.start();
        // logback.xml sends tickets to the stand-in service; here the same appender points at
        // this test's stand-in instead.
        Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        // The appender from the logging configuration must exist. It is detached so tickets don't
        // reach it, and kept so tearDown can re-attach it.
        configured = root.getAppender("GITHUB");
        assertNotNull(configured);
        root.detachAppender(configured);
        appender = new GitHubIssueAppender();
        appender.setContext(root.getLoggerContext());
        // Points the appender at the local server's port; owner local and repo sqlife match the
        // handler's context path.
        appender.setApiBase("http://127.0.0.1:" + github.getAddress().getPort());
        appender.setGithubOwner("local");
        appender.setGithubRepo("sqlife");
        appender.setGithubToken("test");
        appender.setMaxRetries(1);
        // Started before it is attached, so it is ready when the root logger hands it events.
        appender.start();
        root.addAppender(appender);
    }

    @AfterAll
    static void tearDown() throws Exception {
        Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        // Detach, stop, then restore the configured appender: the reverse of setUp.
        root.detachAppender(appender);
        appender.stop();
        root.addAppender(configured);
        github.stop(0);
        // The store is closed before user.home is restored, because it was opened under the temp
        // home.
        client.cfgManager.close();
        System.setProperty("user.home", savedHome);
    }

    @Test
    void aTicketIsPostedSavedAndListed() {
        status.set(201);
        // The service receives the appender's configured client through this method reference.
        var service = new IssueTicketService(client, GitHubIssueAppender::configuredClient);
        var result = service.submit("[Feedback] from me@example.org", "The grid loses its scroll position.");
        assertEquals(7L, result.number());
        // A 201 reply yields the reported number, and the ticket is saved.
        assertTrue(result.saved());
        List<IssueTicket> tickets = service.loadCached().tickets();
        assertEquals(1, tickets.size());
        assertEquals("[Feedback] from me@example.org", tickets.getFirst().getTitle());
    }

    @Test
    void aRefusedTicketIsNotSaved() {
        status.set(422);
        var service = new IssueTicketService(client, GitHubIssueAppender::configuredClient);
        var result = service.submit("[Feedback] refused", "body");
        // A 422 reply yields no number and nothing saved; the listing check below confirms it.
        assertNull(result.number());
        assertFalse(result.saved());
        assertTrue(service.loadCached().tickets().stream().noneMatch(t -> t.getTitle().equals("[Feedback] refused")));
    }
}
