/*
 * Builds a hardware fingerprint from OS commands that report a CPU identifier, a disk or machine
 * serial and a MAC address, and joins the three with "|". hashHardwareInfo turns such a string
 * into a SHA-256 hex digest. Each getter runs its command through executeCommand and keeps either
 * the first non-blank line or the first MAC-shaped text. A getter throws when nothing is found,
 * except Linux CPU info, which falls back to "UnknownCPU".
 */
package com.evdero.common.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for collecting and hashing hardware information.
 */
@Slf4j
public class CpuIdCollector {
    /**
     * Each command gets this many seconds. After that it is killed, and a TimeoutException names
     * the command.
     */
    private static final long COMMAND_TIMEOUT_SECONDS = 10;
    /**
     * Six hex pairs joined by '-' or ':' in any case, so both "00-1A-2B-3C-4D-5E" from getmac and
     * "00:1a:2b:3c:4d:5e" from Linux or macOS match.
     */
    private static final Pattern MAC_ADDRESS_PATTERN =
            Pattern.compile("([0-9A-F]{2}([-:][0-9A-F]{2}){5})", Pattern.CASE_INSENSITIVE);

    /**
     * Retrieves hardware information based on the operating system.
     */
    public static String getHardwareInfo() throws Exception {
        List<String> systemInfoList = new ArrayList<>();
        String os = System.getProperty("os.name").toLowerCase();

        // The checks run in this order on the lowercased os.name. "nix" and "nux" cover Unix and
        // Linux names, and a name matching none of the three is rejected.
        if (os.contains("win")) {
            systemInfoList.add(getWindowsCpuId());
            systemInfoList.add(getWindowsDiskSerial());
            systemInfoList.add(getWindowsMacAddress());
        } else if (os.contains("nix") || os.contains("nux")) {
            systemInfoList.add(getLinuxCpuInfo());
            systemInfoList.add(getLinuxDiskSerial());
            systemInfoList.add(getLinuxMacAddress());
        } else if (os.contains("mac")) {
            systemInfoList.add(getMacCpuInfo());
            systemInfoList.add(getMacSerialNumber());
            systemInfoList.add(getMacMacAddress());
        } else {
            throw new UnsupportedOperationException("Unsupported operating system");
        }

        // The order CPU, disk, MAC is fixed, so unchanged command output gives an unchanged string
        // such as "cpu|serial|mac". A change in any one part changes the hash.
        return String.join("|", systemInfoList);
    }

    /**
     * Retrieves the CPU ID on Windows.
     */
    public static String getWindowsCpuId() throws Exception {
        // Only the first non-blank line is kept, so on a machine with several processors the first
        // ProcessorId listed is used.
        return getFirstNonBlankLine(
                executeWindowsPowerShellWithWmiFallback("Win32_Processor", "ProcessorId"),
                "ProcessorId not found."
        );
    }

    /**
     * Retrieves the disk serial number on Windows.
     */
    public static String getWindowsDiskSerial() throws Exception {
        return getFirstNonBlankLine(
                executeWindowsPowerShellWithWmiFallback("Win32_PhysicalMedia", "SerialNumber"),
                "Disk SerialNumber not found."
        );
    }

    /**
     * Retrieves the MAC address on Windows.
     */
    private static String getWindowsMacAddress() throws Exception {
        return getMacAddress(
                executeCommand(List.of("getmac")),
                "Windows MAC address not found."
        );
    }

    /**
     * Retrieves CPU information on Linux.
     */
    private static String getLinuxCpuInfo() throws Exception {
        // awk prints the text after the colon with its leading space, which
        // getFirstNonBlankLineOrNull trims. A pipeline's exit status is that of its last command,
        // so a missing "model name" line gives empty output and null, not an exception.
        String cpuInfo = getFirstNonBlankLineOrNull(executeCommand(List.of(
                "sh",
                "-c",
                "cat /proc/cpuinfo | grep 'model name' | head -n 1 | awk -F: '{print $2}'"
        )));
        if (cpuInfo == null) {
            log.info("Lack of CPU info, Maybe on a virtual machine?");
            cpuInfo = "UnknownCPU";
        }
        return cpuInfo;
    }

    /**
     * Retrieves the disk serial number on Linux.
     */
    private static String getLinuxDiskSerial() throws Exception {
        // lsblk prints a SERIAL header and one line per device; grep drops empty lines and tail
        // keeps the last remaining line.
        return getFirstNonBlankLine(
                executeCommand(List.of("sh", "-c", "lsblk -o SERIAL | grep -v '^$' | tail -n 1")),
                "Linux disk serial not found."
        );
    }

    /**
     * Retrieves the MAC address on Linux.
     */
    private static String getLinuxMacAddress() throws Exception {
        // The default route line reads like "default via GATEWAY dev eth0 ...", so field 5 is the
        // interface name whose address file is read.
        return getMacAddress(
                executeCommand(List.of(
                        "sh",
                        "-c",
                        "cat /sys/class/net/$(ip route show default | awk '/default/ {print $5}')/address"
                )),
                "Linux MAC address not found."
        );
    }

