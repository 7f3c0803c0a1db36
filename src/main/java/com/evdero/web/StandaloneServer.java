/*
 * Runs a standalone HTTPS server over one data directory. The constructor loads and cross-checks
 * the root CA, server and trust keystores. start locks the directory, opens the configuration and
 * security stores, and serves Javalin routes on two Jetty TLS connectors: one for the browser
 * admin UI and enrollment, and one that requires a client certificate for database access. Clients
 * redeem a root-signed, one-time invitation for a certificate; later requests are checked by
 * certificate fingerprint, role and IP/MAC policy, then handed to DatabaseSessionManager. Most
 * state-changing handlers synchronize on this instance, events are appended to audit.log, and
 * close stops the server, the cleanup task, the sessions and the lock.
 */
package com.evdero.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.server.security.ClientSource;
import com.evdero.server.security.DatabaseWire;
import com.evdero.server.security.InvitationAccess;
import com.evdero.server.security.ServerCertificates;
import com.evdero.server.security.ServerInvitation;
import com.evdero.web.controller.CfgManager;
import com.evdero.web.controller.ServerUserStore;
import com.evdero.web.utils.JksTool;
import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.HandlerType;
import io.javalin.http.HttpResponseException;
import io.javalin.http.NotFoundResponse;
import io.javalin.http.staticfiles.Location;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Lifecycle is construct, then start once, then close; start throws if already running, and
 * tlsPort, mutualPort and the invitation methods need the connectors that only start creates.
 */
public final class StandaloneServer implements AutoCloseable {

	/**
	 * Kept absolute so every resolved keystore, lock, database and log path stays stable
	 * regardless of the working directory.
	 */
	private final Path directory;
	private final Properties config;
	private final X509Certificate root;
	/**
	 * Non-null only while running; start refuses a second call when it is set, and close swaps it
	 * to null under the monitor before stopping it.
	 */
	private Javalin app;
	/**
	 * Both connectors are assigned inside the Jetty configuration hook in start; the actual bound
	 * ports are read back from them, so port 0 works.
	 */
	private ServerConnector tlsConnector;
	private ServerConnector mutualConnector;
	/**
	 * The channel and its exclusive lock are held for the whole run and released together by
	 * releaseLock.
	 */
	private FileChannel lockChannel;
	private FileLock directoryLock;
	private ServerAdminAuth adminAuth;
	private CfgManager cfgManager;
	/**
	 * Backs clients, roles, invitations and audit rows, sharing the configuration database URL
	 * opened by cfgManager.
	 */
	private SecurityStore accessStore;
	/**
	 * Created with the object rather than in start, so close can always call
	 * databaseSessions.close even if start never ran.
	 */
	private final DatabaseSessionManager databaseSessions =
			new DatabaseSessionManager();
	private ScheduledExecutorService sessionCleanup;

	/**
	 * Fails before anything is served if the keystores or PEM copy of the root CA disagree. Every
	 * keystore is opened with the same server.keystore.password.
	 */
	public StandaloneServer(Path directory, Properties config) throws Exception {
		this.directory = directory.toAbsolutePath();
		this.config = config;
		KeyStore roots = ServerCertificates.loadStore(
				this.directory.resolve("root-ca.p12"),
				config.getProperty("server.keystore.password"));
		root = (X509Certificate) roots.getCertificate("identity");
		// The root must be currently valid and self-signed; verify throws if its signature does
		// not check against its own public key.
		root.checkValidity();
		root.verify(root.getPublicKey());
		// A negative basic-constraints value means the certificate is not a CA, and the private
		// key under "identity" must be present because invitations and client certificates are
		// signed with it.
		if (root.getBasicConstraints() < 0
				|| roots.getKey("identity", config.getProperty(
						"server.keystore.password").toCharArray()) == null) {
			throw new IllegalStateException("Invalid root CA identity");
		}
		KeyStore server = ServerCertificates.loadStore(
				this.directory.resolve("server.p12"),
				config.getProperty("server.keystore.password"));
		X509Certificate serverCertificate =
				(X509Certificate) server.getCertificate("identity");
		serverCertificate.checkValidity();
		// The server certificate presented by both connectors must have been issued by this root.
		serverCertificate.verify(root.getPublicKey());
		KeyStore trust = ServerCertificates.loadStore(
				this.directory.resolve("trust.p12"),
				config.getProperty("server.keystore.password"));
		// The trust store's "root" entry and root-ca.pem must be the same certificate as
		// root-ca.p12, otherwise clients would be validated against a different CA than the one
		// issuing them.
		if (!root.equals(trust.getCertificate("root"))
				|| !root.equals(ServerCertificates.certificate(
						Files.readString(this.directory.resolve("root-ca.pem"))))) {
			throw new IllegalStateException("Root CA material mismatch");
		}
		// audit appends with APPEND alone, which does not create a missing file, so the log has to
		// exist beforehand; writePrivate creates it empty.
		if (!Files.exists(this.directory.resolve("audit.log"))) {
			ServerCertificates.writePrivate(this.directory.resolve("audit.log"),
					new byte[0]);
		}
	}

	/**
	 * Reads server.properties from the same directory and passes it to the constructor.
	 */
	public static StandaloneServer fromDirectory(Path directory) throws Exception {
		return new StandaloneServer(directory, ServerCertificates.readProperties(
				directory.resolve("server.properties")));
	}

