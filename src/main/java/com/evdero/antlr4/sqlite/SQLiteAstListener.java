/*
 * Collects SQLite statements from a parse tree as Sentence blocks. Each time the walker leaves a
 * SELECT, INSERT, UPDATE, DELETE or CREATE TABLE rule, the matching handler takes a table name
 * where the rule offers one. It then computes the source range, copies the exact text from the
 * original input and appends a Sentence to a list. A depth counter shared by the trigger handlers
 * makes the SELECT, INSERT, UPDATE and DELETE handlers skip statements inside CREATE TRIGGER.
 * getBlocks exposes the list read-only.
 */
package com.evdero.antlr4.sqlite;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.dto.Range;
import com.evdero.antlr4.dto.Sentence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

public class SQLiteAstListener extends SQLiteParserBaseListener {

    private final String originalInput;
    /**
     * Sentences are appended in exit order, and a rule nested inside another exits first, so its
     * sentence comes before its parent's.
     */
    private final List<Block> rootBlocks = new ArrayList<>();

    /**
     * Above zero exactly while the walker is inside a CREATE TRIGGER, and a nested trigger adds
     * one more level.
     */
    private int blockDepth = 0; // Track nesting depth inside CREATE TRIGGER


    public SQLiteAstListener(String originalInput) {
        this.originalInput = originalInput;
    }

    public List<Block> getBlocks() {
        // A read-only view: callers cannot add entries, but later additions made by the walk still
        // show through it.
        return Collections.unmodifiableList(rootBlocks);
    }

    @Override
    public void exitSelect_stmt(SQLiteParser.Select_stmtContext ctx) {
        if (blockDepth > 0) return;  // Already nested, skip
        // SELECT gets no table lookup, so its name and table are both "unknown".
        createAndAddSentence("SELECT", "unknown", ctx);
    }

    @Override
    public void exitInsert_stmt(SQLiteParser.Insert_stmtContext ctx) {
        if (blockDepth > 0) return;
        String tableName = extractTableFromInsert(ctx);
        createAndAddSentence("INSERT", tableName, ctx);
    }

    @Override
    public void exitUpdate_stmt(SQLiteParser.Update_stmtContext ctx) {
        if (blockDepth > 0) return;
        String tableName = extractTableFromUpdate(ctx);
        createAndAddSentence("UPDATE", tableName, ctx);
    }

    @Override
    public void exitDelete_stmt(SQLiteParser.Delete_stmtContext ctx) {
        if (blockDepth > 0) return;
        String tableName = extractTableFromDelete(ctx);
        createAndAddSentence("DELETE", tableName, ctx);
    }

    @Override
    public void exitCreate_table_stmt(SQLiteParser.Create_table_stmtContext ctx) {
        // There is no depth check here, so CREATE TABLE is recorded wherever it appears.
        String tableName = extractTableName(ctx);
        createAndAddSentence("CREATE_TABLE", tableName, ctx);
    }

    // ===== Special handling =====

    @Override
    public void enterCreate_trigger_stmt(SQLiteParser.Create_trigger_stmtContext ctx) {
        blockDepth++;
    }

    @Override
    public void exitCreate_trigger_stmt(SQLiteParser.Create_trigger_stmtContext ctx) {
        blockDepth--;
    }


    // ===== Helper methods =====


    private String extractTableName(SQLiteParser.Create_table_stmtContext ctx) {
        if (ctx != null && ctx.table_name() != null) return extractIdentifier(ctx.table_name());
        return "unknown";
    }

    private String extractTableFromInsert(SQLiteParser.Insert_stmtContext ctx) {
        if (ctx != null && ctx.table_name() != null) return extractIdentifier(ctx.table_name());
        return "unknown";
    }

    private String extractTableFromUpdate(SQLiteParser.Update_stmtContext ctx) {
        if (ctx != null && ctx.qualified_table_name() != null) return extractIdentifier(ctx.qualified_table_name());
        return "unknown";
    }

    private String extractTableFromDelete(SQLiteParser.Delete_stmtContext ctx) {
        if (ctx != null && ctx.qualified_table_name() != null) return extractIdentifier(ctx.qualified_table_name());
        return "unknown";
    }

    /**
     * Extract identifier text from any parse tree node.
     * Uses the node's text representation directly.
     */
    private String extractIdentifier(ParseTree node) {
        if (node == null) return "unknown";
        // getText joins the node's token texts with no separators and leaves out hidden-channel
        // tokens such as whitespace and comments.
        return node.getText();
    }

    /**
     * Compute range metadata from a parser rule context.
     * Extracts line, column, and offset information from token positions.
     */
    private Range computeRange(ParserRuleContext ctx) {
        if (ctx == null) return null;

        Token startToken = ctx.getStart();
        Token stopToken = ctx.getStop();

        if (startToken == null || stopToken == null) return null;

        int startLine = startToken.getLine();
        int startColumn = startToken.getCharPositionInLine();
        int endLine = stopToken.getLine();
        // The end column is exclusive: a stop token "users" at column 14 gives 19. Lines count
        // from 1 and columns from 0, while endOffset stays the inclusive index of the stop token's
        // last character.
        int endColumn = stopToken.getCharPositionInLine() + stopToken.getText().length();
        int startOffset = startToken.getStartIndex();
        int endOffset = stopToken.getStopIndex();

        return new Range(startLine, startColumn, endLine, endColumn, startOffset, endOffset);
    }

    /**
     * Extract the body text for a parser rule context by looking up original input
     * using token offsets. This preserves comments and original formatting.
     */
    private String extractBodyText(ParserRuleContext ctx) {
        if (ctx == null || originalInput == null) return null;

        Token startToken = ctx.getStart();
        Token stopToken = ctx.getStop();

        if (startToken == null || stopToken == null) return null;

        int startOffset = startToken.getStartIndex();
        int endOffset = stopToken.getStopIndex();
        // Token indices from a stream built by CharStreams count code points, not Java chars, so
        // bounds are checked against the code point count and converted with offsetByCodePoints.
        int codePoints = originalInput.codePointCount(0, originalInput.length());

        // Validate offsets before substring extraction
        if (startOffset < 0 || endOffset < 0
            || startOffset > codePoints
            || endOffset >= codePoints) {
            return null;
        }

        // If the text begins with a character outside the Basic Multilingual Plane, that character
        // takes two chars, so code point offset 2 maps to char index 3.
        return originalInput.substring(originalInput.offsetByCodePoints(0, startOffset),
            originalInput.offsetByCodePoints(0, endOffset + 1));
    }

    /**
     * Create a Sentence from the parse tree node and add it to rootBlocks.
     */
    private void createAndAddSentence(String operationType, String tableName, ParserRuleContext ctx) {
        // Either value may be null, and the Sentence is still added.
        Range range = computeRange(ctx);
        String bodyText = extractBodyText(ctx);

        Sentence sentence = new Sentence(
            operationType,    // type
            tableName,        // name (use table name as name)
            tableName,        // tableName
            null,             // source
            range,
            bodyText,         // body
            null,             // prevSiblingName
            null              // nextSiblingName
        );

        rootBlocks.add(sentence);
    }
}
