/*
 * Starts a child process under a Windows pseudoconsole and exposes it as byte streams plus resize,
 * wait and close operations. start creates two anonymous pipes, hands their console-side ends to
 * CreatePseudoConsole, attaches the console through a one-entry attribute list and launches the
 * command with CreateProcessW, keeping only the console, the process handle and the caller's two
 * pipe ends. Reads poll the output pipe and sleep between polls, while writes push chunks of at
 * most 4096 bytes into the input pipe. The lifecycle lock guards the handles, exitCode and
 * consoleClose for reads, setSize, waitFor and close, and the pseudoconsole is closed once, on a
 * daemon thread that close waits for.
 */
package com.evdero.sqlife.xterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jline.terminal.Size;

/**
 * Child process attached to a terminal through the Windows pseudoconsole (ConPTY) API.
 */
final class WindowsConPtyProcess implements ClientProcess {

    /**
     * The pseudoconsole handle, the process handle, and the caller's ends of the two pipes:
     * inputHandle writes into the console and outputHandle reads from it.
     */
    private final long console, process, inputHandle, outputHandle;
    private final long pid;
    private final Object lifecycle = new Object();
    /**
     * Volatile so the read loop and write can test it without the lock; it is only set, once,
     * inside close under lifecycle.
     */
    private volatile boolean closed;
    /**
     * Null until waitFor or close learns the exit status; later calls return the cached value.
     */
    private Integer exitCode;
    /**
     * Null until beginConsoleClose first runs; once set, setSize no longer resizes.
     */
    private CompletableFuture<Void> consoleClose;

    private WindowsConPtyProcess(long console, long process, long inputHandle, long outputHandle, long pid) {
        this.console = console;
        this.process = process;
        this.inputHandle = inputHandle;
        this.outputHandle = outputHandle;
        this.pid = pid;
    }

