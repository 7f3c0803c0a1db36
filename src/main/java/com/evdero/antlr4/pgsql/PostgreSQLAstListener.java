/*
 * Turns a parsed PostgreSQL script into a flat list of blocks: one RoutineBlock per CREATE
 * FUNCTION and one Sentence per SELECT, INSERT, UPDATE, DELETE or CREATE TABLE. A tree walker
 * drives the callbacks. Each exit pulls a name from the rule's children, a Range from its first
 * and last tokens, and the exact source slice from the original input, then appends to rootBlocks.
 * The shared blockDepth counter, raised on function entry and lowered on exit, makes the
 * SELECT/INSERT/UPDATE/DELETE exits skip statements inside a function's subtree. A rule's nested
 * rules exit before it does, so inner statements land ahead of their container.
 */
package com.evdero.antlr4.pgsql;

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
 * Walks the ANTLR parse tree for PostgreSQL and builds a list of AST Blocks
 * representing functions and top-level SQL statements (SELECT, INSERT,
 * UPDATE, DELETE, CREATE TABLE).
 */
public class PostgreSQLAstListener extends PostgreSQLParserBaseListener {

  /**
   * Full script text; token indexes are mapped back into it to recover each block's source.
   */
  private final String originalInput;
  private final List<Block> rootBlocks = new ArrayList<>();
  private final Deque<RoutineBuilder> routineStack = new ArrayDeque<>();
  private int blockDepth = 0; // Depth of nested routine definitions

  public PostgreSQLAstListener(String originalInput) {
    this.originalInput = originalInput;
  }

  public List<Block> getBlocks() {
    // A read-only view, not a copy, so blocks added later show through it.
    return Collections.unmodifiableList(rootBlocks);
  }

  // ===== Routine (functions/procedures) =====

  @Override
  public void enterCreatefunctionstmt(PostgreSQLParser.CreatefunctionstmtContext ctx) {
    blockDepth++; // Track depth for nested routines
  }

  @Override
  public void exitCreatefunctionstmt(PostgreSQLParser.CreatefunctionstmtContext ctx) {
    // Lowered first; the block below is appended unconditionally, so every CREATE FUNCTION yields
    // a block whatever its depth.
    blockDepth--;

    // Create routine block for root functions
    String name = extractFunctionName(ctx);
    Range range = computeRange(ctx);
    String bodyText = extractBodyText(ctx);

    // Only name, range and source come from the tree; parameters are empty and the canonical
    // signature is the lower-cased name text, e.g. MyFunc gives myfunc.
    RoutineBlock fnBlock = new RoutineBlock(
        BlockKind.FUNCTION,
        name,
        null, // qualifiedName
        List.of(), // params
        null, // returnType
        false, // specDeclared
        true, // bodyImplemented
        name.toLowerCase(), // canonicalSignature
        range,
        bodyText,
        null,
        null // ext
    );

    rootBlocks.add(fnBlock);
  }

  // ===== SQL Statements (Sentences) =====

  @Override
  public void exitSelectstmt(PostgreSQLParser.SelectstmtContext ctx) {
    // Nonzero only while the walker is inside a CREATE FUNCTION subtree.
    if (blockDepth > 0) return; // Skip statements inside routines

    String table = "unknown";
    createAndAddSentence("SELECT", table, ctx);
  }

  @Override
  public void exitInsertstmt(PostgreSQLParser.InsertstmtContext ctx) {
    if (blockDepth > 0) return;

    String table = extractTableFromInsert(ctx);
    createAndAddSentence("INSERT", table, ctx);
  }

  @Override
  public void exitUpdatestmt(PostgreSQLParser.UpdatestmtContext ctx) {
    if (blockDepth > 0) return;

    String table = extractTableFromUpdate(ctx);
    createAndAddSentence("UPDATE", table, ctx);
  }

  @Override
  public void exitDeletestmt(PostgreSQLParser.DeletestmtContext ctx) {
    if (blockDepth > 0) return;

    String table = extractTableFromDelete(ctx);
    createAndAddSentence("DELETE", table, ctx);
  }

  @Override
  public void exitCreatestmt(PostgreSQLParser.CreatestmtContext ctx) {
    // No depth check here, so a CREATE TABLE inside a function subtree is still appended.
    String table = extractTableName(ctx);
    createAndAddSentence("CREATE_TABLE", table, ctx);
  }

  // ===== Helper methods for extracting names and text =====

  private String extractFunctionName(PostgreSQLParser.CreatefunctionstmtContext ctx) {
    if (ctx != null && ctx.func_name() != null) {
      return extractIdentifier(ctx.func_name());
    }
    return "unknown_function";
  }

  private String extractTableName(PostgreSQLParser.CreatestmtContext ctx) {
    if (ctx == null) return "unknown";
    // Extract table name from qualified_name (handles schema.table)
    List<PostgreSQLParser.Qualified_nameContext> qualifiedNames = ctx.qualified_name();
    if (qualifiedNames == null || qualifiedNames.isEmpty()) return "unknown";
    // Uses the first qualified_name only; its text keeps a schema prefix, e.g. public.users.
    return extractIdentifier(qualifiedNames.get(0));
  }

