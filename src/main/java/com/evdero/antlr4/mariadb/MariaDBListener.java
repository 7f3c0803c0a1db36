package com.evdero.antlr4.mariadb;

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
 * Listener implementation that builds a simple structure of SQL elements.
 * Provides:
 * - Function detection (CREATE FUNCTION)
 * - Procedure detection (CREATE PROCEDURE)
 * - Sentence statement detection (SELECT, INSERT, UPDATE, DELETE, CREATE TABLE)
 *
 * This listener avoids complex grammar issues by focusing only on the essential block structures.
 */
public class MariaDBListener extends MariaDBParserBaseListener {

    /**
     * Token start and stop indexes are used to cut exact slices from this string; it must be the
     * same text the lexer read, or the slices will not line up.
     */
    private final String originalInput; // Store original query text to reconstruct subtrees

    /**
     * Blocks are added in exit order, so a statement appears after anything nested in it that
     * emits first.
     */
    private final List<Block> rootBlocks = new ArrayList<>();

    /**
     * This builder and routineStack are never used by the listener code shown.
     */
    private static class RoutineBuilder {
        BlockKind kind; String name; String qualified;
        List<Parameter> params; String returnType;
        boolean spec; boolean body; String signature;
        Range range; String text;
        List<Block> children = new ArrayList<>();
        Map<String,Object> ext;

        RoutineBuilder(BlockKind kind, String name, String qualified, List<Parameter> params,
                       String returnType, boolean spec, boolean body, String signature,
                       Range range, String text) {
            this.kind = kind; this.name = name; this.qualified = qualified;
            this.params = params; this.returnType = returnType;
            this.spec = spec; this.body = body; this.signature = signature;
            this.range = range; this.text = text;
        }

        void addChild(Block b) { if (b != null) children.add(b); }

        RoutineBlock build() {
            return new RoutineBlock(kind, name, qualified, params, returnType,
                    spec, body, signature, range, text,
                    children.isEmpty() ? null : children, ext);
        }
    }

    private final Deque<RoutineBuilder> routineStack = new ArrayDeque<>();

    /**
     * This counts the CREATE FUNCTION/PROCEDURE nesting the walker is currently inside; statement
     * handlers skip when it is above zero, so a statement inside a routine body is not reported as
     * a top-level sentence.
     */
    private int blockDepth = 0;

    /**
     * Creates a new listener with access to the original input text.
     */
    public MariaDBListener(String originalInput) {
        this.originalInput = originalInput;
    }

    /**
     * Returns the parsed simple blocks (functions, procedures, and sentences).
     */
    public List<Block> getBlocks() {
        // A read-only view, not a copy: blocks added by a later walk would still show through it.
        return Collections.unmodifiableList(rootBlocks);
    }

    // Function detection: CREATE FUNCTION name ...
    @Override
    public void enterCreateFunction(MariaDBParser.CreateFunctionContext ctx) { blockDepth++;  }
    /**
     * The depth is decremented before building the block, so it is back to the outer level. The
     * routine itself is added after its body statements are skipped.
     */
    @Override
    public void exitCreateFunction(MariaDBParser.CreateFunctionContext ctx) {
        blockDepth--;
        String functionName = extractFunctionName(ctx);
        Range range = computeRange(ctx);
        String functionText = extractBodyText(ctx);
        RoutineBlock block = new RoutineBlock(
                BlockKind.FUNCTION,
                functionName,     // simple name
                null,             // qualified not resolved here
                java.util.List.of(),      // no params
                null,             // no return type
                false,            // specDeclared
                true,             // implemented (standalone)
                functionName.toLowerCase(), // simple canonical stub
                range,
                functionText,
                null,
                null
        );
        rootBlocks.add(block);
    }

    // Procedure detection: CREATE PROCEDURE name ...
    @Override
    public void enterCreateProcedure(MariaDBParser.CreateProcedureContext ctx) { blockDepth++; }

    @Override
    public void exitCreateProcedure(MariaDBParser.CreateProcedureContext ctx) {
        // Same handling as functions: depth returns to the outer level before the block is built.
        blockDepth--;
        String procedureName = extractProcedureName(ctx);
        Range range = computeRange(ctx);
        String procedureText = extractBodyText(ctx);
        RoutineBlock block = new RoutineBlock(
                BlockKind.PROCEDURE,
                procedureName,
                null,
                java.util.List.of(),
                null,
                false,
                true,
                procedureName.toLowerCase(),
                range,
                procedureText,
                null,
                null
        );
        rootBlocks.add(block);
    }

