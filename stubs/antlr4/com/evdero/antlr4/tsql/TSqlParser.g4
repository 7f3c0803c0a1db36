/*
 * Stand-in T-SQL parser for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.tsql.TSqlAstListener). Written from the listener: it splits a script into
 * batches (GO) and statements (';' or the keyword that starts the next statement), parses
 * CREATE/ALTER PROCEDURE and FUNCTION (whose body runs to the end of the batch, as in SQL
 * Server), BEGIN...END, TRY/CATCH, IF/WHILE blocks, and the statements the listener reports.
 * Generated at build time by antlr4-maven-plugin.
 */
parser grammar TSqlParser;

options { tokenVocab = TSqlLexer; }

// Statements need no terminator, so where one ends is often ambiguous; SLL prediction settles
// that by taking the longest statement, without full-context lookahead over the whole batch.
tsql_file
@init { getInterpreter().setPredictionMode(org.antlr.v4.runtime.atn.PredictionMode.SLL); }
    : (sql_clause | SEMI | GO NUMBER?)* EOF
    ;

sql_clauses
    : (sql_clause | SEMI)*
    ;

sql_clause
    : create_or_alter_procedure
    | create_or_alter_function
    | create_or_alter_trigger
    | create_or_alter_view
    | create_table
    | select_statement
    | insert_statement
    | update_statement
    | delete_statement
    | merge_statement
    | try_catch_statement
    | transaction_statement
    | block_statement
    | if_statement
    | while_statement
    | declare_statement
    | set_statement
    | execute_statement
    | return_statement
    | grant_statement
    | alter_statement
    | other_statement
    ;

// ---------------------------------------------------------------- routines

create_or_alter_procedure
    : (CREATE (OR ALTER)? | ALTER) (PROC | PROCEDURE) func_proc_name_schema header_token* AS sql_clauses
    ;

create_or_alter_function
    : (CREATE (OR ALTER)? | ALTER) FUNCTION func_proc_name_schema paren_group? RETURNS return_token+
      function_option? AS? sql_clauses
    ;

create_or_alter_trigger
    : (CREATE (OR ALTER)? | ALTER) TRIGGER func_proc_name_schema ON header_token* AS sql_clauses
    ;

create_or_alter_view
    : (CREATE (OR ALTER)? | ALTER) VIEW func_proc_name_schema header_token* AS with_expression? query_body
    ;

header_token
    : paren_group
    | ~(AS | SEMI | GO | LPAREN | RPAREN)
    ;

return_token
    : paren_group
    | ~(AS | BEGIN | RETURN | WITH | SEMI | GO | LPAREN | RPAREN)
    ;

function_option
    : WITH function_option_item (COMMA function_option_item)*
    ;

function_option_item
    : (EXEC | EXECUTE) AS id_
    | id_ (id_ | ON)*
    ;

func_proc_name_schema
    : (id_ DOT)? (id_ DOT)? id_
    ;

// ---------------------------------------------------------------- control flow

block_statement
    : BEGIN sql_clauses END
    ;

try_catch_statement
    : BEGIN TRY sql_clauses END TRY BEGIN CATCH sql_clauses END CATCH
    ;

transaction_statement
    : BEGIN DISTRIBUTED? (TRAN | TRANSACTION) sql_token*
    | (COMMIT | ROLLBACK | SAVE) (TRAN | TRANSACTION | WORK)? sql_token*
    ;

if_statement
    : IF sql_token+ sql_clause_or_semi (ELSE sql_clause_or_semi)?
    ;

while_statement
    : WHILE sql_token+ sql_clause_or_semi
    ;

sql_clause_or_semi
    : sql_clause SEMI?
    | SEMI
    ;

// ---------------------------------------------------------------- statements

create_table
    : CREATE TABLE table_name sql_token*
    ;

select_statement
    : with_expression? query_body
    ;

query_body
    : query_term ((UNION ALL? | EXCEPT | INTERSECT) query_term)*
    ;

query_term
    : SELECT sql_token*
    | paren_group sql_token*
    ;

insert_statement
    : with_expression? INSERT (TOP paren_group PERCENT?)? INTO? ddl_object sql_token*
      (query_body | (EXEC | EXECUTE) sql_token*)?
    ;

update_statement
    : with_expression? UPDATE (TOP paren_group PERCENT?)? ddl_object sql_token* SET sql_token*
    ;

delete_statement
    : with_expression? DELETE (TOP paren_group PERCENT?)? FROM? delete_statement_from sql_token*
    ;

delete_statement_from
    : ddl_object
    ;

merge_statement
    : with_expression? MERGE (sql_token | UPDATE | INSERT | DELETE | SET)*
    ;

with_expression
    : WITH common_table_expression (COMMA common_table_expression)*
    ;

common_table_expression
    : id_ paren_group? AS paren_group
    ;

declare_statement
    : DECLARE sql_token*
    ;

set_statement
    : SET sql_token*
    ;

execute_statement
    : (EXEC | EXECUTE) sql_token*
    ;

return_statement
    : RETURN sql_token*
    ;

grant_statement
    : (GRANT | REVOKE | DENY) (sql_token | SELECT | INSERT | UPDATE | DELETE | EXEC | EXECUTE | ALTER | CREATE | DROP)*
    ;

alter_statement
    : ALTER ~(PROC | PROCEDURE | FUNCTION | TRIGGER | VIEW | SEMI | GO | LPAREN | RPAREN) (sql_token | DROP | SET)*
    ;

other_statement
    : ~(SEMI | GO | LPAREN | RPAREN | BEGIN | END | ELSE | IF | WHILE | UNION | EXCEPT | INTERSECT) sql_token*
    ;

ddl_object
    : full_table_name
    ;

table_name
    : full_table_name
    ;

full_table_name
    : (id_ DOT)? (id_ DOT)? (id_ DOT)? id_
    | id_ DOT DOT id_
    ;

id_
    : ID | BRACKET_ID | QUOTED_ID | TRY | CATCH | WORK | TRAN | DISTRIBUTED | PERCENT | AFTER
    ;

case_expr
    : CASE (sql_token | ELSE)* END
    ;

paren_group
    : LPAREN (paren_group | ~(LPAREN | RPAREN))* RPAREN
    ;

sql_token
    : paren_group
    | case_expr
    | ON (DELETE | UPDATE)
    | ~(SEMI | GO | LPAREN | RPAREN | SELECT | INSERT | UPDATE | DELETE | CREATE | ALTER | DROP | BEGIN | END
       | DECLARE | IF | ELSE | WHILE | RETURN | EXEC | EXECUTE | SET | MERGE | PRINT | USE | TRUNCATE | COMMIT
       | ROLLBACK | SAVE | GRANT | REVOKE | DENY | RAISERROR | UNION | EXCEPT | INTERSECT | CASE)
    ;