	public final synchronized StandaloneServer start(int tlsPort, int mutualPort) {
		if (app != null) {
			throw new IllegalStateException("Server already started");
		}
		try {
			// tryLock returns null when another process holds the lock; an overlapping lock inside
			// this JVM throws instead, and either way the catch below releases what was opened.
			lockChannel = FileChannel.open(directory.resolve("server.lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			directoryLock = lockChannel.tryLock();
			if (directoryLock == null) {
				throw new IllegalStateException(
						"Server data directory is already in use");
			}
			String password = config.getProperty("server.keystore.password");
			// All three stores share the same database URL and the keystore password, and
			// cfgManager must be opened first because the others take their URL from it.
			cfgManager = new CfgManager(directory, password,
					CfgManager.Mode.SERVER);
			accessStore = new SecurityStore(cfgManager.getDatabaseUrl(), password);
			ServerUserStore users = new ServerUserStore(
					cfgManager.getDatabaseUrl(), password);
			try {
				// Limits the configuration database file to the owner; on file systems without
				// POSIX attributes the step is skipped and the file keeps its default permissions.
				Files.setPosixFilePermissions(directory.resolve("h2db.mv.db"),
						PosixFilePermissions.fromString("rw-------"));
			} catch (UnsupportedOperationException ignored) {
				// Not supported on non-POSIX file systems.
			}
			// The origin and port are passed as suppliers because the connectors do not exist yet;
			// they are created when Javalin starts further down, and the suppliers are only
			// evaluated after that.
			adminAuth = new ServerAdminAuth(users, directory, () -> {
				try {
					return origin(tlsPort());
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
			}, () -> tlsPort(), config.getProperty("server.dev.origin", ""),
					this::audit);
		} catch (Exception exception) {
			// Any setup failure closes cfgManager and drops the lock before being rethrown, so a
			// failed start leaves the directory free for a retry.
			releaseLock();
			throw new IllegalStateException("Could not lock server data directory", exception);
		}
		Javalin created = Javalin.create(javalin -> {
			// Caps request bodies at 32 MiB (32 × 1024 × 1024 = 33,554,432 bytes), which also
			// bounds the JSON bodies read by the RPC and import routes.
			javalin.http.maxRequestSize = 32 * 1024 * 1024;
			javalin.showJavalinBanner = false;
			java.net.URL frontend = StandaloneServer.class
					.getResource("/META-INF/resources/index.html");
			// When index.html sits in an unpacked directory the files are served from that folder;
			// when it is inside a jar they are served from the classpath; without it no static
			// files are registered and the 404 handler reports the frontend as missing.
			if (frontend != null) {
				if ("file".equals(frontend.getProtocol())) {
					try {
						javalin.staticFiles.add(Path.of(frontend.toURI())
								.getParent().toString(), Location.EXTERNAL);
					} catch (java.net.URISyntaxException exception) {
						throw new IllegalStateException(exception);
					}
				} else {
					javalin.staticFiles.add("/META-INF/resources",
							Location.CLASSPATH);
				}
			}
			// Runs while Jetty is configured, before created.start returns, so tlsPort and
			// mutualPort are usable once start has completed.
			javalin.jetty.modifyServer(jetty -> {
				tlsConnector = connector(jetty, tlsPort, false);
				mutualConnector = connector(jetty, mutualPort, true);
				jetty.addConnector(tlsConnector);
				jetty.addConnector(mutualConnector);
			});
		});
		created.before(context -> {
			context.header("Cache-Control", "no-store");
			context.header("X-Content-Type-Options", "nosniff");
			// The text block's line breaks become spaces so the policy is a single header line.
			context.header("Content-Security-Policy", """
					default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline';
					frame-ancestors 'none'; base-uri 'none'; object-src 'none'; form-action 'self'
					""".replace('\n', ' ').strip());
			// Only admin API paths get an identity; later audit calls on these routes read it back
			// as the actor column.
			if (context.path().startsWith("/api/admin/")) {
				context.attribute("adminIdentity", adminAuth.auditActor(context));
			}
		});
		// Registered before the other routes; the before handler above already relies on adminAuth
		// existing.
		adminAuth.registerRoutes(created);
		created.get("/api/ui/messages", context ->
				context.json(uiMessages(context.queryParam("lang"))));
		created.get("/api/admin/info", context -> context.json(Map.of(
				"serverId", config.getProperty("server.id"),
				"fingerprint", ServerCertificates.fingerprint(root),
				"tlsPort", tlsPort(),
				"mutualPort", mutualPort())));
		// A blank body is treated as an empty object. name, ip, mac and roleId must be strings if
		// present and authorizedUntil an integral number fitting a long. Absent values default to
		// "", Long.MAX_VALUE and DEFAULT. Example: {"authorizedUntil":"5"} is textual, so the
		// request becomes a 400.
		created.post("/api/admin/invitations", context -> {
			JsonNode body = context.body().isBlank()
					? DatabaseWire.JSON.createObjectNode()
					: DatabaseWire.JSON.readTree(context.body());
			try {
				if (!body.isObject()) throw new IllegalArgumentException();
				for (String field : List.of("name", "ip", "mac", "roleId")) {
					if (body.has(field) && !body.get(field).isTextual()) {
						throw new IllegalArgumentException();
					}
				}
				if (body.has("authorizedUntil") && (!body.get("authorizedUntil")
						.isIntegralNumber() || !body.get("authorizedUntil")
						.canConvertToLong())) {
					throw new IllegalArgumentException();
				}
				InvitationAccess access = new InvitationAccess(
						body.path("ip").asText(""),
						body.path("mac").asText(""),
						body.path("authorizedUntil").asLong(Long.MAX_VALUE),
						body.path("roleId").asText("DEFAULT"));
				// createNamedInvitation also rejects an expiry already in the past, an unusable
				// name and a role that loadRole refuses; the resulting IllegalArgumentException is
				// turned into a 400 below.
				context.json(Map.of("invitation", createNamedInvitation(
						body.path("name").asText(""), access)));
			} catch (IllegalArgumentException exception) {
				throw new BadRequestResponse(); }
			// Reached only when creation succeeded, because any failure above throws first.
			audit("invitation-authorized", context.attribute("adminIdentity"));
		});
		created.get("/api/admin/clients", context ->
				context.json(clients()));
		created.get("/api/admin/roles", context -> context.json(accessStore.listRoles()));
		// page defaults to 1 and size to 20; a non-numeric value throws NumberFormatException, a
		// subclass of IllegalArgumentException, and so becomes a 400. from and to are optional
		// longs, and sqlOnly accepts only true or false.
		created.get("/api/admin/audit", context -> {
			try {
				int page = Integer.parseInt(Optional.ofNullable(
						context.queryParam("page")).orElse("1"));
				int size = Integer.parseInt(Optional.ofNullable(
						context.queryParam("size")).orElse("20"));
				Long from = longParam(context.queryParam("from"));
				Long to = longParam(context.queryParam("to"));
				boolean sqlOnly = booleanParam(context.queryParam("sqlOnly"));
				context.json(accessStore.queryAudits(page, size,
						context.queryParam("client"), from, to, sqlOnly));
			} catch (IllegalArgumentException exception) {
				throw new BadRequestResponse(); }
		});
		created.put("/api/admin/roles/{id}", context -> {
			AccessRole role;
			try {
				role = context.bodyAsClass(AccessRole.class);
				// The path id and the body's roleId must match, so one role cannot be saved under
				// another's URL; Jackson's ValueInstantiationException from building AccessRole is
				// also a 400.
				if (!context.pathParam("id").equals(role.getRoleId())) {
					throw new IllegalArgumentException();
				}
				accessStore.saveRole(role);
			} catch (IllegalArgumentException
					| com.fasterxml.jackson.databind.exc.ValueInstantiationException exception) {
				throw new BadRequestResponse();
			}
			// Every client holding the changed role loses its sessions, so its next connection
			// runs with the new permissions.
			for (var client : accessStore.listClients()) {
				if (role.getRoleId().equals(client.roleId())) {
					databaseSessions.disconnectClient(client.clientId());
				}
			}
			audit("role-updated", context.attribute("adminIdentity"));
			context.status(204);
		});
		created.put("/api/admin/clients/{fingerprint}/role", context -> {
			Object roleValue = context.bodyAsClass(Map.class).get("roleId");
			// A missing or non-string roleId becomes "", which then goes through the same loadRole
			// check as any other id.
			String roleId = roleValue instanceof String ?
					(String) roleValue : "";
			try { accessStore.loadRole(roleId); }
			catch (IllegalArgumentException exception) {
				throw new BadRequestResponse();
			}
			var client = accessStore.findClient(context.pathParam(
					"fingerprint"));
			// An unknown fingerprint and a failed update both give 404; the client's open sessions
			// are closed afterwards so its new role applies on reconnect.
			if (client == null || !accessStore.updateClientField(client
					.fingerprint(), "role_id", roleId)) {
				throw new NotFoundResponse();
			}
			databaseSessions.disconnectClient(client.clientId());
			audit("client-role-updated", context.attribute("adminIdentity"));
			context.status(204);
		});
		created.get("/api/admin/status", context -> {
			var clients = accessStore.listClients();
			long now = System.currentTimeMillis();
			// Enabled means enabled and not past authorizedUntil; recent additionally requires
			// lastSeen within the last 60,000 ms. clientConnections counts open endpoints on the
			// mutual-TLS connector only.
			context.json(Map.of("registeredClients", clients.size(),
					"enabledClients", clients.stream().filter(client ->
					client.isEnabled() && client.authorizedUntil() > now).count(),
					"recentClients", clients.stream().filter(client ->
					client.isEnabled() && client.authorizedUntil() > now
					&& client.lastSeen() > now - 60_000).count(),
					"clientConnections",
					mutualConnector.getConnectedEndPoints().size(),
					"configuredDatabases", cfgManager
							.getAllDbCfg(true).getData().size(),
					"databases", databaseSessions.getSessionSummaries()));
		});
		created.put("/api/admin/clients/{fingerprint}/name", context -> {
			Object value = context.bodyAsClass(Map.class).get("name");
			// A non-string name is a 400; renameClient then checks the fingerprint format and the
			// name rules.
			if (!(value instanceof String name)) {
				throw new BadRequestResponse();
			}
			renameClient(context.pathParam("fingerprint"), name);
			audit("client-renamed", context.attribute("adminIdentity"));
			context.status(204);
		});
		created.get("/api/admin/connections", context -> {
			synchronized (this) {
				var result = new java.util.ArrayList<Map<String, Object>>();
				// Each entry pairs a connection summary, which carries no stored password, with
				// the client ids granted to it.
				for (var connection : cfgManager.getAllDbCfg(true).getData()) {
					result.add(Map.of("connection", connectionSummary(
							connection), "clients", cfgManager
							.getConnectionGrants(connection.getId())));
				}
				context.json(result);
			}
		});
		created.post("/api/admin/connections", context -> {
			synchronized (this) {
				// Created with a null id; the response is the saved connection's summary with
				// status 201.
				try { context.status(201).json(saveConnection(null,
						context.bodyAsClass(DbCfg.class))); }
				catch (IllegalArgumentException exception) {
					throw new BadRequestResponse(); }
				audit("connection-created",
						context.attribute("adminIdentity"));
			}
		});
		created.post("/api/admin/connections/import", context -> {
			synchronized (this) {
				DbCfg[] connections;
				try {
					connections = context.bodyAsClass(DbCfg[].class);
				} catch (Exception exception) {
					throw new BadRequestResponse();
				}
				// Accepts 1 to 500 entries per request. Each entry is saved on its own, so one bad
				// entry goes into failed without stopping the rest.
				if (connections == null || connections.length == 0
						|| connections.length > 500) {
					throw new BadRequestResponse();
				}
				var imported = new java.util.ArrayList<String>();
				var failed = new java.util.ArrayList<String>();
				for (DbCfg connection : connections) {
					if (connection == null) {
						failed.add("");
						continue;
					}
					String name = connection.getDbName();
					try {
						// Stored credentials are converted by importPassword, a null password
						// becomes "", and the id is cleared so every entry is saved as a new
						// connection.
						connection.setDbPwd(importPassword(
								connection.getDbPwd()));
						if (connection.getDbPwd() == null) {
							connection.setDbPwd("");
						}
						connection.setId(null);
						saveConnection(null, connection);
						imported.add(name);
					} catch (Exception unusedFailure) {
						// Failures are recorded by name, or "" when the entry has none, and no
						// error detail is returned.
						failed.add(name == null ? "" : name);
					}
				}
				audit("connections-imported",
						context.attribute("adminIdentity"));
				context.json(Map.of("imported", imported, "failed", failed));
			}
		});
		created.put("/api/admin/connections/{id}", context -> {
			synchronized (this) {
				try { context.json(saveConnection(context.pathParam("id"),
						context.bodyAsClass(DbCfg.class))); }
				catch (IllegalArgumentException exception) {
					throw new BadRequestResponse(); }
				// Called with a null client after the stored configuration changes, dropping
				// sessions of that connection so they reconnect with the new settings.
				databaseSessions.disconnectConnection(
						context.pathParam("id"), null);
				audit("connection-updated",
						context.attribute("adminIdentity"));
			}
		});
		created.delete("/api/admin/connections/{id}", context -> {
			synchronized (this) {
				// Looked up first so an unknown id is a 404; a non-200 delete result is turned
				// into IllegalStateException by requireSuccess.
				getConfiguration(context.pathParam("id"));
				requireSuccess(cfgManager.deleteDbCfg(
						context.pathParam("id")));
				databaseSessions.disconnectConnection(
						context.pathParam("id"), null);
				audit("connection-deleted",
						context.attribute("adminIdentity"));
				context.status(204);
			}
		});
		created.post("/api/admin/connections/{id}/test", context -> {
			synchronized (this) {
				// Tests with the actor name "admin" and the stored configuration; no grant check
				// applies on this admin route.
				context.json(databaseSessions.testConnection("admin",
						getConfiguration(context.pathParam("id"))));
			}
		});
		created.put("/api/admin/connections/{id}/grants", context -> {
			synchronized (this) {
				// Accepts at most 256 ids. Each must belong to a currently enabled client, since
				// clients() lists only those. Duplicates collapse in the set.
				Object value = context.bodyAsClass(Map.class).get("clients");
				if (!(value instanceof List<?> values)
						|| values.size() > 256) {
					throw new BadRequestResponse();
				}
				var requested = new java.util.HashSet<String>();
				var known = new java.util.HashSet<String>();
				clients().forEach(client -> known.add(client.get("clientId")));
				for (Object item : values) {
					if (!(item instanceof String clientId)
							|| !known.contains(clientId)) {
						throw new BadRequestResponse();
					}
					requested.add(clientId);
				}
				String connectionId = context.pathParam("id");
				getConfiguration(connectionId);
				// Grants removed by this call lose their sessions on this connection. Example:
				// previous {a, b} and requested {b, c} disconnects only a; c gains access on its
				// next connect.
				var previous = cfgManager.getConnectionGrants(connectionId);
				cfgManager.saveConnectionGrants(connectionId, requested);
				previous.stream().filter(client ->
						!requested.contains(client)).forEach(client ->
						databaseSessions.disconnectConnection(
						connectionId, client));
				audit("connection-grants-updated", context.attribute(
						"adminIdentity"));
				context.status(204);
			}
		});
		created.post("/api/admin/clients/{fingerprint}/revoke", context -> {
			// revoke validates the fingerprint, disables the client and closes its sessions, and
			// also writes its own "revoked" line.
			revoke(context.pathParam("fingerprint"));
			audit("revocation-authorized", context.attribute("adminIdentity"));
			context.status(204);
		});
		created.error(404, context -> {
			String path = context.path();
			String accept = context.header("Accept");
			// Treats a GET that accepts HTML, outside /api, /admin and /assets, whose last path
			// segment has no dot, as a frontend route. Example: /settings gets index.html, while
			// /app.js gets the JSON not-found body.
			boolean browserRoute = context.method() == HandlerType.GET
					&& accept != null && accept.contains("text/html")
					&& !path.startsWith("/api") && !path.startsWith("/admin")
					&& !path.startsWith("/assets")
					&& !path.substring(path.lastIndexOf('/') + 1).contains(".");
			if (browserRoute) {
				try (var index = StandaloneServer.class.getResourceAsStream(
						"/META-INF/resources/index.html")) {
					if (index == null) {
						context.status(503).result(ResourceBundleHolder.tr("Web.frontendMissing"));
						return;
					}
					context.status(200).contentType(
							"text/html; charset=utf-8")
							.result(index.readAllBytes());
				}
				return;
			}
			context.json(Map.of("error", "Not found"));
		});
		created.post("/api/enroll", context -> {
			// Enrollment is only served on the plain TLS port; a request arriving on the mutual
			// port is refused.
			if (context.req().getLocalPort() != tlsPort()) {
				throw new ForbiddenResponse();}
			var form = new Properties();
			// The body is a Java properties document with invitation and csr keys; the reported
			// MAC header is parsed before the invitation is checked.
			form.load(new ByteArrayInputStream(context.body()
					.getBytes(StandardCharsets.UTF_8)));
			Properties response;
			try {response = enroll(form.getProperty("invitation"),
					form.getProperty("csr"), context.req().getRemoteAddr(),
					ClientSource.reportedMacs(
					context.header("X-SQLife-MAC")));
			} catch (ForbiddenResponse forbidden) { throw forbidden;
			} catch (Exception exception) {
				audit("enrollment-invalid", "-");
				throw new BadRequestResponse(ResourceBundleHolder.tr("Server.enrollmentFailed"));
			}
			context.contentType("text/plain")
					.result(ServerCertificates.propertiesBytes(response));
		});
		created.post("/api/connect", context -> {
			// A handshake that only proves the client certificate is accepted; the properties
			// reply names the server, the client and protocol version 1.
			String clientId = authenticateClient(context);
			audit("connect", clientId);
			var response = new Properties();
			response.setProperty("serverId", config.getProperty("server.id"));
			response.setProperty("clientId", clientId);
			response.setProperty("protocol", "1");
			context.contentType("text/plain")
					.result(ServerCertificates.propertiesBytes(response));
		});
		created.post("/api/database/connect", context -> {
			synchronized (this) {
				String clientId = authenticateClient(context);
				// The body must be exactly {"connectionId": id} with a valid id, and the client
				// must hold a grant for it.
				DbCfg configuration = grantedConfiguration(context, clientId);
				var result = databaseSessions.connect(clientId, configuration);
				audit(result.getCode() == 200 ? "database-connected" : "database-connect-denied", clientId);
				context.json(result);
			}
		});
		created.post("/api/database/test", context -> {
			synchronized (this) {
				String clientId = authenticateClient(context);
				var result = databaseSessions.testConnection(clientId, grantedConfiguration(context, clientId));
				audit(result.getCode() == 200 ? "database-tested" : "database-test-denied", clientId);
				context.json(result);
			}
		});
		created.post("/api/database/disconnect", context -> {
			synchronized (this) {
				String clientId = authenticateClient(context);
				Map<?, ?> request = context.bodyAsClass(Map.class);
				Object sessionValue = request.get("sessionId");
				// sessionId must be a string of at most 64 chars and rollback a boolean;
				// lastSchema may be absent, null or a string of at most 256 chars.
				if (!(sessionValue instanceof String sessionId)
						|| sessionId.length() > 64
						|| !(request.get("rollback") instanceof Boolean rollback)
						|| !(request.get("lastSchema") == null
						|| request.get("lastSchema") instanceof String)) {
					throw new BadRequestResponse();
				}
				if (request.get("lastSchema") instanceof String lastSchema
						&& lastSchema.length() > 256) {
					throw new BadRequestResponse();
				}
				String connectionId = null;
				// The connection id is looked up before disconnecting because the session no
				// longer exists afterwards; an unknown session leaves it null, and then no last
				// schema is saved.
				try { connectionId = databaseSessions.getConnectionId(
						clientId, sessionId); } catch (ForbiddenResponse ignored) { }
				var result = databaseSessions.disconnect(clientId, sessionId,
						rollback, (String) request.get("lastSchema"));
				if (result.getCode() == 200
						&& request.get("lastSchema") instanceof String lastSchema
						&& connectionId != null) {
					cfgManager.saveLastSchema(getConfiguration(connectionId)
							.getDbIdentifier(), clientId, lastSchema);
				}
				audit(result.getCode() == 200 ? "database-disconnected" : "database-disconnect-denied", clientId);
				context.json(result);
			}
		});
		created.post("/api/database/list", context -> {
			synchronized (this) {
				String clientId = authenticateClient(context);
				var grants = new java.util.ArrayList<DbCfg>();
				// Returns password-free summaries of the connections granted to this client, each
				// with the last schema this client saved for it.
				for (var grant : cfgManager.getGrantedDbCfg(clientId)) {
					DbCfg connection = connectionSummary(grant);
					connection.setLastSchema(cfgManager.getLastSchema(
							grant.getDbIdentifier(), clientId));
					grants.add(connection);
				}
				context.json(ResultGenerator.genOkResult(grants));
			}
		});
		created.post("/api/database/rpc", context -> {
			var request = DatabaseWire.JSON.readTree(context.body());
			String sessionId = request.path("sessionId").asText();
			String operation = request.path("operation").asText();
			String clientId;
			// Only authentication holds the monitor; the database call below runs outside it, so a
			// long query does not block the other synchronized handlers.
			synchronized (this) {
				clientId = authenticateClient(context);
			}
			long started = System.currentTimeMillis();
			var clientRecord = context.<SecurityStore.ClientRecord>attribute(
					"clientIdentity");
			String statement = request.path("args").path(0).path("sql")
					.asText(null);
			// Limits are 80 chars for the operation, 128 for the session id and 1,048,576 chars
			// for the SQL of the first argument.
			if (operation.length() > 80 || sessionId.length() > 128
					|| statement != null && statement.length() > 1_048_576) {
				throw new BadRequestResponse();
			}
			// The audit row is written before authorization with no database identifier and a
			// default status of FAILED; the identifier is added once the grant check passes, and
			// the finally block records the outcome and the elapsed time.
			String auditId = accessStore.insertAudit(clientRecord, null,
					sessionId, operation, statement, context.attribute(
					"clientIp"), context.attribute("clientReportedIp"),
					context.attribute("clientMac"));
			String auditStatus = "FAILED";
			try {
				String connectionId;
				synchronized (this) {
					connectionId = databaseSessions
							.getConnectionId(clientId, sessionId);
					authorizedConfiguration(connectionId, clientId);
				}
				accessStore.updateAuditDb(auditId, getConfiguration(
						connectionId).getDbIdentifier());
				// updateSchema is answered from the configuration store by clientSetting; every
				// other operation goes to the session, limited by the client's role.
				Object result = operation.equals("updateSchema")
						? clientSetting(clientId, sessionId, operation,
						request.path("args")) : databaseSessions.invoke(
						clientId, sessionId, operation,
						request.path("args"), accessStore.loadRole(
						clientRecord.roleId()));
				// Marks each returned schema as a favorite when its name is among the favorites
				// stored for the connection's database identifier.
				if (operation.equals("getSchemaList") && result instanceof Result<?> schemaResult
						&& schemaResult.getCode() == 200 && schemaResult.getData() instanceof List<?> schemas) {
					String schemaConnectionId = databaseSessions.getConnectionId(
							clientId, sessionId);
					var favorites = cfgManager.getFavoriteSchemas(
							getConfiguration(schemaConnectionId)
							.getDbIdentifier());
					for (Object schema : schemas) {
						if (schema instanceof DBSchema value) {
							value.setFavorite(favorites.contains(
									value.getSchemaName()));
						}
					}
				}
				// History is stored for execute and executeBatch when the SQL is textual and
				// remember is true or absent; a storage failure is only audited and does not fail
				// the query.
				if (java.util.Set.of("execute", "executeBatch").contains(operation)) {
					JsonNode statementArg = request.path("args").path(0);
					if (statementArg.path("remember").asBoolean(true)
							&& statementArg.path("sql").isTextual()) {
						try {
							cfgManager.saveHistory(sessionId, getConfiguration(
									connectionId).getDbIdentifier(),
									statementArg.get("sql").asText(),
									started, System.currentTimeMillis()
									- started, clientId,
									context.attribute("clientIp"),
									context.attribute("clientMac"));
						} catch (Exception historyFailure) {
							audit("history-store-failed", clientId);
						}
					}
				}
				// A Result with a code other than 200 counts as FAILED; any other return value
				// counts as SUCCESS.
				auditStatus = result instanceof Result<?>
						&& ((Result<?>) result).getCode() != 200
						? "FAILED" : "SUCCESS";
				context.json(DatabaseWire.result(result));
			} catch (HttpResponseException denied) {
				auditStatus = "DENIED";
				throw denied;
			} catch (IllegalArgumentException exception) {
				throw new BadRequestResponse();
			} catch (Exception exception) {
				context.json(ResultGenerator.genFailedResult(
						ResourceBundleHolder.tr("Server.connectionFailed")));
			} finally {
				accessStore.updateAuditOutcome(auditId, auditStatus,
						System.currentTimeMillis() - started);
			}
		});
		created.post("/api/database/stream", context -> {
			var request = DatabaseWire.JSON.readTree(context.body());
			String sessionId = request.path("sessionId").asText();
			String clientId;
			// The grant for the session's connection is checked before anything is written, so a
			// denial can still produce an HTTP error rather than a partial stream.
			synchronized (this) {
				clientId = authenticateClient(context);
				authorizedConfiguration(databaseSessions.getConnectionId(
						clientId, sessionId), clientId);
			}
			context.contentType("application/octet-stream");
			var clientRecord = context.<SecurityStore.ClientRecord>attribute(
					"clientIdentity");
			String operation = request.path("operation").asText();
			if (operation.length() > 80) {
				throw new BadRequestResponse();
			}
			long started = System.currentTimeMillis();
			String auditId = accessStore.insertAudit(clientRecord, null,
					sessionId, operation, null, context.attribute(
					"clientIp"), context.attribute("clientReportedIp"),
					context.attribute("clientMac"));
			String auditStatus = "FAILED";
			try {
				// Writes straight to the servlet output stream. Only ForbiddenResponse is marked
				// DENIED; other exceptions propagate with FAILED recorded.
				databaseSessions.streamOperation(clientId, sessionId,
						operation, request.path("args"),
						context.res().getOutputStream(),
						accessStore.loadRole(clientRecord.roleId()));
				auditStatus = "SUCCESS";
			} catch (ForbiddenResponse forbidden) {
				auditStatus = "DENIED";
				throw forbidden;
			} finally {
				accessStore.updateAuditOutcome(auditId, auditStatus,
						System.currentTimeMillis() - started);
			}
		});
		created.post("/api/database/upload", context -> {
			// The session id comes from a header because the body is the raw file content, which
			// is streamed into the uploads directory.
			String sessionId = context.header("X-SQLife-Session");
			String clientId;
			synchronized (this) {
				clientId = authenticateClient(context);
				authorizedConfiguration(databaseSessions.getConnectionId(
						clientId, sessionId), clientId);
			}
			context.json(ResultGenerator.genOkResult(
					databaseSessions.uploadFile(clientId, sessionId,
					directory.resolve("uploads"),
					context.req().getInputStream())));
		});
		created.post("/api/database/history", context -> {
			synchronized (this) {
				String clientId = authenticateClient(context);
				JsonNode request = DatabaseWire.JSON.readTree(context.body());
				String connectionId = null;
				try {
					// With a connectionId the client must hold its grant and the database
					// identifier is taken from it; a different non-blank dbIdentifier in the same
					// request is a 400. Without one the requested identifier is used as given.
					connectionId = request.path("connectionId").asText(null);
					String requestedIdentifier =
							request.path("dbIdentifier").asText(null);
					String identifier = connectionId == null
							? requestedIdentifier
							: authorizedConfiguration(connectionId, clientId)
							.getDbIdentifier();
					if (connectionId != null && requestedIdentifier != null
							&& !requestedIdentifier.isBlank()
							&& !requestedIdentifier.equals(identifier)) {
						throw new BadRequestResponse();
					}
					connectionId = identifier;
					// page and size default to -1 when absent; date parse errors surface as
					// DateTimeException and become a 400.
					context.json(DatabaseWire.result(cfgManager.getSqlHistory(
							request.path("date").asText(null),
							request.path("query").asText(null),
							connectionId,
							request.path("page").asInt(-1),
							request.path("size").asInt(-1), clientId)));
				} catch (IllegalArgumentException | java.time.DateTimeException exception) {
					throw new BadRequestResponse();
				}
			}
		});
		try {
			app = created.start();
			// A daemon thread, so the cleanup task never keeps the JVM alive on its own.
			sessionCleanup = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "sqlife-server-session-cleanup");
				thread.setDaemon(true);
				return thread;
			});
			// Every second, after a 1-second delay, expires idle sessions and disconnects clients
			// that are disabled or past authorizedUntil. Exceptions are caught because an
			// exception escaping a fixed-delay task cancels all later runs.
			sessionCleanup.scheduleWithFixedDelay(() -> {
				try {
					databaseSessions.expireSessions();
					for (var client : accessStore.listClients()) {
						if (! client.isEnabled()
								|| client.authorizedUntil()
								<= System.currentTimeMillis()) {
							databaseSessions.disconnectClient(client.clientId());
						}
					}
				} catch (Exception exception) {
					System.err.println("Server access/session cleanup failed");
				}
			}, 1, 1, TimeUnit.SECONDS);
			return this;
		} catch (RuntimeException exception) {
			created.stop();
			releaseLock();
			throw exception;
		}
	}