    /**
     * Requires a non-empty command, since command[0] becomes the application name.
     */
    static WindowsConPtyProcess start(String[] command, Map<String, String> environment,
            Path workingDirectory, Size initialSize) throws IOException {
        // The property defaults to "64" when absent, so only a JVM reporting another data model
        // fails; the structure offsets below assume 8-byte pointers.
        if (!System.getProperty("sun.arch.data.model", "64").equals("64")) {
            throw new IOException("64-bit Windows terminal backend required");
        }
        // A kernel32 without the CreatePseudoConsole export gets its own exception type rather
        // than an IOException.
        if (!ForeignCalls.hasFunction(ForeignCalls.library("kernel32.dll"), "CreatePseudoConsole")) {
            throw new UnsupportedLocalTerminalException();
        }

        // Zero marks a handle not yet created, so the finally block releases only what exists,
        // since closeHandle skips 0.
        long inputWrite = 0, ptyInputRead = 0, outputRead = 0, ptyOutputWrite = 0;
        long console = 0, process = 0;
        boolean success = false;
        try (ForeignCalls calls = new ForeignCalls()) {
            // Two 8-byte out slots, reused for both pipes and then for the console handle.
            var readEnd = calls.allocate(8);
            var writeEnd = calls.allocate(8);
            // First pipe: the console reads keyboard input from ptyInputRead and the caller writes
            // to inputWrite.
            check(checkedCall(Native.PIPE, readEnd, writeEnd, ForeignCalls.nil(), 0), "CreatePipe");
            ptyInputRead = calls.buffer(readEnd).getLong(0);
            inputWrite = calls.buffer(writeEnd).getLong(0);
            // Second pipe: the console writes output to ptyOutputWrite and the caller reads from
            // outputRead.
            check(checkedCall(Native.PIPE, readEnd, writeEnd, ForeignCalls.nil(), 0), "CreatePipe");
            outputRead = calls.buffer(readEnd).getLong(0);
            ptyOutputWrite = calls.buffer(writeEnd).getLong(0);

            // The result is an HRESULT, where a negative value means failure; on success the
            // console handle arrives through readEnd.
            int result = call(Native.CREATE, coordinates(initialSize), ptyInputRead, ptyOutputWrite, 0, readEnd);
            if (result < 0) throw new IOException("CreatePseudoConsole failed (HRESULT " + result + ")");
            console = calls.buffer(readEnd).getLong(0);

            var listSize = calls.allocate(8);
            // The first call only reports the required attribute list size.
            checkedCall(Native.INIT, ForeignCalls.nil(), 1, 0, listSize);
            // Second call with a buffer of the reported size, for a list holding one attribute.
            var list = calls.allocate(calls.buffer(listSize).getLong(0));
            check(checkedCall(Native.INIT, list, 1, 0, listSize), "InitializeProcThreadAttributeList");
            long pid;
            try {
                // Stores the console handle, an 8-byte value, as the list's single attribute.
                check(checkedCall(Native.UPDATE, list, 0, 131094L, console,
                        8L, ForeignCalls.nil(), ForeignCalls.nil()), "UpdateProcThreadAttribute");

                var startup = calls.allocate(112);
                var info = calls.allocate(24);
                configureStartup(calls.buffer(startup), ForeignCalls.address(list));
                // Keys are sorted case-insensitively and entries NUL-separated, e.g. {B=2, a=1}
                // becomes "a=1\0B=2" plus "\0\0", and wide adds one more NUL; an empty map yields
                // only the terminators.
                var environmentBlock = environment.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                        .map(entry -> entry.getKey() + "=" + entry.getValue())
                        .collect(Collectors.joining("\0")) + "\0\0";
                // The quoted command line repeats command[0] as its first token, and the flag
                // value selects the extended startup info and the UTF-16 environment block.
                check(checkedCall(Native.PROCESS, wide(calls, command[0]), wide(calls, commandLine(command)), ForeignCalls.nil(),
                        ForeignCalls.nil(), 0, 525312 /* EXTENDED_STARTUPINFO_PRESENT | CREATE_UNICODE_ENVIRONMENT */,
                        wide(calls, environmentBlock), wide(calls, workingDirectory.toString()), startup, info), "CreateProcessW");
                // PROCESS_INFORMATION holds the process handle at offset 0, the thread handle at 8
                // and the process id at 16, read as unsigned; the thread handle is unused and
                // closed at once.
                process = calls.buffer(info).getLong(0);
                pid = Integer.toUnsignedLong(calls.buffer(info).getInt(16));
                closeHandle(calls.buffer(info).getLong(8));
            } finally {
                // Runs whether or not CreateProcessW succeeded; the list's memory itself is
                // released with calls.
                ForeignCalls.call(Native.DELETE, list);
            }
            var started = new WindowsConPtyProcess(console, process, inputWrite, outputRead, pid);
            success = true;
            return started;
        } finally {
            // The console-side pipe ends are never used by this class, so they are closed on
            // success and failure alike.
            closeHandle(ptyInputRead);
            closeHandle(ptyOutputWrite);
            if (!success) {
                // On failure a created process is terminated with exit code 1 before its handle
                // and the remaining pipes and console are released.
                if (process != 0) { call(Native.TERMINATE, process, 1); closeHandle(process); }
                closeHandle(inputWrite);
                closeHandle(outputRead);
                if (console != 0) ForeignCalls.call(Native.CLOSE_CONSOLE, console);
            }
        }
    }

    /**
     * Encodes as UTF-16LE with a trailing NUL into memory owned by calls, valid only until calls
     * closes.
     */
    private static Object wide(ForeignCalls calls, String string) {
        byte[] bytes = (string + "\0").getBytes(StandardCharsets.UTF_16LE);
        var segment = calls.allocate(bytes.length);
        calls.buffer(segment).put(bytes);
        return segment;
    }

    /**
     * The configured charset is ignored, and the stream is always read and written as UTF-8.
     */
    @Override
    public Charset transportCharset(Charset configured) { return StandardCharsets.UTF_8; }

