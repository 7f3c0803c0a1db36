/*
 * Guards the management API with an in-memory cookie session and a CSRF token, layered on port,
 * origin and per-address login throttling checks. registerRoutes installs the status, setup,
 * login, me, logout and password routes. Each route passes through checkLocalPort. Those that
 * change state also pass checkOrigin, and once logged in, the CSRF header check inside
 * requireSession. Sessions are keyed by a hash of the cookie value, last two hours and are capped
 * at 256. auditActor lets other routes reuse the same session check to name the acting user.
 */
package com.evdero.web;

import com.evdero.server.security.ServerCertificates;
import com.evdero.web.controller.ServerUserStore;

import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.ConflictResponse;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.HttpResponseException;
import io.javalin.http.UnauthorizedResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

final class ServerAdminAuth {
    /**
     * Callback for audit records; any exception it throws propagates out of the route handler that
     * called it.
     */
    @FunctionalInterface interface Audit { void write(String action, String detail) throws Exception; }
    /**
     * csrfToken is a second random secret, separate from the cookie token, that clients must echo
     * in X-CSRF-Token; expiresAt is an absolute epoch-millisecond deadline.
     */
    private record Session(ServerUserStore.User user, String csrfToken, long expiresAt) {}
    /**
     * resetAt is fixed when an address's first attempt is recorded, so the window does not slide
     * with later attempts.
     */
    private record LoginAttempts(int count, long resetAt) {}

    private static final String SESSION_COOKIE = "__Host-sqlife-session";
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, the same two hours as Max-Age=7200 on the login cookie.
     */
    private static final long SESSION_TTL_MILLIS = 2 * 60 * 60 * 1000L;
    private static final int MAX_LOGIN_ATTEMPTS = 10;
    private static final int MAX_TRACKED_CLIENTS = 1_024;
    private static final int MAX_SESSIONS = 256;

    private final ServerUserStore users; private final Path dataDir;
    private final Supplier<URI> originSupplier;
    private final IntSupplier portSupplier; private final Audit audit;
    private final String devOrigin;
    /**
     * Concurrent map because handlers may run on several threads; keys are hashes of cookie
     * tokens, never the raw tokens.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, touched only inside the synchronized throttleLogin.
     */
    private final Map<String, LoginAttempts> loginAttempts = new HashMap<>();

    ServerAdminAuth(ServerUserStore users, Path dataDir, Supplier<URI> originSupplier, IntSupplier portSupplier,
                    String devOrigin, Audit audit) throws Exception {
        this.users = users; this.dataDir = dataDir;
        this.originSupplier = originSupplier; this.portSupplier = portSupplier; this.audit = audit;
        this.devOrigin = devOrigin;
        if (!devOrigin.isEmpty()) {
            URI origin = URI.create(devOrigin);
            if (!"https".equals(origin.getScheme()) || origin.getHost() == null || !Set.of("localhost", "127.0.0.1", "[::1]").contains(origin.getHost())
                    || origin.getPort() <= 0 || origin.getUserInfo() != null || origin.getQuery() != null
                    || origin.getFragment() != null || !origin.getPath().isEmpty())
                throw new IllegalArgumentException("Development origin must be an HTTPS loopback origin");
        }
        // Creates the one-time setup token file only while no administrator exists and no file is
        // present, so restarts before setup keep the same token.
        if (!users.initialized() && !Files.exists(dataDir.resolve("admin.token")))
            ServerCertificates.writePrivate(dataDir.resolve("admin.token"), ServerCertificates.secret().getBytes(StandardCharsets.US_ASCII));
    }

