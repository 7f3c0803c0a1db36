/*
 * Turns SQLite script text into a list of Block objects by lexing and parsing it with the
 * generated SQLite grammar. The resulting tree is walked with an SQLiteAstListener built on the
 * original text. The public overloads check their input and pass into one private method, which
 * sets up error collection, an optional top-level object limit and error recovery before parsing.
 * Syntax errors are printed after the walk. A limit exception propagates, and any other exception
 * yields an empty list.
 */
package com.evdero.antlr4.sqlite;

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

public class SQLiteAstParserUtil {

    public static List<Block> parseScript(String script) {
        if (script == null) {
            throw new NullPointerException("SQL script cannot be null");
        }
        // Whitespace-only text returns an empty list before any lexer or parser is created.
        if (script.trim().isEmpty()) {
            return Collections.emptyList();
        }
        CharStream input = CharStreams.fromString(script);
        return parseScript(input, script);
    }

    public static List<Block> parseScript(CharStream sqlStream) {
        if (sqlStream == null) {
            throw new NullPointerException("CharStream input cannot be null");
        }
        // The stream's string form is what the AST listener receives as the original text.
        String script = sqlStream.toString();
        return parseScript(sqlStream, script);
    }

    private static List<Block> parseScript(CharStream input, String originalScript) {
        // Integer.MAX_VALUE means no limit, so the limit listener is skipped.
        return parseScript(input, originalScript, Integer.MAX_VALUE);
    }

    public static List<Block> parseScript(String script, int maxTopLevelObjects) {
        CharStream input = CharStreams.fromString(script);
        return parseScript(input, script, maxTopLevelObjects);
    }

    private static List<Block> parseScript(CharStream input, String originalScript, int maxTopLevelObjects) {

        SQLiteLexer lexer = new SQLiteLexer(input);
        // Dropping the default listeners keeps ANTLR from writing its own console messages.
        lexer.removeErrorListeners();
        lexer.addErrorListener(new CollectingErrorListener());

        CommonTokenStream tokenStream = new CommonTokenStream(lexer);

        SQLiteParser parser = new SQLiteParser(tokenStream);

        if (maxTopLevelObjects != Integer.MAX_VALUE) {
            // As a parse listener, it observes rules while the parser builds the tree, before the
            // walk below.
            parser.addParseListener(new TopLevelLimitListener(parser, maxTopLevelObjects));
        }

        parser.removeErrorListeners();
        CollectingErrorListener errorListener = new CollectingErrorListener();
        parser.addErrorListener(errorListener);
        // With DefaultErrorStrategy the parser recovers and continues after a syntax error, so a
        // partly broken script still produces a tree.
        parser.setErrorHandler(new DefaultErrorStrategy());

        try {
            SQLiteParser.ParseContext tree = parser.parse();

            SQLiteAstListener astListener = new SQLiteAstListener(originalScript);
            ParseTreeWalker.DEFAULT.walk(astListener, tree);

            List<Block> resultBlocks = astListener.getBlocks();

            // Reported only after the walk, so statements around broken parts are still returned.
            if (!errorListener.errors.isEmpty()) {
                System.err.println("Parse errors encountered (" + errorListener.errors.size() + " errors):");
                errorListener.errors.forEach(err -> System.err.println("  " + err));
            }

            return resultBlocks;

        } catch (TopLevelLimitException e) {
            // Rethrown ahead of the generic handler, which would otherwise log it and return an
            // empty list.
            throw e;
        } catch (Exception e) {
            System.err.println("Fatal parse error: " + e.getMessage());
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Stores syntax errors as strings so they can be printed together after parsing.
     */
    private static class CollectingErrorListener extends BaseErrorListener {

        private final List<String> errors = new ArrayList<>();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer,
                                Object offendingSymbol,
                                int line,
                                int charPositionInLine,
                                String msg,
                                RecognitionException e) {
            String error = String.format("Line %d:%d - %s", line, charPositionInLine, msg);
            errors.add(error);
        }
    }
}
