/*
 * Stand-in T-SQL lexer for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.tsql.TSqlAstParserUtil). Written from the callers: it only knows the
 * keywords that start statements or shape routines and blocks; every other word is an ID.
 * Generated at build time by antlr4-maven-plugin.
 */
lexer grammar TSqlLexer;

options { caseInsensitive = true; }

AFTER       : 'AFTER';
ALL         : 'ALL';
ALTER       : 'ALTER';
AS          : 'AS';
BEGIN       : 'BEGIN';
CASE        : 'CASE';
CATCH       : 'CATCH';
COMMIT      : 'COMMIT';
CREATE      : 'CREATE';
DECLARE     : 'DECLARE';
DELETE      : 'DELETE';
DENY        : 'DENY';
DISTRIBUTED : 'DISTRIBUTED';
DROP        : 'DROP';
ELSE        : 'ELSE';
END         : 'END';
EXCEPT      : 'EXCEPT';
EXEC        : 'EXEC';
EXECUTE     : 'EXECUTE';
FROM        : 'FROM';
FUNCTION    : 'FUNCTION';
GO          : 'GO';
GRANT       : 'GRANT';
IF          : 'IF';
INSERT      : 'INSERT';
INTERSECT   : 'INTERSECT';
INTO        : 'INTO';
MERGE       : 'MERGE';
ON          : 'ON';
OR          : 'OR';
PERCENT     : 'PERCENT';
PRINT       : 'PRINT';
PROC        : 'PROC';
PROCEDURE   : 'PROCEDURE';
RAISERROR   : 'RAISERROR';
RETURN      : 'RETURN';
RETURNS     : 'RETURNS';
REVOKE      : 'REVOKE';
ROLLBACK    : 'ROLLBACK';
SAVE        : 'SAVE';
SELECT      : 'SELECT';
SET         : 'SET';
TABLE       : 'TABLE';
TOP         : 'TOP';
TRAN        : 'TRAN';
TRANSACTION : 'TRANSACTION';
TRIGGER     : 'TRIGGER';
TRUNCATE    : 'TRUNCATE';
TRY         : 'TRY';
UNION       : 'UNION';
UPDATE      : 'UPDATE';
USE         : 'USE';
VIEW        : 'VIEW';
WHILE       : 'WHILE';
WITH        : 'WITH';
WORK        : 'WORK';

SEMI        : ';';
COMMA       : ',';
DOT         : '.';
LPAREN      : '(';
RPAREN      : ')';

NUMBER      : [0-9]+ ('.' [0-9]*)? ('E' [+-]? [0-9]+)? | '.' [0-9]+ ('E' [+-]? [0-9]+)? | '0X' [0-9A-F]*;
STRING      : 'N'? '\'' (~'\'' | '\'\'')* '\'';
BRACKET_ID  : '[' (~']' | ']]')* ']';
QUOTED_ID   : '"' (~'"' | '""')* '"';
ID          : [A-Z_@#\p{L}] [A-Z0-9_@#$\p{L}\p{N}]*;

LINE_COMMENT  : '--' ~[\r\n]* -> channel(HIDDEN);
BLOCK_COMMENT : '/*' (BLOCK_COMMENT | .)*? '*/' -> channel(HIDDEN);
WS          : [ \t\r\n\f]+ -> channel(HIDDEN);

OP          : .;