    final void registerRoutes(Javalin app) {
        app.get("/api/auth/status", context -> { checkLocalPort(context);
            context.json(Map.of("initialized", users.initialized())); });

        app.post("/api/auth/setup", context -> {
            // Throttling runs before the initialized check and the token comparison, so every
            // setup try counts toward the per-address limit.
            checkLocalPort(context); checkOrigin(context); throttleLogin(context);
            if (users.initialized()) throw new ConflictResponse("Administrator already initialized");
            Map<?, ?> body = context.bodyAsClass(Map.class);
            String setupToken = requireString(body, "setupToken", 128);
            // trim drops surrounding whitespace such as a trailing newline in the file before the
            // comparison.
            String configuredToken =
                    Files.readString(dataDir.resolve("admin.token")).trim();
            if (!tokensMatch(setupToken, configuredToken)) {
                audit.write("setup-denied", "-");
                throw new ForbiddenResponse();
            }
            // The password is copied to a char array so the finally block can zero it whether
            // initialization succeeds or throws.
            char[] password = requireString(body, "password", 256).toCharArray();
            try { users.initializeAdmin(requireString(body, "username", 64), password); }
            catch (IllegalArgumentException e) { throw new BadRequestResponse("Invalid username or password"); }
            catch (IllegalStateException e) { throw new ConflictResponse("Administrator already initialized"); }
            finally { Arrays.fill(password, '\0'); }
            audit.write("admin-initialized", "admin");
            context.status(201).json(Map.of("initialized", true));
        });

        app.post("/api/auth/login", context -> {
            checkLocalPort(context); checkOrigin(context); throttleLogin(context);
            Map<?, ?> body = context.bodyAsClass(Map.class);
            char[] password = requireString(body, "password", 256).toCharArray();
            ServerUserStore.User user;
            try { user = users.authenticate(requireString(body, "username", 64), password); }
            finally { Arrays.fill(password, '\0'); }
            if (user == null) { audit.write("login-denied", "-"); throw new UnauthorizedResponse(); }
            // Drops any session bound to the cookie this client already sent, so logging in
            // replaces that session rather than adding a second one.
            clearSession(context);
            // Expired sessions are pruned before the cap check, so only live sessions count toward
            // MAX_SESSIONS.
            sessions.entrySet().removeIf(entry -> entry.getValue().expiresAt <= System.currentTimeMillis());
            if (sessions.size() >= MAX_SESSIONS) throw new HttpResponseException(429, "Too many sessions");
            String token = ServerCertificates.secret();
            Session session = new Session(user, ServerCertificates.secret(), System.currentTimeMillis() + SESSION_TTL_MILLIS);
            // Only the hash of the cookie token is stored; lookups hash the presented cookie the
            // same way.
            sessions.put(ServerCertificates.hash(token), session);
            // The __Host- prefix requires Secure and Path=/ with no Domain, which this header
            // supplies; SameSite=Strict keeps the cookie off cross-site requests.
            context.header("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=7200");
            audit.write("login", "user:" + user.id());
            context.json(sessionInfo(session));
        });

        // Read-only, so no CSRF header is needed; the response repeats the CSRF token for a client
        // that lost it.
        app.get("/api/auth/me", context -> context.json(sessionInfo(requireSession(context, false))));

        app.post("/api/auth/logout", context -> {
            // The origin and CSRF checks in requireSession run before clearSession, so a request
            // without the token leaves the session intact.
            Session session = requireSession(context, true); clearSession(context);
            context.header("Set-Cookie", SESSION_COOKIE + "=; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=0");
            audit.write("logout", "user:" + session.user.id()); context.status(204);
        });

        app.post("/api/auth/password", context -> {
            Session session = requireSession(context, true);
            Map<?, ?> body = context.bodyAsClass(Map.class);
            char[] current = requireString(body, "currentPassword", 256).toCharArray();
            char[] replacement = requireString(body, "newPassword", 256).toCharArray();
            try {
                // A false return means the current password was wrong; an IllegalArgumentException
                // becomes a generic Invalid password.
                if (!users.changePassword(session.user.id(), current, replacement))
                    throw new BadRequestResponse("Current password is incorrect");
            } catch (IllegalArgumentException e) {
                throw new BadRequestResponse("Invalid password");
            } finally {
                Arrays.fill(current, '\0'); Arrays.fill(replacement, '\0');
            }
            // Removes every other session of this user and keeps only the one whose cookie made
            // this request.
            String cookie = context.cookie(SESSION_COOKIE);
            if (cookie != null) {
                String currentHash = ServerCertificates.hash(cookie);
                sessions.entrySet().removeIf(entry -> entry.getValue().user.id() == session.user.id()
                        && !entry.getKey().equals(currentHash));
            }
            audit.write("password-changed", "user:" + session.user.id());
            context.status(204);
        });
    }

