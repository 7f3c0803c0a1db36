package com.evdero.antlr4.mariadb;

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
 * Utility class for parsing MariaDB SQL scripts into a list of blocks.
 * For SQL text, you can use:
 * List<Block> blocks = MariaDBParserUtil.parseScript(sql);
 *
 * For a character stream, you can use:
 * CharStream input = CharStreams.fromString(sql);
 * List<Block> blocks = MariaDBParserUtil.parseScript(input);
 *
 * To extract a list of FUNCTIONS and PROCEDURES, check for BlockKind.FUNCTION and BlockKind.PROCEDURE in the list
 * To extract a list of SQL statements, check for BlockKind.SENTENCE. You may use the stmtType field as a category.
 *
 */
public class MariaDBParserUtil {

    /**
     * Parses the specified sql script and returns a list of SQL blocks - FUNCTIONS, PROCEDURES and SQL statements
     *
     * @param sql the sql script text
     * @return the parsing result as a list of blocks of type FUNCTION, PROCEDURE and SENTENCE
     */
   public static List<Block> parseScript(String sql) {
        if (sql == null) {
            throw new NullPointerException("SQL script cannot be null");
        }

        // Blank input returns an empty list without running the lexer, so no errors are reported
        // for it.
        if (sql.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // Parse the SQL directly from the string
        CharStream input = CharStreams.fromString(sql);
        return parseScript(input, sql);
    }

    /**
     * Parses the specified sql stream and returns a list of SQL blocks - FUNCTIONS, PROCEDURES and SQL statements
     *
     * @param source the sql input source
     * @return the parsing result as a list of blocks of type FUNCTION, PROCEDURE and SENTENCE
     */
    public static List<Block> parseScript(CharStream source) {
        if (source == null) {
            throw new NullPointerException("CharStream input cannot be null");
        }
        // The original text comes from toString; for a CharStreams stream this is the full input,
        // which extractBodyText needs to slice by index.
        return parseScript(source, source.toString());
    }

    private static List<Block> parseScript(CharStream source, String originalInput) {
        // Integer.MAX_VALUE means no limit, so no limit listener is attached.
        return parseScript(source, originalInput, Integer.MAX_VALUE);
    }

    /**
     * Unlike the single-argument form, there is no null or blank check here; a null sql reaches
     * CharStreams.fromString.
     */
    public static List<Block> parseScript(String sql, int limit) {
        CharStream input = CharStreams.fromString(sql);
        return parseScript(input, sql, limit);
    }

    private static List<Block> parseScript(CharStream source, String originalInput, int limit) {
        MariaDBLexer lexer = new MariaDBLexer(source);

        // Configure lexer error listener
        lexer.removeErrorListeners();
        lexer.addErrorListener(new CollectingErrorListener());

        // Create token stream
        CommonTokenStream tokens = new CommonTokenStream(lexer);

        // Create parser
        MariaDBParser parser = new MariaDBParser(tokens);

        if (limit != Integer.MAX_VALUE) {
            // Enforce the top-level element limit during parsing
            TopLevelLimitListener topLevelLimitListener = new TopLevelLimitListener(parser, limit);
            // This is a parse listener, so it runs while the parser builds the tree and can stop
            // parsing early by throwing.
            parser.addParseListener(topLevelLimitListener);
        }

        // Configure parser error listener
        parser.removeErrorListeners();
        CollectingErrorListener errorListener = new CollectingErrorListener();
        parser.addErrorListener(errorListener);

        // Set error handler
        parser.setErrorHandler(new DefaultErrorStrategy());

        try {
            // The full tree is built before the walk, so blocks are only produced after parsing
            // has finished.
            MariaDBParser.RootContext tree = parser.root();
            MariaDBListener listener = new MariaDBListener(originalInput);
            ParseTreeWalker.DEFAULT.walk(listener, tree);

            List<Block> blocks = listener.getBlocks();

            // Report any collected errors
            if (!errorListener.errors.isEmpty()) {
                System.err.println("Parse errors encountered (" + errorListener.errors.size() + " errors):");
                for (String error : errorListener.errors) {
                    System.err.println("  " + error);
                }
            }

            return blocks;
        } catch (TopLevelLimitException tlle) {
            // A limit breach is rethrown to the caller. It must come before the generic catch,
            // which would otherwise swallow it.
            throw tlle;
        } catch (Exception e) {
            System.err.println("Fatal parse error: " + e.getMessage());
            e.printStackTrace();
            // Any other failure is logged and yields an empty list, so callers can't tell a
            // failure apart from a script with no blocks.
            return Collections.emptyList();
        }
    }

    /**
     * Simple error listener that collects syntax errors without failing immediately
     */
    private static class CollectingErrorListener extends BaseErrorListener {
        private final List<String> errors = new ArrayList<>();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
                                int line, int charPositionInLine, String msg,
                                RecognitionException e) {
            // The line number is 1-based and the column 0-based, the same as ANTLR token
            // positions.
            String error = String.format("Line %d:%d - %s", line, charPositionInLine, msg);
            errors.add(error);
        }
    }


}
