/*
 * Starts the standalone management server from the command line. It takes the data directory from
 * the first argument or ~/.sqlife-server and sets logging and XML parser properties unless they
 * are already given. On first run it creates certificates and server.properties, then starts the
 * server on two TLS ports. startServer and stopServer share the static server field under the
 * class lock, and a JVM shutdown hook closes the server on exit.
 */
package com.evdero.web;

import com.evdero.server.security.ServerCertificates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebMainApp {

        private static Properties serverProperties;
        private static StandaloneServer server;
        private static Path dataDir =
                Path.of(System.getProperty("user.home"), ".sqlife-server");

        public static void main(String[] args) throws Exception {
            if (args.length > 2) {
                throw new IllegalArgumentException(
                        "Usage: WebMainApp [data-directory] [public-host-or-IP]");
            }
            // Made absolute so the logged path and the system property do not depend on the
            // working directory.
            if (args.length > 0) dataDir = Path.of(args[0]).toAbsolutePath();
            System.setProperty("sqlife.server.dataDir", dataDir.toAbsolutePath().toString());
            // Set before any LoggerFactory call, since logback reads this property when it first
            // initializes; a value given with -D on the command line wins.
            if (System.getProperty("logback.configurationFile") == null) {
                System.setProperty("logback.configurationFile", "server-logback.xml");
            }
            if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null) {
                System.setProperty("javax.xml.parsers.SAXParserFactory",
                        "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
            }

            // First run only: the optional second argument becomes the public host, defaulting to
            // localhost.
            if (!Files.exists(dataDir.resolve("server.properties"))) {
                ServerCertificates.initialize(dataDir, args.length > 1 ? args[1] : "localhost",
                        7992, 7990);
            }
            serverProperties = ServerCertificates.readProperties(dataDir.resolve("server.properties"));

            startServer();

            // Register shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread(WebMainApp::stopServer));
            // The logger is created only after the logback property above is set.
            Logger log = LoggerFactory.getLogger(WebMainApp.class);
            log.info("SQLayer data: {}", dataDir.toAbsolutePath());
            log.info("Management: https://{}:{}", serverProperties.getProperty("server.host"),
                    server.tlsPort());
            log.info("mTLS port: {}", server.mutualPort());
            log.info("First-run setup token file (not a login credential): {}",
                    dataDir.resolve("admin.token").toAbsolutePath());
        }

        private static synchronized void startServer() {
            if (server != null) throw new IllegalStateException("Server already started");
            try {
                // Lets startServer work even if main has not loaded the properties.
                if (serverProperties == null) {
                    serverProperties = ServerCertificates.readProperties(dataDir.resolve("server.properties"));
                }
                // Environment variables override the properties file. If both are absent, parseInt
                // receives null and throws, which surfaces as the startup failure below.
                int tlsPort = Integer.parseInt(System.getenv()
                        .getOrDefault("SQLIFE_TLS_PORT", serverProperties.getProperty("server.tls.port")));
                int mutualPort = Integer.parseInt(System.getenv()
                        .getOrDefault("SQLIFE_MUTUAL_PORT", serverProperties.getProperty("server.mutual.port")));
                // Both ports must lie in 1–65535 and differ from each other.
                if (tlsPort <= 0 || tlsPort > 65535 || mutualPort <= 0 || mutualPort > 65535
                        || tlsPort == mutualPort) {
                    throw new IllegalArgumentException("Invalid TLS ports");
                }

                StandaloneServer next = new StandaloneServer(dataDir, serverProperties);
                next.start(tlsPort, mutualPort);
                // Assigned only after start returns, so a failed start leaves server null and a
                // later call may try again.
                server = next;
            } catch (Exception e) {
                throw new IllegalStateException("Server startup failed; identity was not replaced", e);
            }
        }

        /**
         * A second call, or a call before startup, does nothing.
         */
        public static synchronized void stopServer() {
            if (server != null) {
                server.close();
                server = null;
            }
        }
    }