    /**
     * Retrieves CPU information on macOS.
     */
    private static String getMacCpuInfo() throws Exception {
        return getFirstNonBlankLine(
                executeCommand(List.of("sh", "-c", "sysctl -n machdep.cpu.brand_string")),
                "Mac CPU info not found."
        );
    }

    /**
     * Retrieves the serial number on macOS.
     */
    private static String getMacSerialNumber() throws Exception {
        // In a line such as "Serial Number (system): ABC123", awk's fourth field is the serial,
        // and cut keeps at most its first 10 characters.
        return getFirstNonBlankLine(
                executeCommand(List.of(
                        "sh",
                        "-c",
                        "system_profiler SPHardwareDataType | grep \"Serial Number\" | awk '{print $4}' | cut -c1-10"
                )),
                "Mac serial number not found."
        );
    }

    /**
     * Retrieves the MAC address on macOS.
     */
    private static String getMacMacAddress() throws Exception {
        return getMacAddress(
                executeCommand(List.of("sh", "-c", "ifconfig en0 | awk '/ether/{print $2}'")),
                "Mac MAC address not found."
        );
    }

    /**
     * Hashes the hardware information using SHA-256.
     */
    public static String hashHardwareInfo(String systemInfo) throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] hash = sha256.digest(systemInfo.getBytes());
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // 0xff & b turns the signed byte into 0 to 255, and single-digit values get a leading
            // zero, e.g. 0x0A becomes "0a", so the result is always 64 characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    static String executeCommand(List<String> command) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Standard error is merged into standard output, so one reader sees both and error text
        // can appear in the IOException message.
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();
        // Reading on another thread while waitFor runs keeps the child process from blocking on a
        // full output pipe.
        CompletableFuture<String> outputFuture = CompletableFuture.supplyAsync(() -> readProcessOutput(process));
        boolean completed = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (!completed) {
            process.destroyForcibly();
            process.waitFor();
            throw new TimeoutException(
                    "Timed out after %d seconds while running command: %s"
                            .formatted(COMMAND_TIMEOUT_SECONDS, String.join(" ", command))
            );
        }

        // The process has exited by this point, so the reader only has to finish the remaining
        // output, and it gets one second to do so.
        String output = getProcessOutput(outputFuture);
        if (process.exitValue() != 0) {
            throw new IOException(
                    "Command exited with code %d: %s%s"
                            .formatted(process.exitValue(), String.join(" ", command), formatOutput(output))
            );
        }

        return output;
    }

    private static String executeWindowsPowerShellWithWmiFallback(String className, String propertyName) throws Exception {
        // Get-CimInstance is used when PowerShell has it, and Get-WmiObject otherwise.
        // -ExpandProperty prints bare values one per line, e.g. the ProcessorId of
        // Win32_Processor.
        String script = """
                if (Get-Command Get-CimInstance -ErrorAction SilentlyContinue) {
                    Get-CimInstance %s | Select-Object -ExpandProperty %s
                } else {
                    Get-WmiObject %s | Select-Object -ExpandProperty %s
                }
                """.formatted(className, propertyName, className, propertyName);
        return executeCommand(List.of("powershell.exe", "-Command", script));
    }

    private static String readProcessOutput(Process process) {
        try {
            return new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
        } catch (IOException e) {
            // The Supplier cannot throw checked exceptions, so the IOException is wrapped, and
            // getProcessOutput rethrows this wrapper as it is.
            throw new IllegalStateException("Failed to read process output", e);
        }
    }

    private static String getProcessOutput(CompletableFuture<String> outputFuture) throws Exception {
        try {
            return outputFuture.get(1, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause from the reader thread is rethrown as is when it is an Exception, and
            // wrapped otherwise.
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            throw new IllegalStateException("Failed to capture process output", cause);
        } catch (TimeoutException e) {
            throw new IOException("Timed out while reading command output", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    private static String getFirstNonBlankLine(String output, String errorMessage) throws Exception {
        String value = getFirstNonBlankLineOrNull(output);
        if (value == null) {
            throw new Exception(errorMessage);
        }
        return value;
    }

    private static String getFirstNonBlankLineOrNull(String output) {
        // Lines are trimmed and blank ones skipped, so "\n  abc \n" gives "abc", while empty or
        // all-blank output gives null.
        return output.lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse(null);
    }

    private static String getMacAddress(String output, String errorMessage) throws Exception {
        Matcher matcher = MAC_ADDRESS_PATTERN.matcher(output);
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new Exception(errorMessage);
    }

    private static String formatOutput(String output) {
        String trimmed = output.trim();
        return trimmed.isEmpty() ? "" : System.lineSeparator() + trimmed;
    }
}