    final String auditActor(Context context) throws Exception {
        // GET, HEAD and OPTIONS need only a valid session; any other method also needs the origin
        // check and a matching X-CSRF-Token.
        return "user:" + requireSession(context, !Set.of("GET", "HEAD", "OPTIONS")
                .contains(context.method().name())).user.id();
    }

    private Session requireSession(Context context, boolean requireCsrf) throws Exception {
        checkLocalPort(context);
        String cookie = context.cookie(SESSION_COOKIE);
        // A cookie whose length is not 43 is treated as missing, without hashing or a map lookup.
        Session session = cookie == null || cookie.length() != 43 ? null : sessions.get(ServerCertificates.hash(cookie));
        // A session also fails once users.activeAdmin rejects its user, not only on expiry; on any
        // failure the presented session is removed and the denial audited.
        if (session == null || session.expiresAt <= System.currentTimeMillis()
                || !users.activeAdmin(session.user.id())) {
            clearSession(context); audit.write("admin-denied", "-"); throw new UnauthorizedResponse();
        }
        if (requireCsrf) {
            checkOrigin(context);
            // A missing header yields null, which tokensMatch rejects.
            if (!tokensMatch(context.header("X-CSRF-Token"), session.csrfToken))
                throw new ForbiddenResponse();
        }
        return session;
    }

    private static Map<String, Object> sessionInfo(Session session) {
        return Map.of("username", session.user.username(), "role", session.user.role(),
                "csrfToken", session.csrfToken);
    }

    private void checkLocalPort(Context context) {
        // Rejects requests that arrived on any local port other than the one portSupplier reports.
        if (context.req().getLocalPort() != portSupplier.getAsInt()) throw new ForbiddenResponse();
    }

    private void checkOrigin(Context context) {
        String origin = context.header("Origin");
        // An absent Origin header passes; a present one must equal the configured origin's string
        // form or devOrigin.
        if (origin != null && !origin.equals(originSupplier.get().toString())
                && !origin.equals(devOrigin))
            throw new ForbiddenResponse();
        // Sec-Fetch-Site is checked separately, so a cross-site request is refused even without an
        // Origin header.
        if ("cross-site".equals(context.header("Sec-Fetch-Site"))) throw new ForbiddenResponse();
    }

    private void clearSession(Context context) throws Exception {
        String cookie = context.cookie(SESSION_COOKIE);
        if (cookie != null) sessions.remove(ServerCertificates.hash(cookie));
    }

    /**
     * Counts one attempt per call for each remote address in a 60-second window fixed at the first
     * attempt. Calls 1 through 10 are recorded, and the 11th within the window gets 429 with
     * Retry-After 60 and is not counted. With 1,024 addresses already tracked, new addresses are
     * refused until entries expire. Attempts count whether or not the login later succeeds.
     */
    private synchronized void throttleLogin(Context context) {
        long now = System.currentTimeMillis();
        loginAttempts.entrySet().removeIf(entry -> entry.getValue().resetAt <= now);
        String address = context.req().getRemoteAddr();
        LoginAttempts attempts = loginAttempts.get(address);
        if ((attempts != null && attempts.count >= MAX_LOGIN_ATTEMPTS)
                || (attempts == null && loginAttempts.size() >= MAX_TRACKED_CLIENTS)) {
            context.header("Retry-After", "60");
            throw new HttpResponseException(429, "Too many authentication attempts");
        }
        loginAttempts.put(address, attempts == null ? new LoginAttempts(1, now + 60_000)
                : new LoginAttempts(attempts.count + 1, attempts.resetAt));
    }

    private static String requireString(Map<?, ?> body, String name, int maxCharacters) {
        Object value = body.get(name);
        String string;
        // Non-string, empty or over-length values all give a 400 with no message.
        if (!(value instanceof String) || (string = (String) value).isEmpty() || string.length() > maxCharacters)
            throw new BadRequestResponse();
        return string;
    }

    private static boolean tokensMatch(String supplied, String expected) {
        // Null on either side fails; MessageDigest.isEqual compares the UTF-8 bytes without
        // stopping at the first difference.
        return supplied != null && expected != null
                && MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }
}