	/**
	 * Both connectors use the server.p12 identity and allow TLS 1.3 and 1.2 only; the mutual one
	 * also requires a client certificate that chains to trust.p12. The bind address defaults to
	 * all interfaces.
	 */
	private ServerConnector connector(Server server, int port, boolean mutualAuthentication) {
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStorePath(directory.resolve("server.p12").toString());
		tls.setKeyStoreType("PKCS12");
		tls.setKeyStorePassword(config.getProperty("server.keystore.password"));
		tls.setIncludeProtocols("TLSv1.3", "TLSv1.2");
		if (mutualAuthentication) {
			tls.setTrustStorePath(directory.resolve("trust.p12").toString());
			tls.setTrustStoreType("PKCS12");
			tls.setTrustStorePassword(config.getProperty("server.keystore.password"));
			tls.setNeedClientAuth(true);
		}
		HttpConfiguration web = new HttpConfiguration();
		web.addCustomizer(new SecureRequestCustomizer());
		ServerConnector connector = new ServerConnector(server,
				new SslConnectionFactory(tls, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(web));
		connector.setHost(config.getProperty("server.bind", "0.0.0.0"));
		connector.setPort(port);
		return connector;
	}

	/**
	 * Maps an unknown connection id to a 404 for callers that run inside route handlers.
	 */
	private DbCfg getConfiguration(String identifier) {
		DbCfg connection = cfgManager.getDbCfg(identifier);
		if (connection == null) {
			throw new NotFoundResponse();
		}
		return connection;
	}

	/**
	 * The grant is checked before existence, so a client asking for an ungranted id gets 403
	 * whether or not that id exists.
	 */
	private DbCfg authorizedConfiguration(String connectionId,
			String clientId) throws Exception {
		if (!cfgManager.getConnectionGrants(connectionId)
				.contains(clientId)) {
			throw new ForbiddenResponse();
		}
		return getConfiguration(connectionId);
	}

	/**
	 * Builds a fresh DbCfg from the type, name, host, port, sid, user and id only; the source's
	 * password is not among the copied values, so summaries are fit for JSON responses.
	 */
	private static DbCfg connectionSummary(DbCfg source) {
		DbCfg copy = DbCfg.createDbCfg(source.getDbType(),
				source.getDbName(), source.getDbHost(),
				source.getDbPort(), source.getDbSid(),
				source.getDbUser(), null, "0", 0, Map.of());
		copy.setId(source.getId());
		return copy;
	}

	/**
	 * Turns a non-200 configuration result into an IllegalStateException, which the route does not
	 * map to a 400.
	 */
	private static void requireSuccess(Result<?> result) {
		if (result.getCode() != 200) {
			throw new IllegalStateException("Configuration operation failed");
		}
	}

	/**
	 * Blank or null values pass through unchanged, and values prefixed "gcm:v1:" are rejected.
	 * Text that is not Base64, or that decodes to anything other than exactly 256 bytes, is kept
	 * as a plain password; only 256-byte values go to JksTool.decrypt. Example: "secret" decodes
	 * to 4 bytes, so it is returned unchanged.
	 */
	private static String importPassword(String password) {
		if (password == null || password.isBlank()) {
			return password;
		}
		if (password.startsWith("gcm:v1:")) {
			throw new IllegalArgumentException("Unsupported stored credential");
		}
		byte[] decoded;
		try {
			decoded = Base64.getDecoder().decode(password);
		} catch (IllegalArgumentException ignored) {
			return password;
		}
		if (decoded.length != 256) {
			return password;
		}
		try {
			return JksTool.decrypt(password);
		} catch (Exception exception) {
			throw new IllegalArgumentException("Unreadable stored credential",
					exception);
		}
	}

	private DbCfg saveConnection(String connectionId, DbCfg connection)
			throws Exception {
		// On update the stored record must exist, and a null password keeps the old one, while ""
		// replaces it.
		if (connectionId != null) {
			DbCfg previous = getConfiguration(connectionId);
			if (connection.getDbPwd() == null) {
				// A missing password keeps the stored one.
				connection.setDbPwd(previous.getDbPwd());
			}
		}
		// The name must be non-blank and at most 60 chars; other fields are checked by
		// validateConfig.
		if (connection.getDbName() == null || connection.getDbName().isBlank()
				|| connection.getDbName().length() > 60) {
			throw new IllegalArgumentException();
		}
		DatabaseSessionManager.validateConfig(connection);
		// The id is forced from the route, and jump server, SSH, ext, catalog and keep-alive are
		// reset so only the fields the server supports are stored; the password is always marked
		// as saved.
		connection.setId(connectionId);
		connection.setJumpServer(null);
		connection.setSshConfig(null);
		connection.setExt(Map.of());
		connection.setDbCatalog(null);
		connection.setDbKeepAlive(0);
		connection.setDbSavePwd("1");
		var result = cfgManager.saveDbCfg(connection);
		if (result.getCode() != 200) {
			throw new BadRequestResponse();
		}
		return connectionSummary(connection);
	}

	/**
	 * The body must hold exactly one key, connectionId, with an id accepted by validId; extra keys
	 * are a 400.
	 */
	private DbCfg grantedConfiguration(Context context, String clientId) throws Exception {
		Map<?, ?> request = context.bodyAsClass(Map.class);
		Object connectionId = request.get("connectionId");
		if (!(connectionId instanceof String identifier) || request.size() != 1
				|| !ServerCertificates.validId(identifier)) {
			throw new BadRequestResponse();
		}
		return authorizedConfiguration(identifier, clientId);
	}

	/**
	 * Requires the session's connection to be granted, and arguments to be an array of at least
	 * two items whose first text is at most 256 chars.
	 */
	private synchronized Object clientSetting(String clientId, String sessionId,
			String operation, JsonNode arguments) throws Exception {
		DbCfg connection = authorizedConfiguration(databaseSessions
				.getConnectionId(clientId, sessionId), clientId);
		if (!arguments.isArray() || arguments.size() < 2
				|| arguments.get(0).asText().length() > 256) {
			throw new BadRequestResponse();
		}
		if (operation.equals("updateSchema")) {
			return cfgManager.updateSchema(connection.getDbIdentifier(),
					arguments.get(0).asText(), arguments.get(1).asBoolean());
		}
		throw new BadRequestResponse();
	}

	/**
	 * Valid only after start has created the connectors; returns the port actually bound.
	 */
	public final int tlsPort() {
		return tlsConnector.getLocalPort();
	}

	public final int mutualPort() {
		return mutualConnector.getLocalPort();
	}

	/**
	 * The https origin built from server.host and a connector port; it is embedded in invitations
	 * and compared again during enrollment.
	 */
	private URI origin(int port) throws Exception {
		return new URI("https", null, config.getProperty("server.host"), port,
				null, null, null);
	}

	/**
	 * Returns the invitation encrypted with the given password instead of plainly encoded.
	 */
	public final synchronized String createInvitation(char[] password) throws Exception {
		return createInvitationPayload(password, "");
	}

	public final synchronized String createInvitation() throws Exception {
		return createInvitationPayload(null, "");
	}

	public final synchronized String createNamedInvitation(String clientName)
			throws Exception {
		return createInvitationPayload(null, clientName(clientName));
	}

	/**
	 * Rejects an authorizedUntil already in the past and any role that loadRole refuses before
	 * signing anything.
	 */
	public final synchronized String createNamedInvitation(String clientName, InvitationAccess access)
			throws Exception {
		if (access.authorizedUntil() <= System.currentTimeMillis()) {
			throw new BadRequestResponse();
		}
		accessStore.loadRole(access.roleId());
		return createInvitationPayload(null, clientName(clientName), access);
	}

	/**
	 * Null becomes "", and surrounding whitespace is stripped; more than 128 chars or any ISO
	 * control character is a 400.
	 */
	private static String clientName(String value) {
		String name = value == null ? "" : value.strip();
		if (name.length() > 128 || name.codePoints().anyMatch(
				Character::isISOControl)) {
			throw new BadRequestResponse();
		}
		return name;
	}

	private String createInvitationPayload(char[] password, String clientName) throws Exception {
		return createInvitationPayload(password, clientName,
				InvitationAccess.unrestricted());
	}

	/**
	 * Each invitation carries a fresh secret token and expires 15 minutes later (900,000 ms). The
	 * root key is read again from root-ca.p12 to sign it, and both origins are taken from the
	 * running connectors.
	 */
	private String createInvitationPayload(char[] password, String clientName,
			InvitationAccess access) throws Exception {
		String token = ServerCertificates.secret();
		long expiresAt = System.currentTimeMillis() + 15 * 60 * 1000L;
		KeyStore signingRoot = ServerCertificates.loadStore(
				directory.resolve("root-ca.p12"),
				config.getProperty("server.keystore.password"));
		var invitation = new ServerInvitation(config.getProperty("server.id"),
				origin(tlsPort()), origin(mutualPort()), ServerCertificates
				.pem(root), token, expiresAt, clientName, "",
				access.encode())
				.sign((PrivateKey) signingRoot.getKey("identity",
						config.getProperty("server.keystore.password").toCharArray()));
		return password == null ? invitation.encode() :
				invitation.encrypt(password);
	}

	/**
	 * Synchronized, so within this instance the used-token check and the redemption of that token
	 * cannot interleave with another enrollment.
	 */
	private synchronized Properties enroll(String payload, String csrPem, String clientIp, String clientMac) throws Exception {
		ServerInvitation invitation;
		try {
			invitation = ServerInvitation.decode(payload);
			// The signature must verify against this root, and server id, root PEM and both
			// origins must match; an invitation issued before a host or port change is therefore
			// rejected.
			invitation.verify(root.getPublicKey());
			if (!config.getProperty("server.id").equals(invitation.serverId())
					|| !ServerCertificates.pem(root).equals(invitation.rootPem())
					|| !origin(tlsPort()).equals(invitation.enrollmentUrl())
					|| !origin(mutualPort()).equals(invitation.serviceUrl())) {
				throw new IllegalArgumentException(
						"Invitation belongs to another server");
			}
		} catch (Exception exception) {
			audit("enrollment-denied", "-");
			throw new ForbiddenResponse();
		}
		// Only the hash of the token is stored and checked. An empty access policy, a token
		// already redeemed, or an IP, MAC or time outside the policy is a 403.
		String tokenHash = ServerCertificates.hash(invitation.token());
		InvitationAccess access = InvitationAccess.decode(
				invitation.accessPolicy());
		if (invitation.accessPolicy().isEmpty() || accessStore.isInvitationUsed(tokenHash)
				|| !access.permits(clientIp, clientMac, System.currentTimeMillis())) {
			audit("enrollment-denied", "-");
			throw new ForbiddenResponse();
		}
		accessStore.loadRole(access.roleId());
		// CSRs over 12,000 chars are rejected before signing; the certificate gets a new random
		// client id as its subject.
		if (csrPem == null || csrPem.length() > 12_000) {
			throw new IllegalArgumentException("Invalid CSR");
		}
		String clientId = UUIDUtil.randomString();
		X509Certificate certificate = ServerCertificates.signClient(
				directory, config.getProperty("server.keystore.password"),
				csrPem, clientId);
		String fingerprint = ServerCertificates.fingerprint(certificate);
		var response = new Properties();
		response.setProperty("certificate", ServerCertificates.pem(certificate));
		response.setProperty("clientId", clientId);
		response.setProperty("serverId", config.getProperty("server.id"));
		String clientName = invitation.clientName();
		response.setProperty("clientName", clientName);
		// Records the token as used together with the new client record, which starts enabled with
		// a last-seen of 0 and takes its role, expiry, IP and MAC from the invitation's policy.
		accessStore.redeemInvitation(tokenHash, invitation.expiresAt(),
				new SecurityStore.ClientRecord(clientId, fingerprint,
				clientName, access.roleId(), access.authorizedUntil(),
				access.ip(), access.mac(), true, 0L));
		audit("enrolled", clientId);
		return response;
	}

	/**
	 * Blank or missing yields null for an open range; a non-numeric value throws
	 * NumberFormatException.
	 */
	private static Long longParam(String value) {
		return value == null || value.isBlank() ? null : Long.parseLong(value);
	}

	/**
	 * Missing or blank means false; only case-insensitive "true" or "false" is accepted, anything
	 * else throws.
	 */
	private static boolean booleanParam(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equalsIgnoreCase("false")) {
			return false;
		}
		throw new IllegalArgumentException("Invalid boolean");
	}

