/*
 * Keeps terminal rows that have scrolled off a view in segment files under a per-process cache
 * directory, and reads them back through memory mappings. Each TerminalHistory owns a State that
 * lists its Segments. Appends, window reads and removals all run under one shared Manager's
 * monitor. The Manager enforces per-view and global row and byte caps by trimming or deleting the
 * oldest data first, and caps total mapped bytes by unmapping the least recently read segment.
 * Each row is run-length encoded, written at its segment's current end and indexed by offset and
 * length, so a window read decodes only the rows it asks for. A Cleaner releases a view's files if
 * close is never called, and a storage failure disables history for that view instead of
 * propagating.
 */
package com.evdero.sqlife.xterm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * File-backed, bounded spillover for scrolled-away terminal rows. Scrolling into older rows loads only the requested
 * window. Disk use is globally capped, and all active spill files share one mapping budget with least-recently-used
 * eviction.
 */
public final class TerminalHistory implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(TerminalHistory.class.getName());
    /**
     * A single Cleaner shared by all histories; it runs a State's cleanup either when close is
     * called or when its TerminalHistory becomes unreachable.
     */
    private static final Cleaner CLEANER = Cleaner.create();
    /**
     * Volatile so estimateDiskUsage can read it without locking; it is only assigned inside the
     * synchronized static methods initializeCacheDirectory and manager().
     */
    private static volatile Manager current;
    /** Average row footprint used for disk estimates before real spill rows exist. */
    private static final long REFERENCE_ROW_BYTES = 2169;
    /**
     * Size of the ring buffer of recent encoded row lengths that the observed per-row average is
     * computed from.
     */
    private static final int ESTIMATE_SAMPLE_ROWS = 512;

    /** Returns a capacity estimate and whether it came from the active manager's observed row footprint. */
    public static DiskEstimate estimateDiskUsage(int historyRows) {
        if (historyRows < 1) {
            throw new IllegalArgumentException("Invalid history row limit");
        }
        // The volatile field is read once, so the null check and the call below see the same
        // manager.
        Manager active = current;
        // With no manager yet, 1,000 rows gives 1,000 * 2169 = 2,169,000 bytes, reported as not
        // sampled.
        return active == null
                ? new DiskEstimate((long) historyRows * REFERENCE_ROW_BYTES, false)
                : active.estimate(historyRows);
    }

    /** Initializes the cache root and cleans only orphaned child directories. */
    public static void initializeCacheDirectory(Path directory) {
        initializeCacheDirectory(directory, Limits.DEFAULT);
    }

    /**
     * Repeating a call with the same root and equal limits does nothing; any other root or limits
     * after the manager exists throws. Record equality compares all six limit components.
     */
    public static synchronized void initializeCacheDirectory(Path directory, Limits limits) {
        // Normalizing the absolute path makes different spellings of the same directory compare
        // equal in the check below.
        Path root = Objects.requireNonNull(directory).toAbsolutePath().normalize();
        if (current != null) {
            if (current.directory.root.equals(root) && current.limits.equals(limits)) {
                return;
            }
            throw new IllegalStateException("Terminal history storage is already initialized");
        }
        try {
            // Building the Manager builds its Directory, which cleans abandoned siblings and locks
            // a new child directory before this assignment happens.
            current = new Manager(root, limits);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lazily creates the default manager under the user's home with default limits. It shares the
     * class monitor with initializeCacheDirectory, so a later call there with a different root
     * throws.
     */
    private static synchronized Manager manager() throws IOException {
        if (current == null) {
            Path home = Path.of(System.getProperty("user.home"), ".sqlife", "mapfile");
            current = new Manager(home, Limits.DEFAULT);
        }
        return current;
    }

    /**
     * The cleanup action is a separate State object so that it does not refer back to this
     * TerminalHistory, which would otherwise never become unreachable.
     */
    private final State state;
    private final Cleaner.Cleanable cleanable;

    public TerminalHistory() {
        this(null);
    }

    /** Creates a history bound to the given manager, or to the shared one on first append when null. */
    TerminalHistory(Manager manager) {
        this.state = new State(manager);
        this.cleanable = CLEANER.register(this, state);
    }

    /** Adds an already-styled physical row, run-length encoding identical neighbouring cells before it is spilled. */
    void append(TerminalFrame.Cell[] row, byte autowrap) {
        append(row, autowrap, 0);
    }

    /**
     * Adds an already-styled physical row and remembers with how many reflowable columns its screen row soft-wraps.
     */
    void append(TerminalFrame.Cell[] row, byte autowrap, int softWrappedColumns) {
        // Once closed or failed, later rows are dropped silently.
        if (state.closed || state.failed) {
            return;
        }
        try {
            if (state.manager == null) {
                // Binding is lazy; State.manager is volatile because it is written here outside
                // the manager's lock and read by the cleaner thread.
                state.manager = manager();
            }
            state.manager.append(state, row, autowrap, softWrappedColumns);
        } catch (IOException | RuntimeException e) {
            state.failed = true;
            LOG.log(System.Logger.Level.WARNING,
                    "Terminal history storage unavailable; history disabled for this view", e);
            clear();
        }
    }

    int size() {
        if (state.manager == null || state.closed || state.failed) {
            return 0;
        }
        // The count is read under the manager's lock because another view's append can trim this
        // view's rows through the global row cap.
        synchronized (state.manager) {
            return state.rows;
        }
    }

    /** Reads a bounded walkable page from history. Rows are returned oldest-to-newest. */
    Window window(int rowsAboveBottom, int walkableRows, int clipColumns) {
        if (state.manager == null || state.closed || state.failed) {
            return new Window(0, new Row[0]);
        }
        synchronized (state.manager) {
            // Requests beyond the stored history are clamped, and the clamped distance becomes the
            // Window offset, so the caller can see how far back history actually goes.
            int above = Math.clamp(rowsAboveBottom, 0, state.rows);
            Row[] rows = new Row[Math.min(above, walkableRows)];
            try {
                // skip is the number of oldest stored rows that come before the first row wanted.
                int skip = state.rows - above;
                int index = 0;
                // Segments are kept oldest first, and each one's live rows are the index entries
                // from first up to end, because trimming advances first.
                for (Segment segment : state.segments) {
                    int count = segment.count();
                    if (skip >= count) {
                        skip -= count;
                        continue;
                    }
                    for (int i = segment.first + skip; i < segment.end && index < rows.length; i++) {
                        // Reading may map or remap the segment and can evict other segments'
                        // mappings.
                        rows[index++] = state.manager.read(segment, i, clipColumns);
                    }
                    skip = 0;
                    if (index == rows.length) {
                        break;
                    }
                }
                return new Window(above, rows);
            } catch (IOException | RuntimeException e) {
                state.failed = true;
                LOG.log(System.Logger.Level.WARNING,
                        "Cannot read terminal history; history disabled for this view", e);
                clear();
                return new Window(0, new Row[0]);
            }
        }
    }

    /**
     * Deletes this view's segments but does not close it, so later appends can fill history again.
     */
    void clear() {
        if (state.manager != null) {
            synchronized (state.manager) {
                state.manager.clear(state);
            }
        }
    }

    @Override
    public void close() {
        // A Cleanable runs its action at most once, so repeated close calls, and a later automatic
        // cleanup, do nothing more.
        cleanable.clean();
    }

    /**
     * Layout: int cell count, autowrap byte, int soft-wrapped columns, then per run: int run
     * length, width byte, flags byte, three ints for foreground, background and style, then the
     * value and hyperlink strings.
     */
    private static byte[] encode(TerminalFrame.Cell[] row, byte autowrap, int softWrappedColumns,
            int maxRowBytes) throws IOException {
        // Both write overrides check the protected count field and throw as soon as the row would
        // pass maxRowBytes, so an oversized row fails while it is being encoded instead of after
        // it is complete.
        java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream(Math.min(4096, maxRowBytes)) {
                    @Override
                    public synchronized void write(int cell) {
                        if (count == maxRowBytes) {
                            throw new IllegalArgumentException(
                                    "Terminal row exceeds history segment limit");
                        }
                        super.write(cell);
                    }

                    @Override
                    public synchronized void write(byte[] cells, int offset, int length) {
                        if (length > maxRowBytes - count) {
                            throw new IllegalArgumentException(
                                    "Terminal row exceeds history segment limit");
                        }
                        super.write(cells, offset, length);
                    }
                };
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(row.length);
        out.writeByte(autowrap);
        out.writeInt(softWrappedColumns);
        // For example, 3 equal cells followed by 77 equal blank cells produce two records, with
        // counts 3 and 77.
        for (int i = 0; i < row.length; ) {
            TerminalFrame.Cell cell = row[i];
            int j = i + 1;
            // Collapse a run of equal neighbouring cells into a single record.
            while (j < row.length && cell.equals(row[j])) j++;
            out.writeInt(j - i);
            out.writeByte(cell.width());
            // Bit 0 stores continuation and bit 1 stores bold; decode rejects any flags value
            // above 3.
            out.writeByte((cell.continuation() ? 1 : 0) | (cell.bold() ? 2 : 0));
            out.writeInt(cell.foreground());
            out.writeInt(cell.background());
            out.writeInt(cell.style());
            writeString(out, cell.value());
            writeString(out, cell.hyperlink());
            i = j;
        }
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A null string is stored as length -1 with no bytes, so it is distinct from a zero-length
        // string.
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(ByteBuffer buffer) throws IOException {
        int length = buffer.getInt();
        if (length == -1) return null;
        // Checking the length against the remaining bytes turns corrupt data into an IOException
        // instead of a huge allocation or a buffer underflow.
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("Invalid terminal history string");
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Only min(width, clipColumns) cells are allocated. Runs past the clip are still read, to
     * advance the buffer and validate it, but are not stored; for example, with width 120 and clip
     * 80, a run of 20 starting at 70 fills cells 70 to 79 and i becomes 90.
     */
    private static Row decode(ByteBuffer buffer, int clipColumns) throws IOException {
        int width = buffer.getInt();
        byte autowrap = buffer.get();
        int softWrappedColumns = buffer.getInt();
        if (width < 1 || width > 2_000_000 || autowrap < 0 || autowrap > 3) {
            throw new IOException("Invalid terminal history row");
        }
        if (softWrappedColumns < 0 || softWrappedColumns > width) {
            throw new IOException("Invalid terminal history wrap");
        }
        TerminalFrame.Cell[] cells = new TerminalFrame.Cell[Math.min(width, clipColumns)];
        for (int i = 0; i < width; ) {
            int count = buffer.getInt();
            int cellWidth = buffer.get() & 0xff;
            int flags = buffer.get() & 0xff;
            // A run may not go past the row's declared width, and the loop ends when i reaches
            // width, so the runs must add up to exactly width cells.
            if (count < 1 || count > width - i || cellWidth < 1 || cellWidth > 2 || flags > 3) {
                throw new IOException("Invalid terminal history run");
            }
            int foreground = buffer.getInt();
            int background = buffer.getInt();
            int style = buffer.getInt();
            String value = readString(buffer);
            // The cell value must be present; only the hyperlink, read next, may be null.
            if (value == null) {
                throw new IOException("Invalid terminal history cell");
            }
            // The two readString calls run left to right, value first and hyperlink second, in the
            // same order encode wrote them.
            TerminalFrame.Cell cell = new TerminalFrame.Cell(value, cellWidth, (flags & 1) != 0,
                    foreground, background, (flags & 2) != 0, style, readString(buffer));
            if (i < cells.length) {
                Arrays.fill(cells, i, Math.min(cells.length, i + count), cell);
            }
            i += count;
        }
        // The soft-wrap column count is clamped to the clip, like the cells are.
        return new Row(cells, autowrap, Math.min(softWrappedColumns, clipColumns));
    }

    public record DiskEstimate(long bytes, boolean sampled) {}

    /**
     * segmentBytes limits both a single spill file and a single encoded row. Every byte cap must
     * be at least segmentBytes, so any row that fits a segment can fit after eviction.
     */
    public record Limits(
            int rowsPerView, int totalRows, long bytesPerView, long totalBytes,
            int segmentBytes, long mappedBytes) {
        /**
         * Defaults: 10,000 rows per view, 250,000 in total, 64 MiB per view, 256 MiB in total, 1
         * MiB segments and 8 MiB mapped.
         */
        public static final Limits DEFAULT =
                new Limits(10_000, 250_000, 64L * 1024 * 1024, 256L * 1024 * 1024, 1024 * 1024, 8L * 1024 * 1024);

        public Limits {
            if (rowsPerView < 1 || totalRows < 1 || segmentBytes < 64 || bytesPerView < segmentBytes
                    || totalBytes < segmentBytes || mappedBytes < segmentBytes) {
                throw new IllegalArgumentException("Invalid terminal history limits");
            }
        }
    }

    /**
     * size holds the autowrap byte that was stored with the row.
     */
    record Row(TerminalFrame.Cell[] cells, byte size, int wrappedColumns) {}

    record Window(int offset, Row[] rows) {}

    /** Cleaner action; it also releases the disk budget for a view that is leaked or closed. */
    private static final class State implements Runnable {
        volatile Manager manager;
        /**
         * Oldest first; active is the newest segment that still has an open writer.
         */
        final ArrayDeque<Segment> segments = new ArrayDeque<>();
        Segment active;
        int rows;
        long bytes;
        volatile boolean closed;
        volatile boolean failed;

        State(Manager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // closed is set before the lock is taken, so any append that gets the lock after this
            // clear sees the flag and returns without writing.
            closed = true;
            if (manager != null) {
                synchronized (manager) {
                    manager.clear(this);
                }
            }
        }
    }

    /**
     * One spill file. offsets and lengths are parallel arrays that index its rows by file
     * position, and bytes is the length written so far, which still includes rows that have been
     * trimmed away.
     */
    private static final class Segment {
        final State owner;
        final Path path;
        FileChannel writer;
        int[] offsets = new int[32];
        int[] lengths = new int[32];
        int first;
        int end;
        int bytes;

        Segment(State owner, Path path) throws IOException {
            this.owner = owner;
            this.path = path;
            // Opened for writing only; the file already exists because createCache made it.
            this.writer = FileChannel.open(path, StandardOpenOption.WRITE);
        }

        int count() {
            return end - first;
        }

        /**
         * The index arrays double when full, so appends cost amortized constant time.
         */
        void add(int offset, int length) {
            if (end == offsets.length) {
                offsets = Arrays.copyOf(offsets, end * 2);
                lengths = Arrays.copyOf(lengths, end * 2);
            }
            offsets[end] = offset;
            lengths[end++] = length;
        }

        /**
         * Compacts only when at least 32 leading entries are dead and they make up at least half
         * of the index. For example, with first 40 and end 70, 30 rows are kept in new arrays of
         * 60 entries, zero-padded past the old end. Offsets stay relative to the file, so reads
         * are unaffected.
         */
        void compactIndex() {
            if (first < 32 || first < end / 2) {
                return;
            }
            int kept = count();
            int capacity = Math.max(32, kept * 2);
            offsets = Arrays.copyOfRange(offsets, first, first + capacity);
            lengths = Arrays.copyOfRange(lengths, first, first + capacity);
            first = 0;
            end = kept;
        }
    }

    /** One JVM-wide disk budget and least-recently-used mapping cache. */
    static final class Manager implements AutoCloseable {
        final Directory directory;
        final Limits limits;
        /**
         * Insertion order gives the global age of segments, so the first key is the oldest segment
         * across all views; the Boolean values are unused.
         */
        private final LinkedHashMap<Segment, Boolean> segments = new LinkedHashMap<>();
        /**
         * Access order is on, so get and put move a segment to the end and the first key is the
         * least recently read mapping.
         */
        private final LinkedHashMap<Segment, Mapping> mappings = new LinkedHashMap<>(16, 0.75f, true);
        private long bytes;
        private long mappedBytes;
        private int rows;
        private boolean closed;
        private final int[] estimateSamples = new int[ESTIMATE_SAMPLE_ROWS];
        private int estimateCount;
        private int estimateNext;
        private long estimateBytes;
        /**
         * Volatile because estimate reads it without holding the monitor.
         */
        private volatile double averageRowBytes;

        Manager(Path cacheRoot, Limits limits) throws IOException {
            this.limits = Objects.requireNonNull(limits);
            this.directory = new Directory(cacheRoot.toAbsolutePath().normalize());
        }

        synchronized void append(State owner, TerminalFrame.Cell[] row, byte autowrap) throws IOException {
            append(owner, row, autowrap, 0);
        }

        synchronized void append(State owner, TerminalFrame.Cell[] row, byte autowrap,
                int softWrappedColumns) throws IOException {
            if (closed) {
                throw new IOException("Terminal history manager is closed");
            }
            if (owner.closed || owner.failed) {
                return;
            }
            // The row is encoded before any eviction, so an oversized row fails without discarding
            // existing history.
            byte[] encoded = encode(row, autowrap, softWrappedColumns, limits.segmentBytes);
            // Drops single rows from this view's oldest segment until one more row fits; trim
            // deletes a segment once it is empty.
            while (owner.rows >= limits.rowsPerView) {
                trim(owner.segments.getFirst());
            }
            // The global row cap trims the oldest row overall, which may belong to another view.
            while (rows >= limits.totalRows) {
                trim(segments.keySet().iterator().next());
            }
            // Byte caps remove whole segments, because disk space is only released when a file is
            // deleted.
            while (owner.bytes + encoded.length > limits.bytesPerView) {
                remove(owner.segments.getFirst());
            }
            while (bytes + encoded.length > limits.totalBytes) {
                remove(segments.keySet().iterator().next());
            }
            Segment segment = owner.active;
            // If the row would overflow the active segment, that segment's writer is closed and a
            // new file is started. The old file stays readable through mappings.
            if (segment != null && segment.bytes + encoded.length > limits.segmentBytes) {
                segment.writer.close();
                segment.writer = null;
                segment = null;
                owner.active = null;
            }
            if (segment == null) {
                Path path = directory.createCache();
                try {
                    segment = new Segment(owner, path);
                } catch (IOException e) {
                    // The new file is deleted if opening it fails, so no unindexed file is left in
                    // this process's directory.
                    Files.deleteIfExists(path);
                    throw e;
                }
                owner.active = segment;
                owner.segments.addLast(segment);
                segments.put(segment, Boolean.TRUE);
            }
            int offset = segment.bytes;
            ByteBuffer source = ByteBuffer.wrap(encoded);
            try {
                // Positional writes at the segment's end may be partial, so the loop continues
                // from the buffer's updated position.
                while (source.hasRemaining()) {
                    segment.writer.write(source, offset + source.position());
                }
            } catch (IOException e) {
                // On a write failure, the budgets are charged with whatever bytes actually reached
                // the file. The row itself is never indexed, so it cannot be read.
                int written = Math.toIntExact(segment.writer.size());
                bytes += written - segment.bytes;
                owner.bytes += written - segment.bytes;
                segment.bytes = written;
                throw e;
            }
            segment.add(offset, encoded.length);
            segment.bytes += encoded.length;
            bytes += encoded.length;
            owner.bytes += encoded.length;
            owner.rows++;
            rows++;
            // Ring-buffer update: the overwritten sample, which is zero while the buffer is
            // filling, is subtracted first. After 600 appends the average covers the last 512
            // rows.
            estimateBytes -= estimateSamples[estimateNext];
            estimateSamples[estimateNext] = encoded.length;
            estimateBytes += encoded.length;
            estimateNext = (estimateNext + 1) % ESTIMATE_SAMPLE_ROWS;
            estimateCount = Math.min(ESTIMATE_SAMPLE_ROWS, estimateCount + 1);
            averageRowBytes = (double) estimateBytes / estimateCount;
        }

        DiskEstimate estimate(int historyRows) {
            if (historyRows < 1) {
                throw new IllegalArgumentException("Invalid history row limit");
            }
            double average = averageRowBytes;
            if (average == 0) {
                return new DiskEstimate((long) historyRows * REFERENCE_ROW_BYTES, false);
            }
            // For example, an average of 1500.5 bytes over 3 rows gives 4501.5, rounded up to
            // 4502.
            return new DiskEstimate((long) Math.ceil(average * historyRows), true);
        }

        private void trim(Segment segment) throws IOException {
            // Trimming only moves the start of the index; the file's bytes stay counted until the
            // whole segment is removed.
            segment.first++;
            segment.owner.rows--;
            rows--;
            if (segment.count() == 0) {
                remove(segment);
                return;
            }
            segment.compactIndex();
        }

        private void remove(Segment segment) throws IOException {
            // The mapping is released before the file is closed and deleted. The row counters
            // subtract only the live count, because trimmed rows were already subtracted.
            unmap(segment);
            if (segment.writer != null) {
                segment.writer.close();
                segment.writer = null;
            }
            Files.deleteIfExists(segment.path);
            segment.owner.rows -= segment.count();
            rows -= segment.count();
            segment.owner.bytes -= segment.bytes;
            bytes -= segment.bytes;
            segment.owner.segments.remove(segment);
            segments.remove(segment);
            if (segment.owner.active == segment) {
                segment.owner.active = null;
            }
        }

        private void clear(State owner) {
            // The list is copied because remove changes owner.segments. Each failure is logged and
            // skipped, so the remaining segments are still removed.
            for (Segment segment : new ArrayList<>(owner.segments)) {
                try {
                    remove(segment);
                } catch (IOException | RuntimeException e) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Cannot remove terminal history segment: " + segment.path, e);
                }
            }
        }

        private Row read(Segment segment, int index, int clipColumns) throws IOException {
            if (closed) {
                throw new IOException("Terminal history manager is closed");
            }
            // Looking up the mapping marks it as most recently used.
            Mapping mapping = mappings.get(segment);
            int end = segment.offsets[index] + segment.lengths[index];
            // A segment can grow after it was mapped, so a row that ends past the mapped length
            // forces the segment to be remapped at its current size.
            if (mapping == null || mapping.length < end) {
                unmap(segment);
                // Evicts the least recently read mappings until this segment fits. The loop ends
                // because a segment never grows past segmentBytes, which the limits keep at or
                // below mappedBytes.
                while (mappedBytes + segment.bytes > limits.mappedBytes) {
                    unmap(mappings.keySet().iterator().next());
                }
                mapping = new Mapping(segment.path, segment.bytes);
                mappings.put(segment, mapping);
                mappedBytes += mapping.length;
            }
            // A duplicate view keeps the shared buffer's position and limit untouched, and slicing
            // gives decode a buffer that starts at the row.
            ByteBuffer source = mapping.buffer.asReadOnlyBuffer();
            source.position(segment.offsets[index]);
            source.limit(end);
            return decode(source.slice(), clipColumns);
        }

        private void unmap(Segment segment) {
            // Closing the mapping's arena releases the mapped memory right away instead of waiting
            // for garbage collection.
            Mapping mapping = mappings.remove(segment);
            if (mapping != null) {
                mapping.close();
                mappedBytes -= mapping.length;
            }
        }

        synchronized long diskBytes() {
            return bytes;
        }

        synchronized long mappedBytes() {
            return mappedBytes;
        }

        synchronized int indexedRows() {
            return rows;
        }

        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            for (Segment segment : new ArrayList<>(segments.keySet())) {
                remove(segment);
            }
            directory.close();
        }
    }

    /**
     * Looks up Arena.ofShared, Arena.close, FileChannel.map with an Arena, and
     * MemorySegment.asByteBuffer through reflection. A missing method surfaces as an
     * ExceptionInInitializerError the first time Foreign is used.
     */
    private static final class Foreign {
        static final java.lang.reflect.Method SHARED;
        static final java.lang.reflect.Method MAP;
        static final java.lang.reflect.Method BUFFER;
        static final java.lang.reflect.Method CLOSE;

        static {
            try {
                Class<?> arena = Class.forName("java.lang.foreign.Arena");
                Class<?> memory = Class.forName("java.lang.foreign.MemorySegment");
                SHARED = arena.getMethod("ofShared");
                CLOSE = arena.getMethod("close");
                MAP = FileChannel.class.getMethod(
                        "map", FileChannel.MapMode.class, long.class, long.class, arena);
                BUFFER = memory.getMethod("asByteBuffer");
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * Unwraps InvocationTargetException so callers see the original IOException,
         * RuntimeException or Error; any other cause is wrapped in an IOException.
         */
        static Object invoke(java.lang.reflect.Method method, Object target, Object... arguments)
                throws IOException {
            try {
                return method.invoke(target, arguments);
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (e.getCause() instanceof IOException io) {
                    throw io;
                }
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * A read-only view of the first length bytes of a file, valid until its shared arena is
     * closed.
     */
    private static final class Mapping implements AutoCloseable {
        final Object arena;
        final ByteBuffer buffer;
        final int length;

        Mapping(Path path, int length) throws IOException {
            this.length = length;
            this.arena = Foreign.invoke(Foreign.SHARED, null);
            // Closing the channel after mapping does not invalidate the mapping; its lifetime is
            // tied to the arena.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                Object segment = Foreign.invoke(Foreign.MAP, channel, FileChannel.MapMode.READ_ONLY,
                        0L, (long) length, arena);
                buffer = ((ByteBuffer) Foreign.invoke(Foreign.BUFFER, segment)).asReadOnlyBuffer();
            } catch (IOException | RuntimeException | Error e) {
                Foreign.invoke(Foreign.CLOSE, arena);
                throw e;
            }
        }

        @Override
        public void close() {
            try {
                Foreign.invoke(Foreign.CLOSE, arena);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /** Per-process child directory of the cache root. Only child directories proven abandoned are removed. */
    static final class Directory implements AutoCloseable {
        /**
         * The exclusive lock on the owner file inside this directory, held for the Directory's
         * lifetime, is what tells other processes this owner is alive.
         */
        final Path root;
        final Path path;
        private final FileChannel owner;
        private final FileLock lock;

        Directory(Path root) throws IOException {
            this.root = root;
            // Constructions are serialized within this JVM because an overlapping file lock in one
            // JVM throws OverlappingFileLockException instead of waiting.
            synchronized (Directory.class) {
                Files.createDirectories(root);
                // A root that is a symbolic link, or not a directory, is rejected.
                if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Invalid terminal cache root: " + root);
                }
                // The gate lock keeps cleanup and the creation and locking of a new directory
                // together across processes, so one process cannot delete a directory another has
                // created but not yet locked.
                try (FileChannel cleanupGate = FileChannel.open(root.resolve(".terminal-cleanup.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                     FileLock gateLock = cleanupGate.lock()) {
                    cleanup(root); // Runs before this process creates its own directory.
                    // The process id plus a random UUID gives a unique name that matches the
                    // pattern cleanup looks for.
                    this.path = Files.createDirectory(root.resolve("terminal-process-"
                            + ProcessHandle.current().pid() + "-" + UUID.randomUUID()));
                    // CREATE_NEW makes opening fail if the owner file already exists.
                    this.owner = FileChannel.open(path.resolve(".owner.lock"),
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS);
                    try {
                        this.lock = owner.lock();
                    } catch (IOException | RuntimeException | Error e) {
                        // If locking fails, the owner channel is closed before rethrowing so it
                        // does not leak.
                        owner.close();
                        throw e;
                    }
                }
            }
        }

        Path createCache() throws IOException {
            // Temporary file names use the same prefix and suffix that cleanupOrphan accepts as
            // cache files.
            return Files.createTempFile(path, "terminal-cache-", ".bin");
        }

        private static void cleanup(Path root) throws IOException {
            try (DirectoryStream<Path> directories = Files.newDirectoryStream(root, "terminal-process-*")) {
                for (Path child : directories) {
                    String name = child.getFileName().toString();
                    // Only directories whose names match the exact pid-and-UUID form, and which
                    // are real directories, are considered.
                    if (!name.matches("terminal-process-[0-9]+-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                            || !Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    try {
                        cleanupOrphan(child);
                    } catch (IOException | java.nio.channels.OverlappingFileLockException e) {
                        // An overlapping lock means this JVM already holds that directory, so it
                        // is skipped silently; other IOExceptions are logged, and the scan goes
                        // on.
                        if (!(e instanceof java.nio.channels.OverlappingFileLockException)) {
                            LOG.log(System.Logger.Level.WARNING,
                                    "Cannot inspect terminal cache owner: " + child, e);
                        }
                    }
                }
            }
        }

        private static void cleanupOrphan(Path directory) throws IOException {
            // Deletes the directory only if it holds nothing but cache files and its owner lock can be taken.
            ArrayList<Path> caches = new ArrayList<>();
            try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
                for (Path child : children) {
                    String name = child.getFileName().toString();
                    if (!Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                        return; // Never recurse into or delete anything unexpected.
                    }
                    if (name.equals(".owner.lock")) {
                        continue;
                    }
                    if (!name.startsWith("terminal-cache-") || !name.endsWith(".bin")) {
                        return; // Never delete a directory that this manager cannot fully account for.
                    }
                    caches.add(child);
                }
            }
            Path ownerLock = directory.resolve(".owner.lock");
            // CREATE lets the lock be taken even if the owner file is missing. The cache files are
            // deleted while the lock is held, and the lock file and directory are deleted after it
            // is released.
            try (FileChannel channel = FileChannel.open(ownerLock, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                 FileLock ignored = acquireOrphanLock(channel)) {
                if (ignored == null) {
                    return; // Still held by a live owner.
                }
                for (Path cache : caches) {
                    Files.deleteIfExists(cache);
                }
            }
            Files.deleteIfExists(ownerLock);
            // Files.delete fails with an IOException if anything new appeared in the directory,
            // and cleanup logs that failure.
            Files.delete(directory);
        }

        /** Retries only long enough to tolerate an owner's final non-blocking lock/release transition. */
        private static FileLock acquireOrphanLock(FileChannel channel) throws IOException {
            // With a 10 ms sleep and a one-second deadline, this makes about 100 attempts before
            // treating the directory as still owned.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            while (true) {
                try {
                    FileLock lock = channel.tryLock();
                    if (lock != null) {
                        return lock;
                    }
                } catch (java.nio.channels.OverlappingFileLockException e) {
                    return null; // Another owner on this JVM wins; skip rather than waiting indefinitely.
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the failure is reported as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while checking terminal history owner lock", e);
                }
                if (System.nanoTime() >= deadline) {
                    return null;
                }
            }
        }

        @Override
        public void close() throws IOException {
            // The channel is closed in finally, so it is closed even if releasing the lock throws.
            try {
                lock.release();
            } finally {
                owner.close();
            }
        }
    }
}
