/*
 * Creates a small RSA certificate hierarchy and writes it to JKS files: a self-signed root CA,
 * server and client key stores whose certificates are signed by that root, and a truststore
 * holding only the root certificate. The root must exist first, because the other three public
 * methods read its key store back by path, password and alias. Each certificate is built by
 * generateCertificateWithBC through Bouncy Castle, and each output file is a freshly built store
 * written over the target path.
 */
package com.evdero.common.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

@Slf4j
public class CertificateGenerator {

    /**
     * All keys are 2048-bit RSA, and every certificate, root or leaf, is signed with SHA-256 over
     * RSA.
     */
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final int KEY_SIZE = 2048;
    /**
     * Every public method passes this value, so the root and the certificates it signs are each
     * valid for 3650 days from the moment they are built.
     */
    private static final int VALIDITY_DAYS = 3650;

    static {
        // Registers Bouncy Castle once when the class loads. generateCertificateWithBC asks for
        // the provider by the name "BC", and that lookup fails unless the provider is registered.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Writes one key entry: the new private key with a one-certificate chain holding its
     * self-signed CA certificate. The same password guards both the store and the entry, which the
     * other methods rely on when they open it with caPassword.
     */
    public static void generateRootCA(String keyStorePath, String password, String alias, String commonName) throws Exception {
        log.info("Generating Root CA keystore at: {}", keyStorePath);

        KeyPair keyPair = generateKeyPair();
        X509Certificate certificate = generateSelfSignedCertificate(keyPair, commonName, VALIDITY_DAYS);

        saveToKeyStore(keyStorePath, password, alias, keyPair.getPrivate(), new Certificate[]{certificate});

        log.info("Root CA keystore generated successfully");
    }

    public static void generateServerKeyStore(String keyStorePath, String password, String alias, String commonName,
                                              String caKeyStorePath, String caPassword, String caAlias) throws Exception {
        log.info("Generating Server keystore at: {}", keyStorePath);

        // caPassword opens both the store and its key entry, matching how saveToKeyStore writes
        // both with one password.
        KeyStore caKeyStore = loadKeyStore(caKeyStorePath, caPassword);
        PrivateKey caPrivateKey = (PrivateKey) caKeyStore.getKey(caAlias, caPassword.toCharArray());
        X509Certificate caCertificate = (X509Certificate) caKeyStore.getCertificate(caAlias);

        KeyPair keyPair = generateKeyPair();
        // The new public key is certified with the CA's private key, and the issuer name is copied
        // from the CA certificate.
        X509Certificate certificate = generateSignedCertificate(keyPair.getPublic(), caPrivateKey, caCertificate, commonName, VALIDITY_DAYS);

        // The leaf comes first and the CA second, because KeyStore.setKeyEntry expects the first
        // certificate to belong to the private key being stored.
        Certificate[] chain = new Certificate[]{certificate, caCertificate};
        saveToKeyStore(keyStorePath, password, alias, keyPair.getPrivate(), chain);

        log.info("Server keystore generated successfully");
    }

    /**
     * Follows the same steps as generateServerKeyStore, with the same non-CA extensions, so only
     * the path, alias and common name tell the two stores apart.
     */
    public static void generateClientKeyStore(String keyStorePath, String password, String alias, String commonName,
                                              String caKeyStorePath, String caPassword, String caAlias) throws Exception {
        log.info("Generating Client keystore at: {}", keyStorePath);

        KeyStore caKeyStore = loadKeyStore(caKeyStorePath, caPassword);
        PrivateKey caPrivateKey = (PrivateKey) caKeyStore.getKey(caAlias, caPassword.toCharArray());
        X509Certificate caCertificate = (X509Certificate) caKeyStore.getCertificate(caAlias);

        KeyPair keyPair = generateKeyPair();
        X509Certificate certificate = generateSignedCertificate(keyPair.getPublic(), caPrivateKey, caCertificate, commonName, VALIDITY_DAYS);

        Certificate[] chain = new Certificate[]{certificate, caCertificate};
        saveToKeyStore(keyStorePath, password, alias, keyPair.getPrivate(), chain);

        log.info("Client keystore generated successfully");
    }

    public static void generateTrustStore(String trustStorePath, String password,
                                          String caKeyStorePath, String caPassword, String caAlias,
                                          String trustAlias) throws Exception {
        log.info("Generating Truststore at: {}", trustStorePath);

        KeyStore caKeyStore = loadKeyStore(caKeyStorePath, caPassword);
        X509Certificate caCertificate = (X509Certificate) caKeyStore.getCertificate(caAlias);
        // Only the root certificate is needed here, and an alias that is not found is reported as
        // IllegalArgumentException.
        if (caCertificate == null) {
            throw new IllegalArgumentException("Root CA certificate not found with alias: " + caAlias);
        }

        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        // A trusted-certificate entry holds no private key, so the truststore lets its user verify
        // certificates signed by the root without holding the root's key.
        trustStore.setCertificateEntry(trustAlias, caCertificate);

        try (FileOutputStream fos = new FileOutputStream(trustStorePath)) {
            trustStore.store(fos, password.toCharArray());
        }

        log.info("Truststore generated successfully");
    }

    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        keyGen.initialize(KEY_SIZE);
        return keyGen.generateKeyPair();
    }