    /**
     * Fills the 112-byte buffer: size at 0, flags at 60, zero in the three 8-byte fields at 80 to
     * 96, and the attribute list address at 104.
     */
    static void configureStartup(ByteBuffer startup, long attributeList) {
        startup.putInt(0, 112 /* sizeof STARTUPINFOEXW */).putInt(60, 0x100
                /* STARTF_USESTDHANDLES */)
                .putLong(80, 0).putLong(88, 0).putLong(96, 0).putLong(104, attributeList);
    }

    /**
     * Quotes each argument and joins them with single spaces.
     */
    static String commandLine(String[] command) {
        return Arrays.stream(command).map(WindowsConPtyProcess::quote).collect(Collectors.joining(" "));
    }

    /**
     * Arguments that are non-empty and contain no whitespace or quote pass unchanged; others are
     * wrapped in quotes, so an empty argument becomes "" and x\"y becomes "x\\\"y".
     */
    private static String quote(String argument) {
        if (argument.indexOf('\0') >= 0) throw new IllegalArgumentException("NUL in process argument");
        if (!argument.isEmpty() && argument.chars().noneMatch(c -> c == ' ' || c == '\t' || c == '\n'
                || c == '\r' || c == '"')) return argument;
        var quoted = new StringBuilder("\"");
        int slashes = 0;
        for (char c : argument.toCharArray()) {
            if (c == '\\') slashes++;
            else {
                // Backslashes that precede a quote are doubled and one more escapes the quote;
                // backslashes before any other character stay as they are.
                quoted.append("\\".repeat(c == '"' ? slashes * 2 + 1 : slashes)).append(c);
                slashes = 0;
            }
        }
        // Trailing backslashes are doubled so the closing quote is not escaped, e.g. a b\ becomes
        // "a b\\".
        return quoted.append("\\".repeat(slashes * 2)).append('"').toString();
    }

    /**
     * Packs columns into the low 16 bits and rows into the high 16, each 1 to 32767; 80 columns by
     * 24 rows gives 80 | 1572864 = 1572944.
     */
    private static int coordinates(Size size) {
        if (size.getColumns() < 1 || size.getColumns() > Short.MAX_VALUE
                || size.getRows() < 1 || size.getRows() > Short.MAX_VALUE)
            throw new IllegalArgumentException("Invalid terminal size");
        return size.getColumns() | (size.getRows() << 16);
    }

    /**
     * Casts the result to int, so it is used only with handles that return an int.
     */
    private static int call(MethodHandle handle, Object... arguments) {
        return (int) ForeignCalls.call(handle, arguments);
    }

    private static ForeignCalls.CapturedResult checkedCall(MethodHandle handle,
            Object... arguments) {
        // Returns the call result together with the GetLastError value captured right after it.
        return ForeignCalls.callCapturing(handle, "GetLastError", arguments);
    }

    /**
     * Treats a zero result as failure, as these functions return a Windows BOOL.
     */
    private static void check(ForeignCalls.CapturedResult result, String name) throws IOException {
        if (result.result() == 0) throw new IOException(name + " failed (Windows error " + result.error() + ")");
    }

    private static void closeHandle(long handle) { if (handle != 0) call(Native.CLOSE, handle); }

