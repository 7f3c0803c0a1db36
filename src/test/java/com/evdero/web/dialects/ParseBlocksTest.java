/*
 * Feeds small scripts to the parseBlocks method of the Oracle, PostgreSQL, SQLite, MariaDB and
 * T-SQL adapters and checks the top-level blocks they return. The outline helper turns each block
 * into a short string, so a whole result can be compared with one list. Further asserts look
 * inside single blocks for targets, exact body text, parameters and nested children. Other tests
 * cover body offsets after a surrogate pair, the limit on top-level blocks and the result for text
 * that does not parse.
 */
package com.evdero.web.dialects;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.dto.BlockKind;
import com.evdero.antlr4.dto.NamedBlock;
import com.evdero.antlr4.dto.PackageBlock;
import com.evdero.antlr4.dto.RoutineBlock;
import com.evdero.antlr4.dto.Sentence;
import com.evdero.antlr4.pgsql.PostgreSQLAstParserUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Outline blocks of each dialect through its adapter's parseBlocks.
 */
class ParseBlocksTest {

    /**
     * A Sentence renders as kind:stmtType, any other NamedBlock as kind:name, and any other block
     * as its kind alone, for example COMMENT. Because of the Sentence exclusion in the second
     * part, a statement never shows a name as well as its statement type.
     */
    private static List<String> outline(List<Block> blocks) {
        return blocks.stream()
                .map(b -> b.kind + (b instanceof Sentence s ? ":" + s.stmtType : "")
                        + (b instanceof NamedBlock n && !(b instanceof Sentence) ? ":" + n.name : ""))
                .toList();
    }

    @Test
    void oracleStatementsProcedureAndPackage() {
        // The leading comment is expected as its own COMMENT block, the semicolon inside 'a;b'
        // must not end the insert, and the procedure body is expected to stop at end; before the /
        // line.
        String script = """
                -- two statements
                select * from hr.employees where id = 1;
                insert into emp (id, name) values (1, 'a;b');
                create or replace procedure do_it(p_id in number) is
                  v number;
                begin
                  if p_id > 0 then
                    update emp set x = 1;
                  end if;
                exception
                  when others then null;
                end;
                /
                create or replace package pkg as
                  procedure p1(a number);
                end pkg;
                /
                create or replace package body pkg is
                  procedure p1(a number) is begin null; end p1;
                end pkg;
                /
                """;
        List<Block> blocks = new OracleAdapter().parseBlocks(script);
        assertEquals(List.of("COMMENT", "SENTENCE:SELECT", "SENTENCE:INSERT", "PROCEDURE:do_it",
                "PACKAGE_SPEC:pkg", "PACKAGE_BODY:pkg"), outline(blocks));
        // The target of the select keeps its schema prefix.
        assertEquals("hr.employees", ((Sentence) blocks.get(1)).target);
        // The body text leaves out the ending semicolon but keeps the one inside the string
        // literal.
        assertEquals("insert into emp (id, name) values (1, 'a;b')", blocks.get(2).bodyText);
        RoutineBlock procedure = (RoutineBlock) blocks.get(3);
        assertTrue(procedure.bodyText.endsWith("end;"));
        assertEquals("p_id", procedure.params.getFirst().name);
        // The if block is not counted as a child here, so the only child is the one noted.
        assertEquals(1, procedure.children.size()); // the exception section
        PackageBlock spec = (PackageBlock) blocks.get(4);
        // The routine declared in the package spec carries specDeclared, and the routine in the
        // package body carries bodyImplemented.
        RoutineBlock member = (RoutineBlock) spec.children.getFirst();
        assertTrue(member.specDeclared);
        assertTrue(((RoutineBlock) blocks.get(5).children.getFirst()).bodyImplemented);
    }

    @Test
    void postgresFunctionWithDollarQuoting() {
        // The $$ in the notice text must not close the $fn$ quote: the function body is expected
        // to run up to the closing $fn$ tag and to leave out the semicolon after it.
        String script = """
                create or replace function add_one(x integer) returns integer language plpgsql as $fn$
                begin
                  raise notice '$$ is not the end';
                  return x + 1;
                end;
                $fn$;
                select add_one(1);
                """;
        List<Block> blocks = new PgAdapter().parseBlocks(script);
        assertEquals(List.of("FUNCTION:add_one", "SENTENCE:SELECT"), outline(blocks));
        assertTrue(blocks.getFirst().bodyText.endsWith("$fn$"));
    }

