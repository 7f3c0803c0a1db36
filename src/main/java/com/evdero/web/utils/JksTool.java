/*
 * Loads an RSA key pair from a classpath keystore once, when the class initializes, and uses it to
 * encrypt strings to Base64 and decrypt them back. It also creates a root CA, a server keystore
 * and a truststore when they are absent, then writes their paths and one shared random password
 * into a properties file. If the keystore fails to load, the error is only logged and both key
 * fields stay null; encrypt and decrypt then hand a null key to the cipher.
 */
package com.evdero.web.utils;

import com.evdero.common.utils.CertificateGenerator;
import com.evdero.common.utils.FileUtils;
import com.evdero.common.utils.RandomString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JksTool
{
    /**
     * The same value unlocks the keystore and the private key entry inside it.
     */
    private static final String KEYSTORE_PASSWORD = "password";
    /**
     * Set only by the static initializer, and stays null if loading failed.
     */
    private static PublicKey publicKey;
    private static PrivateKey privateKey;

    static
    {
        // Key pair under alias "angora-rabbit" in certificate.jks
        try(InputStream inputStream = FileUtils.getInputStream("certificate.jks"))
        {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The password is needed here to check the store's integrity, before any entry can be
            // read.
            keyStore.load(inputStream, KEYSTORE_PASSWORD.toCharArray());
            privateKey = (PrivateKey) keyStore.getKey("angora-rabbit", KEYSTORE_PASSWORD.toCharArray());
            Certificate cert = keyStore.getCertificate("angora-rabbit");
            publicKey = cert.getPublicKey();
        }
        catch (Exception exception)
        {
            log.error("Failed to load keystore", exception);
        }
    }

    public static String encrypt(String input) throws Exception
    {
        // A bare "RSA" takes the provider's default mode and padding, so decrypt must request the
        // same string to match. Input longer than the key size minus the padding overhead makes
        // doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // getBytes uses the platform default charset, and decrypt's new String uses the same
        // default, so a round trip holds within one JVM.
        byte[] encryptedData = cipher.doFinal(input.getBytes());
        return Base64.getEncoder().encodeToString(encryptedData);
    }

    public static String decrypt(String encryptedData) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptedData = cipher.doFinal(Base64.getDecoder().decode(encryptedData));
        return new String(decryptedData);
    }

    /**
     * Generates SSL certificates if they don't already exist.
     * Default passwords are generated using RandomString.
     *
     * @param currentDir The current working directory
     * @param propertiesPath Path to server.properties file
     * @throws Exception if certificate generation fails
     */
    public static void generateCertificatesIfNeeded(Path currentDir, Path propertiesPath) throws Exception
    {
        Path rootCaPath = currentDir.resolve("rootca.jks");
        Path serverKeystorePath = currentDir.resolve("server-keystore.jks");
        Path truststorePath = currentDir.resolve("truststore.jks");

        // If any one file is missing, all three are regenerated, because the server keystore and
        // the truststore are both built from the root CA at rootCaPath.
        boolean needToGenerate = !Files.exists(rootCaPath) ||
                                  !Files.exists(serverKeystorePath) ||
                                  !Files.exists(truststorePath);

        if (needToGenerate)
        {
            log.info("Generating SSL certificates...");

            // Generate default passwords using RandomString
            RandomString randomString = new RandomString(30);
            // One password protects every store and the root CA entry, and is recorded later under
            // both password keys.
            String password = randomString.nextString();

            log.info("Generated keystore password successfully");

            // Generate Root CA
            CertificateGenerator.generateRootCA(
                    rootCaPath.toString(),
                    password,
                    "rootca",
                    "CN=AngoraRabbit Root CA, O=ExampleCorp, OU=Development, C=US"
            );
            // The root CA must be written first, because the next two calls open it with this
            // password and the alias rootca.
            log.info("Root CA generated at: {}", rootCaPath);

            // Generate Server Keystore
            CertificateGenerator.generateServerKeyStore(
                    serverKeystorePath.toString(),
                    password,
                    "server",
                    "CN=localhost, O=ExampleCorp, OU=Development, C=US",
                    rootCaPath.toString(),
                    password,
                    "rootca"
            );
            log.info("Server keystore generated at: {}", serverKeystorePath);

            // Generate Truststore
            CertificateGenerator.generateTrustStore(
                    truststorePath.toString(),
                    password,
                    rootCaPath.toString(),
                    password,
                    "rootca",
                    "rootca"
            );
            log.info("Truststore generated at: {}", truststorePath);

            // Update server.properties with certificate paths and password
            Properties props = new Properties();
            // The existing properties are loaded first so that unrelated keys survive the rewrite.
            // If the file is missing, this throws after the stores have already been created,
            // leaving the properties file unchanged.
            try (FileInputStream fis = new FileInputStream(propertiesPath.toFile()))
            {
                props.load(fis);
            }

            props.setProperty("server.keystore.path", serverKeystorePath.toString());
            props.setProperty("server.keystore.password", password);
            props.setProperty("server.truststore.path", truststorePath.toString());
            props.setProperty("server.truststore.password", password);

            // store rewrites the whole file, so the original comments and key order are not kept.
            try (FileOutputStream fos = new FileOutputStream(propertiesPath.toFile()))
            {
                props.store(fos, "Server Properties - Updated with generated certificates");
            }

            log.info("Updated server.properties with certificate paths and password");
        }
        else
        {
            // Existing stores are not checked against the paths or passwords in the properties
            // file.
            log.info("SSL certificates already exist, skipping generation");
        }
    }
}