    // Sentence detection: Only top-level SELECT statements
    @Override
    public void exitSimpleSelect(MariaDBParser.SimpleSelectContext ctx) {
        // A top-level UNION may also fire the inner select exits. Each of those that completes can
        // add its own sentence alongside the union one.
        if (blockDepth > 0) return;
        createAndAddSentence("SELECT", "unknown", ctx);
    }

    @Override
    public void exitParenthesisSelect(MariaDBParser.ParenthesisSelectContext ctx) {
        if (blockDepth > 0) return;
        createAndAddSentence("SELECT", "unknown", ctx);
    }

    // Handle UNION SELECT patterns

    @Override
    public void exitUnionSelect(MariaDBParser.UnionSelectContext ctx) {
        if (blockDepth > 0) return;
        createAndAddSentence("SELECT", "unknown", ctx);
    }

    @Override
    public void exitUnionParenthesisSelect(MariaDBParser.UnionParenthesisSelectContext ctx) {
        if (blockDepth > 0) return;
        createAndAddSentence("SELECT", "unknown", ctx);
    }

    // INSERT statements (top-level only, not inside routines)
    @Override
    public void exitInsertStatement(MariaDBParser.InsertStatementContext ctx) {
        if (blockDepth > 0) return;
        String targetTable = extractTableFromInsert(ctx);
        createAndAddSentence("INSERT", targetTable, ctx);
    }

    // UPDATE statements (top-level only, not inside routines)
    @Override
    public void exitUpdateStatement(MariaDBParser.UpdateStatementContext ctx) {
        if (blockDepth > 0) return;
        String targetTable = extractTableFromUpdate(ctx);
        createAndAddSentence("UPDATE", targetTable, ctx);
    }

    // DELETE statements (top-level only, not inside routines)
    @Override
    public void exitDeleteStatement(MariaDBParser.DeleteStatementContext ctx) {
        if (blockDepth > 0) return;
        String targetTable = extractTableFromDelete(ctx);
        createAndAddSentence("DELETE", targetTable, ctx);
    }

    // CREATE TABLE statements (top-level only, not inside routines)
    @Override
    public void exitColumnCreateTable(MariaDBParser.ColumnCreateTableContext ctx) {
        if (blockDepth > 0) return;
        String tableName = extractTableNameFromColumnCreate(ctx);
        createAndAddSentence("CREATE_TABLE", tableName, ctx);
    }

    @Override
    public void exitCopyCreateTable(MariaDBParser.CopyCreateTableContext ctx) {
        if (blockDepth > 0) return;
        String tableName = extractTableNameFromCopyCreate(ctx);
        createAndAddSentence("CREATE_TABLE", tableName, ctx);
    }

    @Override
    public void exitQueryCreateTable(MariaDBParser.QueryCreateTableContext ctx) {
        if (blockDepth > 0) return;
        String tableName = extractTableNameFromQueryCreate(ctx);
        createAndAddSentence("CREATE_TABLE", tableName, ctx);
    }

    /**
     * Extracts the function name from a createFunction context.
     */
    private String extractFunctionName(MariaDBParser.CreateFunctionContext ctx) {
        // If the name is missing, a placeholder is returned so that toLowerCase in the caller
        // never sees null.
        if (ctx != null && ctx.fullId() != null) {
            return extractIdentifier(ctx.fullId());
        }
        return "unknown_function";
    }

    /**
     * Extracts the procedure name from a createProcedure context.
     */
    private String extractProcedureName(MariaDBParser.CreateProcedureContext ctx) {
        if (ctx != null && ctx.fullId() != null) {
            return extractIdentifier(ctx.fullId());
        }
        return "unknown_procedure";
    }

    // Table name extraction methods for different CREATE TABLE syntax variants
    private String extractTableNameFromColumnCreate(MariaDBParser.ColumnCreateTableContext ctx) {
        if (ctx != null && ctx.tableName() != null) {
            return extractIdentifier(ctx.tableName());
        }
        return "unknown";
    }

