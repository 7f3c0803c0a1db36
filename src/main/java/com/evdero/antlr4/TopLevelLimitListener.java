package com.evdero.antlr4;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Parse listener that counts the top-level objects of a script while it is being parsed: every
 * rule that completes directly under the start rule is one object. Once the count goes past the
 * limit it throws {@link TopLevelLimitException}, which stops the parser.
 */
public class TopLevelLimitListener implements ParseTreeListener {

    private final int maxTopLevel;
    /**
     * Never reset, so each parse needs its own listener.
     */
    private int count;

    /**
     * @param parser the parser this listener is added to (as a parse listener)
     * @param maxTopLevel the most top-level objects allowed
     */
    public TopLevelLimitListener(Parser parser, int maxTopLevel) {
        this.maxTopLevel = maxTopLevel;
    }

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
        // The start rule has no parent; its direct children are the top-level objects.
        if (ctx.getParent() != null && ctx.getParent().getParent() == null && ctx.getStop() != null) {
            count++;
            // Limit 100 lets 100 objects through and throws on the 101st; limit 0 throws on the
            // first.
            if (count > maxTopLevel) {
                throw new TopLevelLimitException(maxTopLevel);
            }
        }
    }

    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
    }

    @Override
    public void visitTerminal(TerminalNode node) {
    }

    @Override
    public void visitErrorNode(ErrorNode node) {
    }
}