    @Test
    void sqliteTrigger() {
        String script = """
                create table t1 (id integer primary key, name text);
                create trigger trg after update of name on t1 for each row
                begin
                  insert into log (msg) values (new.name);
                  delete from t1 where id = 0;
                end;
                insert into t1 (name) values ('a');
                """;
        List<Block> blocks = new SqliteAdapter().parseBlocks(script);
        // The statements of the trigger body belong to the trigger and are not listed on their own.
        assertEquals(List.of("SENTENCE:CREATE_TABLE", "SENTENCE:INSERT"), outline(blocks));
        // The target is taken from the final insert, which is the second block because the trigger
        // adds no block of its own.
        assertEquals("t1", ((Sentence) blocks.get(1)).target);
    }

    @Test
    void mariadbProcedureWithBeginEnd() {
        // The semicolons inside begin ... end must not split the procedure, its body is expected
        // to end with end and without the semicolon, and the union of two selects stays one
        // statement.
        String script = """
                create procedure p1(in p_id int)
                begin
                  declare n int default 0;
                  if p_id > 1 then
                    update t1 set name = 'x' where id = p_id;
                  end if;
                  select count(*) into n from t1;
                end;
                select * from t1 union select * from t2;
                """;
        List<Block> blocks = new MariaDBAdapter().parseBlocks(script);
        assertEquals(List.of("PROCEDURE:p1", "SENTENCE:SELECT"), outline(blocks));
        assertTrue(blocks.getFirst().bodyText.endsWith("end"));
        assertEquals("select * from t1 union select * from t2", blocks.get(1).bodyText);
    }

    @Test
    void tsqlProcedureWithBeginEnd() {
        // The statements after go have no semicolons, yet the delete and the select are expected
        // as two separate blocks after the procedure.
        String script = """
                create procedure dbo.p1 @id int
                as
                begin
                  set nocount on;
                  update dbo.t1 set name = 'x' where id = @id
                  select 1
                end
                go
                delete from dbo.t1 where id = 1
                select 2
                """;
        List<Block> blocks = new MsSQLAdapter().parseBlocks(script);
        assertEquals(List.of("PROCEDURE:dbo.p1", "SENTENCE:DELETE", "SENTENCE:SELECT"), outline(blocks));
    }

    @Test
    void bodiesAfterACharacterOutsideTheBasicPlane() {
        // The emoji is one code point stored as two UTF-16 chars. An adapter that applied code
        // point offsets to char positions would cut the second body one char off.
        String script = "select '\uD83D\uDE00' from t1;\ninsert into t1 (name) values ('a');\n";
        for (var adapter : List.of(new OracleAdapter(), new PgAdapter(), new SqliteAdapter(), new MariaDBAdapter(), new MsSQLAdapter())) {
            // The adapter class name is the assertion message, so a failure names the dialect that
            // failed.
            assertEquals("insert into t1 (name) values ('a')", adapter.parseBlocks(script).get(1).bodyText,
                    adapter.getClass().getSimpleName());
        }
    }

    @Test
    void topLevelLimitThrowsPastTheLimit() {
        // With three statements, a limit of 3 passes and a limit of 2 throws
        // TopLevelLimitException, both in the parser util and through the PgAdapter overload that
        // takes a limit.
        String script = "select 1; select 2; select 3;";
        assertEquals(3, PostgreSQLAstParserUtil.parseScript(script, 3).size());
        assertThrows(TopLevelLimitException.class, () -> PostgreSQLAstParserUtil.parseScript(script, 2));
        assertThrows(TopLevelLimitException.class, () -> new PgAdapter().parseBlocks(script, 2));
        assertEquals(3, new PgAdapter().parseBlocks(script, 3).size());
    }

    @Test
    void unparsableScriptFallsBackToCommentSplitting() {
        // The middle line does not parse as SQL. The expected result holds only the two comments
        // as COMMENT blocks, and the first body has no trailing newline.
        String script = "/* notes */\n)) this is ( not sql\n-- end\n";
        List<Block> blocks = new OracleAdapter().parseBlocks(script);
        assertEquals(List.of(BlockKind.COMMENT, BlockKind.COMMENT), blocks.stream().map(b -> b.kind).toList());
        assertEquals("/* notes */", blocks.getFirst().bodyText);
    }
}
