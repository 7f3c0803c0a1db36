/*
 * Stand-in SQLite lexer for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.sqlite.SQLiteAstParserUtil). Written from the callers: only the keywords
 * the statement structure needs; every other word is an ID. Generated at build time by
 * antlr4-maven-plugin.
 */
lexer grammar SQLiteLexer;

options { caseInsensitive = true; }

AFTER       : 'AFTER';
AS          : 'AS';
BEFORE      : 'BEFORE';
BEGIN       : 'BEGIN';
CASE        : 'CASE';
CREATE      : 'CREATE';
DELETE      : 'DELETE';
END         : 'END';
EXISTS      : 'EXISTS';
FROM        : 'FROM';
IF          : 'IF';
INDEXED     : 'INDEXED';
INSERT      : 'INSERT';
INSTEAD     : 'INSTEAD';
INTO        : 'INTO';
MATERIALIZED: 'MATERIALIZED';
NOT         : 'NOT';
ON          : 'ON';
OR          : 'OR';
RECURSIVE   : 'RECURSIVE';
REPLACE     : 'REPLACE';
RETURNING   : 'RETURNING';
SELECT      : 'SELECT';
SET         : 'SET';
TABLE       : 'TABLE';
TEMP        : 'TEMP';
TEMPORARY   : 'TEMPORARY';
TRIGGER     : 'TRIGGER';
UPDATE      : 'UPDATE';
VALUES      : 'VALUES';
WHERE       : 'WHERE';
WITH        : 'WITH';

SEMI        : ';';
COMMA       : ',';
DOT         : '.';
LPAREN      : '(';
RPAREN      : ')';

NUMBER      : [0-9]+ ('.' [0-9]*)? ('E' [+-]? [0-9]+)? | '.' [0-9]+ ('E' [+-]? [0-9]+)? | '0X' [0-9A-F]+;
STRING      : '\'' (~'\'' | '\'\'')* '\'';
BLOB        : 'X\'' [0-9A-F]* '\'';
QUOTED_ID   : '"' (~'"' | '""')* '"' | '`' (~'`' | '``')* '`' | '[' ~']'* ']';
ID          : [A-Z_\p{L}] [A-Z0-9_$\p{L}\p{N}]*;

LINE_COMMENT  : '--' ~[\r\n]* -> channel(HIDDEN);
BLOCK_COMMENT : '/*' .*? ('*/' | EOF) -> channel(HIDDEN);
WS          : [ \t\r\n\f]+ -> channel(HIDDEN);

OP          : .;
