/*
 * Stand-in SQLite parser for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.sqlite.SQLiteAstListener). Written from the listener: it splits a script
 * into ';'-terminated statements, parses CREATE TRIGGER with its BEGIN...END body, and the
 * statements the listener reports (SELECT, INSERT, UPDATE, DELETE, CREATE TABLE); any other
 * statement is a run of tokens up to ';'. Generated at build time by antlr4-maven-plugin.
 */
parser grammar SQLiteParser;

options { tokenVocab = SQLiteLexer; }

// Statements are separated by ';'.
parse
@init { getInterpreter().setPredictionMode(org.antlr.v4.runtime.atn.PredictionMode.SLL); }
    : (sql_stmt? SEMI)* sql_stmt? EOF
    ;

sql_stmt
    : create_trigger_stmt
    | create_table_stmt
    | select_stmt
    | insert_stmt
    | update_stmt
    | delete_stmt
    | other_stmt
    ;

create_trigger_stmt
    : CREATE (TEMP | TEMPORARY)? TRIGGER (IF NOT EXISTS)? (schema_name DOT)? trigger_name
      (BEFORE | AFTER | INSTEAD any_name)? trigger_header_token* ON table_name trigger_header_token*
      BEGIN ((update_stmt | insert_stmt | delete_stmt | select_stmt) SEMI)+ END
    ;

trigger_header_token
    : paren_group
    | case_expr
    | ~(BEGIN | ON | SEMI | LPAREN | RPAREN | CASE)
    ;

create_table_stmt
    : CREATE (TEMP | TEMPORARY)? TABLE (IF NOT EXISTS)? table_name stmt_token*
    ;

select_stmt
    : with_clause? (SELECT | VALUES) stmt_token*
    ;

insert_stmt
    : with_clause? (INSERT (OR any_name)? | REPLACE) INTO table_name (AS any_name)? stmt_token*
    ;

update_stmt
    : with_clause? UPDATE (OR any_name)? qualified_table_name SET stmt_token*
    ;

delete_stmt
    : with_clause? DELETE FROM qualified_table_name stmt_token*
    ;

other_stmt
    : ~(SEMI | LPAREN | RPAREN) stmt_token*
    ;

with_clause
    : WITH RECURSIVE? common_table_expression (COMMA common_table_expression)*
    ;

common_table_expression
    : any_name paren_group? AS (NOT? MATERIALIZED)? paren_group
    ;

qualified_table_name
    : (schema_name DOT)? any_name (AS? alias)? (INDEXED any_name any_name | NOT INDEXED)?
    ;

table_name   : (schema_name DOT)? any_name;
schema_name  : any_name;
trigger_name : any_name;
alias        : any_name;

any_name
    : ID | QUOTED_ID | STRING
    | AFTER | BEFORE | INSTEAD | MATERIALIZED | RECURSIVE | TEMP | TEMPORARY | IF | REPLACE | END
    ;

case_expr
    : CASE (stmt_token_no_end)* END
    ;

stmt_token_no_end
    : paren_group
    | case_expr
    | ~(SEMI | LPAREN | RPAREN | CASE | END)
    ;

paren_group
    : LPAREN (paren_group | ~(LPAREN | RPAREN))* RPAREN
    ;

stmt_token
    : paren_group
    | case_expr
    | ~(SEMI | LPAREN | RPAREN | CASE)
    ;
