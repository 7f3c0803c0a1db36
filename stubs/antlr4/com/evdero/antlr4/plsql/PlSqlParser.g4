/*
 * Stand-in PL/SQL parser for SQLife's outline / statement-at-caret parser
 * (com.evdero.antlr4.plsql.PlSqlAstListener). Written from the listener: it parses the block
 * structure of a script (packages, package bodies, procedures, functions, triggers, anonymous
 * blocks with nested bodies and exception sections) and the statements the listener reports;
 * any other statement is taken as a run of tokens up to ';'. Rule names, labels and accessors
 * are the ones the listener uses. Generated at build time by antlr4-maven-plugin.
 */
parser grammar PlSqlParser;

options { tokenVocab = PlSqlLexer; }

sql_script
@init { getInterpreter().setPredictionMode(org.antlr.v4.runtime.atn.PredictionMode.SLL); }
    : (unit_statement | SEMI | SLASH_LINE)* EOF
    ;

unit_statement
    : create_package
    | create_package_body
    | create_procedure_body
    | create_function_body
    | create_trigger
    | anonymous_block
    | create_table
    | create_view
    | alter_table
    | drop_table
    | comment_on_table
    | comment_on_column
    | select_statement
    | insert_statement
    | update_statement
    | delete_statement
    | other_statement
    ;

// ---------------------------------------------------------------- packages

create_package
    : CREATE (OR REPLACE)? editionable? PACKAGE (schema_object_name DOT)? package_name routine_option*
      (IS | AS) package_obj_spec* END package_name? SEMI
    ;

create_package_body
    : CREATE (OR REPLACE)? editionable? PACKAGE BODY (schema_object_name DOT)? package_name routine_option*
      (IS | AS) package_obj_body*
      (BEGIN seq_of_statements (EXCEPTION exception_handler+)?)?
      END package_name? SEMI
    ;

package_obj_spec
    : procedure_spec
    | function_spec
    | other_declaration
    ;

package_obj_body
    : procedure_body
    | function_body
    | procedure_spec
    | function_spec
    | other_declaration
    ;

procedure_spec
    : PROCEDURE identifier (LPAREN parameter (COMMA parameter)* RPAREN)? routine_option* SEMI
    ;

function_spec
    : FUNCTION identifier (LPAREN parameter (COMMA parameter)* RPAREN)? RETURN type_spec routine_option* SEMI
    ;

procedure_body
    : PROCEDURE identifier (LPAREN parameter (COMMA parameter)* RPAREN)? routine_option*
      (IS | AS) (declare_section? body | call_spec) SEMI
    ;

function_body
    : FUNCTION identifier (LPAREN parameter (COMMA parameter)* RPAREN)? RETURN type_spec routine_option*
      (IS | AS) (declare_section? body | call_spec) SEMI
    ;

// ---------------------------------------------------------------- standalone routines

create_procedure_body
    : CREATE (OR REPLACE)? editionable? PROCEDURE procedure_name
      (LPAREN parameter (COMMA parameter)* RPAREN)? routine_option*
      (IS | AS) (declare_section? body | call_spec) SEMI
    ;

create_function_body
    : CREATE (OR REPLACE)? editionable? FUNCTION function_name
      (LPAREN parameter (COMMA parameter)* RPAREN)? RETURN type_spec routine_option*
      (IS | AS) (declare_section? body | call_spec) SEMI
    ;

editionable
    : EDITIONABLE | NONEDITIONABLE
    ;

routine_option
    : AUTHID identifier
    | ACCESSIBLE identifier paren_group
    | DETERMINISTIC
    | PIPELINED
    | PARALLEL_ENABLE paren_group?
    | RESULT_CACHE (identifier paren_group)?
    ;

call_spec
    : (LANGUAGE | EXTERNAL) sql_token*
    ;

parameter
    : parameter_name (IN | OUT | INOUT | NOCOPY)* type_spec? default_value_part?
    ;

default_value_part
    : (ASSIGN | DEFAULT) value_token+
    ;

type_spec
    : type_token+
    ;

type_token
    : paren_group
    | ~(SEMI | COMMA | LPAREN | RPAREN | IS | AS | DEFAULT | ASSIGN | AUTHID | ACCESSIBLE | DETERMINISTIC
       | PIPELINED | PARALLEL_ENABLE | RESULT_CACHE | BEGIN | END | SLASH_LINE)
    ;

value_token
    : paren_group
    | ~(COMMA | LPAREN | RPAREN | SEMI | SLASH_LINE)
    ;

// ---------------------------------------------------------------- triggers

create_trigger
    : CREATE (OR REPLACE)? editionable? TRIGGER trigger_name
      (simple_dml_trigger | non_dml_trigger)
      (ENABLE | DISABLE)? trigger_when_clause? trigger_body SEMI
    ;

simple_dml_trigger
    : (BEFORE | AFTER | INSTEAD OF) dml_event_clause referencing_clause? for_each_row?
    ;

dml_event_clause
    : dml_event_element (OR dml_event_element)* ON tableview_name
    ;

dml_event_element
    : (DELETE | INSERT | UPDATE) (OF column_name (COMMA column_name)*)?
    ;

referencing_clause
    : REFERENCING (identifier AS? identifier)+
    ;

for_each_row
    : FOR EACH ROW
    ;

non_dml_trigger
    : (BEFORE | AFTER) identifier (OR identifier)* ON identifier (DOT identifier)?
    ;

trigger_when_clause
    : WHEN paren_group
    ;

trigger_body
    : (DECLARE declare_section?)? body
    ;

// ---------------------------------------------------------------- blocks

