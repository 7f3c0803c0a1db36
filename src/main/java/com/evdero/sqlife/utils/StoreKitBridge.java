/*
 * Wraps a native StoreKitBridgeJNI library for product lookup, purchases, current transactions, a
 * keychain-held machine id and auto start. The library loads once in the static initializer. If
 * linking fails, product and auto-start calls return empty or false, while purchase, transaction
 * and machine-id calls throw via ensureAvailable. Product replies use ";;" between records and "|"
 * between fields, purchase and transaction replies are JSON, and a reply starting with "ERROR:"
 * becomes an IllegalStateException carrying the rest of the text.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.utils.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * Native bridge backed by StoreKit.
 */
@Slf4j
public final class StoreKitBridge {
    
    /**
     * Keychain service and account pair under which getOrCreateSandboxMachineId keeps its
     * generated id.
     */
    private static final String MACHINE_ID_SERVICE = "com.evdero.sqlife";
    private static final String MACHINE_ID_ACCOUNT = "evdero";

    private static final boolean AVAILABLE;

    static {
        // Only UnsatisfiedLinkError is caught, so a missing library or an unlinked nativeInit
        // disables the bridge instead of failing class loading; AVAILABLE is assigned once.
        boolean available = false;
        try {
            System.loadLibrary("StoreKitBridgeJNI");
            nativeInit();
            available = true;
        } catch (UnsatisfiedLinkError e) {
            log.info("StoreKitBridge is not available", e);
        }
        AVAILABLE = available;
    }

    private StoreKitBridge() { }

    private static native void nativeInit();
    private static native String nativeLoadProducts(String productIds);
    private static native String nativePurchase(String productId);
    private static native String nativeCurrentTransaction(String productId);
    private static native boolean nativeKeychainStore(String service, String account, String value);
    private static native String nativeKeychainLoad(String service, String account);
    private static native boolean nativeIsAutoStartEnabled();
    private static native boolean nativeSetAutoStart(boolean enabled);

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static boolean isAutoStartEnabled() {
        // The && short-circuit keeps native methods from being called when the library did not
        // load.
        return AVAILABLE && nativeIsAutoStartEnabled();
    }

    public static boolean setAutoStart(boolean enabled) {
        return AVAILABLE && nativeSetAutoStart(enabled);
    }

    public static List<ProductInfo> loadProducts(String... productIds) {
        if (!AVAILABLE) {
            return List.of();
        }

        // Nulls, blanks and surrounding spaces are dropped before joining, e.g. (" a ", null, "",
        // "b") gives "a,b"; if nothing remains, the native call is skipped.
        String joinedIds = Arrays.stream(productIds)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .reduce((a, b) -> a + "," + b)
                .orElse("");
        if (joinedIds.isEmpty()) {
            return List.of();
        }

        String response = nativeLoadProducts(joinedIds);
        if (response == null || response.isBlank()) {
            return List.of();
        }
        if (response.startsWith("ERROR:")) {
            throw new IllegalStateException(response.substring("ERROR:".length()).trim());
        }

        // Example: "p1|Pro|9.99|Full;;p2|Lite" yields two products, the second with an empty price
        // and description; blank records are skipped.
        return Arrays.stream(response.split(";;"))
                .filter(s -> !s.isBlank())
                .map(ProductInfo::new)
                .toList();
    }

    public static PurchaseResult purchase(String productId) {
        ensureAvailable();
        // A null or blank reply returns a result with status "error" and message "Empty response"
        // instead of throwing.
        return parsePurchaseResult(nativePurchase(productId));
    }

    public static Optional<TransactionInfo> getCurrentTransaction(String productId) {
        ensureAvailable();
        // Blank replies and any status other than success or active give an empty Optional, but an
        // "ERROR:" reply still throws.
        String response = nativeCurrentTransaction(productId);
        if (response == null || response.isBlank()) {
            return Optional.empty();
        }

        PurchaseResult result = parsePurchaseResult(response);
        if (!result.isSuccessful()) {
            return Optional.empty();
        }
        return Optional.of(result.toTransactionInfo());
    }

    public static String getOrCreateSandboxMachineId() {
        ensureAvailable();
        // A non-blank stored id is reused; otherwise a random UUID is stored first and returned
        // only if storing succeeded, so no unsaved id is handed out.
        String existing = nativeKeychainLoad(MACHINE_ID_SERVICE, MACHINE_ID_ACCOUNT);
        if (existing != null && !existing.isBlank()) {
            return existing;
        }

        String created = UUID.randomUUID().toString();
        if (!nativeKeychainStore(MACHINE_ID_SERVICE, MACHINE_ID_ACCOUNT, created)) {
            throw new IllegalStateException("Failed to store sandbox machine id");
        }
        return created;
    }

    private static void ensureAvailable() {
        if (!AVAILABLE) {
            throw new IllegalStateException("StoreKitBridge is not available");
        }
    }

    private static PurchaseResult parsePurchaseResult(String response) {
        if (response == null || response.isBlank()) {
            return new PurchaseResult("error", null, null, null, null, null, "Empty response");
        }
        if (response.startsWith("ERROR:")) {
            throw new IllegalStateException(response.substring("ERROR:".length()).trim());
        }

        // A null parse result is rejected; keys absent from the JSON become null fields.
        Map<String, Object> json = JsonUtils.toObject(response, new TypeReference<Map<String, Object>>() { });
        if (json == null) {
            throw new IllegalStateException("Invalid StoreKit response");
        }

        return new PurchaseResult(
                stringValue(json, "status"),
                stringValue(json, "productId"),
                stringValue(json, "transactionId"),
                stringValue(json, "originalTransactionId"),
                stringValue(json, "appAccountToken"),
                stringValue(json, "environment"),
                stringValue(json, "message")
        );
    }

    private static String stringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Non-string JSON values become text, e.g. the number 7 becomes "7".
        return value == null ? null : String.valueOf(value);
    }

    public record ProductInfo(String id, String displayName, String displayPrice, String description) {
        public ProductInfo(String line) {
            this(
                    split(line, 0),
                    split(line, 1),
                    split(line, 2),
                    split(line, 3)
            );
        }

        /**
         * Name "Pro" with price "9.99" gives "Pro - 9.99"; a blank price gives just the name.
         */
        public String displayLabel() {
            if (displayPrice == null || displayPrice.isBlank()) {
                return displayName;
            }
            return displayName + " - " + displayPrice;
        }

        private static String split(String line, int index) {
            // The limit of 4 keeps later "|" inside the description, e.g. "a|b|c|d|e" gives
            // description "d|e"; absent fields become "".
            String[] parts = line.split("\\|", 4);
            return parts.length > index ? parts[index] : "";
        }
    }

    public record TransactionInfo(
            String productId,
            String transactionId,
            String originalTransactionId,
            String appAccountToken,
            String environment
    ) { }

    public record PurchaseResult(
            String status,
            String productId,
            String transactionId,
            String originalTransactionId,
            String appAccountToken,
            String environment,
            String message
    ) {
        public boolean isSuccessful() {
            // Either status counts, so getCurrentTransaction returns a transaction for both.
            return "success".equals(status) || "active".equals(status);
        }

        public TransactionInfo toTransactionInfo() {
            // Status and message are dropped; only the identifying fields are kept.
            return new TransactionInfo(productId, transactionId, originalTransactionId, appAccountToken, environment);
        }
    }
}
