/*
 * Turns connection secrets into opaque Base64 text and back with AES-GCM, so a value that was
 * altered, or encrypted under another installation's key, fails authentication on decrypt instead
 * of yielding garbage. Both encrypt and decrypt get the key through key(), which derives it once
 * per process from the secret file and caches it in a field shared by all threads. The secret file
 * is read, or created and moved into place, only during the first successful derivation.
 */
package com.evdero.common.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Encrypts secrets that are stored with a connection (SSH passwords and key passphrases).
 * <p>
 * AES-256/GCM with a random 12-byte IV per value; the result is Base64 of {@code IV || ciphertext}.
 * The key is derived with PBKDF2-HMAC-SHA256 from a random per-installation secret and salt kept in
 * {@code ~/.sqlife/secret.key} (created on first use, readable by the owner only).
 */
public final class AesUtils {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int SECRET_LENGTH = 32;
    private static final int SALT_LENGTH = 16;
    private static final int ITERATIONS = 210_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stays null until the first successful derivation; it is read outside the lock, so volatile
     * makes a fully built key visible to other threads.
     */
    private static volatile SecretKey key;

    private AesUtils() {
    }

    /** Encrypts text; the result is Base64. */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a fresh IV, because reusing an IV with the same GCM key breaks its
            // confidentiality.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes, then ciphertext followed by the 16-byte tag GCM appends;
            // decrypt splits at IV_LENGTH. A 5-byte UTF-8 text gives 12 + 5 + 16 = 33 bytes, which
            // is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt", e);
        }
    }

    /**
     * Decrypts what {@link #encrypt} produced.
     *
     * @throws IllegalArgumentException when the text is no value encrypted with this installation's key
     */
    public static String decrypt(String encrypted) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not an encrypted value", e);
        }
        // 28 bytes is the least a real value can be: 12 IV bytes plus the 16-byte tag from 128 tag
        // bits, which is exactly what encrypting an empty string yields.
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A tag mismatch from a wrong key or altered text lands here as a
            // GeneralSecurityException and is reported as a bad argument.
            throw new IllegalArgumentException("Failed to decrypt", e);
        }
    }

    private static SecretKey key() throws GeneralSecurityException {
        SecretKey k = key;
        if (k == null) {
            // The second read inside the lock keeps two threads from both running the slow PBKDF2
            // derivation and creating the file.
            synchronized (AesUtils.class) {
                k = key;
                if (k == null) {
                    byte[] material = loadOrCreateSecret();
                    byte[] salt = Arrays.copyOfRange(material, SECRET_LENGTH, SECRET_LENGTH + SALT_LENGTH);
                    // The 32 raw secret bytes are passed to PBKDF2 as Base64 characters, because
                    // PBEKeySpec takes a char array.
                    char[] secret = Base64.getEncoder().encodeToString(
                            Arrays.copyOf(material, SECRET_LENGTH)).toCharArray();
                    PBEKeySpec spec = new PBEKeySpec(secret, salt, ITERATIONS, 256);
                    try {
                        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                                .generateSecret(spec).getEncoded();
                        k = new SecretKeySpec(derived, "AES");
                    } finally {
                        spec.clearPassword();
                        Arrays.fill(secret, '\0');
                        Arrays.fill(material, (byte) 0);
                    }
                    key = k;
                }
            }
        }
        return k;
    }

    private static Path secretFile() {
        return Path.of(System.getProperty("user.home"), ".sqlife", "secret.key");
    }

    /** Secret (32 bytes) followed by salt (16 bytes). */
    private static byte[] loadOrCreateSecret() {
        Path file = secretFile();
        try {
            if (Files.exists(file)) {
                byte[] material = Base64.getDecoder().decode(Files.readString(file).trim());
                if (material.length == SECRET_LENGTH + SALT_LENGTH) {
                    return material;
                }
                // A file of the wrong length stops derivation rather than being replaced, since a
                // new secret would leave every stored value undecryptable.
                throw new IllegalStateException("Invalid secret file " + file);
            }
            byte[] material = new byte[SECRET_LENGTH + SALT_LENGTH];
            RANDOM.nextBytes(material);
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The temp file sits beside the target, so its permissions are set before any secret
            // is written and the final file appears whole.
            Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), "secret", ".tmp");
            try {
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // not a POSIX file system (Windows): the user profile folder protects it
            }
            Files.writeString(temp, Base64.getEncoder().encodeToString(material));
            try {
                Files.move(temp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // When the atomic move fails, the temp file is removed; if another process created
                // the file meanwhile, the recursive call reads that file's secret so both
                // processes use the same key.
                Files.deleteIfExists(temp);
                if (Files.exists(file)) {
                    // another process created it first
                    return loadOrCreateSecret();
                }
                throw e;
            }
            return material;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read or create the secret file " + file, e);
        }
    }
}