    /**
     * Peeks under lifecycle so close cannot release outputHandle during a call, and sleeps outside
     * the lock so other threads can take it.
     */
    private final InputStream input = new InputStream() {
        @Override public int read() throws IOException { var b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff; }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, buffer.length);
            if (length == 0) return 0;
            try (var calls = new ForeignCalls()) {
                var available = calls.allocate(4);
                // A single read returns at most 4096 bytes, whatever length the caller asks for.
                var data = calls.allocate(Math.min(length, 4096));
                while (!closed) {
                    synchronized (lifecycle) {
                        if (closed) return -1;
                        var peek = checkedCall(Native.PEEK, outputHandle, ForeignCalls.nil(), 0,
                                ForeignCalls.nil(), available, ForeignCalls.nil());
                        if (peek.result() == 0) {
                            int reason = peek.error();
                            // These two peek errors mean end of stream; any other error is thrown.
                            if (reason == 109 || reason == 232) return -1;
                            throw new IOException("PeekNamedPipe failed (Windows error " + reason + ")");
                        }
                        int bytes = calls.buffer(available).getInt(0);
                        if (bytes > 0) {
                            check(checkedCall(Native.READ, outputHandle, data,
                                    Math.min(Math.min(length, 4096), bytes), available, ForeignCalls.nil()), "ReadFile");
                            int read = calls.buffer(available).getInt(0);
                            calls.buffer(data).get(0, buffer, offset, read);
                            // A zero-byte read is reported as end of stream.
                            return read == 0 ? -1 : read;
                        }
                        // With no data and the process exited, closing the pseudoconsole starts
                        // while polling continues, so remaining output can still be read.
                        if (call(Native.WAIT, process, 0) == 0) beginConsoleClose();
                    }
                    // Polls every 10 ms; an interrupt restores the thread's flag and surfaces as
                    // InterruptedIOException.
                    try { Thread.sleep(10); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Terminal read interrupted"); }
                }
                // Reached when close sets closed between polls.
                return -1;
            }
        }
        @Override public void close() { WindowsConPtyProcess.this.close(); }
    };

    private final OutputStream output = new OutputStream() {
        @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}); }
        // Takes no lock and relies on the closed check and CancelIoEx in close.
        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, buffer.length);
            try (var calls = new ForeignCalls()) {
                var data = calls.allocate(4096);
                var written = calls.allocate(4);
                while (length > 0) {
                    if (closed) throw new IOException("Terminal closed");
                    int chunk = Math.min(length, 4096);
                    // Copies the next chunk to the start of the native buffer; after a partial
                    // write the following pass starts at the advanced offset.
                    calls.buffer(data).put(0, buffer, offset, chunk);
                    check(checkedCall(Native.WRITE, inputHandle, data, chunk, written, ForeignCalls.nil()), "WriteFile");
                    int accepted = calls.buffer(written).getInt(0);
                    // A write that accepts zero bytes would otherwise loop forever.
                    if (accepted == 0) throw new IOException("Terminal write made no progress");
                    offset += accepted;
                    length -= accepted;
                }
            }
        }
        @Override public void close() { WindowsConPtyProcess.this.close(); }
    };

    @Override public InputStream getMasterInput() { return input; }
    @Override public OutputStream getMasterOutput() { return output; }

    @Override
    public void setSize(Size size) throws IOException {
        // Resizing is silently skipped once close has run or the pseudoconsole has begun closing.
        synchronized (lifecycle) {
            if (closed || consoleClose != null) return;
            int result = call(Native.RESIZE, console, coordinates(size));
            if (result < 0) throw new IOException("ResizePseudoConsole failed (HRESULT " + result + ")");
        }
    }

    @Override
    public int waitFor() throws InterruptedException, IOException {
        try (var calls = new ForeignCalls()) {
            var code = calls.allocate(4);
            while (true) {
                synchronized (lifecycle) {
                    if (exitCode != null) return exitCode;
                    int wait = call(Native.WAIT, process, 0);
                    if (wait == 0) {
                        check(checkedCall(Native.EXIT, process, code), "GetExitCodeProcess");
                        beginConsoleClose();
                        // On exit the status is cached, and closing the pseudoconsole starts, as
                        // the read loop does.
                        return exitCode = calls.buffer(code).getInt(0);
                    }
                    // A result of 258 keeps polling; any other result besides 0 is treated as
                    // failure.
                    if (wait != 258) throw new IOException("WaitForSingleObject failed");
                }
                Thread.sleep(20);
            }
        }
    }

    @Override
    public void close() {
        CompletableFuture<Void> close;
        synchronized (lifecycle) {
            if (closed) return;
            closed = true;
            if (exitCode == null) {
                if (call(Native.WAIT, process, 250) != 0) {
                    // Stop the whole child tree, then terminate the process itself.
                    ProcessHandle.of(pid).ifPresent(
                            handle -> handle.descendants().forEach(ProcessHandle::destroyForcibly));
                    // Exit code 1 is used for the forced termination.
                    call(Native.TERMINATE, process, 1);
                }
                try (var calls = new ForeignCalls()) {
                    var code = calls.allocate(4);
                    // Falls back to 1 when GetExitCodeProcess fails or reports 259, and otherwise
                    // keeps the process's own code.
                    exitCode = checkedCall(Native.EXIT, process, code).result() == 0
                            || calls.buffer(code).getInt(0) == 259 ? 1 : calls.buffer(code).getInt(0);
                }
            }
            // Cancels outstanding I/O on the input handle so a blocked WriteFile returns before
            // the handle is closed.
            call(Native.CANCEL, inputHandle, ForeignCalls.nil());
            closeHandle(inputHandle);
            closeHandle(outputHandle);
            beginConsoleClose();
            // Captured under the lock so the wait below can happen outside it, letting other
            // threads finish while the console closes.
            close = consoleClose;
            closeHandle(process);
        }
        // Rethrows, wrapped in CompletionException, any failure of ClosePseudoConsole.
        close.join();
    }

    /**
     * Every caller holds lifecycle, so only the first call starts a closing thread.
     */
    private void beginConsoleClose() {
        if (consoleClose != null) return;
        consoleClose = new CompletableFuture<>();
        // A daemon thread, so a stalled close does not keep the JVM alive.
        Thread.ofPlatform().daemon().name("conpty-close").start(() -> {
            // Closes the pseudoconsole on a daemon thread and completes consoleClose when done.
            try { ForeignCalls.call(Native.CLOSE_CONSOLE, console); consoleClose.complete(null); }
            catch (Throwable e) { consoleClose.completeExceptionally(e); }
        });
    }

    /**
     * Binds the kernel32 functions once, when this class is first used; checkedFn handles also
     * capture GetLastError and return an int.
     */
    private static final class Native {
        static final Object KERNEL = ForeignCalls.library("kernel32.dll");
        static MethodHandle fn(String name, char returnType, String arguments) {
            return ForeignCalls.function(KERNEL, name, returnType, arguments, -1);
        }
        static MethodHandle checkedFn(String name, String arguments) {
            return ForeignCalls.function(KERNEL, name, 'i', arguments, -1, "GetLastError");
        }

        static final MethodHandle PIPE =
            checkedFn("CreatePipe", "pppi");
        static final MethodHandle CREATE =
            fn("CreatePseudoConsole", 'i', "illip");
        static final MethodHandle RESIZE =
            fn("ResizePseudoConsole", 'i', "li");
        static final MethodHandle CLOSE_CONSOLE =
            fn("ClosePseudoConsole", 'v', "l");
        static final MethodHandle INIT =
            checkedFn("InitializeProcThreadAttributeList", "piip");
        static final MethodHandle UPDATE =
            checkedFn("UpdateProcThreadAttribute", "pilllpp");
        static final MethodHandle DELETE =
            fn("DeleteProcThreadAttributeList", 'v', "p");
        static final MethodHandle PROCESS =
            checkedFn("CreateProcessW", "ppppiipppp");
        /**
         * READ, WRITE and PEEK are checked bindings so the stream code can inspect the captured
         * error code.
         */
        static final MethodHandle READ =
            checkedFn("ReadFile", "lpipp");
        static final MethodHandle WRITE =
            checkedFn("WriteFile", "lpipp");
        static final MethodHandle PEEK =
            checkedFn("PeekNamedPipe", "lpippp");
        /**
         * Its result is ignored by closeHandle.
         */
        static final MethodHandle CLOSE =
            fn("CloseHandle", 'i', "l");
        static final MethodHandle WAIT =
            fn("WaitForSingleObject", 'i', "li");
        static final MethodHandle EXIT =
            checkedFn("GetExitCodeProcess", "lp");
        static final MethodHandle TERMINATE =
            fn("TerminateProcess", 'i', "li");
        static final MethodHandle CANCEL =
            fn("CancelIoEx", 'i', "lp");
    }
}