	/**
	 * Reads the peer chain that the servlet container exposes under either attribute name; the
	 * request must arrive on the mutual port and carry at least one certificate.
	 */
	private synchronized String authenticateClient(Context context) throws Exception {
		Object attribute = context.req().getAttribute("jakarta.servlet.request.X509Certificate");
		if (attribute == null) {
			// Fall back to the pre-Jakarta servlet attribute name.
			attribute = context.req().getAttribute("javax.servlet.request.X509Certificate");
		}
		if (context.req().getLocalPort() != mutualPort()
				|| !(attribute instanceof X509Certificate[] certificates)
				|| certificates.length == 0) {
			audit("connect-denied", "-");
			throw new ForbiddenResponse();
		}
		// The first certificate is the client's own; checkValidity throws if it has expired or is
		// not yet valid.
		X509Certificate certificate = certificates[0];
		certificate.checkValidity();
		var registration = accessStore.findClient(ServerCertificates.fingerprint(certificate));
		String remoteIp = context.req().getRemoteAddr();
		String reportedMac;
		String reportedIp;
		// Malformed MAC or IP headers are recorded as a denial with blank reported values and
		// refused.
		try {
			reportedMac = ClientSource.reportedMacs(
					context.header("X-SQLife-MAC"));
			reportedIp = ClientSource.reportedIp(
					context.header("X-SQLife-IP"));
		} catch (IllegalArgumentException exception) {
			recordAccessDenial(context, registration,
					remoteIp, "", "");
			throw new ForbiddenResponse();
		}
		// The fingerprint must map to an enabled registration whose stored IP, MAC and expiry
		// policy permits this request, and the certificate must list the extended key usage OID
		// checked here.
		if (registration == null || !registration.isEnabled()
				|| !registration.toInvitationAccess().permits(remoteIp,
				reportedMac, System.currentTimeMillis())
				|| certificate.getExtendedKeyUsage() == null
				|| !certificate.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.2")) {
			recordAccessDenial(context, registration,
					remoteIp, reportedMac, reportedIp);
			audit("connect-denied", "-");
			throw new ForbiddenResponse();
		}
		// These attributes feed the audit rows written by the RPC and stream handlers later in the
		// same request.
		context.attribute("clientIdentity", registration);
		context.attribute("clientIp", remoteIp);
		context.attribute("clientReportedIp", reportedIp);
		context.attribute("clientMac", reportedMac);
		accessStore.updateLastSeen(registration, remoteIp,
				reportedMac);
		return registration.clientId();
	}

