/*
 * Reaches the java.lang.foreign API entirely through reflection, so callers deal only in Object
 * and MethodHandle. A static block resolves the classes, layouts and methods once. Each instance
 * owns a shared arena whose allocations live until close(). string() and strings() lay out C
 * strings and pointer arrays in that arena, function() builds downcall handles from one-character
 * type codes, and call() invokes them.
 */
package com.evdero.sqlife.xterm;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Small reflective bridge to the java.lang.foreign API.
 */
final class ForeignCalls implements AutoCloseable {
    /**
     * Resolved once; if any lookup fails, class initialization fails and this class cannot be
     * used.
     */
    private static final Class<?> ARENA, SEGMENT, LAYOUT, DESCRIPTOR, OPTION;
    private static final Object LINKER, LOOKUP, INT, SHORT, LONG, ADDRESS, NULL;
    private static final Method ALLOCATE, BUFFER, CLOSE, DOWNCALL, FIND, OF, OF_VOID;
    /**
     * A shared arena, so segments from it can be used from any thread; closing it frees every
     * segment allocated here.
     */
    private final Object arena;

    static {
        try {
            ARENA = Class.forName("java.lang.foreign.Arena");
            SEGMENT = Class.forName("java.lang.foreign.MemorySegment");
            LAYOUT = Class.forName("java.lang.foreign.MemoryLayout");
            DESCRIPTOR = Class.forName("java.lang.foreign.FunctionDescriptor");
            Class<?> linker = Class.forName("java.lang.foreign.Linker");
            Class<?> lookup = Class.forName("java.lang.foreign.SymbolLookup");
            Class<?> layouts = Class.forName("java.lang.foreign.ValueLayout");
            OPTION = Class.forName("java.lang.foreign.Linker$Option");
            LINKER = linker.getMethod("nativeLinker").invoke(null);
            LOOKUP = linker.getMethod("defaultLookup").invoke(LINKER);
            INT = layouts.getField("JAVA_INT").get(null);
            SHORT = layouts.getField("JAVA_SHORT").get(null);
            LONG = layouts.getField("JAVA_LONG").get(null);
            ADDRESS = layouts.getField("ADDRESS").get(null);
            NULL = SEGMENT.getField("NULL").get(null);
            ALLOCATE = ARENA.getMethod("allocate", long.class, long.class);
            BUFFER = SEGMENT.getMethod("asByteBuffer");
            CLOSE = ARENA.getMethod("close");
            // downcallHandle takes a variadic Option parameter, so the reflective lookup needs the
            // Option array class.
            DOWNCALL = linker.getMethod("downcallHandle", SEGMENT, DESCRIPTOR, Array.newInstance(OPTION, 0).getClass());
            FIND = lookup.getMethod("find", String.class);
            Class<?> layoutArray = Array.newInstance(LAYOUT, 0).getClass();
            OF = DESCRIPTOR.getMethod("of", LAYOUT, layoutArray);
            OF_VOID = DESCRIPTOR.getMethod("ofVoid", layoutArray);
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    ForeignCalls() {
        try {
            arena = ARENA.getMethod("ofShared").invoke(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    static Object nil() { return NULL; }

    /**
     * Every allocation is 8-byte aligned, which suits the pointers and longs written by strings()
     * and the native buffers.
     */
    Object allocate(long byteSize) { return invoke(ALLOCATE, arena, byteSize, 8L); }
    /**
     * asByteBuffer returns a big-endian view, so native order is set to match C ints and shorts.
     * Each call returns a new view over the whole segment at position 0.
     */
    ByteBuffer buffer(Object segment) { return ((ByteBuffer) invoke(BUFFER, segment)).order(ByteOrder.nativeOrder()); }

    Object string(String value) {
        // C would stop at an embedded zero byte and silently shorten the value, so such strings
        // are rejected.
        if (value.indexOf('\0') >= 0) throw new IllegalArgumentException("NUL in process configuration");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // One extra byte for the terminator: "ab" becomes the three bytes 'a', 'b', 0.
        Object segment = allocate(bytes.length + 1L);
        buffer(segment).put(bytes).put((byte) 0);
        return segment;
    }

    Object strings(String[] values) {
        // One 8-byte slot per string plus a zero slot that ends the array, so two strings take 24
        // bytes. Each string is allocated in the same arena, so the pointers stay valid as long as
        // the array does.
        Object array = allocate((values.length + 1L) * 8L);
        ByteBuffer buffer = buffer(array);
        for (String value : values) buffer.putLong(address(string(value)));
        buffer.putLong(0L);
        return array;
    }

    static long address(Object segment) {
        try { return (Long) SEGMENT.getMethod("address").invoke(segment); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    static MethodHandle function(String name, char returnType, String arguments, int firstVariadic) {
        // Looks symbols up in the linker's default lookup.
        return function(LOOKUP, name, returnType, arguments, firstVariadic);
    }

    static Object library(String name) {
        try {
            return Class.forName("java.lang.foreign.SymbolLookup")
                    .getMethod("libraryLookup", String.class, ARENA)
                    .invoke(null, name, ARENA.getMethod("global").invoke(null));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    static boolean hasFunction(Object lookup, String name) {
        return ((Optional<?>) invoke(FIND, lookup, name)).isPresent();
    }

    static MethodHandle function(Object lookup, String name, char returnType, String arguments, int firstVariadic) {
        return function(lookup, name, returnType, arguments, firstVariadic, null);
    }

    static MethodHandle function(
            Object lookup,
            String name,
            char returnType,
            String arguments,
            int firstVariadic,
            String captureState) {
        Object symbol = ((Optional<?>) invoke(FIND, lookup, name))
                .orElseThrow(() -> new UnsupportedOperationException("Missing system function: " + name));
        // One layout per character of the signature; an unknown character throws before any handle
        // is built.
        Object argumentLayouts = Array.newInstance(LAYOUT, arguments.length());
        for (int index = 0; index < arguments.length(); index++)
            Array.set(argumentLayouts, index, layout(arguments.charAt(index)));
        // A 'v' return type builds a void descriptor; other return types go through layout().
        Object descriptor = returnType == 'v'
                ? invoke(OF_VOID, null, argumentLayouts)
                : invoke(OF, null, layout(returnType), argumentLayouts);
        // Holds zero, one or two options: the variadic option at index 0 when present, then the
        // capture option.
        Object options = Array.newInstance(OPTION,
                (firstVariadic < 0 ? 0 : 1) + (captureState == null ? 0 : 1));
        if (firstVariadic >= 0) {
            try {
                // Arguments at and after this index are passed with the variadic calling
                // convention; for "ilp" with index 2, the third argument is variadic.
                Array.set(options, 0, OPTION.getMethod("firstVariadicArg", int.class).invoke(null, firstVariadic));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        if (captureState != null)
            try {
                Array.set(options, firstVariadic < 0 ? 0 : 1,
                        OPTION.getMethod("captureCallState", String[].class).invoke(null,
                                (Object) new String[] { captureState }));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        return (MethodHandle) invoke(DOWNCALL, LINKER, symbol, descriptor, options);
    }

    /**
     * Invokes a downcall whose first argument is a captured call-state segment,
     * returning the result together with the named state value.
     */
    static CapturedResult callCapturing(MethodHandle handle, String stateName, Object... arguments) {
        // A temporary arena holds the state block and is closed on return, after the captured
        // value has been read.
        try (ForeignCalls calls = new ForeignCalls()) {
            Object stateLayout = OPTION.getMethod("captureStateLayout").invoke(null);
            long stateSize = (Long) LAYOUT.getMethod("byteSize").invoke(stateLayout);
            Class<?> elementClass = Class.forName("java.lang.foreign.MemoryLayout$PathElement");
            Object pathArray = Array.newInstance(elementClass, 1);
            Array.set(pathArray, 0, elementClass.getMethod("groupElement", String.class).invoke(null, stateName));
            // Looks up the byte offset of the named member inside the state layout, so the value
            // is read from wherever the platform puts it.
            long errnoOffset = (Long) LAYOUT.getMethod("byteOffset", pathArray.getClass())
                    .invoke(stateLayout, pathArray);
            Object state = calls.allocate(stateSize);
            Object[] invocation = new Object[arguments.length + 1];
            invocation[0] = state;
            System.arraycopy(arguments, 0, invocation, 1, arguments.length);
            // The handle must return int, and its state segment is passed as the first argument
            // ahead of the caller's arguments.
            int result = (Integer) call(handle, invocation);
            return new CapturedResult(result, calls.buffer(state).getInt(Math.toIntExact(errnoOffset)));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    record CapturedResult(int result, int error) { }

    private static Object layout(char value) {
        // 'v' is not listed because it is valid only as a return type, handled in function().
        return switch (value) {
            case 'i' -> INT;
            case 'l' -> LONG;
            case 'p' -> ADDRESS;
            case 's' -> SHORT;
            default -> throw new IllegalArgumentException("Unknown native type");
        };
    }

    static Object call(MethodHandle handle, Object... arguments) {
        // invokeWithArguments boxes and unboxes, so results come back as Integer or Long to match
        // the declared return layout.
        try { return handle.invokeWithArguments(arguments); }
        catch (Throwable error) {
            // Errors pass through unchanged; any other throwable is wrapped in an unchecked
            // exception so callers need not declare Throwable.
            if (error instanceof Error rethrown) throw rethrown;
            throw new IllegalStateException("System call invocation failed", error);
        }
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try { return method.invoke(target, arguments); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    @Override
    public void close() { invoke(CLOSE, arena); }
}
