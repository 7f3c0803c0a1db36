/*
 * Relays lexer-side error and prediction reports to the listeners the wrapped lexer holds when
 * each report arrives. Each callback builds a fresh ProxyErrorListener over the lexer's current
 * listener list. It then invokes the same-named method on that proxy, which passes the call on to
 * each listener in list order. Listeners added to or removed from the lexer after construction are
 * therefore picked up.
 */
package com.evdero.antlr4.pgsql;

import java.util.BitSet;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ProxyErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;

/**
 * Forwards every error notification to the error listeners currently
 * registered on the parent lexer.
 */
public class LexerDispatchingErrorListener
    implements ANTLRErrorListener {

    /**
     * Lexer whose listener list is read again on every callback; it is set once, by the
     * constructor.
     */
    Lexer _parent;

    public LexerDispatchingErrorListener(Lexer lexer){
        _parent = lexer;
    }

    @Override
    public void syntaxError(
        Recognizer<?, ?> recognizer,
        Object offendingSymbol,
        int line,
        int charPositionInLine,
        String msg,
        RecognitionException e) {
        // Forward to the parent lexer's listeners
        new ProxyErrorListener(_parent.getErrorListeners())
            .syntaxError(recognizer, offendingSymbol, line,
                    charPositionInLine, msg, e);
    }

    @Override
    public void reportAmbiguity(
        Parser recognizer,
        DFA dfa,
        int startIndex,
        int stopIndex,
        boolean exact,
        BitSet ambigAlts,
        ATNConfigSet configs) {
        // Ambiguity, full-context and context-sensitivity reports come from parser prediction, yet
        // they too go to the lexer's listeners, not the parser's.
        new ProxyErrorListener(_parent.getErrorListeners())
            .reportAmbiguity(recognizer, dfa, startIndex, stopIndex,
                    exact, ambigAlts, configs);
    }

    @Override
    public void reportAttemptingFullContext(
        Parser recognizer,
        DFA dfa,
        int startIndex,
        int stopIndex,
        BitSet conflictingAlts,
        ATNConfigSet configs) {
        new ProxyErrorListener(_parent.getErrorListeners())
            .reportAttemptingFullContext(recognizer, dfa, startIndex,
                    stopIndex, conflictingAlts, configs);
    }

    @Override
    public void reportContextSensitivity(
        Parser recognizer,
        DFA dfa,
        int startIndex,
        int stopIndex,
        int prediction,
        ATNConfigSet configs) {
        new ProxyErrorListener(_parent.getErrorListeners())
            .reportContextSensitivity(recognizer, dfa, startIndex, stopIndex,
                    prediction, configs);
    }
}
