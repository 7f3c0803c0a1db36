/*
 * Stand-in PostgreSQL lexer for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.pgsql.PostgreSQLAstParserUtil). Written from the callers: only the
 * keywords the statement structure needs; every other word is an Identifier. Dollar-quoted
 * strings ($$...$$, $tag$...$tag$) are matched with their own closing tag.
 * Generated at build time by antlr4-maven-plugin.
 */
lexer grammar PostgreSQLLexer;

options { caseInsensitive = true; }

@members {
    private final java.util.ArrayDeque<String> dollarTags = new java.util.ArrayDeque<>();

    private void pushTag() {
        dollarTags.push(getText());
    }

    private boolean isTag() {
        return getText().equals(dollarTags.peek());
    }

    private void popTag() {
        dollarTags.pop();
    }
}

AS          : 'AS';
ATOMIC      : 'ATOMIC';
BEGIN       : 'BEGIN';
CASE        : 'CASE';
CREATE      : 'CREATE';
DELETE      : 'DELETE';
END         : 'END';
EXISTS      : 'EXISTS';
FROM        : 'FROM';
FUNCTION    : 'FUNCTION';
GLOBAL      : 'GLOBAL';
IF          : 'IF';
INSERT      : 'INSERT';
INTO        : 'INTO';
LOCAL       : 'LOCAL';
NOT         : 'NOT';
OF          : 'OF';
ONLY        : 'ONLY';
OR          : 'OR';
PARTITION   : 'PARTITION';
PROCEDURE   : 'PROCEDURE';
REPLACE     : 'REPLACE';
RETURNING   : 'RETURNING';
SELECT      : 'SELECT';
SET         : 'SET';
TABLE       : 'TABLE';
TEMP        : 'TEMP';
TEMPORARY   : 'TEMPORARY';
UNLOGGED    : 'UNLOGGED';
UPDATE      : 'UPDATE';
USING       : 'USING';
VALUES      : 'VALUES';
WHERE       : 'WHERE';
WITH        : 'WITH';

SEMI        : ';';
COMMA       : ',';
DOT         : '.';
LPAREN      : '(';
RPAREN      : ')';
STAR        : '*';

Numeric     : [0-9]+ ('.' [0-9]*)? ('E' [+-]? [0-9]+)? | '.' [0-9]+ ('E' [+-]? [0-9]+)?;
StringConstant
            : [EBXNU]? '\'' ('\\' . | '\'\'' | ~['\\])* '\''
            | ('U&')? '\'' (~'\'' | '\'\'')* '\''
            ;
QuotedIdentifier
            : ('U&')? '"' (~'"' | '""')* '"';
Identifier  : [A-Z_\p{L}] [A-Z0-9_$\p{L}\p{N}]*;
Param       : '$' [0-9]+;

BeginDollarStringConstant
            : '$' DollarTag? '$' {pushTag();} -> pushMode(DollarQuotedStringMode);

LineComment : '--' ~[\r\n]* -> channel(HIDDEN);
BlockComment: '/*' (BlockComment | .)*? ('*/' | EOF) -> channel(HIDDEN);
Whitespace  : [ \t\r\n\f]+ -> channel(HIDDEN);

Operator    : .;

fragment DollarTag : [A-Z_\p{L}] [A-Z0-9_\p{L}\p{N}]*;

mode DollarQuotedStringMode;

EndDollarStringConstant
            : '$' DollarTag? '$' {isTag()}? {popTag();} -> popMode;
DollarText  : ~'$'+ | '$';