	/**
	 * Denials are only written to the audit table for registered clients; unknown certificates
	 * leave just the audit.log line.
	 */
	private void recordAccessDenial(Context context,
			SecurityStore.ClientRecord client, String ip, String mac,
			String reportedIp) throws Exception {
		if (client == null) return;
		String operation = "access";
		String statement = null;
		String sessionId = null;
		// For RPC requests the operation, SQL and session id are copied using the same length
		// limits as the RPC handler; a body that cannot be parsed leaves the defaults.
		if (context.path().equals("/api/database/rpc")) {
			try {
				JsonNode request = DatabaseWire.JSON.readTree(
						context.body());
				String requestedOperation =
						request.path("operation").asText();
				if (!requestedOperation.isBlank()
						&& requestedOperation.length() <= 80) {
					operation = requestedOperation;
				}
				String sql = request.path("args").path(0).path("sql")
						.asText(null);
				if (sql != null && sql.length() <= 1_048_576) {
					statement = sql;
				}
				String session = request.path("sessionId").asText();
				if (session.length() <= 128) sessionId = session;
			} catch (java.io.IOException ignored) { }
		}
		String auditId = accessStore.insertAudit(client, null,
				sessionId, operation, statement, ip, reportedIp, mac);
		// Recorded straight away as DENIED with a duration of 0, because no operation ran.
		accessStore.updateAuditOutcome(auditId, "DENIED", 0);
	}