anonymous_block
    : (DECLARE declare_section?)? body SEMI
    ;

block
    : DECLARE declare_section? body SEMI
    ;

declare_section
    : declare_item+
    ;

declare_item
    : procedure_body
    | function_body
    | procedure_spec
    | function_spec
    | other_declaration
    ;

other_declaration
    : decl_token+ SEMI
    ;

decl_token
    : paren_group
    | case_expr
    | ~(SEMI | BEGIN | END | PROCEDURE | FUNCTION | LPAREN | RPAREN | CASE | SLASH_LINE)
    ;

body
    : BEGIN seq_of_statements (EXCEPTION exception_handler+)? END label_name?
    ;

exception_handler
    : WHEN cond_token+ THEN seq_of_statements
    ;

seq_of_statements
    : statement*
    ;

statement
    : label_declaration
    | block
    | body SEMI
    | if_statement
    | loop_statement
    | case_statement
    | simple_statement SEMI
    ;

label_declaration
    : LABEL_OPEN identifier LABEL_CLOSE
    ;

if_statement
    : IF cond_token+ THEN seq_of_statements
      (ELSIF cond_token+ THEN seq_of_statements)*
      (ELSE seq_of_statements)?
      END IF SEMI
    ;

loop_statement
    : ((WHILE | FOR) cond_token+)? LOOP seq_of_statements END LOOP label_name? SEMI
    ;

case_statement
    : CASE cond_token* (WHEN cond_token+ THEN seq_of_statements)+ (ELSE seq_of_statements)? END CASE label_name? SEMI
    ;

simple_statement
    : cond_token (cond_token | WHEN | THEN | ELSE)*
    ;

case_expr
    : CASE cond_token* (WHEN cond_token+ THEN cond_token+)+ (ELSE cond_token+)? END
    ;

cond_token
    : paren_group
    | case_expr
    | ~(SEMI | BEGIN | END | DECLARE | IF | LOOP | CASE | THEN | WHEN | ELSE | ELSIF | EXCEPTION
       | LPAREN | RPAREN | LABEL_OPEN | SLASH_LINE)
    ;

paren_group
    : LPAREN (paren_group | ~(LPAREN | RPAREN))* RPAREN
    ;

// ---------------------------------------------------------------- statements

create_table
    : CREATE (identifier identifier?)? TABLE table_name sql_token*
    ;

create_view
    : CREATE (OR REPLACE)? (NO? FORCE)? (EDITIONING | EDITIONABLE EDITIONING? | NONEDITIONABLE)?
      VIEW (id_expression DOT)? v=id_expression sql_token*
    ;

alter_table
    : ALTER TABLE tableview_name (exceptions_clause | sql_token)*
    ;

exceptions_clause
    : EXCEPTIONS INTO tableview_name
    ;

drop_table
    : DROP TABLE tableview_name (COMMA tableview_name)* sql_token*
    ;

comment_on_table
    : COMMENT ON TABLE tableview_name IS sql_token*
    ;

comment_on_column
    : COMMENT ON COLUMN column_name IS sql_token*
    ;

select_statement
    : select_only_statement
    ;

select_only_statement
    : (SELECT | WITH) sql_token*
    ;

insert_statement
    : INSERT (single_table_insert | multi_table_insert)
    ;

single_table_insert
    : insert_into_clause sql_token*
    ;

insert_into_clause
    : INTO general_table_ref paren_group?
    ;

multi_table_insert
    : ~(INTO | SEMI | SLASH_LINE | LPAREN | RPAREN) sql_token*
    ;

update_statement
    : UPDATE general_table_ref SET sql_token*
    ;

delete_statement
    : DELETE FROM? general_table_ref sql_token*
    ;

general_table_ref
    : dml_table_expression_clause table_alias?
    ;

dml_table_expression_clause
    : tableview_name
    | paren_group
    ;

table_alias
    : identifier
    ;

// Any other statement. It stops before CREATE / BEGIN / DECLARE too, so that a SQL*Plus command
// line without ';' (SET SERVEROUTPUT ON, PROMPT ...) does not swallow the block that follows.
other_statement
    : ~(SEMI | SLASH_LINE | BEGIN | DECLARE | LPAREN | RPAREN | LABEL_OPEN) other_token*
    ;

other_token
    : paren_group
    | ~(SEMI | SLASH_LINE | LPAREN | RPAREN | CREATE | BEGIN | DECLARE)
    ;

sql_token
    : paren_group
    | ~(SEMI | SLASH_LINE | LPAREN | RPAREN)
    ;

// ---------------------------------------------------------------- names

procedure_name      : identifier (DOT id_expression)?;
function_name       : identifier (DOT id_expression)?;
trigger_name        : identifier (DOT id_expression)?;
package_name        : identifier;
schema_object_name  : identifier;
parameter_name      : identifier;
label_name          : identifier;
table_name          : (schema_object_name DOT)? identifier;
tableview_name      : (id_expression DOT)? identifier;
column_name         : identifier (DOT id_expression)*;
id_expression       : identifier;

identifier
    : ID
    | QUOTED_ID
    | ACCESSIBLE | AFTER | AUTHID | BEFORE | BODY | DETERMINISTIC | DISABLE | EACH | EDITIONABLE
    | EDITIONING | ENABLE | EXCEPTIONS | EXTERNAL | FORCE | INOUT | INSTEAD | LANGUAGE | NO | NOCOPY
    | NONEDITIONABLE | PARALLEL_ENABLE | PIPELINED | REFERENCING | REPLACE | RESULT_CACHE | ROW
    ;
