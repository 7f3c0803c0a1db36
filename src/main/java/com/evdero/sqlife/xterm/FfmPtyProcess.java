/*
 * Runs a command on a pseudo-terminal by calling C library functions through method handles, and
 * exposes the master side as Java streams. start() opens and unlocks the master, reads the slave
 * path, spawns the command in a new session with that slave as its standard input, output and
 * error, then makes the master non-blocking and passes it to the private constructor. Reads,
 * writes, size queries and resizes take one fair lock and share native buffers allocated once per
 * instance. waitFor() polls for the exit status. close() reaps or kills the child, closes the
 * master and frees the native memory, after which reads end, writes and size queries fail and
 * resizes do nothing.
 */
package com.evdero.sqlife.xterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.jline.terminal.Size;
import org.jline.terminal.impl.exec.ExecPty;
import org.jline.terminal.spi.TerminalProvider;

/**
 * PTY process implemented through FFM downcall handles.
 */
public final class FfmPtyProcess extends ExecPty implements ClientProcess {
    /**
     * Chooses the macOS constants and symbol names used by several native calls; any name not
     * starting with "Mac" gets the Linux values.
     */
    private static final boolean MAC = System.getProperty("os.name").startsWith("Mac");
    private final ForeignCalls memory;
    private final int master;
    private final int pid;
    /**
     * Native buffers that live until close(): data stages at most 4096 bytes per read or write,
     * poll holds the master descriptor at offset 0 and two shorts at 4 and 6, status receives the
     * wait status, and windowSize holds rows at offset 0 and columns at 2. data, poll and
     * windowSize are only touched under ioLock, status only under waitLock.
     */
    private final Object data, poll, status, windowSize;
    /**
     * Fair, so a writer or close() blocked on the lock gets its turn between the reader's repeated
     * 100 ms poll cycles instead of the reader reacquiring it first.
     */
    private final ReentrantLock ioLock = new ReentrantLock(true);
    private final Object waitLock = new Object();
    /**
     * Volatile so the read loop sees a close() from another thread when it tests the flag without
     * holding the lock.
     */
    private volatile boolean closed;
    /**
     * Cached exit status, null until the child has been reaped; guarded by waitLock so waitFor()
     * and close() reap the child only once.
     */
    private Integer exitCode;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The & 0xff keeps byte values 128 to 255 positive, so a byte of -1 returns 255 and is
            // not mistaken for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, target.length);
            if (length == 0) return 0;
            // The lock is released after every poll timeout, so writes, resizes and close() can
            // run while a reader waits for output.
            while (!closed) {
                ioLock.lock();
                try {
                    // Rechecked under the lock because close() may have run between the loop test
                    // and lock(); after it the descriptor is closed and the buffers are freed.
                    if (closed) return -1;
                    // The record is rebuilt on each pass: descriptor at offset 0, requested events
                    // 1 at offset 4, and the returned events at offset 6 cleared.
                    memory.buffer(poll).putInt(0, master).putShort(4, (short) 1).putShort(6, (short) 0);
                    // Waits at most 100 ms; 0 means nothing arrived and the loop tests closed
                    // again, a negative value means poll failed.
                    int ready = integer(Native.POLL, poll, 1L, 100);
                    if (ready == 0) continue;
                    if (ready < 0) {
                        if (errno() == 4) continue;
                        throw error("poll");
                    }
                    // Capped at the 4096-byte staging buffer, so a larger request returns a short
                    // read, which the InputStream contract permits.
                    long read = (Long) ForeignCalls.call(Native.READ, master, data, (long) Math.min(length, 4096));
                    if (read == 0) return -1;
                    if (read < 0) {
                        int error = errno();
                        // errno 5 ends the stream instead of throwing. errno 4 and the platform
                        // value (35 on macOS, 11 elsewhere) go back to poll, because start() made
                        // the master non-blocking and a read can fail without data even after
                        // poll.
                        if (error == 5) return -1;
                        if (error == 4 || error == (MAC ? 35 : 11)) continue;
                        throw error("read");
                    }
                    // Copies only the bytes actually read, into the caller's array at the caller's
                    // offset.
                    memory.buffer(data).get(0, target, offset, (int) read);
                    return (int) read;
                } finally {
                    ioLock.unlock();
                }
            }
            return -1;
        }

        @Override
        public void close() { FfmPtyProcess.this.close(); }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int value) throws IOException { write(new byte[] { (byte) value }); }

        @Override
        public void write(byte[] source, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, source.length);
            // Sends the data in chunks of at most 4096 bytes, taking the lock per chunk so reads
            // and resizes can interleave. A short write moves offset on by the amount written; for
            // example, 10000 bytes written in full chunks go out as 4096, 4096 and 1808.
            while (length > 0) {
                ioLock.lock();
                try {
                    if (closed) throw new IOException("PTY closed");
                    int count = Math.min(length, 4096);
                    memory.buffer(data).put(0, source, offset, count);
                    long written = (Long) ForeignCalls.call(Native.WRITE, master, data, (long) count);
                    if (written < 0) {
                        int error = errno();
                        // These error codes retry the same chunk at once, copying it into the
                        // staging buffer again.
                        if (error == 4 || error == (MAC ? 35 : 11)) continue;
                        throw error("write");
                    }
                    // Without this check, a write that returned 0 would repeat the same chunk
                    // forever.
                    if (written == 0) throw new IOException("PTY write made no progress");
                    offset += (int) written;
                    length -= (int) written;
                } finally {
                    ioLock.unlock();
                }
            }
        }

        @Override
        public void close() { FfmPtyProcess.this.close(); }
    };

    private FfmPtyProcess(ForeignCalls memory, int master, int pid, String slave) throws IOException {
        // Hands the slave path to ExecPty through the exec terminal provider; the stream and size
        // methods of this class override the inherited ones.
        super(TerminalProvider.load("exec"), null, slave);
        this.memory = memory;
        this.master = master;
        this.pid = pid;
        // All four buffers come from the instance's arena and are freed together when close()
        // closes memory.
        data = memory.allocate(4096);
        poll = memory.allocate(8);
        status = memory.allocate(4);
        windowSize = memory.allocate(8);
    }

    /**
     * Starts a new master/slave PTY process using the platform spawn API.
     *
     * @throws IOException when the platform or PTY allocation is unavailable
     */
    public static FfmPtyProcess start(
            String[] command,
            Map<String, String> environment,
            Path directory,
            Size size) throws IOException {
        // Only names starting with "Mac" or "Linux" pass; the constants below exist only for those
        // two families.
        String os = System.getProperty("os.name");
        if (!os.startsWith("Mac") && !os.startsWith("Linux"))
            throw new IOException("FFM PTY backend currently supports macOS/Linux only");
        // A 64-bit JVM is required because strings() writes 8-byte pointers and read and write
        // take 64-bit lengths; a missing property is treated as 64.
        if (!System.getProperty("sun.arch.data.model", "64").equals("64"))
            throw new IOException("64-bit PTY backend required");

        ForeignCalls memory = new ForeignCalls();
        // -1 marks each resource as not yet acquired, so the catch block releases only what
        // exists.
        int master = -1, slave = -1, child = -1;
        try {
            // Opens the master with flags 2 combined with a platform-specific bit; a negative
            // descriptor means no PTY could be allocated.
            master = integer(Native.OPEN, 2 | (MAC ? 0x20000 : 0x100));
            if (master < 0) throw new IOException("Cannot allocate PTY");
            // Keeps the master descriptor out of the spawned child.
            check(integer(Native.FCNTL, master, 2, 1), "PTY close-on-exec");
            check(integer(Native.GRANT, master), "grantpt");
            check(integer(Native.UNLOCK, master), "unlockpt");
            String slaveName;
            synchronized (FfmPtyProcess.class) {
                // ptsname() may reuse a static buffer, so keep name access serialized.
                Object pointer = ForeignCalls.call(Native.NAME, master);
                if (ForeignCalls.address(pointer) == 0)
                    throw new IOException("Cannot resolve PTY slave");
                try {
                    Class<?> segmentClass = Class.forName("java.lang.foreign.MemorySegment");
                    // A pointer returned by a downcall is a zero-length segment, so it is widened
                    // to 1024 bytes before the name is scanned for its terminating zero byte.
                    Object name = segmentClass.getMethod("reinterpret", long.class).invoke(pointer, 1024L);
                    ByteBuffer nameBuffer = memory.buffer(name);
                    int length = 0;
                    while (length < nameBuffer.capacity() && nameBuffer.get(length) != 0) length++;
                    // No zero byte within the 1024 bytes means the name cannot be trusted to end,
                    // so it is rejected.
                    if (length == nameBuffer.capacity()) throw new IOException("Invalid PTY slave name");
                    byte[] bytes = new byte[length];
                    nameBuffer.get(0, bytes);
                    slaveName = new String(bytes, StandardCharsets.UTF_8);
                } catch (ReflectiveOperationException error) {
                    throw new IOException("Cannot read PTY slave name", error);
                }
            }

            // The parent holds its own slave descriptor open until the child is spawned and closes
            // it after the spawn.
            slave = integer(Native.OPEN_SLAVE, memory.string(slaveName), 2 | (MAC ? 0x20000 : 0x100), 0);
            if (slave < 0) throw new IOException("Cannot open PTY slave");
            check(integer(Native.FCNTL, slave, 2, 1), "slave close-on-exec");

            // Fixed 1024-byte blocks for the spawn actions and attributes objects that the init
            // calls fill in; pid receives the child's process id.
            Object actions = memory.allocate(1024), attributes = memory.allocate(1024), pid = memory.allocate(4);
            // Nested try/finally blocks destroy each object only if its init succeeded, attributes
            // before actions.
            check(integer(Native.ACTION_INIT, actions), "spawn actions");
            try {
                check(integer(Native.ATTR_INIT, attributes), "spawn attributes");
                try {
                    // Puts the child in a new session, which also makes its process id its process
                    // group id, so kill with -child here and -pid in close() reach the whole
                    // group.
                    check(integer(Native.FLAGS, attributes, (short) (MAC ? 0x0400 : 0x80)), "spawn setsid");
                    check(integer(Native.ADD_CHDIR, actions, memory.string(directory.toString())), "spawn directory");
                    // Descriptor 0 is opened read-write on the slave and then duplicated onto 1
                    // and 2, so all three standard streams use the terminal.
                    check(integer(Native.ADD_OPEN, actions, 0, memory.string(slaveName), 2, 0), "spawn slave");
                    check(integer(Native.ADD_DUP, actions, 0, 1), "spawn stdout");
                    check(integer(Native.ADD_DUP, actions, 0, 2), "spawn stderr");
                    Object window = memory.allocate(8);
                    // Rows go at offset 0 and columns at 2; the size is set on the master before
                    // the spawn so the child starts with the requested size.
                    memory.buffer(window).putShort(0, (short) size.getRows()).putShort(2, (short) size.getColumns());
                    check(integer(Native.IOCTL, master, MAC ? 0x80087467L : 0x5414L, window), "initial PTY size");
                    // Only the given map is passed as the environment, each entry as KEY=value;
                    // nothing is inherited from this JVM.
                    String[] envValues = environment.entrySet().stream()
                            .map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
                    // command[0] is used as a path and is not looked up on PATH; an empty command
                    // array throws, and the catch block cleans up.
                    int spawned = integer(Native.SPAWN, pid, memory.string(command[0]), actions, attributes,
                            memory.strings(command), memory.strings(envValues));
                    // posix_spawn reports failure through its return value, not errno, so the code
                    // in the message is the error number.
                    if (spawned != 0) throw new IOException("posix_spawn failed (code " + spawned + ")");
                    child = memory.buffer(pid).getInt(0);
                } finally {
                    integer(Native.ATTR_DESTROY, attributes);
                }
            } finally {
                integer(Native.ACTION_DESTROY, actions);
            }
            // Reads the current flags, then writes them back with the platform's non-blocking bit
            // added.
            int flags = integer(Native.FCNTL, master, 3, 0);
            check(integer(Native.FCNTL, master, 4, flags | (MAC ? 4 : 2048)), "PTY nonblocking");
            integer(Native.CLOSE, slave);
            // Reset so the catch block does not close it again if the constructor throws.
            slave = -1;
            return new FfmPtyProcess(memory, master, child, slaveName);
        } catch (IOException | RuntimeException | Error error) {
            if (child > 0) {
                integer(Native.KILL, -child, 9);
                integer(Native.WAIT, child, memory.allocate(4), 0);
            }
            if (master >= 0) integer(Native.CLOSE, master);
            if (slave >= 0) integer(Native.CLOSE, slave);
            memory.close();
            throw error;
        }
    }

    private static int integer(MethodHandle call, Object... arguments) {
        // Only for handles declared with an int return; read and write return long and are unboxed
        // at their call sites.
        return (Integer) ForeignCalls.call(call, arguments);
    }

    private static void check(int result, String operation) throws IOException {
        // Every operation passed here reports success as 0; any other result, such as -1, ends up
        // in the message.
        if (result != 0) throw new IOException(operation + " failed (code " + result + ")");
    }

    private int errno() {
        try {
            // The location function returns a pointer to the calling thread's errno; it is widened
            // to 4 bytes so the int can be read.
            Object location = ForeignCalls.call(Native.ERRNO);
            Class<?> segmentClass = Class.forName("java.lang.foreign.MemorySegment");
            Object bounded = segmentClass.getMethod("reinterpret", long.class).invoke(location, 4L);
            return memory.buffer(bounded).getInt(0);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private IOException error(String operation) {
        return new IOException(operation + " failed (errno " + errno() + ")");
    }

    @Override
    public InputStream getMasterInput() { return input; }

    @Override
    public OutputStream getMasterOutput() { return output; }

    @Override
    public Size getSize() throws IOException {
        ioLock.lock();
        try {
            if (closed) throw new IOException("PTY closed");
            Object window = windowSize;
            // Rows come back at offset 0 and columns at 2, read unsigned and given to Size with
            // columns first, so 24 rows and 80 columns become new Size(80, 24).
            check(integer(Native.IOCTL, master, MAC ? 0x40087468L : 0x5413L, window), "PTY size");
            ByteBuffer buffer = memory.buffer(window);
            return new Size(Short.toUnsignedInt(buffer.getShort(2)), Short.toUnsignedInt(buffer.getShort(0)));
        } finally { ioLock.unlock(); }
    }

    @Override
    public void setSize(Size size) throws IOException {
        ioLock.lock();
        try {
            // A resize after close() is ignored instead of throwing.
            if (closed) return;
            Object window = windowSize;
            memory.buffer(window).putShort(0, (short) size.getRows()).putShort(2, (short) size.getColumns());
            check(integer(Native.IOCTL, master, MAC ? 0x80087467L : 0x5414L, window), "PTY resize");
        } finally { ioLock.unlock(); }
    }

    @Override
    public int waitFor() throws InterruptedException, IOException {
        // Polls without blocking every 20 ms; the sleep happens outside waitLock so close() can
        // take it and kill the child meanwhile.
        while (true) {
            synchronized (waitLock) {
                if (exitCode != null) return exitCode;
                int result = integer(Native.WAIT, pid, status, 1);
                if (result == pid) {
                    int value = memory.buffer(status).getInt(0);
                    // Low seven bits of zero mean the code is in bits 8 to 15, otherwise the
                    // result is 128 plus those bits. A status of 0x0100 gives 1, and a status of 9
                    // gives 137.
                    exitCode = (value & 0x7f) == 0 ? (value >> 8) & 0xff : 128 + (value & 0x7f);
                    return exitCode;
                }
                // A result of 0 (still running) or errno 4 goes back to sleep; any other failure
                // throws.
                if (result < 0 && errno() != 4) throw error("waitpid");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        // Takes ioLock before waitLock, and waitFor() takes only waitLock, so the two cannot
        // deadlock; holding ioLock ensures no read or write is using the master when it is closed
        // and the buffers are freed.
        ioLock.lock();
        try {
            if (closed) return;
            closed = true;
            synchronized (waitLock) {
                if (exitCode == null) {
                    int result = integer(Native.WAIT, pid, status, 1);
                    // A result of 0 is treated as a child that is still running.
                    if (result == 0) {
                        // Descendants are collected first and killed separately from the process group.
                        var descendants = ProcessHandle.of(pid)
                                .map(handle -> handle.descendants().toList())
                                .orElse(List.of());
                        integer(Native.KILL, -pid, 9);
                        // Descendants that left the child's process group are not reached by the
                        // group kill, so each one is also destroyed on its own.
                        descendants.forEach(ProcessHandle::destroyForcibly);
                        while (true) {
                            // Blocks until the child is reaped, repeating only when the wait fails
                            // with errno 4.
                            result = integer(Native.WAIT, pid, status, 0);
                            if (result >= 0 || errno() != 4) break;
                        }
                    }
                    int value = memory.buffer(status).getInt(0);
                    // If the child was not reaped here, 137 is used, the same value the decode
                    // gives for a status of 9, the signal sent above.
                    exitCode = result == pid ? (value & 0x7f) == 0 ? (value >> 8) & 0xff : 128 + (value & 0x7f) : 137;
                }
                integer(Native.CLOSE, master);
                memory.close();
            }
        } finally {
            ioLock.unlock();
        }
    }

    /**
     * All handles are looked up on first use of this class; a missing symbol makes that first use
     * fail. Each character of a signature is one argument: i int, l long, p pointer, s short.
     */
    private static final class Native {
        static final MethodHandle OPEN = fn("posix_openpt", 'i', "i");
        static final MethodHandle GRANT = fn("grantpt", 'i', "i");
        static final MethodHandle UNLOCK = fn("unlockpt", 'i', "i");
        static final MethodHandle NAME = fn("ptsname", 'p', "i");
        static final MethodHandle CLOSE = fn("close", 'i', "i");
        static final MethodHandle READ = fn("read", 'l', "ipl");
        static final MethodHandle WRITE = fn("write", 'l', "ipl");
        static final MethodHandle POLL = fn("poll", 'i', "pli");
        static final MethodHandle WAIT = fn("waitpid", 'i', "ipi");
        static final MethodHandle KILL = fn("kill", 'i', "ii");
        static final MethodHandle ACTION_INIT = fn("posix_spawn_file_actions_init", 'i', "p");
        static final MethodHandle ACTION_DESTROY = fn("posix_spawn_file_actions_destroy", 'i', "p");
        static final MethodHandle ADD_OPEN = fn("posix_spawn_file_actions_addopen", 'i', "pipii");
        static final MethodHandle ADD_DUP = fn("posix_spawn_file_actions_adddup2", 'i', "pii");
        static final MethodHandle ADD_CHDIR =
                fn("posix_spawn_file_actions_addchdir_np", 'i', "pp");
        static final MethodHandle ATTR_INIT = fn("posix_spawnattr_init", 'i', "p");
        static final MethodHandle ATTR_DESTROY = fn("posix_spawnattr_destroy", 'i', "p");
        static final MethodHandle FLAGS = fn("posix_spawnattr_setflags", 'i', "ps");
        static final MethodHandle SPAWN = fn("posix_spawn", 'i', "pppppp");
        /**
         * The function that returns the errno location has a different name on each platform.
         */
        static final MethodHandle ERRNO =
                fn(MAC ? "__error" : "__errno_location", 'p', "");
        /**
         * The last argument of these three calls is passed as a variadic argument, starting at
         * index 2.
         */
        static final MethodHandle IOCTL = ForeignCalls.function("ioctl", 'i', "ilp", 2);
        static final MethodHandle FCNTL = ForeignCalls.function("fcntl", 'i', "iii", 2);
        static final MethodHandle OPEN_SLAVE = ForeignCalls.function("open", 'i', "pii", 2);

        /**
         * -1 means the function has no variadic arguments.
         */
        static MethodHandle fn(String name, char returnType, String arguments) {
            return ForeignCalls.function(name, returnType, arguments, -1);
        }
    }

}
