/*
 * Provides a visitor over SQLite parse trees in which every visit method simply walks the node's
 * children. A subclass can override only the rules it cares about and let the rest fall through.
 * Each method hands its context to the inherited visitChildren, which visits the children left to
 * right. With the library's default aggregation, that call returns the result of the last child
 * visited, or null when the node has no children. Results of earlier subtrees are discarded unless
 * a subclass overrides aggregateResult or the relevant visit method. The class holds no state of
 * its own, so any state a traversal needs lives in the subclass.
 */
package com.evdero.antlr4.sqlite;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the value each visit returns; a visitor that only produces side effects can use Void and
 * return null. Any rule a subclass does not override keeps descending, so a missing override never
 * stops the traversal; it only drops that node's own handling.
 */
public class SQLiteParserBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements SQLiteParserVisitor<T> {
    /**
     * Calling visit on the root context dispatches here through the node's accept method, and the
     * default simply continues into its children.
     */
    @Override
    public T visitParse(SQLiteParser.ParseContext ctx) { return visitChildren(ctx); }

    /**
     * With the default aggregation, a list of several statements yields only the result of its
     * last child. A subclass that wants one value per statement must gather them itself, for
     * example in a field or by overriding this method.
     */
    @Override
    public T visitSql_stmt_list(SQLiteParser.Sql_stmt_listContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitSql_stmt(SQLiteParser.Sql_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAlter_table_stmt(SQLiteParser.Alter_table_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAnalyze_stmt(SQLiteParser.Analyze_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAttach_stmt(SQLiteParser.Attach_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitBegin_stmt(SQLiteParser.Begin_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCommit_stmt(SQLiteParser.Commit_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitRollback_stmt(SQLiteParser.Rollback_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitSavepoint_stmt(SQLiteParser.Savepoint_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitRelease_stmt(SQLiteParser.Release_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCreate_index_stmt(SQLiteParser.Create_index_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitIndexed_column(SQLiteParser.Indexed_columnContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCreate_table_stmt(SQLiteParser.Create_table_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_options(SQLiteParser.Table_optionsContext ctx) { return visitChildren(ctx); }

    /**
     * Even when T is a collection, the default aggregation keeps only the last child's result, so
     * lists from sibling children are not merged. To combine them, override aggregateResult so
     * that it joins the aggregate with the next result.
     */
    @Override
    public T visitColumn_def(SQLiteParser.Column_defContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitType_name(SQLiteParser.Type_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitColumn_constraint(SQLiteParser.Column_constraintContext ctx) { return visitChildren(ctx); }

    /**
     * If a node's last child is a token rather than a rule context, that token goes through the
     * inherited visitTerminal, which returns the default result, null. The unoverridden call then
     * yields null rather than any number, so an override should read ctx.getText() to produce a
     * value.
     */
    @Override
    public T visitSigned_number(SQLiteParser.Signed_numberContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_constraint(SQLiteParser.Table_constraintContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitForeign_key_clause(SQLiteParser.Foreign_key_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitConflict_clause(SQLiteParser.Conflict_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCreate_trigger_stmt(SQLiteParser.Create_trigger_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCreate_view_stmt(SQLiteParser.Create_view_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCreate_virtual_table_stmt(SQLiteParser.Create_virtual_table_stmtContext ctx) { return visitChildren(ctx); }

    /**
     * An override can call super.visitWith_clause(ctx) to keep the default descent while adding
     * its own work. Work placed before that call runs before the nested nodes are handled, and
     * work placed after it runs once they are done.
     */
    @Override
    public T visitWith_clause(SQLiteParser.With_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCommon_table_expression(SQLiteParser.Common_table_expressionContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCte_table_name(SQLiteParser.Cte_table_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitDelete_stmt(SQLiteParser.Delete_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitDetach_stmt(SQLiteParser.Detach_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitDrop_stmt(SQLiteParser.Drop_stmtContext ctx) { return visitChildren(ctx); }

    /**
     * Overriding this method affects only calls that reach visitExpr. Nodes dispatched to the
     * other Expr_ methods below do not pass through here unless a subclass routes them, so each
     * must be overridden separately.
     */
    @Override
    public T visitExpr(SQLiteParser.ExprContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_recursive(SQLiteParser.Expr_recursiveContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_or(SQLiteParser.Expr_orContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_and(SQLiteParser.Expr_andContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_not(SQLiteParser.Expr_notContext ctx) { return visitChildren(ctx); }

    /**
     * An override that evaluates an operator must visit the operand children itself. Returning
     * without calling visit or visitChildren on them stops the descent into that subtree.
     */
    @Override
    public T visitExpr_binary(SQLiteParser.Expr_binaryContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_comparison(SQLiteParser.Expr_comparisonContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_bitwise(SQLiteParser.Expr_bitwiseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_addition(SQLiteParser.Expr_additionContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_multiplication(SQLiteParser.Expr_multiplicationContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_string(SQLiteParser.Expr_stringContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_collate(SQLiteParser.Expr_collateContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_unary(SQLiteParser.Expr_unaryContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitExpr_base(SQLiteParser.Expr_baseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitRaise_function(SQLiteParser.Raise_functionContext ctx) { return visitChildren(ctx); }

    /**
     * Token children reach visitTerminal, which by default returns null. An override that wants
     * the literal's value as a T must therefore build it from ctx.getText() or the node's tokens.
     */
    @Override
    public T visitLiteral_value(SQLiteParser.Literal_valueContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitPercentile_clause(SQLiteParser.Percentile_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitValue_row(SQLiteParser.Value_rowContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitValues_clause(SQLiteParser.Values_clauseContext ctx) { return visitChildren(ctx); }

    /**
     * Children are visited from index 0 upward, so a subclass that accumulates results sees the
     * clauses of a statement in source order.
     */
    @Override
    public T visitInsert_stmt(SQLiteParser.Insert_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitReturning_clause(SQLiteParser.Returning_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitUpsert_clause(SQLiteParser.Upsert_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitPragma_stmt(SQLiteParser.Pragma_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitPragma_value(SQLiteParser.Pragma_valueContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitReindex_stmt(SQLiteParser.Reindex_stmtContext ctx) { return visitChildren(ctx); }

    /**
     * A select nested inside another node reaches this method again through the same recursion.
     * State kept in a subclass field must allow for that re-entry, for instance by saving it
     * before calling visitChildren and restoring it afterwards.
     */
    @Override
    public T visitSelect_stmt(SQLiteParser.Select_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitJoin_clause(SQLiteParser.Join_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitSelect_core(SQLiteParser.Select_coreContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_or_subquery(SQLiteParser.Table_or_subqueryContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitResult_column(SQLiteParser.Result_columnContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitJoin_operator(SQLiteParser.Join_operatorContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitJoin_constraint(SQLiteParser.Join_constraintContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCompound_operator(SQLiteParser.Compound_operatorContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitUpdate_stmt(SQLiteParser.Update_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitColumn_name_list(SQLiteParser.Column_name_listContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitQualified_table_name(SQLiteParser.Qualified_table_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitVacuum_stmt(SQLiteParser.Vacuum_stmtContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFilter_clause(SQLiteParser.Filter_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitWindow_defn(SQLiteParser.Window_defnContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitOver_clause(SQLiteParser.Over_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFrame_spec(SQLiteParser.Frame_specContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFrame_clause(SQLiteParser.Frame_clauseContext ctx) { return visitChildren(ctx); }

    /**
     * An override that returns a value without calling visitChildren prunes the subtree: none of
     * the node's descendants are visited at all.
     */
    @Override
    public T visitOrder_clause(SQLiteParser.Order_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitLimit_clause(SQLiteParser.Limit_clauseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitOrdering_term(SQLiteParser.Ordering_termContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAsc_desc(SQLiteParser.Asc_descContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFrame_left(SQLiteParser.Frame_leftContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFrame_right(SQLiteParser.Frame_rightContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFrame_single(SQLiteParser.Frame_singleContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitError_message(SQLiteParser.Error_messageContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFilename(SQLiteParser.FilenameContext ctx) { return visitChildren(ctx); }

    /**
     * The same recursion applies at every depth. A subclass can compute a value here and hand it
     * upward only by returning it, because the enclosing node's default visit keeps just its last
     * child's result.
     */
    @Override
    public T visitModule_argument(SQLiteParser.Module_argumentContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitModule_argument_outer(SQLiteParser.Module_argument_outerContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitModule_argument_inner(SQLiteParser.Module_argument_innerContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFallback_excluding_conflicts(SQLiteParser.Fallback_excluding_conflictsContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitJoin_keyword(SQLiteParser.Join_keywordContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFallback(SQLiteParser.FallbackContext ctx) { return visitChildren(ctx); }

    /**
     * Each of the name rules below has its own method, so overriding this one does not change how
     * those other name contexts are visited.
     */
    @Override
    public T visitName(SQLiteParser.NameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitFunction_name(SQLiteParser.Function_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitSchema_name(SQLiteParser.Schema_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_name(SQLiteParser.Table_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_or_index_name(SQLiteParser.Table_or_index_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitColumn_name(SQLiteParser.Column_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitColumn_name_excluding_string(SQLiteParser.Column_name_excluding_stringContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitColumn_alias(SQLiteParser.Column_aliasContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitCollation_name(SQLiteParser.Collation_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitForeign_table(SQLiteParser.Foreign_tableContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitIndex_name(SQLiteParser.Index_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTrigger_name(SQLiteParser.Trigger_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitView_name(SQLiteParser.View_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitModule_name(SQLiteParser.Module_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitPragma_name(SQLiteParser.Pragma_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitSavepoint_name(SQLiteParser.Savepoint_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_alias(SQLiteParser.Table_aliasContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_alias_excluding_joins(SQLiteParser.Table_alias_excluding_joinsContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitWindow_name(SQLiteParser.Window_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAlias(SQLiteParser.AliasContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitBase_window_name(SQLiteParser.Base_window_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitTable_function_name(SQLiteParser.Table_function_nameContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAny_name_excluding_raise(SQLiteParser.Any_name_excluding_raiseContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAny_name_excluding_joins(SQLiteParser.Any_name_excluding_joinsContext ctx) { return visitChildren(ctx); }

    @Override
    public T visitAny_name_excluding_string(SQLiteParser.Any_name_excluding_stringContext ctx) { return visitChildren(ctx); }

    /**
     * None of these methods catch exceptions, so anything thrown by an override anywhere in the
     * tree propagates straight out of visit. After such a failure, subclass state is left as it
     * was at the point of the throw.
     */
    @Override
    public T visitAny_name(SQLiteParser.Any_nameContext ctx) { return visitChildren(ctx); }
}
