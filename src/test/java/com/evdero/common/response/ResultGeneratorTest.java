package com.evdero.common.response;

import com.evdero.ex.ValidationException;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ResultGeneratorTest {

    /** A failed result rethrown inside a task reaches the caller with the server's message. */
    @Test
    void failedResultMessageSurvivesTheTask() {
        Result<String> failed = ResultGenerator.genFailedResult("Table not found");
        CompletableFuture<String> task = CompletableFuture.supplyAsync(() -> {
            if (failed.getCode() != 200) {
                throw new ValidationException(failed.getMsg());
            }
            return failed.getData();
        });

        CompletionException e = assertThrows(CompletionException.class, task::join);
        assertEquals("Table not found", e.getCause().getMessage());
        assertEquals(500, failed.getCode());
        assertNull(failed.getData());
    }

    @Test
    void okAndPartialFailureCarryData() {
        assertEquals(200, ResultGenerator.genOkResult("id-1").getCode());
        assertEquals("id-1", ResultGenerator.genOkResult("id-1").getData());
        Result<Integer> partial = ResultGenerator.genFailedResult("ORA-00001", 3);
        assertEquals(500, partial.getCode());
        assertEquals(3, partial.getData());
        // a wrapped cause keeps its own message, as the export and download tasks show it
        assertEquals("disk full", new ValidationException(new IOException("disk full")).getMessage());
    }
}
