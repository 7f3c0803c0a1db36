/*
 * Stand-in PostgreSQL parser for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.pgsql.PostgreSQLAstListener). Written from the listener: it splits a
 * script into ';'-terminated statements, parses CREATE FUNCTION / PROCEDURE (with a quoted or
 * dollar-quoted body, or a BEGIN ATOMIC ... END body) and the statements the listener reports
 * (SELECT, INSERT, UPDATE, DELETE, CREATE TABLE); any other statement is a run of tokens up to
 * ';'. Generated at build time by antlr4-maven-plugin.
 */
parser grammar PostgreSQLParser;

options { tokenVocab = PostgreSQLLexer; }

// Statements are separated by ';'.
root
@init { getInterpreter().setPredictionMode(org.antlr.v4.runtime.atn.PredictionMode.SLL); }
    : (stmt? SEMI)* stmt? EOF
    ;

stmt
    : createfunctionstmt
    | createstmt
    | selectstmt
    | insertstmt
    | updatestmt
    | deletestmt
    | otherstmt
    ;

createfunctionstmt
    : CREATE (OR REPLACE)? (FUNCTION | PROCEDURE) func_name paren_group
      (routine_body | function_token)*
    ;

routine_body
    : BEGIN ATOMIC (atomic_token* SEMI)* END
    ;

atomic_token
    : paren_group
    | case_expr
    | string_const
    | ~(SEMI | END | CASE | LPAREN | RPAREN | BeginDollarStringConstant)
    ;

function_token
    : paren_group
    | string_const
    | ~(SEMI | BEGIN | LPAREN | RPAREN | BeginDollarStringConstant)
    ;

createstmt
    : CREATE ((LOCAL | GLOBAL)? (TEMP | TEMPORARY) | UNLOGGED)? TABLE (IF NOT EXISTS)? qualified_name
      (PARTITION OF qualified_name)? stmt_token*
    ;

selectstmt
    : with_clause? (SELECT | VALUES | TABLE) stmt_token*
    | paren_group stmt_token*
    ;

insertstmt
    : with_clause? INSERT INTO insert_target stmt_token*
    ;

insert_target
    : qualified_name (AS colid)?
    ;

updatestmt
    : with_clause? UPDATE relation_expr_opt_alias SET stmt_token*
    ;

deletestmt
    : with_clause? DELETE FROM relation_expr_opt_alias stmt_token*
    ;

relation_expr_opt_alias
    : ONLY? qualified_name STAR? (AS? colid)?
    ;

otherstmt
    : ~(SEMI | LPAREN | RPAREN) stmt_token*
    ;

with_clause
    : WITH common_table_expr (COMMA common_table_expr)*
    ;

common_table_expr
    : colid paren_group? AS (NOT? colid)? paren_group
    ;

func_name      : colid (DOT colid)*;
qualified_name : colid (DOT colid)*;

colid
    : Identifier | QuotedIdentifier
    | ATOMIC | GLOBAL | LOCAL | PARTITION | REPLACE | TEMP | TEMPORARY | UNLOGGED | OF
    ;

string_const
    : StringConstant
    | BeginDollarStringConstant DollarText* EndDollarStringConstant
    ;

case_expr
    : CASE (paren_group | case_expr | string_const | ~(SEMI | END | CASE | LPAREN | RPAREN | BeginDollarStringConstant))* END
    ;

paren_group
    : LPAREN (paren_group | string_const | ~(LPAREN | RPAREN | BeginDollarStringConstant))* RPAREN
    ;

stmt_token
    : paren_group
    | string_const
    | ~(SEMI | LPAREN | RPAREN | BeginDollarStringConstant)
    ;