    private String extractTableNameFromCopyCreate(MariaDBParser.CopyCreateTableContext ctx) {
        if (ctx != null) {
            List<MariaDBParser.TableNameContext> tableNames = ctx.tableName();
            if (tableNames != null && !tableNames.isEmpty()) {
                // The first table in CopyCreateTableContext is the table being created
                return extractIdentifier(tableNames.get(0));
            }
        }
        return "unknown";
    }

    private String extractTableNameFromQueryCreate(MariaDBParser.QueryCreateTableContext ctx) {
        if (ctx != null && ctx.tableName() != null) {
            return extractIdentifier(ctx.tableName());
        }
        return "unknown";
    }

    /**
     * Extracts the target table from an INSERT statement.
     */
    private String extractTableFromInsert(MariaDBParser.InsertStatementContext ctx) {
        if (ctx != null && ctx.tableName() != null) {
            return extractIdentifier(ctx.tableName());
        }
        return "unknown";
    }

    /**
     * Extracts the target table from an UPDATE statement.
     */
    private String extractTableFromUpdate(MariaDBParser.UpdateStatementContext ctx) {
        if (ctx != null) {
            // Only the single-table UPDATE form yields a name; any other form falls back to
            // "unknown".
            if (ctx.singleUpdateStatement() != null && ctx.singleUpdateStatement().tableName() != null) {
                return extractIdentifier(ctx.singleUpdateStatement().tableName());
            }
        }
        return "unknown";
    }

    /**
     * Extracts the target table from a DELETE statement.
     */
    private String extractTableFromDelete(MariaDBParser.DeleteStatementContext ctx) {
        if (ctx != null) {
            // Only the single-table DELETE form yields a name; any other form falls back to
            // "unknown".
            if (ctx.singleDeleteStatement() != null && ctx.singleDeleteStatement().tableName() != null) {
                return extractIdentifier(ctx.singleDeleteStatement().tableName());
            }
        }
        return "unknown";
    }

    /**
     * Extracts the plain text identifier from a parse tree node.
     * Returns the node text while preserving schema qualification structure.
     */
    private String extractIdentifier(ParseTree node) {
        if (node == null) return "unknown";

        // Return the node text as it appears in the parse tree
        // This preserves backticks, schema qualification, etc.
        return node.getText();
    }

    /**
     * Computes a Range from a ParserRuleContext.
     */
    private Range computeRange(ParserRuleContext ctx) {
        if (ctx == null) return null;

        Token startToken = ctx.getStart();
        Token stopToken = ctx.getStop();

        if (startToken == null || stopToken == null) {
            return null;
        }

        return new Range(
                startToken.getLine(),
                startToken.getCharPositionInLine(),
                stopToken.getLine(),
                stopToken.getCharPositionInLine() + stopToken.getText().length(),
                startToken.getStartIndex(),
                stopToken.getStopIndex()
        );
    }

    /**
     * Extracts the exact original text for a parse tree subtree.
     * This preserves all formatting, newlines, spaces, and original text exactly as in the input.
     *
     * @param ctx The parse tree context representing the block
     * @return The exact text from the original input corresponding to this block
     */
    private String extractBodyText(ParserRuleContext ctx) {
        // This can return null if the input string or the token indexes don't fit; callers store
        // that null as bodyText.
        if (ctx == null || originalInput == null) return null;

        Token startToken = ctx.getStart();
        Token stopToken = ctx.getStop();

        if (startToken == null || stopToken == null) {
            return null;
        }

        int startIndex = startToken.getStartIndex();
        int stopIndex = stopToken.getStopIndex();
        // Token indexes count code points, while substring counts UTF-16 units.
        int codePoints = originalInput.codePointCount(0, originalInput.length());

        // Validate indices
        if (startIndex < 0 || stopIndex < 0 ||
                startIndex > codePoints ||
                stopIndex >= codePoints) {
            return null;
        }

        // Return exact original text for this block
        return originalInput.substring(originalInput.offsetByCodePoints(0, startIndex),
                originalInput.offsetByCodePoints(0, stopIndex + 1));
    }


    /**
     * Creates a sentence block and adds it to the root blocks.
     */
    private void createAndAddSentence(String stmtType, String target, ParserRuleContext ctx) {
        Range range = computeRange(ctx);
        String bodyText = extractBodyText(ctx);
        Sentence sentence = new Sentence(
                stmtType,
                target,
                target,   // name
                null,     // qualifiedName
                range,
                bodyText,
                null,
                null
        );
        rootBlocks.add(sentence);
    }

}
