package com.evdero.sqlife.xterm;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

/// Decodes byte chunks into text while preserving characters that span chunks.
final class TerminalUtf8 {
    private final CharsetDecoder decoder;
    private final ByteBuffer bytes = ByteBuffer.allocate(4096);
    private final CharBuffer chars = CharBuffer.allocate(4096);
    private final Consumer<String> sink;
    private boolean finished;

    TerminalUtf8(Consumer<String> sink) {
        this(StandardCharsets.UTF_8, sink);
    }

    TerminalUtf8(Charset charset, Consumer<String> sink) {
        this.sink = Objects.requireNonNull(sink);
        decoder = Objects.requireNonNull(charset).newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /// Decodes the specified fragment and immediately forwards all completed characters.
    void accept(byte[] data, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, data.length);
        if (finished) throw new IllegalStateException("Input has ended");
        while (length > 0) {
            // Fill the reusable input buffer without allocating on every read.
            int count = Math.min(length, bytes.remaining());
            bytes.put(data, offset, count);
            offset += count;
            length -= count;
            // Each pass fills at most the free space, so 5000 bytes are decoded as 4096 and then
            // 904 plus any tail retained from before.
            decode(false);
        }
    }

    /// Runs the decoder until its input is exhausted, then compacts retained bytes.
    private void decode(boolean endOfInput) {
        bytes.flip();
        CoderResult result;
        do {
            result = decoder.decode(bytes, chars, endOfInput);
            emit();
        } while (result.isOverflow());
        // Compacting moves an incomplete trailing sequence to the front so the next fragment
        // completes it.
        bytes.compact();
    }

    /// Forwards characters currently present in the reusable output buffer, if any.
    private void emit() {
        chars.flip();
        if (chars.hasRemaining()) sink.accept(chars.toString());
        chars.clear();
    }

    /// Completes decoding so an incomplete trailing sequence is emitted as one replacement.
    void finish() {
        if (finished) return;
        finished = true;
        // End of input makes the decoder replace a leftover partial sequence instead of waiting
        // for more bytes.
        decode(true);
        CoderResult result;
        do {
            // The decoder must be flushed after the final decode to release any internal state as
            // characters.
            result = decoder.flush(chars);
            emit();
        } while (result.isOverflow());
    }
}
