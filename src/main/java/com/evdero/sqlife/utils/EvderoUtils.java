/*
 * Uploads a local file to a web service and reports the outcome as a Result instead of throwing.
 * The service base address comes from preferences; serviceUrl trims it so paths can be appended
 * directly. uploadSharedLinkFile URL-encodes its text arguments into the query and sends the file
 * bytes as the POST body, with the password and licence email in headers. It then checks the HTTP
 * status and the code inside the JSON envelope, and returns the envelope's data as text. Errors
 * while building the request or sending it become failed results carrying the exception message.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.JsonUtils;
import com.evdero.sqlife.DesktopApp;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Calls to the vendor's web service. Its address is the "service.url" preference.
 */
@Slf4j
public final class EvderoUtils {

    private EvderoUtils() {
    }

    /**
     * Drops one trailing slash, so a configured value ending in "/api/" becomes ".../api" and
     * appending "/share/upload" gives a single slash; an unset preference yields "".
     */
    public static String serviceUrl() {
        String url = DesktopApp.prefs.getProperty("service.url", "");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Uploads a shared data file for an internet link. The account is the licence email. On
     * success the data is the file's path on the service.
     */
    public static Result<String> uploadSharedLinkFile(String duration, String fileName, String password, String format, File file) {
        String query = "duration=" + enc(duration) + "&name=" + enc(fileName) + "&format=" + enc(format);
        HttpRequest request;
        // Building the request can throw, for example when URI.create rejects a malformed base
        // address or BodyPublishers.ofFile cannot find the file; such errors end here as a failed
        // result before any connection is made.
        try {
            request = HttpRequest.newBuilder(URI.create(serviceUrl() + "/share/upload?" + query))
                    .timeout(Duration.ofMinutes(2))
                    .header("Content-Type", "application/octet-stream")
                    .header("X-Share-Password", password == null ? "" : password)
                    .header("X-License-Email", DesktopApp.prefs.getProperty("license.email", ""))
                    .POST(HttpRequest.BodyPublishers.ofFile(file.toPath()))
                    .build();
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        // The client is closed when the block ends. Connecting may take up to 30 seconds, and the
        // whole exchange up to the two-minute request timeout.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return ResultGenerator.genFailedResult("Upload failed: HTTP " + response.statusCode());
            }
            // Success needs two checks: HTTP 200 from the transport, then code 200 in the JSON
            // envelope; any other envelope code returns the envelope's own message.
            Result<?> body = JsonUtils.toObject(response.body(), Result.class);
            if (body == null || body.getCode() == null) {
                return ResultGenerator.genFailedResult("Upload failed: invalid response");
            }
            if (body.getCode() != 200) {
                return ResultGenerator.genFailedResult(body.getMsg());
            }
            // String.valueOf turns absent data into the text "null" instead of a null payload.
            return ResultGenerator.genOkResult(String.valueOf(body.getData()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so code further up the stack still
            // sees the interruption.
            Thread.currentThread().interrupt();
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (Exception e) {
            log.error("Failed to upload shared file", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * A null argument is sent as an empty value, e.g. "name=", rather than the text "null".
     */
    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