	/**
	 * Lists enabled clients only, with every value as a string; this is also the set of ids
	 * accepted for grants.
	 */
	private synchronized List<Map<String, String>> clients() throws Exception {
		return accessStore.listClients().stream()
				.filter(SecurityStore.ClientRecord::isEnabled)
				.map(client -> Map.of("fingerprint", client.fingerprint(), "clientId", client.clientId(),
						"name", client.name(), "roleId", client.roleId(),
						"authorizedUntil", Long.toString(client.authorizedUntil()),
						"allowedIp", client.allowedIp(), "allowedMac", client.allowedMac()))
				.toList();
	}

	private synchronized void renameClient(String fingerprint, String name) throws Exception {
		// Fingerprints must be exactly 64 lowercase hex chars before the store is touched.
		if (!fingerprint.matches("[a-f0-9]{64}")) throw new BadRequestResponse();
		String clientName = clientName(name);
		if (!accessStore.updateClientField(fingerprint, "name", clientName)) {
			throw new NotFoundResponse();
		}
	}

	public final synchronized void revoke(String fingerprint) throws Exception {
		if (!fingerprint.matches("[a-f0-9]{64}")) {
			throw new BadRequestResponse();
		}
		var client = accessStore.findClient(fingerprint);
		// An unknown fingerprint or a failed disable is a 404; on success the client's open
		// sessions are closed at once instead of waiting for the cleanup task.
		if (client == null || !accessStore.disableClient(fingerprint)) {
			throw new NotFoundResponse();
		} else {
			String clientId = client.clientId();
			audit("revoked", clientId);
			databaseSessions.disconnectClient(clientId);
		}
	}

