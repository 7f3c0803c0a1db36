package com.evdero.antlr4.tsql;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.dto.BlockKind;
import com.evdero.antlr4.dto.Parameter;
import com.evdero.antlr4.dto.Range;
import com.evdero.antlr4.dto.RoutineBlock;
import com.evdero.antlr4.dto.Sentence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * TSqlAstListener
 *
 * Purpose
 * - Walk the ANTLR parse tree for a T-SQL parser and produce simplified AST blocks.
 * - Supported block types:
 *   - ROUTINE (CREATE/ALTER FUNCTION / CREATE/ALTER PROCEDURE)
 *   - "Sentence" blocks for statements: SELECT, INSERT, CREATE TABLE, DELETE, UPDATE
 *
 * Design
 * - This listener uses enter/exit pairs for routine creation to track whether the walk is inside
 *   a routine body.
 * - Sentence blocks are created at exit of their respective grammar rules and consist of a single
 *   top-level statement (children are null). Nested SELECTs or subqueries inside statements
 *   are not extracted as children.
 * - The class is tolerant: missing context or nodes result in "unknown" placeholders
 *   rather than exceptions.
 *
 * Usage
 * - Instantiate with the original SQL text so ranges/body extraction can be used:
 *     TSqlAstListener listener = new TSqlAstListener(originalSql);
 * - Run ParseTreeWalker.DEFAULT.walk(listener, tree);
 * - Retrieve results via getBlocks() which returns highest-level created blocks (routines and sentences).
 */
public class TSqlAstListener extends TSqlParserBaseListener {

    // --- Internal state

    /** Original SQL text used to slice out body text for routines and sentences. */
    private final String originalInput;

    /** Top-level blocks collected during the walk (routines and root sentences). */
    private final List<Block> rootBlocks = new ArrayList<>();

    /** Stack for constructing nested routine structures (not used by the current callbacks). */
    private final Deque<RoutineBuilder> routineStack = new ArrayDeque<>();

    /**
     * Depth counter to track whether we're inside a routine (function/procedure).
     * When > 0, sentence-level rules are suppressed to avoid capturing statements
     * that belong to routine bodies.
     */
    private int blockDepth = 0;

    // --- Construction / API

    /**
     * Create a new AST listener.
     *
     * @param originalInput original SQL text (required to extract exact ranges and body text for blocks)
     */
    public TSqlAstListener(String originalInput) {
        this.originalInput = originalInput;
    }

    /**
     * Return the top-level blocks collected during the parse.
     *
     * This contains RoutineBlock instances (functions/procedures) and Sentence blocks
     * (SELECT/INSERT/CREATE TABLE/DELETE/UPDATE as statements at script level).
     *
     * @return unmodifiable list of top-level Block objects
     */
    public List<Block> getBlocks() {
        // This is a read-only view of the live list, so a caller holding it during a walk would
        // see blocks appear as they are added.
        return Collections.unmodifiableList(rootBlocks);
    }

    // --- Listener callbacks for routines

    /**
     * Called when entering CREATE OR ALTER FUNCTION.
     * Increment blockDepth so sentences inside the routine are ignored.
     *
     * Note: no routine builder is pushed onto the routineStack.
     */
    @Override
    public void enterCreate_or_alter_function(TSqlParser.Create_or_alter_functionContext ctx) {
        // Entering a routine - increment depth to skip nested sentences
        blockDepth++;
    }

    /**
     * Called when exiting CREATE OR ALTER FUNCTION.
     * Decrement blockDepth, extract name/range/body and add a RoutineBlock to rootBlocks.
     */
    @Override
    public void exitCreate_or_alter_function(TSqlParser.Create_or_alter_functionContext ctx) {
        // The decrement comes before the sentence checks of any later statement, so statements
        // after this routine are collected again; enter and exit always pair up, so the depth
        // never goes below zero.
        blockDepth--;

        String name = extractFunctionName(ctx);
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);

