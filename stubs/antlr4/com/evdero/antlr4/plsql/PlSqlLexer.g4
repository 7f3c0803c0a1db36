/*
 * Stand-in PL/SQL lexer for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.plsql.PlSqlAstParserUtil). Written from the callers: it only knows the
 * keywords the block structure needs (routines, packages, triggers, blocks, the statements the
 * listener reports); every other word is an ID. Generated at build time by antlr4-maven-plugin.
 */
lexer grammar PlSqlLexer;

options {
    superClass = PlSqlLexerBase;
    caseInsensitive = true;
}

ACCESSIBLE      : 'ACCESSIBLE';
AFTER           : 'AFTER';
ALTER           : 'ALTER';
AS              : 'AS';
AUTHID          : 'AUTHID';
BEFORE          : 'BEFORE';
BEGIN           : 'BEGIN';
BODY            : 'BODY';
CASE            : 'CASE';
COLUMN          : 'COLUMN';
COMMENT         : 'COMMENT';
CREATE          : 'CREATE';
DECLARE         : 'DECLARE';
DEFAULT         : 'DEFAULT';
DELETE          : 'DELETE';
DETERMINISTIC   : 'DETERMINISTIC';
DISABLE         : 'DISABLE';
DROP            : 'DROP';
EACH            : 'EACH';
EDITIONABLE     : 'EDITIONABLE';
EDITIONING      : 'EDITIONING';
ELSE            : 'ELSE';
ELSIF           : 'ELSIF';
ENABLE          : 'ENABLE';
END             : 'END';
EXCEPTION       : 'EXCEPTION';
EXCEPTIONS      : 'EXCEPTIONS';
EXTERNAL        : 'EXTERNAL';
FOR             : 'FOR';
FORCE           : 'FORCE';
FROM            : 'FROM';
FUNCTION        : 'FUNCTION';
IF              : 'IF';
IN              : 'IN';
INOUT           : 'INOUT';
INSERT          : 'INSERT';
INSTEAD         : 'INSTEAD';
INTO            : 'INTO';
IS              : 'IS';
LANGUAGE        : 'LANGUAGE';
LOOP            : 'LOOP';
NO              : 'NO';
NOCOPY          : 'NOCOPY';
NONEDITIONABLE  : 'NONEDITIONABLE';
OF              : 'OF';
ON              : 'ON';
OR              : 'OR';
OUT             : 'OUT';
PACKAGE         : 'PACKAGE';
PARALLEL_ENABLE : 'PARALLEL_ENABLE';
PIPELINED       : 'PIPELINED';
PROCEDURE       : 'PROCEDURE';
REFERENCING     : 'REFERENCING';
REPLACE         : 'REPLACE';
RESULT_CACHE    : 'RESULT_CACHE';
RETURN          : 'RETURN';
ROW             : 'ROW';
SELECT          : 'SELECT';
SET             : 'SET';
TABLE           : 'TABLE';
THEN            : 'THEN';
TRIGGER         : 'TRIGGER';
UPDATE          : 'UPDATE';
VALUES          : 'VALUES';
VIEW            : 'VIEW';
WHEN            : 'WHEN';
WHERE           : 'WHERE';
WHILE           : 'WHILE';
WITH            : 'WITH';

ASSIGN          : ':=';
LABEL_OPEN      : '<<';
LABEL_CLOSE     : '>>';
SEMI            : ';';
COMMA           : ',';
DOT             : '.';
LPAREN          : '(';
RPAREN          : ')';

// SQL*Plus block terminator: a '/' as the first character of a line
SLASH_LINE      : '/' {this.IsNewlineAtPos(-2)}?;

NUMBER          : [0-9]+ ('.' [0-9]+)? ('E' [+-]? [0-9]+)? | '.' [0-9]+ ('E' [+-]? [0-9]+)?;
STRING          : 'N'? '\'' (~'\'' | '\'\'')* '\''
                | 'N'? 'Q\'' ( '[' .*? ']' | '{' .*? '}' | '(' .*? ')' | '<' .*? '>'
                             | '!' .*? '!' | '#' .*? '#' | '|' .*? '|' | '~' .*? '~' ) '\''
                ;
QUOTED_ID       : '"' (~'"' | '""')* '"';
ID              : [A-Z_\p{L}] [A-Z0-9_$#\p{L}\p{N}]*;

SINGLE_LINE_COMMENT : '--' ~[\r\n]* -> channel(HIDDEN);
MULTI_LINE_COMMENT  : '/*' .*? '*/' -> channel(HIDDEN);
WS              : [ \t\r\n\f]+ -> channel(HIDDEN);

OP              : .;
