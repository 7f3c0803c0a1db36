/*
 * Command-line entry point that builds a new server data directory through
 * ServerCertificates.initialize for a public host and two ports. It then prints the directory, the
 * root CA's SHA-256 fingerprint read back from root-ca.pem, and the admin.token path.
 */
package com.evdero.server.security;

import java.nio.file.Files;
import java.nio.file.Path;

/** Small operator utility for creating the public server identity. */
public final class CertificateTool {
    private CertificateTool() {
    }

    public static void main(String[] args) throws Exception {
        // Anything other than two to four arguments prints usage and exits with status 2 before
        // anything is created.
        if (args.length < 2 || args.length > 4) {
            System.err.println("Usage: sqlife-cert <new-data-directory> <public-host-or-IP> [TLS-port=7992] [mTLS-port=7990]\n"
                    .strip());
            System.exit(2);
        }

        Path dataDirectory = Path.of(args[0]).toAbsolutePath();
        // Omitted ports default to 7992 and 7990, and a non-numeric port throws
        // NumberFormatException.
        int tlsPort = args.length > 2 ? Integer.parseInt(args[2]) : 7992;
        int mtlsPort = args.length > 3 ? Integer.parseInt(args[3]) : 7990;
        ServerCertificates.initialize(dataDirectory, args[1], tlsPort, mtlsPort);

        System.out.println("Created server identity: " + dataDirectory);
        System.out.println("Root CA SHA-256: "
                + ServerCertificates.fingerprint(ServerCertificates.certificate(Files.readString(dataDirectory.resolve("root-ca.pem")))));
        System.out.println("Administrator token file: " + dataDirectory.resolve("admin.token"));
        System.out.println("Only root-ca.pem may be shared. Keep private keys and admin.token on the server.");
    }
}
