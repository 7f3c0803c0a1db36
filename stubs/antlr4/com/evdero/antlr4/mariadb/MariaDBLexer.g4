/*
 * Stand-in MariaDB lexer for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.mariadb.MariaDBParserUtil). Written from the callers: only the keywords
 * the statement and routine structure needs; every other word is an ID. A client
 * "DELIMITER xx" line is one token, and '$$' / '//' are taken as statement delimiters.
 * Generated at build time by antlr4-maven-plugin.
 */
lexer grammar MariaDBLexer;

options { caseInsensitive = true; }

AGGREGATE   : 'AGGREGATE';
AS          : 'AS';
ATOMIC      : 'ATOMIC';
BEGIN       : 'BEGIN';
CALL        : 'CALL';
CASE        : 'CASE';
CREATE      : 'CREATE';
DECLARE     : 'DECLARE';
DEFINER     : 'DEFINER';
DELETE      : 'DELETE';
DISTINCT    : 'DISTINCT';
DO          : 'DO';
ELSE        : 'ELSE';
ELSEIF      : 'ELSEIF';
END         : 'END';
EXCEPT      : 'EXCEPT';
EXISTS      : 'EXISTS';
FROM        : 'FROM';
FUNCTION    : 'FUNCTION';
IF          : 'IF';
IGNORE      : 'IGNORE';
INSERT      : 'INSERT';
INTERSECT   : 'INTERSECT';
INTO        : 'INTO';
ITERATE     : 'ITERATE';
LEAVE       : 'LEAVE';
LIKE        : 'LIKE';
LOOP        : 'LOOP';
NOT         : 'NOT';
OR          : 'OR';
PROCEDURE   : 'PROCEDURE';
REPEAT      : 'REPEAT';
REPLACE     : 'REPLACE';
RETURN      : 'RETURN';
RETURNS     : 'RETURNS';
SELECT      : 'SELECT';
SET         : 'SET';
TABLE       : 'TABLE';
TEMPORARY   : 'TEMPORARY';
THEN        : 'THEN';
TRIGGER     : 'TRIGGER';
UNION       : 'UNION';
UNTIL       : 'UNTIL';
UPDATE      : 'UPDATE';
VALUES      : 'VALUES';
WHEN        : 'WHEN';
WHERE       : 'WHERE';
WHILE       : 'WHILE';
WITH        : 'WITH';

DELIMITER_COMMAND : 'DELIMITER' [ \t]+ ~[\r\n]*;
ALT_DELIMITER     : '$$' | '//';

SEMI        : ';';
COMMA       : ',';
DOT         : '.';
COLON       : ':';
EQ          : '=';
LPAREN      : '(';
RPAREN      : ')';

NUMBER      : [0-9]+ ('.' [0-9]*)? ('E' [+-]? [0-9]+)? | '.' [0-9]+ ('E' [+-]? [0-9]+)? | '0X' [0-9A-F]+;
STRING      : [NB]? '\'' ('\\' . | '\'\'' | ~['\\])* '\''
            | '"' ('\\' . | '""' | ~["\\])* '"'
            ;
BACKTICK_ID : '`' (~'`' | '``')* '`';
// '$' may be part of a name, but "$$" is the alternative delimiter (as in "END$$")
ID          : [A-Z_@\p{L}] ([A-Z0-9_@\p{L}\p{N}] | '$' {_input.LA(1) != '$'}?)*;

LINE_COMMENT  : ('-- ' ~[\r\n]* | '--' ('\r'? '\n' | EOF) | '#' ~[\r\n]*) -> channel(HIDDEN);
BLOCK_COMMENT : '/*' .*? ('*/' | EOF) -> channel(HIDDEN);
WS          : [ \t\r\n\f]+ -> channel(HIDDEN);

OP          : .;
