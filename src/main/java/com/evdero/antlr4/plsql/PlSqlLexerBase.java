/*
 * Base class for the generated PL/SQL lexer, adding a check for a newline or end of input at a
 * lookahead position.
 */
package com.evdero.antlr4.plsql;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

public abstract class PlSqlLexerBase extends Lexer {

    public PlSqlLexerBase(CharStream input) {
        super(input);
    }

    protected boolean IsNewlineAtPos(int pos) {
        int currentChar = _input.LA(pos);
        // LA(1) is the next character and LA(-1) the previous one, and -1 means end of input.
        return currentChar == -1 /* EOF */ || currentChar == '\n';
    }
}