        // Routines are added on exit, after all nested statements have been walked, so in
        // rootBlocks a routine comes after any sentence that ends before it and never before it.
        RoutineBlock routine = new RoutineBlock(
            BlockKind.FUNCTION,
            name,               // name
            null,               // originalSignatureRaw
            List.of(),          // parameters (not extracted)
            null,               // returnType
            false,              // specDeclared
            true,               // bodyImplemented
            name.toLowerCase(), // canonicalSignature
            range,              // range
            body,               // originalBodyRaw
            null,               // children
            null                // ext
        );

        rootBlocks.add(routine);
    }

    /**
     * Called when entering CREATE OR ALTER PROCEDURE.
     * Increment blockDepth so nested statements are ignored.
     */
    @Override
    public void enterCreate_or_alter_procedure(TSqlParser.Create_or_alter_procedureContext ctx) {
        blockDepth++;
    }

    /**
     * Called when exiting CREATE OR ALTER PROCEDURE.
     * Decrement blockDepth and add a RoutineBlock with extracted metadata.
     */
    @Override
    public void exitCreate_or_alter_procedure(TSqlParser.Create_or_alter_procedureContext ctx) {
        blockDepth--;

        String name = extractProcedureName(ctx);
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);

        RoutineBlock routine = new RoutineBlock(
            BlockKind.PROCEDURE,
            name,               // name
            null,               // originalSignatureRaw
            List.of(),          // parameters (not extracted)
            null,               // returnType
            false,              // specDeclared
            true,               // bodyImplemented
            name.toLowerCase(), // canonicalSignature
            range,              // range
            body,               // originalBodyRaw
            null,               // children
            null                // ext
        );

        rootBlocks.add(routine);
    }

    // --- Listener callbacks for statements mapped to Sentence blocks

    /**
     * Called when exiting a SELECT statement.
     * If inside a routine (blockDepth > 0) we skip creating a top-level sentence.
     * Otherwise create a Sentence DTO representing the SELECT (type "SELECT").
     *
     * Note: no table is extracted for SELECT; the "unknown" placeholder is used.
     */
    @Override
    public void exitSelect_statement(TSqlParser.Select_statementContext ctx) {
        // Exit callbacks for inner statements fire before the enclosing routine's exit, so while
        // the depth is positive they are dropped rather than added beside the routine.
        if (blockDepth > 0) return; // Skip statements inside functions/procedures

        // Create Sentence DTO for SELECT statements.
        String tableName = "unknown";
        createAndAddSentence("SELECT", tableName, ctx);
    }

    /**
     * Called when exiting an INSERT statement.
     * Extracts target table (best-effort) and creates a Sentence block of type "INSERT".
     */
    @Override
    public void exitInsert_statement(TSqlParser.Insert_statementContext ctx) {
        if (blockDepth > 0) return; // Skip statements inside functions/procedures

        String tableName = extractTableFromInsert(ctx);
        createAndAddSentence("INSERT", tableName, ctx);
    }

    /**
     * Called when exiting an UPDATE statement.
     * Extracts the primary table and creates a Sentence block of type "UPDATE".
     */
    @Override
    public void exitUpdate_statement(TSqlParser.Update_statementContext ctx) {
        if (blockDepth > 0) return; // Skip statements inside functions/procedures

        String tableName = extractTableFromUpdate(ctx);
        createAndAddSentence("UPDATE", tableName, ctx);
    }

    /**
     * Called when exiting a DELETE statement.
     * Creates a Sentence block of type "DELETE" (table is always "unknown").
     */
    @Override
    public void exitDelete_statement(TSqlParser.Delete_statementContext ctx) {
        if (blockDepth > 0) return; // Skip statements inside functions/procedures

        String tableName = extractTableFromDelete(ctx);
        createAndAddSentence("DELETE", tableName, ctx);
    }

    /**
     * Called when exiting CREATE TABLE.
     * Produces a Sentence block of type "CREATE_TABLE" with the table identifier (if resolvable).
     */
    @Override
    public void exitCreate_table(TSqlParser.Create_tableContext ctx) {
        if (blockDepth > 0) return; // Skip statements inside functions/procedures

        String tableName = extractTableName(ctx);
        createAndAddSentence("CREATE_TABLE", tableName, ctx);
    }

    // --- Extraction helpers

    // Routine name extraction

    /**
     * Extract the identifier text for a CREATE [OR ALTER] FUNCTION rule.
     * Returns "unknown_function" when name cannot be extracted.
     *
     * @param ctx parser context for the create or alter function rule
     * @return function name string
     */
    private String extractFunctionName(TSqlParser.Create_or_alter_functionContext ctx) {
        if (ctx != null && ctx.func_proc_name_schema() != null) {
            return extractIdentifier(ctx.func_proc_name_schema());
        }
        return "unknown_function";
    }

    /**
     * Extract the identifier text for a CREATE [OR ALTER] PROCEDURE rule.
     * Returns "unknown_procedure" when name cannot be extracted.
     *
     * @param ctx parser context for the create or alter procedure rule
     * @return procedure name string
     */
    private String extractProcedureName(TSqlParser.Create_or_alter_procedureContext ctx) {
        if (ctx != null && ctx.func_proc_name_schema() != null) {
            return extractIdentifier(ctx.func_proc_name_schema());
        }
        return "unknown_procedure";
    }

    // Table and object name extraction

    /**
     * Extract the table name from a CREATE TABLE statement.
     * Uses table_name() context when present; otherwise returns "unknown".
     */
    private String extractTableName(TSqlParser.Create_tableContext ctx) {
        if (ctx != null && ctx.table_name() != null) {
            return extractIdentifier(ctx.table_name());
        }
        return "unknown";
    }

    /**
     * Extract the target table for an INSERT statement.
     * Uses ddl_object() when available; otherwise returns "unknown".
     */
    private String extractTableFromInsert(TSqlParser.Insert_statementContext ctx) {
        if (ctx != null && ctx.ddl_object() != null) {
            return extractIdentifier(ctx.ddl_object());
        }
        return "unknown";
    }

    /**
     * Extract the primary table for an UPDATE statement.
     * Uses ddl_object() when available; otherwise returns "unknown".
     */
    private String extractTableFromUpdate(TSqlParser.Update_statementContext ctx) {
        if (ctx != null && ctx.ddl_object() != null) {
            return extractIdentifier(ctx.ddl_object());
        }
        return "unknown";
    }

    /**
     * Extract the table for a DELETE statement.
     * Always returns "unknown" as a placeholder.
     */
    private String extractTableFromDelete(TSqlParser.Delete_statementContext ctx) {
        // Both branches return the placeholder, so DELETE sentences always carry "unknown",
        // whether or not a FROM clause is present.
        if (ctx != null && ctx.delete_statement_from() != null) {
            return "unknown";
        }
        return "unknown";
    }

    /**
     * Generic identifier extraction from a parse tree node.
     * Returns ctx.getText() when available, otherwise "unknown".
     */
    private String extractIdentifier(ParseTree ctx) {
        if (ctx == null) return "unknown";
        // getText joins the token text without the whitespace between tokens, so "dbo . T" becomes
        // "dbo.T". Brackets such as "[dbo].[T]" are kept as written.
        return ctx.getText();
    }

    // Range computation

    /**
     * Compute a Range for a parser context.
     * Lines are 1-based and columns 0-based, as produced by ANTLR.
     *
     * @param ctx parser context to compute range for
     * @return Range or null if ctx or tokens are missing
     */
    private Range computeRange(ParserRuleContext ctx) {
        if (ctx == null) return null;

        Token start = ctx.getStart();
        Token stop = ctx.getStop();

        if (start == null || stop == null) return null;

        int startLine = start.getLine();
        int startColumn = start.getCharPositionInLine();
        int endLine = stop.getLine();
        // The end column is exclusive: a stop token "END" at column 4 gives an end column of 7.
        // The end offset, by contrast, is the inclusive stop index.
        int endColumn = stop.getCharPositionInLine() + stop.getText().length();
        int startOffset = start.getStartIndex();
        int endOffset = stop.getStopIndex();

        return new Range(startLine, startColumn, endLine, endColumn, startOffset, endOffset);
    }

    // Body extraction

    /**
     * Extract the original source text corresponding to a parser rule context.
     *
     * Uses the token start and stop offsets to substring the original input. The returned
     * string reflects the exact slice of source text inclusive of the stop token.
     *
     * @param ctx parser context to extract body text for
     * @return original body text or null if extraction not possible
     */
    private String extractBodyText(ParserRuleContext ctx) {
        if (ctx == null || originalInput == null) return null;

        Token start = ctx.getStart();
        Token stop = ctx.getStop();

        if (start == null || stop == null) return null;

        int startOffset = start.getStartIndex();
        int endOffset = stop.getStopIndex();
        // Token offsets count code points, while substring counts UTF-16 units.
        int codePoints = originalInput.codePointCount(0, originalInput.length());

        // The stop index is inclusive, which is why endOffset must stay below the length. An EOF
        // or synthetic token reports -1, and that falls through to null instead of making
        // substring throw.
        if (startOffset >= 0 && endOffset >= 0 &&
            startOffset <= codePoints &&
            endOffset < codePoints) {

            // The + 1 turns the inclusive stop index into substring's exclusive end. With offsets
            // 0..5 this returns six characters.
            return originalInput.substring(originalInput.offsetByCodePoints(0, startOffset),
                originalInput.offsetByCodePoints(0, endOffset + 1));
        }

        return null;
    }

    // Sentence creation helper

    /**
     * Create a Sentence DTO for a given statement type and table name and add it to rootBlocks.
     *
     * The created Sentence includes:
     *  - type (e.g. "SELECT", "INSERT", "CREATE_TABLE", "DELETE", "UPDATE")
     *  - table (table name or "unknown")
     *  - range computed from ctx (if available)
     *  - originalBodyRaw extracted from original input (if available)
     *  - children null
     *
     * @param type      short statement type label
     * @param tableName table name (may be "unknown")
     * @param ctx       parser rule context for the statement (used to compute range/body)
     */
    private void createAndAddSentence(String type, String tableName, ParserRuleContext ctx) {
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);

        // The table name fills both the name and table slots, so a Sentence's name is never the
        // statement text.
        Sentence sentence = new Sentence(
            type,           // type (SELECT, INSERT, etc.)
            tableName,      // name
            tableName,      // table
            null,           // originalSignatureRaw
            range,          // range
            body,           // originalBodyRaw
            null,           // children
            null            // ext
        );

        rootBlocks.add(sentence);
    }

    // --- Inner Builder class
    /**
     * Internal helper to assemble RoutineBlock instances, with nested children
     * appended to the builder prior to building the final RoutineBlock.
     */
    private static class RoutineBuilder {
        BlockKind kind;
        String name;
        String originalSignatureRaw;
        List<Parameter> parameters;
        String returnType;
        boolean specDeclared;
        boolean bodyImplemented;
        String canonicalSignature;
        Range range;
        String originalBodyRaw;
        /**
         * Starts empty rather than null so that addChild can append at once; build turns an empty
         * list back into null, to match routines built without children.
         */
        List<Block> children = new ArrayList<>();
        Map<String, Object> ext;

        RoutineBuilder(BlockKind kind, String name, String originalSignatureRaw,
                      List<Parameter> parameters, String returnType,
                      boolean specDeclared, boolean bodyImplemented,
                      String canonicalSignature, Range range, String originalBodyRaw) {
            this.kind = kind;
            this.name = name;
            this.originalSignatureRaw = originalSignatureRaw;
            this.parameters = parameters;
            this.returnType = returnType;
            this.specDeclared = specDeclared;
            this.bodyImplemented = bodyImplemented;
            this.canonicalSignature = canonicalSignature;
            this.range = range;
            this.originalBodyRaw = originalBodyRaw;
        }

        void addChild(Block child) {
            if (child != null) {
                children.add(child);
            }
        }

        /**
         * The live children list is handed over, so children added after build are also seen by
         * the built block.
         */
        RoutineBlock build() {
            return new RoutineBlock(
                kind,
                name,
                originalSignatureRaw,
                parameters,
                returnType,
                specDeclared,
                bodyImplemented,
                canonicalSignature,
                range,
                originalBodyRaw,
                children.isEmpty() ? null : children,
                ext
            );
        }
    }
}
