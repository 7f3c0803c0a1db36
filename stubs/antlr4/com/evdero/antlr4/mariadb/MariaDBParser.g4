/*
 * Stand-in MariaDB parser for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.mariadb.MariaDBListener). Written from the listener: it splits a script into
 * statements, parses CREATE FUNCTION / PROCEDURE / TRIGGER with their compound BEGIN...END
 * bodies (IF, CASE, LOOP, WHILE, REPEAT, handlers, nested blocks) and the statements the
 * listener reports (the SELECT forms, INSERT, UPDATE, DELETE, the CREATE TABLE forms); any other
 * statement is a run of tokens up to the delimiter. Generated at build time by
 * antlr4-maven-plugin.
 */
parser grammar MariaDBParser;

options { tokenVocab = MariaDBLexer; }

// Statements are separated by ';' (or the alternative delimiter '$$' / '//').
root
@init { getInterpreter().setPredictionMode(org.antlr.v4.runtime.atn.PredictionMode.SLL); }
    : (sqlStatement? (SEMI | ALT_DELIMITER) | DELIMITER_COMMAND)* sqlStatement? EOF
    ;

sqlStatement
    : createFunction
    | createProcedure
    | createTrigger
    | compoundStatement
    | createTable
    | selectStatement
    | insertStatement
    | updateStatement
    | deleteStatement
    | otherStatement
    ;

// ---------------------------------------------------------------- routines

createFunction
    : CREATE (OR REPLACE)? ownerStatement? AGGREGATE? FUNCTION (IF NOT EXISTS)? fullId paren_group
      RETURNS routineHeaderToken+ routineBody
    ;

createProcedure
    : CREATE (OR REPLACE)? ownerStatement? PROCEDURE (IF NOT EXISTS)? fullId paren_group
      routineHeaderToken* routineBody
    ;

createTrigger
    : CREATE (OR REPLACE)? ownerStatement? TRIGGER (IF NOT EXISTS)? fullId routineHeaderToken* routineBody
    ;

ownerStatement
    : DEFINER EQ ~(FUNCTION | PROCEDURE | TRIGGER | AGGREGATE | SEMI)+
    ;

routineHeaderToken
    : paren_group
    | ~(BEGIN | RETURN | SELECT | INSERT | UPDATE | DELETE | SET | CALL | IF | CASE | WHILE | LOOP | REPEAT
       | DECLARE | DO | SEMI | ALT_DELIMITER | LPAREN | RPAREN)
    ;

routineBody
    : blockStatement
    | loopStatement
    | simpleStatement
    ;

compoundStatement
    : BEGIN NOT ATOMIC procedureStatement* END
    ;

blockStatement
    : (uid COLON)? BEGIN (NOT ATOMIC)? procedureStatement* END uid?
    ;

procedureStatement
    : blockStatement SEMI
    | ifStatement
    | caseStatement
    | loopStatement SEMI
    | simpleStatement SEMI
    ;

ifStatement
    : IF condToken+ THEN procedureStatement*
      (ELSEIF condToken+ THEN procedureStatement*)*
      (ELSE procedureStatement*)?
      END IF SEMI
    ;

caseStatement
    : CASE condToken* (WHEN condToken+ THEN procedureStatement*)+ (ELSE procedureStatement*)? END CASE SEMI
    ;

loopStatement
    : (uid COLON)?
      ( WHILE condToken+ DO procedureStatement* END WHILE
      | LOOP procedureStatement* END LOOP
      | REPEAT procedureStatement* UNTIL condToken+ END REPEAT
      ) uid?
    ;

simpleStatement
    : condToken (condToken | WHEN | THEN | ELSE | DO)* blockStatement?
    ;

condToken
    : paren_group
    | caseExpression
    | (IF | REPEAT | REPLACE | INSERT) paren_group
    | ~(SEMI | ALT_DELIMITER | BEGIN | END | IF | THEN | ELSE | ELSEIF | WHEN | CASE | LOOP | DO | REPEAT | UNTIL
       | WHILE | LPAREN | RPAREN)
    ;

caseExpression
    : CASE (condToken | WHEN | THEN | ELSE)* END
    ;

// ---------------------------------------------------------------- statements

createTable
    : CREATE (OR REPLACE)? TEMPORARY? TABLE (IF NOT EXISTS)? tableName
      (LIKE tableName | LPAREN LIKE tableName RPAREN)                                 #copyCreateTable
    | CREATE (OR REPLACE)? TEMPORARY? TABLE (IF NOT EXISTS)? tableName paren_group?
      tableOptionToken* (IGNORE | REPLACE)? AS? (SELECT | WITH) statementToken*      #queryCreateTable
    | CREATE (OR REPLACE)? TEMPORARY? TABLE (IF NOT EXISTS)? tableName paren_group
      tableOptionToken*                                                               #columnCreateTable
    ;

tableOptionToken
    : paren_group
    | ~(SEMI | ALT_DELIMITER | SELECT | WITH | AS | IGNORE | REPLACE | LPAREN | RPAREN)
    ;

selectStatement
    : querySpecification unionStatement+                 #unionSelect
    | queryExpression unionParenthesis+                  #unionParenthesisSelect
    | querySpecification                                 #simpleSelect
    | queryExpression                                    #parenthesisSelect
    ;

querySpecification
    : withClause? SELECT queryToken*
    ;

queryExpression
    : paren_group queryToken*
    ;

unionStatement
    : (UNION | EXCEPT | INTERSECT) (ID | DISTINCT)? (querySpecification | queryExpression)
    ;

unionParenthesis
    : (UNION | EXCEPT | INTERSECT) (ID | DISTINCT)? queryExpression
    ;

withClause
    : WITH ID? commonTableExpression (COMMA commonTableExpression)*
    ;

commonTableExpression
    : uid paren_group? AS paren_group
    ;

queryToken
    : paren_group
    | ~(SEMI | ALT_DELIMITER | UNION | EXCEPT | INTERSECT | LPAREN | RPAREN)
    ;

insertStatement
    : (INSERT | REPLACE) (ID)? IGNORE? INTO? tableName statementToken*
    ;

updateStatement
    : singleUpdateStatement
    | multipleUpdateStatement
    ;

singleUpdateStatement
    : UPDATE ID? IGNORE? tableName (AS? uid)? SET statementToken*
    ;

multipleUpdateStatement
    : UPDATE ID? IGNORE? ~(SET | SEMI | ALT_DELIMITER)+ SET statementToken*
    ;

deleteStatement
    : singleDeleteStatement
    | multipleDeleteStatement
    ;

singleDeleteStatement
    : DELETE ID* IGNORE? ID* FROM tableName statementToken*
    ;

multipleDeleteStatement
    : DELETE ~(SEMI | ALT_DELIMITER)+
    ;

otherStatement
    : ~(SEMI | ALT_DELIMITER | DELIMITER_COMMAND | LPAREN | RPAREN | UNION | EXCEPT | INTERSECT) statementToken*
    ;

tableName
    : fullId
    ;

fullId
    : uid (DOT uid)?
    ;

uid
    : ID | BACKTICK_ID | ATOMIC | AGGREGATE | DEFINER | TEMPORARY
    ;

paren_group
    : LPAREN (paren_group | ~(LPAREN | RPAREN))* RPAREN
    ;

statementToken
    : paren_group
    | ~(SEMI | ALT_DELIMITER | LPAREN | RPAREN)
    ;
