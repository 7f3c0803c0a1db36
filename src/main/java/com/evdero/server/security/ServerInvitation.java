/*
 * Builds, signs, verifies and carries server enrolment invitations. Text made by encode, or by
 * encrypt when a password protects it, is read back by decode or decrypt. Neither of those checks
 * the signature or the expiry, so verify with the root public key is a separate step. The
 * signature covers every field except itself, laid out by signedBytes, so sign and verify must see
 * the same field values.
 */
package com.evdero.server.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A one-time enrolment offer signed by the server's root key. It names the server, both
 * origins, the root certificate the client is to pin, a secret token (redeemed once), the expiry,
 * the client name and the access policy (InvitationAccess JSON).
 */
public record ServerInvitation(String serverId, URI enrollmentUrl, URI serviceUrl, String rootPem, String token,
        long expiresAt, String clientName, String signature, String accessPolicy) {
    /**
     * Both prefixes are checked after strip(), so whitespace around a pasted string is tolerated.
     */
    private static final String PREFIX = "sqlife-invitation:";
    private static final String ENCRYPTED_PREFIX = "sqlife-invitation-encrypted:";
    /**
     * Upper bound on the plain encoded text, counted before stripping; decrypt allows twice this
     * for the longer encrypted form.
     */
    private static final int MAX_LENGTH = 16_384;

    /**
     * Runs for every construction, including the copy made by sign and the object rebuilt by
     * decode, so a decoded invitation has non-null origins and root PEM and a non-empty token.
     * Null optional strings become empty, so signedBytes can encode every field and verify can
     * test signature.isEmpty().
     */
    public ServerInvitation {
        if (!ServerCertificates.validId(serverId) || enrollmentUrl == null || serviceUrl == null
                || rootPem == null || token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        clientName = clientName == null ? "" : clientName;
        signature = signature == null ? "" : signature;
        accessPolicy = accessPolicy == null ? "" : accessPolicy;
    }

    /** Returns a copy carrying the signature over every other field. */
    public ServerInvitation sign(PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance(ServerCertificates.signatureAlgorithm(key));
        signer.initSign(key);
        signer.update(signedBytes());
        // The signature is computed over signedBytes, which leaves the signature field out, so the
        // returned copy verifies against the same bytes.
        return new ServerInvitation(serverId, enrollmentUrl, serviceUrl, rootPem, token, expiresAt, clientName,
                Base64.getEncoder().encodeToString(signer.sign()), accessPolicy);
    }

    /** Throws unless the signature matches the key and the invitation has not expired. */
    public void verify(PublicKey key) throws Exception {
        Signature verifier = Signature.getInstance("RSA".equals(key.getAlgorithm())
                ? "SHA256withRSA" : "SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedBytes());
        // An empty signature, as an unsigned invitation carries, is rejected before any Base64
        // decoding; the expiry is only looked at once the signature holds.
        if (signature.isEmpty() || !verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Invalid invitation signature");
        }
        // expiresAt is compared with epoch milliseconds; an expiry equal to the current
        // millisecond already counts as expired.
        if (expiresAt <= System.currentTimeMillis()) {
            throw new SecurityException("Invitation expired");
        }
    }

    /** SHA-256 fingerprint of the root certificate the invitation asks the client to trust. */
    public String fingerprint() throws Exception {
        return ServerCertificates.fingerprint(ServerCertificates.certificate(rootPem));
    }

    /**
     * The whole record, signature included, is serialised to JSON and then to URL-safe Base64
     * without padding, so the text fits in a link or a single line.
     */
    public String encode() throws Exception {
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(DatabaseWire.JSON.writeValueAsBytes(this));
    }

    public static ServerInvitation decode(String encoded) throws Exception {
        // The length test applies to the raw argument, so leading or trailing whitespace counts
        // towards the limit.
        if (encoded == null || encoded.length() > MAX_LENGTH || !encoded.strip().startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        byte[] json = Base64.getUrlDecoder().decode(encoded.strip().substring(PREFIX.length()));
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any JSON is
        // read.
        return DatabaseWire.JSON.readValue(json, ServerInvitation.class);
    }

    /** Password-protected form: PBKDF2-SHA256 key, AES-GCM over the encoded invitation. */
    public String encrypt(char[] password) throws Exception {
        // A fresh random salt and nonce on each call, so encrypting one invitation twice with the
        // same password gives different text.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        // The plaintext is the full encode() string, prefix included; decrypt hands it straight to
        // decode, which needs that prefix.
        byte[] sealed = cipher.doFinal(encode().getBytes(StandardCharsets.UTF_8));
        // Layout is a 16-byte salt, a 12-byte nonce, then the ciphertext with its 16-byte GCM tag.
        // For a 300-byte encoded invitation the blob is 16 + 12 + 316 = 344 bytes, which gives 459
        // Base64 characters.
        return ENCRYPTED_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(
                ByteBuffer.allocate(salt.length + iv.length + sealed.length).put(salt).put(iv).put(sealed).array());
    }

    public static ServerInvitation decrypt(String encrypted, char[] password) throws Exception {
        if (encrypted == null || encrypted.length() > MAX_LENGTH * 2
                || !encrypted.strip().startsWith(ENCRYPTED_PREFIX)) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        byte[] blob = Base64.getUrlDecoder().decode(encrypted.strip().substring(ENCRYPTED_PREFIX.length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Offsets mirror encrypt: bytes 0 to 15 are the salt, 16 to 27 the nonce, and 28 onward
        // the ciphertext and tag. A wrong password derives a different key, so doFinal fails its
        // tag check and throws.
        cipher.init(Cipher.DECRYPT_MODE, key(password, Arrays.copyOf(blob, 16)),
                new GCMParameterSpec(128, Arrays.copyOfRange(blob, 16, 28)));
        return decode(new String(cipher.doFinal(Arrays.copyOfRange(blob, 28, blob.length)), StandardCharsets.UTF_8));
    }

    private static SecretKeySpec key(char[] password, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA256, 210,000 iterations and a 256-bit output gives an AES-256 key.
        // The same password and salt always yield the same key, which is how decrypt recovers it.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, 210_000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /** Length-prefixed UTF-8 fields in a fixed order, so the signed bytes are unambiguous. */
    private byte[] signedBytes() throws IOException {
        // Each field is written as a 4-byte big-endian length and then its UTF-8 bytes, so field
        // boundaries cannot shift. For example, clientName "ab" with policy "c" gives different
        // bytes from "a" with "bc". expiresAt is signed as its decimal text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (String field : new String[] {serverId, enrollmentUrl.toString(), serviceUrl.toString(), rootPem,
                    token, Long.toString(expiresAt), clientName, accessPolicy}) {
                byte[] value = field.getBytes(StandardCharsets.UTF_8);
                out.writeInt(value.length);
                out.write(value);
            }
        }
        return bytes.toByteArray();
    }
}