  private String extractTableFromInsert(PostgreSQLParser.InsertstmtContext ctx) {
    if (ctx != null
        && ctx.insert_target() != null
        && ctx.insert_target().qualified_name() != null) {
      // Falls to the placeholder when the insert target or its qualified_name child is absent.
      return extractIdentifier(ctx.insert_target().qualified_name());
    }
    return "unknown";
  }

  private String extractTableFromUpdate(PostgreSQLParser.UpdatestmtContext ctx) {
    if (ctx != null && ctx.relation_expr_opt_alias() != null) {
      // relation_expr_opt_alias covers any alias too, so its text joins relation and alias tokens
      // with no space between them.
      return extractIdentifier(ctx.relation_expr_opt_alias());
    }
    return "unknown";
  }

  private String extractTableFromDelete(PostgreSQLParser.DeletestmtContext ctx) {
    if (ctx != null && ctx.relation_expr_opt_alias() != null) {
      return extractIdentifier(ctx.relation_expr_opt_alias());
    }
    return "unknown";
  }

  /**
   * getText concatenates the subtree's token texts without hidden-channel whitespace, so quotes
   * and schema dots stay while spaces drop out.
   */
  private String extractIdentifier(ParseTree ctx) {
    if (ctx == null) return "unknown";
    return ctx.getText();
  }

  private Range computeRange(ParserRuleContext ctx) {
    if (ctx == null) return null;

    Token start = ctx.getStart();
    Token stop = ctx.getStop();

    // Without both boundary tokens no range can be made; callers store the null as is.
    if (start == null || stop == null) return null;

    // The end column is exclusive, e.g. a last token ';' at column 20 gives 21, while both char
    // indexes are inclusive.
    return new Range(
        start.getLine(),
        start.getCharPositionInLine(),
        stop.getLine(),
        stop.getCharPositionInLine() + stop.getText().length(),
        start.getStartIndex(),
        stop.getStopIndex());
  }

  private String extractBodyText(ParserRuleContext ctx) {
    if (ctx == null || originalInput == null) return null;

    Token start = ctx.getStart();
    Token stop = ctx.getStop();

    if (start == null || stop == null) return null;

    int startIdx = start.getStartIndex();
    int stopIdx = stop.getStopIndex();
    // Token indexes count code points, while substring counts UTF-16 units.
    int codePoints = originalInput.codePointCount(0, originalInput.length());

    // Indexes outside the input yield null rather than an exception; stopIdx must be below the
    // count because it is inclusive and gets +1 below.
    if (startIdx < 0 || stopIdx < 0 ||
        startIdx > codePoints ||
        stopIdx >= codePoints) {
      return null;
    }

    // Converts code-point indexes to UTF-16 offsets: with one emoji (two UTF-16 units) earlier,
    // code point 5 starts at offset 6; stopIdx+1 makes the end exclusive.
    return originalInput.substring(originalInput.offsetByCodePoints(0, startIdx),
        originalInput.offsetByCodePoints(0, stopIdx + 1));
  }

  /**
   * Shared by all statement exits; table fills both the second and third Sentence slots, and a
   * null range or body is passed through.
   */
  private void createAndAddSentence(String type, String table, ParserRuleContext ctx) {
    Range range = computeRange(ctx);
    String bodyText = extractBodyText(ctx);

    Sentence sentence = new Sentence(
        type,
        table,
        table,
        null,
        range,
        bodyText,
        null,
        null);

    rootBlocks.add(sentence);
  }

  // ===== Builder for routine blocks =====
  private static class RoutineBuilder {
    BlockKind kind;
    String name;
    String qualifiedName; // schema.name
    List<Parameter> params;
    String returnType;
    boolean specDeclared;
    boolean bodyImplemented;
    String canonicalSignature;
    Range range;
    String bodyText;
    /**
     * Filled through addChild, which drops nulls; build passes null rather than an empty list.
     */
    List<Block> children = new ArrayList<>();
    /**
     * Not set by the constructor, so build passes null unless assigned directly.
     */
    Map<String, Object> ext; // optional metadata

    RoutineBuilder(BlockKind kind, String name, String qualifiedName,
        List<Parameter> params, String returnType,
        boolean specDeclared, boolean bodyImplemented,
        String canonicalSignature, Range range,
        String bodyText) {
      this.kind = kind;
      this.name = name;
      this.qualifiedName = qualifiedName;
      this.params = params;
      this.returnType = returnType;
      this.specDeclared = specDeclared;
      this.bodyImplemented = bodyImplemented;
      this.canonicalSignature = canonicalSignature;
      this.range = range;
      this.bodyText = bodyText;
    }

    void addChild(Block b) {
      if (b != null) children.add(b);
    }

    RoutineBlock build() {
      return new RoutineBlock(
          kind,
          name,
          qualifiedName,
          params,
          returnType,
          specDeclared,
          bodyImplemented,
          canonicalSignature,
          range,
          bodyText,
          children.isEmpty() ? null : children,
          ext);
    }
  }
}