    private static X509Certificate generateSelfSignedCertificate(KeyPair keyPair, String commonName, int validityDays) throws Exception {
        // Subject and issuer are the same name and the certificate is signed with its own key,
        // which makes it self-signed. The string is parsed as a distinguished name, so commonName
        // must look like "CN=Root CA".
        X500Name subject = new X500Name(commonName);
        return generateCertificateWithBC(keyPair.getPublic(), keyPair.getPrivate(), subject, subject, validityDays, true);
    }

    private static X509Certificate generateSignedCertificate(PublicKey publicKey, PrivateKey caPrivateKey,
                                                             X509Certificate caCertificate, String commonName,
                                                             int validityDays) throws Exception {
        // The issuer is taken from the CA certificate's encoded subject, so its bytes are
        // identical. Chain building relies on this when it matches a leaf's issuer to its CA's
        // subject.
        X500Name issuer = X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded());
        X500Name subject = new X500Name(commonName);
        return generateCertificateWithBC(publicKey, caPrivateKey, issuer, subject, validityDays, false);
    }

    private static X509Certificate generateCertificateWithBC(PublicKey publicKey, PrivateKey signingKey,
                                                             X500Name issuer, X500Name subject,
                                                             int validityDays, boolean isCA) throws Exception {
        Instant now = Instant.now();
        Date notBefore = Date.from(now);
        Date notAfter = Date.from(now.plus(validityDays, ChronoUnit.DAYS));

        // A non-negative random number below 2^160, so serials from separate runs are very
        // unlikely to repeat.
        BigInteger serial = new BigInteger(160, new SecureRandom());

        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer, serial, notBefore, notAfter, subject, publicKey
        );

        // The CA branch marks the certificate as a CA that may sign certificates and CRLs. The
        // other branch forbids CA use and allows digital signatures and key encipherment. Both
        // extensions are critical, so a verifier that cannot process them must reject the
        // certificate.
        if (isCA) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }

        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider("BC");
        // signingKey is the subject's own key for the root and the CA's key for a leaf, and that
        // signature is what ties a leaf to its issuer.
        ContentSigner signer = signerBuilder.build(signingKey);

        X509CertificateHolder holder = builder.build(signer);
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
    }

    private static KeyStore loadKeyStore(String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream fis = new FileInputStream(keyStorePath)) {
            // The file must exist, and a wrong password makes load fail with an IOException.
            keyStore.load(fis, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * Builds a fresh store containing only this one entry and writes it over keyStorePath, so any
     * entries already in that file are lost.
     */
    private static void saveToKeyStore(String keyStorePath, String password, String alias,
                                       PrivateKey privateKey, Certificate[] chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), chain);

        try (FileOutputStream fos = new FileOutputStream(keyStorePath)) {
            keyStore.store(fos, password.toCharArray());
        }
    }
}