	/**
	 * Appends one tab-separated line: ISO instant, event, actor, such as
	 * "<instant>\trevoked\t<clientId>". Synchronized so concurrent handlers append whole lines.
	 */
	private synchronized void audit(String event, String clientId) throws Exception {
		Files.writeString(directory.resolve("audit.log"), Instant.now() + "\t" +
				event + "\t" + clientId + "\n",
				StandardOpenOption.APPEND);
	}

	/**
	 * A missing or unsupported tag falls back to en; the TreeMap returns the keys sorted.
	 */
	private static Map<String, String> uiMessages(String language) {
		java.util.Set<String> supported = java.util.Set.of(
				"en", "zh-CN", "zh-TW", "ja", "ko", "fr", "de", "es", "it", "ru");
		ResourceBundle messages = ResourceBundleHolder.forLanguageTag(
				supported.contains(language == null ? "" : language) ? language : "en");
		var values = new java.util.TreeMap<String, String>();
		messages.keySet().forEach(key -> values.put(key, messages.getString(key)));
		return values;
	}

	@Override
	public final void close() {
		Javalin running;
		// app is cleared under the monitor so a second close or a concurrent one finds nothing to
		// stop; stopping happens outside the monitor.
		synchronized (this) { running = app; app = null; }
		try {
			if (running != null) running.stop();
		} finally {
			// Runs even if stopping Javalin throws, so the cleanup thread, sessions and directory
			// lock are always released.
			if (sessionCleanup != null) sessionCleanup.shutdownNow();
			databaseSessions.close();
			releaseLock();
		}
	}

	/**
	 * Closes the configuration database before dropping the file lock; every field is nulled
	 * afterwards, so a repeated call does nothing.
	 */
	private void releaseLock() {
		if (cfgManager != null) {
			try {
				cfgManager.close();
			} catch (SQLException exception) {
				System.err.println("Failed to close configuration database: "
						+ exception.getMessage());
			}
			cfgManager = null;
		}
		try {
			if (directoryLock != null) directoryLock.release();
			if (lockChannel != null) lockChannel.close();
		} catch (IOException exception) {
			throw new IllegalStateException("Could not release server data lock", exception);
		} finally {
			directoryLock = null;
			lockChannel = null;
		}
	}
}
