package com.evdero.antlr4.tsql;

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

public class TSqlAstParserUtil {

    /**
     * Parse a T-SQL script and return the block AST.
     *
     * @param sql the T-SQL source code to parse
     * @return list of top-level blocks (routines, etc.); empty if the input is blank
     * @throws NullPointerException if the input is null
     */
    public static List<Block> parseScript(String sql) {
        if (sql == null) {
            throw new NullPointerException("SQL script cannot be null");
        }
        // Whitespace-only input returns before the lexer runs, so no error is reported for it and
        // the same shared immutable empty list is returned.
        if (sql.trim().isEmpty()) {
            return Collections.emptyList();
        }
        CharStream input = CharStreams.fromString(sql);
        return parseScript(input, sql);
    }

    /**
     * Parse a T-SQL script from a CharStream and return the block AST.
     *
     * @param input CharStream containing T-SQL source code
     * @return list of top-level blocks (routines, etc.)
     * @throws NullPointerException if the input is null
     */
    public static List<Block> parseScript(CharStream input) {
        if (input == null) {
            throw new NullPointerException("CharStream input cannot be null");
        }
        // The stream's text is used as the original SQL for body extraction
        return parseScript(input, input.toString());
    }

    /**
     * Internal parsing implementation that accepts both CharStream and original input string.
     *
     * @param input CharStream containing T-SQL source code
     * @param original the original SQL string (for body text extraction)
     * @return list of top-level blocks (routines, etc.)
     */
    private static List<Block> parseScript(CharStream input, String original) {
        // Integer.MAX_VALUE acts as "no limit"; the limit listener is attached only for other
        // values.
        return parseScript(input, original, Integer.MAX_VALUE);
    }

    /**
     * Parse a T-SQL script and return the block AST with a top-level limit.
     *
     * @param sql the T-SQL source code to parse
     * @param maxTopLevel maximum number of top-level blocks allowed
     * @return list of top-level blocks (routines, etc.)
     * @throws TopLevelLimitException if the number of top-level blocks exceeds maxTopLevel
     */
    public static List<Block> parseScript(String sql, int maxTopLevel) {
        // A null sql reaches CharStreams.fromString here with no check first, unlike the
        // single-argument overload. Blank input is parsed rather than returning early.
        CharStream input = CharStreams.fromString(sql);
        return parseScript(input, sql, maxTopLevel);
    }

    /**
     * Internal parsing implementation that accepts both CharStream and original input string with a top-level limit.
     *
     * @param input CharStream containing T-SQL source code
     * @param original the original SQL string (for body text extraction)
     * @param maxTopLevel maximum number of top-level blocks allowed (MAX_VALUE for unlimited)
     * @return list of top-level blocks (routines, etc.)
     * @throws TopLevelLimitException if the number of top-level blocks exceeds maxTopLevel
     */
    private static List<Block> parseScript(CharStream input, String original, int maxTopLevel) {
        // Create lexer
        TSqlLexer lexer = new TSqlLexer(input);
        // The lexer gets its own collector, which is never read, so lexer errors are gathered but
        // never printed.
        lexer.removeErrorListeners(); // Remove default error listeners
        lexer.addErrorListener(new CollectingErrorListener());

        // Create token stream
        CommonTokenStream tokens = new CommonTokenStream(lexer);

        // Create parser
        TSqlParser parser = new TSqlParser(tokens);

        // Add top-level limit listener if limit is not unlimited
        if (maxTopLevel != Integer.MAX_VALUE) {
            // It is added as a parse listener, so it fires while parsing. An overflow surfaces as
            // TopLevelLimitException from tsql_file and then goes through the rethrow below.
            parser.addParseListener(new TopLevelLimitListener(parser, maxTopLevel));
        }

        // Configure error handling
        parser.removeErrorListeners(); // Remove default console error listener
        CollectingErrorListener errorListener = new CollectingErrorListener();
        parser.addErrorListener(errorListener);
        // The default strategy recovers from syntax errors, so a tree is still built and walked.
        // Errors only lead to messages, never to an empty result.
        parser.setErrorHandler(new DefaultErrorStrategy());

        try {
            // Parse the file (entry point)
            TSqlParser.Tsql_fileContext tree = parser.tsql_file();

            // Create and run the AST listener
            TSqlAstListener listener = new TSqlAstListener(original);
            ParseTreeWalker.DEFAULT.walk(listener, tree);

            // Return the collected blocks
            List<Block> blocks = listener.getBlocks();

            // Report parse errors
            if (!errorListener.errors.isEmpty()) {
                // Errors are printed only after the walk, and the blocks are returned anyway, so
                // callers cannot tell from the result whether the input had syntax errors.
                System.err.println("Parse errors encountered (" + errorListener.errors.size() + " errors):");
                for (String error : errorListener.errors) {
                    System.err.println("  " + error);
                }
            }

            return blocks;

        } catch (TopLevelLimitException e) {
            // Re-throw limit violations to the caller
            throw e;
        } catch (Exception e) {
            // Any failure other than the limit exception is logged and turned into an empty list,
            // so callers cannot tell a crash from a script with no blocks.
            System.err.println("Fatal parse error: " + e.getMessage());
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Error listener that collects syntax errors for later reporting.
     */
    private static class CollectingErrorListener extends BaseErrorListener {
        private final List<String> errors = new ArrayList<>();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
                              int line, int charPositionInLine,
                              String msg, RecognitionException e) {
            // The line is 1-based and the column 0-based, as passed in by ANTLR, so an error on
            // the first character reads "Line 1:0".
            String errorMsg = String.format("Line %d:%d - %s", line, charPositionInLine, msg);
            errors.add(errorMsg);
        }
    }

}
