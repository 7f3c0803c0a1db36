package com.evdero.antlr4.pgsql;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.TopLevelLimitListener;
import com.evdero.antlr4.dto.Block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * PostgreSQL AST Parser Utility.
 * Parses PostgreSQL scripts and returns AST blocks without database execution.
 */
public class PostgreSQLAstParserUtil {

  /**
   * Parses a SQL script string and returns a list of AST blocks.
   * No database execution - purely for code analysis.
   * No limit is applied to the number of statements.
   *
   * @param sqlScript The complete SQL script to parse.
   * @return A list of Block objects representing the parsed code blocks.
   * @throws NullPointerException if sqlScript is null.
   */
  public static List<Block> parseScript(String sqlScript) {
    if (sqlScript == null) {
      throw new NullPointerException("SQL script cannot be null");
    }

    // Handle empty script case
    if (sqlScript.trim().isEmpty()) {
      // Blank input returns before any lexer or parser is created, so no errors are reported for
      // it.
      return Collections.emptyList();
    }

    return parseScript(CharStreams.fromString(sqlScript), sqlScript);
  }

  /**
   * Parses a SQL script from a CharStream and returns a list of AST blocks.
   * No database execution - purely for code analysis.
   * No limit is applied to the number of statements.
   *
   * @param input The CharStream to parse.
   * @return A list of Block objects representing the parsed code blocks.
   * @throws NullPointerException if input is null.
   */
  public static List<Block> parseScript(CharStream input) {
    if (input == null) {
      throw new NullPointerException("CharStream input cannot be null");
    }

    // The CharStream's toString supplies the text used for body slices, so offsets only line up if
    // it returns the full source.
    return parseScript(input, input.toString());
  }

  private static List<Block> parseScript(CharStream charStream, String sourceSql) {
    // Integer.MAX_VALUE means no limit; the limit listener is then never attached.
    return parseScript(charStream, sourceSql, Integer.MAX_VALUE);
  }

  /**
   * Parses a SQL script string with a maximum abort check.
   * Stops immediately if the number of top-level statements exceeds maxAllowed.
   *
   * @param sqlScript The complete SQL script to parse.
   * @param maxAllowed The maximum number of top-level statements allowed.
   * @return A list of Block objects representing the parsed code blocks.
   * @throws TopLevelLimitException if the script exceeds maxAllowed statements.
   */
  public static List<Block> parseScript(String sqlScript, int maxAllowed) {
    // Unlike the single-argument form, a null or blank script is not checked here.
    return parseScript(CharStreams.fromString(sqlScript), sqlScript, maxAllowed);
  }

  private static List<Block> parseScript(CharStream charStream, String sourceSql, int maxAllowed) {
    // Create lexer and parser
    PostgreSQLLexer lexer = new PostgreSQLLexer(charStream);
    // Removing the default console listener first stops errors from being printed twice.
    lexer.removeErrorListeners();
    lexer.addErrorListener(new CollectingErrorListener());

    CommonTokenStream tokens = new CommonTokenStream(lexer);
    PostgreSQLParser parser = new PostgreSQLParser(tokens);

    // Statement limit check runs while parsing
    TopLevelLimitListener limitListener = null;
    // The limit listener runs as a parse listener so it can throw during parser.root() and stop
    // parsing before the whole script is read.
    if (maxAllowed != Integer.MAX_VALUE) {
      limitListener = new TopLevelLimitListener(parser, maxAllowed);
      parser.addParseListener(limitListener);
    }

    parser.removeErrorListeners();
    CollectingErrorListener errorListener = new CollectingErrorListener();
    parser.addErrorListener(errorListener);

    // Default recovery keeps parsing after syntax errors, so the returned blocks can be partial.
    parser.setErrorHandler(new DefaultErrorStrategy());

    try {
      // Parse the script using the root rule
      PostgreSQLParser.RootContext tree = parser.root();

      // Walk the tree to build AST
      PostgreSQLAstListener listener = new PostgreSQLAstListener(sourceSql);
      // Walking happens only after the full parse, so routine depth tracking sees a complete tree.
      ParseTreeWalker.DEFAULT.walk(listener, tree);

      List<Block> blocks = listener.getBlocks();

      // Report any errors collected
      if (!errorListener.errors.isEmpty()) {
        // Syntax errors are printed but do not fail the call; whatever blocks were built are still
        // returned.
        System.err.println("Parse errors encountered (" +
            errorListener.errors.size() + " errors):");
        for (String error : errorListener.errors) {
          System.err.println("  " + error);
        }
      }

      return blocks;

    } catch (TopLevelLimitException e) {
      // Re-throw limit violations without modification
      throw e;
    } catch (Exception e) {
      System.err.println("Fatal parse error: " + e.getMessage());
      e.printStackTrace();
      // Any other failure, including in the tree walk, yields an empty list, the same as an empty
      // script.
      return Collections.emptyList();
    }
  }

  /**
   * Error listener that collects parsing errors instead of printing to console.
   */
  private static class CollectingErrorListener extends BaseErrorListener {
    private final List<String> errors = new ArrayList<>();

    @Override
    public void syntaxError(
        Recognizer<?, ?> recognizer,
        Object offendingSymbol,
        int line,
        int charPositionInLine,
        String msg,
        RecognitionException e) {

      // Line is 1-based and the column 0-based, as ANTLR reports them.
      String errorMsg = String.format("Line %d:%d - %s", line,
          charPositionInLine, msg);
      errors.add(errorMsg);
    }
  }
}
