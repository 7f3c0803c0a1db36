/*
 * Gives each MariaDBParser context type a visit hook whose body passes the node to visitChildren
 * from ANTLR's AbstractParseTreeVisitor. That call visits the node's children in index order
 * through their accept methods and folds each child result into a running value with
 * aggregateResult. Under the library defaults the fold starts from defaultResult(), which is null,
 * and keeps only the newest child result. A subclass overrides just the hooks it needs; the hooks
 * it leaves alone keep descending, so its overrides are reached at any depth below the node passed
 * to visit. The class declares no fields, so any state a walk needs lives in the subclass.
 */
package com.evdero.antlr4.mariadb;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the single result type shared by every hook. With T = Void the walk serves side effects
 * only and each hook returns null. A subclass that computes values usually also overrides
 * aggregateResult, because the default keeps only the newest child result: children yielding 4, 7
 * and then a token's null make the parent return null, not 11 and not 7.
 */
public class MariaDBParserBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements MariaDBParserVisitor<T> {
    /**
     * visit(tree) in the library calls tree.accept(this). Calling visitRoot(ctx) directly skips
     * that dispatch and goes straight into visitChildren(ctx). A null ctx reaches
     * ctx.getChildCount() inside visitChildren and throws NullPointerException, so callers must
     * pass the tree the parser actually returned.
     */
    @Override
    public T visitRoot(MariaDBParser.RootContext ctx) {
        // Forwarding here, instead of returning a value, is what keeps the walk going. If this
        // line returned defaultResult() directly, no hook for any node below a RootContext would
        // run, whatever the subclass overrides further down.
        return visitChildren(ctx);
    }

    /**
     * Before each child, starting with the first, visitChildren asks shouldVisitNextChild(node,
     * currentResult). A subclass can override that to return currentResult == null and so stop at
     * the first non-null result: for children yielding null, null, X, null, this hook returns X
     * and never visits the fourth child.
     */
    @Override
    public T visitSqlStatements(MariaDBParser.SqlStatementsContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Child results are combined pairwise as aggregateResult(previous, next). With a subclass that
     * sums Integers and starts from a defaultResult of 0, children yielding 2, 0 and 5 give
     * ((0+2)+0)+5 = 7 here, while the unchanged default aggregation gives 5.
     */
    @Override
    public T visitSqlStatement(MariaDBParser.SqlStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetStatementFor(MariaDBParser.SetStatementForContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEmptyStatement_(MariaDBParser.EmptyStatement_Context ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitDdlStatement and the seven other category hooks down to visitUtilityStatement each
     * forward with no extra logic. Overriding one of them therefore intercepts that category's
     * whole subtree. The override must still call visitChildren(ctx) or the super method, or the
     * hooks for deeper nodes in that subtree never run.
     */
    @Override
    public T visitDdlStatement(MariaDBParser.DdlStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * A counter can be built by overriding this hook to return 1 without descending, defaultResult
     * to return 0 and aggregateResult to add. The 0 start matters, because adding to a null start
     * would throw. With the other hooks delegating as here, three DmlStatementContext nodes below
     * a SqlStatementsContext make visitSqlStatements return 0+1+1+1 = 3.
     */
    @Override
    public T visitDmlStatement(MariaDBParser.DmlStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTransactionStatement(MariaDBParser.TransactionStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReplicationStatement(MariaDBParser.ReplicationStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Like every hook in this class, visitPreparedStatement and visitCompoundStatement read
     * nothing from ctx beyond passing it on. Their cost is that of visitChildren: one call per
     * child plus the work below each child, so a full walk from the root touches each node once
     * and is linear in the size of the tree.
     */
    @Override
    public T visitPreparedStatement(MariaDBParser.PreparedStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCompoundStatement(MariaDBParser.CompoundStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAdministrationStatement(MariaDBParser.AdministrationStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUtilityStatement(MariaDBParser.UtilityStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Each create hook from this one through visitCreateTrigger forwards on its own, and none of
     * them routes through a shared create method. Code that must react to every one of these kinds
     * has to override each hook, or override visitChildren itself, which changes all hooks in the
     * class at once.
     */
    @Override
    public T visitCreateDatabase(MariaDBParser.CreateDatabaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateEvent(MariaDBParser.CreateEventContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateIndex(MariaDBParser.CreateIndexContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateLogfileGroup(MariaDBParser.CreateLogfileGroupContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateProcedure(MariaDBParser.CreateProcedureContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateFunction(MariaDBParser.CreateFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateRole(MariaDBParser.CreateRoleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateServer(MariaDBParser.CreateServerContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Three separate hooks serve CopyCreateTableContext, QueryCreateTableContext and
     * ColumnCreateTableContext. A subclass that overrides only visitColumnCreateTable sees nothing
     * special for the other two: they fall through to visitChildren like any other node, and the
     * default aggregation leaves their results as they are.
     */
    @Override
    public T visitCopyCreateTable(MariaDBParser.CopyCreateTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitQueryCreateTable(MariaDBParser.QueryCreateTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitColumnCreateTable(MariaDBParser.ColumnCreateTableContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The Innodb and Ndb tablespace contexts get distinct hooks, so logic written for one does not
     * fire for the other. Put shared handling in a private helper that both overrides call, so
     * that neither override depends on the other being invoked.
     */
    @Override
    public T visitCreateTablespaceInnodb(MariaDBParser.CreateTablespaceInnodbContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateTablespaceNdb(MariaDBParser.CreateTablespaceNdbContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateTrigger(MariaDBParser.CreateTriggerContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Nodes below a WithClauseContext are reached by ordinary child traversal in index order. A
     * subclass that records names in visitCteName therefore sees them before it visits any node
     * that follows them among the same parent's children. Lookups made while handling earlier
     * siblings would find nothing yet.
     */
    @Override
    public T visitWithClause(MariaDBParser.WithClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCommonTableExpressions(MariaDBParser.CommonTableExpressionsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCteName(MariaDBParser.CteNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCteColumnName(MariaDBParser.CteColumnNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateView(MariaDBParser.CreateViewContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * An override of visitCreateSequence that wants visitSequenceSpec to fire for any
     * SequenceSpecContext beneath it must call visitChildren(ctx) or
     * super.visitCreateSequence(ctx). Returning a value computed from ctx alone cuts those nested
     * hooks out for that subtree.
     */
    @Override
    public T visitCreateSequence(MariaDBParser.CreateSequenceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSequenceSpec(MariaDBParser.SequenceSpecContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateDatabaseOption(MariaDBParser.CreateDatabaseOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCharSet(MariaDBParser.CharSetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCurrentUserExpression(MariaDBParser.CurrentUserExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOwnerStatement(MariaDBParser.OwnerStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitPreciseSchedule and visitIntervalSchedule are two distinct entry points. A subclass
     * handling schedules must override both, or it silently keeps the default null result for
     * whichever of the two it leaves alone.
     */
    @Override
    public T visitPreciseSchedule(MariaDBParser.PreciseScheduleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIntervalSchedule(MariaDBParser.IntervalScheduleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTimestampValue(MariaDBParser.TimestampValueContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The result of visitIntervalExpr under default aggregation is whatever its last child
     * produced. When the last child is a token, that result is the null returned by visitTerminal
     * even if an IntervalTypeContext child earlier in the list produced a value, so an override
     * that needs the unit must capture it itself.
     */
    @Override
    public T visitIntervalExpr(MariaDBParser.IntervalExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIntervalType(MariaDBParser.IntervalTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnableType(MariaDBParser.EnableTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexType(MariaDBParser.IndexTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexOption(MariaDBParser.IndexOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Procedure and function parameters arrive through different hooks with different context
     * types. A subclass that collects parameters in order should append in each override and then
     * call visitChildren. With the default aggregation, returning the collection from the parent
     * hook would otherwise lose it to the last child's result.
     */
    @Override
    public T visitProcedureParameter(MariaDBParser.ProcedureParameterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionParameter(MariaDBParser.FunctionParameterContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The five routine characteristic hooks, Comment, Language, Behavior, Data and Security, are
     * independent of one another. A subclass can watch any subset, and each unwatched kind is
     * still traversed, so its nested nodes keep reaching any deeper overrides.
     */
    @Override
    public T visitRoutineComment(MariaDBParser.RoutineCommentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoutineLanguage(MariaDBParser.RoutineLanguageContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoutineBehavior(MariaDBParser.RoutineBehaviorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoutineData(MariaDBParser.RoutineDataContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoutineSecurity(MariaDBParser.RoutineSecurityContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitServerOption(MariaDBParser.ServerOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Default aggregation discards list items. If the children of a CreateDefinitionsContext yield
     * X, a separator token's null, Y and a closing token's null, this hook returns null. Gathering
     * all items needs either a collecting field in the subclass or an aggregateResult that merges
     * lists.
     */
    @Override
    public T visitCreateDefinitions(MariaDBParser.CreateDefinitionsContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The column, constraint, index and period declaration hooks are four siblings with no common
     * method between them and visitChildren. Counting every declaration therefore takes four
     * overrides, each adding 1 and then returning visitChildren(ctx) so that nested nodes are
     * still visited.
     */
    @Override
    public T visitColumnDeclaration(MariaDBParser.ColumnDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstraintDeclaration(MariaDBParser.ConstraintDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexDeclaration(MariaDBParser.IndexDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPeriodDeclaration(MariaDBParser.PeriodDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitColumnDefinition(MariaDBParser.ColumnDefinitionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Fifteen column constraint hooks follow, from visitNullColumnConstraint through
     * visitCheckColumnConstraint. Each receives its own context type. A subclass that wants every
     * constraint of a column must override all fifteen, or override visitColumnDefinition and walk
     * ctx's children itself with getChildCount and getChild.
     */
    @Override
    public T visitNullColumnConstraint(MariaDBParser.NullColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * For this hook and the other constraint hooks, a node holding only tokens yields null by
     * default, because visitTerminal returns defaultResult(). To read the constraint's text, an
     * override can call ctx.getText(), which concatenates the text of the tokens below the node.
     */
    @Override
    public T visitDefaultColumnConstraint(MariaDBParser.DefaultColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitVisibilityColumnConstraint(MariaDBParser.VisibilityColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInvisibilityColumnConstraint(MariaDBParser.InvisibilityColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAutoIncrementColumnConstraint(MariaDBParser.AutoIncrementColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrimaryKeyColumnConstraint(MariaDBParser.PrimaryKeyColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUniqueKeyColumnConstraint(MariaDBParser.UniqueKeyColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCommentColumnConstraint(MariaDBParser.CommentColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFormatColumnConstraint(MariaDBParser.FormatColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStorageColumnConstraint(MariaDBParser.StorageColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReferenceColumnConstraint(MariaDBParser.ReferenceColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCollateColumnConstraint(MariaDBParser.CollateColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGeneratedColumnConstraint(MariaDBParser.GeneratedColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSerialDefaultColumnConstraint(MariaDBParser.SerialDefaultColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCheckColumnConstraint(MariaDBParser.CheckColumnConstraintContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Four table-level constraint hooks follow: primary key, unique key, foreign key and check.
     * They are distinct from the column-level hooks above, so a rule that must apply to both
     * levels needs overrides in both groups.
     */
    @Override
    public T visitPrimaryKeyTableConstraint(MariaDBParser.PrimaryKeyTableConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUniqueKeyTableConstraint(MariaDBParser.UniqueKeyTableConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitForeignKeyTableConstraint(MariaDBParser.ForeignKeyTableConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCheckTableConstraint(MariaDBParser.CheckTableConstraintContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The reference definition, action and control type hooks form independent entry points. An
     * override of visitReferenceDefinition that returns without calling visitChildren keeps
     * visitReferenceAction and visitReferenceControlType from running for any such nodes nested
     * beneath it.
     */
    @Override
    public T visitReferenceDefinition(MariaDBParser.ReferenceDefinitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReferenceAction(MariaDBParser.ReferenceActionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReferenceControlType(MariaDBParser.ReferenceControlTypeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Simple and special index declarations get separate hooks. The index hooks further down, such
     * as visitIndexType and visitIndexOption, are not called from these bodies directly, only
     * reached through the child walk when such nodes are descendants.
     */
    @Override
    public T visitSimpleIndexDeclaration(MariaDBParser.SimpleIndexDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSpecialIndexDeclaration(MariaDBParser.SpecialIndexDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPeriodDefinition(MariaDBParser.PeriodDefinitionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Thirty-six table option hooks follow, from visitTableOptionEngine through
     * visitTableOptionWithSystemVersioning. A subclass that builds a map of options and overrides
     * only some of them still walks the rest, but adds no entries for them. A missing override
     * therefore drops that option without any error.
     */
    @Override
    public T visitTableOptionEngine(MariaDBParser.TableOptionEngineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionEngineAttribute(MariaDBParser.TableOptionEngineAttributeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionAutoextendSize(MariaDBParser.TableOptionAutoextendSizeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionAutoIncrement(MariaDBParser.TableOptionAutoIncrementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionAverage(MariaDBParser.TableOptionAverageContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionCharset(MariaDBParser.TableOptionCharsetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionChecksum(MariaDBParser.TableOptionChecksumContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionCollate(MariaDBParser.TableOptionCollateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionComment(MariaDBParser.TableOptionCommentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionCompression(MariaDBParser.TableOptionCompressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionConnection(MariaDBParser.TableOptionConnectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionDataDirectory(MariaDBParser.TableOptionDataDirectoryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionDelay(MariaDBParser.TableOptionDelayContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitTableOptionEncryption and visitTableOptionEncrypted take different context types
     * despite the similar names. Overriding one leaves nodes of the other type on the default
     * path.
     */
    @Override
    public T visitTableOptionEncryption(MariaDBParser.TableOptionEncryptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionEncrypted(MariaDBParser.TableOptionEncryptedContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionPageCompressed(MariaDBParser.TableOptionPageCompressedContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionPageCompressionLevel(MariaDBParser.TableOptionPageCompressionLevelContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionEncryptionKeyId(MariaDBParser.TableOptionEncryptionKeyIdContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionIndexDirectory(MariaDBParser.TableOptionIndexDirectoryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionInsertMethod(MariaDBParser.TableOptionInsertMethodContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionKeyBlockSize(MariaDBParser.TableOptionKeyBlockSizeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionMaxRows(MariaDBParser.TableOptionMaxRowsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionMinRows(MariaDBParser.TableOptionMinRowsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionPackKeys(MariaDBParser.TableOptionPackKeysContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionPassword(MariaDBParser.TableOptionPasswordContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionRowFormat(MariaDBParser.TableOptionRowFormatContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionStartTransaction(MariaDBParser.TableOptionStartTransactionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionSecondaryEngineAttribute(MariaDBParser.TableOptionSecondaryEngineAttributeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionRecalculation(MariaDBParser.TableOptionRecalculationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionPersistent(MariaDBParser.TableOptionPersistentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionSamplePage(MariaDBParser.TableOptionSamplePageContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionTablespace(MariaDBParser.TableOptionTablespaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionTableType(MariaDBParser.TableOptionTableTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionTransactional(MariaDBParser.TableOptionTransactionalContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionUnion(MariaDBParser.TableOptionUnionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableOptionWithSystemVersioning(MariaDBParser.TableOptionWithSystemVersioningContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableType(MariaDBParser.TableTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTablespaceStorage(MariaDBParser.TablespaceStorageContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitPartitionDefinitions forwards like the rest. The four partition function hooks that
     * follow, Hash, Key, Range and List, and the two SubPartitionFunction hooks are separate. A
     * subclass that reports the partitioning method needs an override for each kind it must
     * recognise.
     */
    @Override
    public T visitPartitionDefinitions(MariaDBParser.PartitionDefinitionsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionFunctionHash(MariaDBParser.PartitionFunctionHashContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionFunctionKey(MariaDBParser.PartitionFunctionKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionFunctionRange(MariaDBParser.PartitionFunctionRangeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionFunctionList(MariaDBParser.PartitionFunctionListContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The three system version partition hooks each forward on their own. Results from a
     * PartitionSystemVersionDefinitionContext bubble up to an overridden
     * visitPartitionSystemVersionDefinitions only as the last child result, unless aggregateResult
     * is changed.
     */
    @Override
    public T visitPartitionSystemVersion(MariaDBParser.PartitionSystemVersionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionSystemVersionDefinitions(MariaDBParser.PartitionSystemVersionDefinitionsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionSystemVersionDefinition(MariaDBParser.PartitionSystemVersionDefinitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubPartitionFunctionHash(MariaDBParser.SubPartitionFunctionHashContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubPartitionFunctionKey(MariaDBParser.SubPartitionFunctionKeyContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The comparison, list atom, list vector and simple partition hooks are alternative entry
     * points. A subclass that counts partitions should add 1 in each of the four, because each
     * such node reaches exactly one of them.
     */
    @Override
    public T visitPartitionComparison(MariaDBParser.PartitionComparisonContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionListAtom(MariaDBParser.PartitionListAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionListVector(MariaDBParser.PartitionListVectorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionSimple(MariaDBParser.PartitionSimpleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionDefinerAtom(MariaDBParser.PartitionDefinerAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionDefinerVector(MariaDBParser.PartitionDefinerVectorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubpartitionDefinition(MariaDBParser.SubpartitionDefinitionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Eight partition option hooks follow, from Engine to NodeGroup. Like the table options they
     * are independent, so an override of visitPartitionOptionEngine has no effect on
     * visitTableOptionEngine, and the reverse also holds.
     */
    @Override
    public T visitPartitionOptionEngine(MariaDBParser.PartitionOptionEngineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionComment(MariaDBParser.PartitionOptionCommentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionDataDirectory(MariaDBParser.PartitionOptionDataDirectoryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionIndexDirectory(MariaDBParser.PartitionOptionIndexDirectoryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionMaxRows(MariaDBParser.PartitionOptionMaxRowsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionMinRows(MariaDBParser.PartitionOptionMinRowsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionTablespace(MariaDBParser.PartitionOptionTablespaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionOptionNodeGroup(MariaDBParser.PartitionOptionNodeGroupContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitAlterSimpleDatabase and visitAlterUpgradeName are separate alternatives. The later
     * alter hooks for events, functions, tables and the like each forward on their own too.
     */
    @Override
    public T visitAlterSimpleDatabase(MariaDBParser.AlterSimpleDatabaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterUpgradeName(MariaDBParser.AlterUpgradeNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterEvent(MariaDBParser.AlterEventContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterFunction(MariaDBParser.AlterFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterInstance(MariaDBParser.AlterInstanceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterLogfileGroup(MariaDBParser.AlterLogfileGroupContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterProcedure(MariaDBParser.AlterProcedureContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterServer(MariaDBParser.AlterServerContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterTable(MariaDBParser.AlterTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterTablespace(MariaDBParser.AlterTablespaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterView(MariaDBParser.AlterViewContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterSequence(MariaDBParser.AlterSequenceContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * When several AlterBy nodes are siblings, visitChildren calls their hooks in child index
     * order. A subclass appending to a list therefore gets them in that order: children at indexes
     * 3 and 5 are handled before one at index 7.
     */
    @Override
    public T visitAlterByTableOption(MariaDBParser.AlterByTableOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddColumn(MariaDBParser.AlterByAddColumnContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddColumns(MariaDBParser.AlterByAddColumnsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddIndex(MariaDBParser.AlterByAddIndexContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddPrimaryKey(MariaDBParser.AlterByAddPrimaryKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddUniqueKey(MariaDBParser.AlterByAddUniqueKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddSpecialIndex(MariaDBParser.AlterByAddSpecialIndexContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddForeignKey(MariaDBParser.AlterByAddForeignKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddCheckTableConstraint(MariaDBParser.AlterByAddCheckTableConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterBySetAlgorithm(MariaDBParser.AlterBySetAlgorithmContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByChangeDefault(MariaDBParser.AlterByChangeDefaultContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitAlterByChangeColumn, visitAlterByRenameColumn and visitAlterByModifyColumn take three
     * different context types. A subclass that tracks renamed or retyped columns has to override
     * each one it cares about.
     */
    @Override
    public T visitAlterByChangeColumn(MariaDBParser.AlterByChangeColumnContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByRenameColumn(MariaDBParser.AlterByRenameColumnContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByLock(MariaDBParser.AlterByLockContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByModifyColumn(MariaDBParser.AlterByModifyColumnContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDropColumn(MariaDBParser.AlterByDropColumnContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDropConstraintCheck(MariaDBParser.AlterByDropConstraintCheckContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitAlterByDropPrimaryKey and visitAlterByNotExistingPrimaryKey are distinct hooks, named
     * as they stand. Neither calls the other, so logic placed in one is never triggered by nodes
     * of the other type.
     */
    @Override
    public T visitAlterByDropPrimaryKey(MariaDBParser.AlterByDropPrimaryKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByNotExistingPrimaryKey(MariaDBParser.AlterByNotExistingPrimaryKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDropIndex(MariaDBParser.AlterByDropIndexContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByRenameIndex(MariaDBParser.AlterByRenameIndexContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAlterIndexVisibility(MariaDBParser.AlterByAlterIndexVisibilityContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAlterIndexIgnore(MariaDBParser.AlterByAlterIndexIgnoreContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDropForeignKey(MariaDBParser.AlterByDropForeignKeyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDisableKeys(MariaDBParser.AlterByDisableKeysContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByEnableKeys(MariaDBParser.AlterByEnableKeysContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByRename(MariaDBParser.AlterByRenameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByOrder(MariaDBParser.AlterByOrderContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByConvertCharset(MariaDBParser.AlterByConvertCharsetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDefaultCharset(MariaDBParser.AlterByDefaultCharsetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDiscardTablespace(MariaDBParser.AlterByDiscardTablespaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByImportTablespace(MariaDBParser.AlterByImportTablespaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByForce(MariaDBParser.AlterByForceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByValidate(MariaDBParser.AlterByValidateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddDefinitions(MariaDBParser.AlterByAddDefinitionsContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitAlterPartition is a hook of its own, separate from the AlterBy partition hooks that
     * follow, from visitAlterByAddPartition through visitAlterByUpgradePartitioning. An override
     * here returns without visiting children only if it omits the visitChildren call, and that
     * would also hide any of those nodes nested below.
     */
    @Override
    public T visitAlterPartition(MariaDBParser.AlterPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAddPartition(MariaDBParser.AlterByAddPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDropPartition(MariaDBParser.AlterByDropPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByDiscardPartition(MariaDBParser.AlterByDiscardPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByImportPartition(MariaDBParser.AlterByImportPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByTruncatePartition(MariaDBParser.AlterByTruncatePartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByCoalescePartition(MariaDBParser.AlterByCoalescePartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByReorganizePartition(MariaDBParser.AlterByReorganizePartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByExchangePartition(MariaDBParser.AlterByExchangePartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByAnalyzePartition(MariaDBParser.AlterByAnalyzePartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByCheckPartition(MariaDBParser.AlterByCheckPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByOptimizePartition(MariaDBParser.AlterByOptimizePartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByRebuildPartition(MariaDBParser.AlterByRebuildPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByRepairPartition(MariaDBParser.AlterByRepairPartitionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByRemovePartitioning(MariaDBParser.AlterByRemovePartitioningContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterByUpgradePartitioning(MariaDBParser.AlterByUpgradePartitioningContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The drop hooks from visitDropDatabase to visitDropSequence are independent. Overriding a
     * subset leaves the others walking their children and returning the default result.
     */
    @Override
    public T visitDropDatabase(MariaDBParser.DropDatabaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropEvent(MariaDBParser.DropEventContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropIndex(MariaDBParser.DropIndexContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropLogfileGroup(MariaDBParser.DropLogfileGroupContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropProcedure(MariaDBParser.DropProcedureContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropFunction(MariaDBParser.DropFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropServer(MariaDBParser.DropServerContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropTable(MariaDBParser.DropTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropTablespace(MariaDBParser.DropTablespaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropTrigger(MariaDBParser.DropTriggerContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropView(MariaDBParser.DropViewContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropRole(MariaDBParser.DropRoleContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitSetRole sits among the drop hooks in this class, but order of declaration has no effect
     * on dispatch. Which hook runs depends only on the runtime context type passed in.
     */
    @Override
    public T visitSetRole(MariaDBParser.SetRoleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropSequence(MariaDBParser.DropSequenceContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * For any RenameTableClauseContext nested below a RenameTableContext, the clause hook runs
     * only if visitRenameTable continues into the children. An override of visitRenameTable that
     * returns early never sees the clauses.
     */
    @Override
    public T visitRenameTable(MariaDBParser.RenameTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRenameTableClause(MariaDBParser.RenameTableClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTruncateTable(MariaDBParser.TruncateTableContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The statement-level DML hooks from visitCallStatement to visitReplaceStatement are separate.
     * A subclass classifying statements can return a marker value from each and read it back at
     * the parent. Under default aggregation the parent keeps the marker only if the statement node
     * is its last child.
     */
    @Override
    public T visitCallStatement(MariaDBParser.CallStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDeleteStatement(MariaDBParser.DeleteStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDoStatement(MariaDBParser.DoStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerStatement(MariaDBParser.HandlerStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInsertStatement(MariaDBParser.InsertStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLoadDataStatement(MariaDBParser.LoadDataStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLoadXmlStatement(MariaDBParser.LoadXmlStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReplaceStatement(MariaDBParser.ReplaceStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitSimpleSelect, visitParenthesisSelect, visitUnionSelect, visitUnionParenthesisSelect and
     * visitWithLateralStatement are five separate entry points. Code that must handle every select
     * form needs all five overrides. visitSelectStatement-style catch-alls do not exist here.
     */
    @Override
    public T visitSimpleSelect(MariaDBParser.SimpleSelectContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParenthesisSelect(MariaDBParser.ParenthesisSelectContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnionSelect(MariaDBParser.UnionSelectContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnionParenthesisSelect(MariaDBParser.UnionParenthesisSelectContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWithLateralStatement(MariaDBParser.WithLateralStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUpdateStatement(MariaDBParser.UpdateStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitValuesStatement(MariaDBParser.ValuesStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The insert value, updated element and assignment field hooks are reached only through the
     * child walk. When the parent statement hook is overridden, they still run for nodes below
     * that parent only if the override calls visitChildren(ctx).
     */
    @Override
    public T visitInsertStatementValue(MariaDBParser.InsertStatementValueContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUpdatedElement(MariaDBParser.UpdatedElementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssignmentField(MariaDBParser.AssignmentFieldContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLockClause(MariaDBParser.LockClauseContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Single and multiple delete statements arrive through different hooks. Handling both means
     * either two overrides or one shared private method called from each.
     */
    @Override
    public T visitSingleDeleteStatement(MariaDBParser.SingleDeleteStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMultipleDeleteStatement(MariaDBParser.MultipleDeleteStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Four handler hooks follow, for open, read index, read and close. Each forwards with no state
     * kept between calls. A subclass that must match an open with a later close has to keep that
     * pairing in its own fields.
     */
    @Override
    public T visitHandlerOpenStatement(MariaDBParser.HandlerOpenStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerReadIndexStatement(MariaDBParser.HandlerReadIndexStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerReadStatement(MariaDBParser.HandlerReadStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerCloseStatement(MariaDBParser.HandlerCloseStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Single and multiple update statements have separate hooks, matching the split for deletes.
     * An override of one does not change the other.
     */
    @Override
    public T visitSingleUpdateStatement(MariaDBParser.SingleUpdateStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMultipleUpdateStatement(MariaDBParser.MultipleUpdateStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOrderByClause(MariaDBParser.OrderByClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOrderByExpression(MariaDBParser.OrderByExpressionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitTableSources and the table source hooks after it forward by default. With default
     * aggregation, a parent with sources yielding A, a separator's null and B returns B, so
     * collecting table names needs a field or a merging aggregateResult.
     */
    @Override
    public T visitTableSources(MariaDBParser.TableSourcesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableSourceBase(MariaDBParser.TableSourceBaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableSourceNested(MariaDBParser.TableSourceNestedContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableJson(MariaDBParser.TableJsonContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitAtomTableItem and visitSubqueryTableItem are alternatives, and a subquery item descends
     * into the query hooks further down. A subclass that wants to skip subqueries can override
     * visitSubqueryTableItem to return defaultResult() without descending.
     */
    @Override
    public T visitAtomTableItem(MariaDBParser.AtomTableItemContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubqueryTableItem(MariaDBParser.SubqueryTableItemContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableSourcesItem(MariaDBParser.TableSourcesItemContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexHint(MariaDBParser.IndexHintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexHintType(MariaDBParser.IndexHintTypeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The four join hooks, inner, straight, outer and natural, are distinct. A join counter needs
     * all four overrides, each adding 1 and then continuing with visitChildren(ctx) so that nested
     * joins are counted too.
     */
    @Override
    public T visitInnerJoin(MariaDBParser.InnerJoinContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStraightJoin(MariaDBParser.StraightJoinContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOuterJoin(MariaDBParser.OuterJoinContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNaturalJoin(MariaDBParser.NaturalJoinContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Each query hook has a Nointo twin: visitQueryExpression and visitQueryExpressionNointo,
     * visitQuerySpecification and visitQuerySpecificationNointo. Logic written for one form does
     * not run for the other unless both are overridden.
     */
    @Override
    public T visitQueryExpression(MariaDBParser.QueryExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitQueryExpressionNointo(MariaDBParser.QueryExpressionNointoContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitQuerySpecification(MariaDBParser.QuerySpecificationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitQuerySpecificationNointo(MariaDBParser.QuerySpecificationNointoContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnionParenthesis(MariaDBParser.UnionParenthesisContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnionStatement(MariaDBParser.UnionStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLateralStatement(MariaDBParser.LateralStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The JSON table hooks, visitJsonTable, visitJsonColumnList, visitJsonColumn, visitJsonOnEmpty
     * and visitJsonOnError, forward in the same way. A column list yields at most the last
     * column's result by default.
     */
    @Override
    public T visitJsonTable(MariaDBParser.JsonTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonColumnList(MariaDBParser.JsonColumnListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonColumn(MariaDBParser.JsonColumnContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonOnEmpty(MariaDBParser.JsonOnEmptyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonOnError(MariaDBParser.JsonOnErrorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectSpec(MariaDBParser.SelectSpecContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectElements(MariaDBParser.SelectElementsContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Four select element hooks follow: star, column, function and expression. A subclass listing
     * output columns must override each, since a node of any one kind reaches only its own hook.
     */
    @Override
    public T visitSelectStarElement(MariaDBParser.SelectStarElementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectColumnElement(MariaDBParser.SelectColumnElementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectFunctionElement(MariaDBParser.SelectFunctionElementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectExpressionElement(MariaDBParser.SelectExpressionElementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The three select-into hooks for variables, dump file and text file are separate.
     * visitSelectFieldsInto and visitSelectLinesInto are reached only while walking below whatever
     * node holds them.
     */
    @Override
    public T visitSelectIntoVariables(MariaDBParser.SelectIntoVariablesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectIntoDumpFile(MariaDBParser.SelectIntoDumpFileContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectIntoTextFile(MariaDBParser.SelectIntoTextFileContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectFieldsInto(MariaDBParser.SelectFieldsIntoContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelectLinesInto(MariaDBParser.SelectLinesIntoContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The from, group by, having and window clause hooks forward independently. A subclass that
     * skips filtering clauses can return defaultResult() from visitHavingClause, which leaves
     * every node inside that clause unvisited.
     */
    @Override
    public T visitFromClause(MariaDBParser.FromClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGroupByClause(MariaDBParser.GroupByClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHavingClause(MariaDBParser.HavingClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWindowClause(MariaDBParser.WindowClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGroupByItem(MariaDBParser.GroupByItemContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitLimitClause and visitLimitClauseAtom return null by default when their children are
     * only tokens. An override that needs the numbers can read ctx.getText() on the atom and parse
     * it.
     */
    @Override
    public T visitLimitClause(MariaDBParser.LimitClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLimitClauseAtom(MariaDBParser.LimitClauseAtomContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The transaction hooks, start, begin, commit, rollback, savepoint, rollback statement and
     * release, each forward separately. A subclass that tracks nesting depth must update its
     * counter in each relevant override, in the order visitChildren reaches them.
     */
    @Override
    public T visitStartTransaction(MariaDBParser.StartTransactionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBeginWork(MariaDBParser.BeginWorkContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCommitWork(MariaDBParser.CommitWorkContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRollbackWork(MariaDBParser.RollbackWorkContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSavepointStatement(MariaDBParser.SavepointStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRollbackStatement(MariaDBParser.RollbackStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReleaseStatement(MariaDBParser.ReleaseStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The lock and unlock table hooks are independent of each other. Any pairing between them is
     * left to subclass state, since this class keeps none.
     */
    @Override
    public T visitLockTables(MariaDBParser.LockTablesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnlockTables(MariaDBParser.UnlockTablesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetAutocommitStatement(MariaDBParser.SetAutocommitStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetTransactionStatement(MariaDBParser.SetTransactionStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTransactionMode(MariaDBParser.TransactionModeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLockTableElement(MariaDBParser.LockTableElementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLockAction(MariaDBParser.LockActionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTransactionOption(MariaDBParser.TransactionOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTransactionLevel(MariaDBParser.TransactionLevelContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The replication statement hooks from visitChangeMaster to visitStopGroupReplication forward
     * on their own. None of them depends on the others having run first.
     */
    @Override
    public T visitChangeMaster(MariaDBParser.ChangeMasterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitChangeReplicationFilter(MariaDBParser.ChangeReplicationFilterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPurgeBinaryLogs(MariaDBParser.PurgeBinaryLogsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitResetMaster(MariaDBParser.ResetMasterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitResetSlave(MariaDBParser.ResetSlaveContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStartSlave(MariaDBParser.StartSlaveContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStopSlave(MariaDBParser.StopSlaveContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStartGroupReplication(MariaDBParser.StartGroupReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStopGroupReplication(MariaDBParser.StopGroupReplicationContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The five MasterXxxOption hooks and the three XxxMasterOption hooks after them use different
     * context types despite the mirrored names. An override of visitMasterStringOption does not
     * affect visitStringMasterOption.
     */
    @Override
    public T visitMasterStringOption(MariaDBParser.MasterStringOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMasterDecimalOption(MariaDBParser.MasterDecimalOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMasterBoolOption(MariaDBParser.MasterBoolOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMasterRealOption(MariaDBParser.MasterRealOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMasterUidListOption(MariaDBParser.MasterUidListOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStringMasterOption(MariaDBParser.StringMasterOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDecimalMasterOption(MariaDBParser.DecimalMasterOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBoolMasterOption(MariaDBParser.BoolMasterOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitChannelOption(MariaDBParser.ChannelOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Seven replication filter hooks follow, from visitDoDbReplication through
     * visitRewriteDbReplication. visitTablePair is reached only through the walk beneath whichever
     * of them contains such a node.
     */
    @Override
    public T visitDoDbReplication(MariaDBParser.DoDbReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIgnoreDbReplication(MariaDBParser.IgnoreDbReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDoTableReplication(MariaDBParser.DoTableReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIgnoreTableReplication(MariaDBParser.IgnoreTableReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWildDoTableReplication(MariaDBParser.WildDoTableReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWildIgnoreTableReplication(MariaDBParser.WildIgnoreTableReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRewriteDbReplication(MariaDBParser.RewriteDbReplicationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTablePair(MariaDBParser.TablePairContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitThreadType(MariaDBParser.ThreadTypeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The four until-option hooks, gtids, master log, relay log and SQL gaps, are alternatives. A
     * subclass reading the stop condition must override each one it supports, and for the others
     * it sees only the default result.
     */
    @Override
    public T visitGtidsUntilOption(MariaDBParser.GtidsUntilOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMasterLogUntilOption(MariaDBParser.MasterLogUntilOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRelayLogUntilOption(MariaDBParser.RelayLogUntilOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSqlGapsUntilOption(MariaDBParser.SqlGapsUntilOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The four connection option hooks for user, password, default auth and plugin dir are
     * separate. An override that records values should store them in subclass fields, because the
     * default aggregation hands the parent only the last child's result.
     */
    @Override
    public T visitUserConnectionOption(MariaDBParser.UserConnectionOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPasswordConnectionOption(MariaDBParser.PasswordConnectionOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDefaultAuthConnectionOption(MariaDBParser.DefaultAuthConnectionOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPluginDirConnectionOption(MariaDBParser.PluginDirConnectionOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGtuidSet(MariaDBParser.GtuidSetContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Six XA hooks follow, for start, end, prepare, commit, rollback and recover. None of them
     * keeps a transaction identifier; visitXid further down is reached only through the child
     * walk.
     */
    @Override
    public T visitXaStartTransaction(MariaDBParser.XaStartTransactionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXaEndTransaction(MariaDBParser.XaEndTransactionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXaPrepareStatement(MariaDBParser.XaPrepareStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXaCommitWork(MariaDBParser.XaCommitWorkContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXaRollbackWork(MariaDBParser.XaRollbackWorkContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXaRecoverWork(MariaDBParser.XaRecoverWorkContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The prepare, execute and deallocate hooks are independent. A subclass linking an execute to
     * its earlier prepare must keep a map keyed by the statement name in its own state.
     */
    @Override
    public T visitPrepareStatement(MariaDBParser.PrepareStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExecuteStatement(MariaDBParser.ExecuteStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDeallocatePrepare(MariaDBParser.DeallocatePrepareContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoutineBody(MariaDBParser.RoutineBodyContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Block, case, if and loop hooks can hold further statements whose hooks run during the same
     * visitChildren call. Nesting depth is therefore bounded by the Java stack, since each level
     * adds frames for accept, the hook and visitChildren.
     */
    @Override
    public T visitBlockStatement(MariaDBParser.BlockStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCaseStatement(MariaDBParser.CaseStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIfStatement(MariaDBParser.IfStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIterateStatement(MariaDBParser.IterateStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLeaveStatement(MariaDBParser.LeaveStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The loop, repeat, return and while hooks each forward on their own. A subclass that measures
     * loop depth should increment before calling visitChildren(ctx) and decrement afterward in a
     * finally block, so that an exception thrown below does not leave the counter off by one.
     */
    @Override
    public T visitLoopStatement(MariaDBParser.LoopStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRepeatStatement(MariaDBParser.RepeatStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReturnStatement(MariaDBParser.ReturnStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWhileStatement(MariaDBParser.WhileStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The close, fetch and open cursor hooks are separate. visitDeclareCursor, three hooks further
     * down, is reached independently, so matching a cursor's declaration with its uses is left to
     * the subclass.
     */
    @Override
    public T visitCloseCursor(MariaDBParser.CloseCursorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFetchCursor(MariaDBParser.FetchCursorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOpenCursor(MariaDBParser.OpenCursorContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The four declare hooks, for variable, condition, cursor and handler, forward by default. In
     * visitDeclareHandler the condition nodes below it reach the six handler condition hooks that
     * follow only through this child walk.
     */
    @Override
    public T visitDeclareVariable(MariaDBParser.DeclareVariableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDeclareCondition(MariaDBParser.DeclareConditionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDeclareCursor(MariaDBParser.DeclareCursorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDeclareHandler(MariaDBParser.DeclareHandlerContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Six handler condition hooks follow: code, state, name, warning, not found and exception.
     * They are alternatives, so an override that collects conditions needs all six, and the parent
     * receives only the last one's result by default.
     */
    @Override
    public T visitHandlerConditionCode(MariaDBParser.HandlerConditionCodeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerConditionState(MariaDBParser.HandlerConditionStateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerConditionName(MariaDBParser.HandlerConditionNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerConditionWarning(MariaDBParser.HandlerConditionWarningContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerConditionNotfound(MariaDBParser.HandlerConditionNotfoundContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHandlerConditionException(MariaDBParser.HandlerConditionExceptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitProcedureSqlStatement(MariaDBParser.ProcedureSqlStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCaseAlternative(MariaDBParser.CaseAlternativeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitElifAlternative(MariaDBParser.ElifAlternativeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The V56 and V80 variants of alter user and create user are four distinct hooks, named as
     * they stand. A subclass treating both variants alike has to override both members of each
     * pair.
     */
    @Override
    public T visitAlterUserMysqlV56(MariaDBParser.AlterUserMysqlV56Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlterUserMysqlV80(MariaDBParser.AlterUserMysqlV80Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateUserMysqlV56(MariaDBParser.CreateUserMysqlV56Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCreateUserMysqlV80(MariaDBParser.CreateUserMysqlV80Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDropUser(MariaDBParser.DropUserContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The grant, role option, grant proxy and rename user hooks forward separately.
     * visitRenameUserClause is reached only through the walk below a node that contains it.
     */
    @Override
    public T visitGrantStatement(MariaDBParser.GrantStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoleOption(MariaDBParser.RoleOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGrantProxy(MariaDBParser.GrantProxyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRenameUser(MariaDBParser.RenameUserContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The detail, short, role and proxy revoke hooks are four alternatives. Each must be
     * overridden on its own for any revoke form the subclass needs to see.
     */
    @Override
    public T visitDetailRevoke(MariaDBParser.DetailRevokeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShortRevoke(MariaDBParser.ShortRevokeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoleRevoke(MariaDBParser.RoleRevokeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRevokeProxy(MariaDBParser.RevokeProxyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetPasswordStatement(MariaDBParser.SetPasswordStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUserSpecification(MariaDBParser.UserSpecificationContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Four authentication option hooks follow: hash, string, module and simple. visitModule and
     * visitPasswordModuleOption below them are entered only through that walk.
     */
    @Override
    public T visitHashAuthOption(MariaDBParser.HashAuthOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStringAuthOption(MariaDBParser.StringAuthOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitModuleAuthOption(MariaDBParser.ModuleAuthOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleAuthOption(MariaDBParser.SimpleAuthOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitModule(MariaDBParser.ModuleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPasswordModuleOption(MariaDBParser.PasswordModuleOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The TLS, resource, password and lock user option hooks forward independently. A subclass
     * that builds a user description must merge their results itself, because default aggregation
     * keeps only the last.
     */
    @Override
    public T visitTlsOption(MariaDBParser.TlsOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUserResourceOption(MariaDBParser.UserResourceOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUserPasswordOption(MariaDBParser.UserPasswordOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUserLockOption(MariaDBParser.UserLockOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrivelegeClause(MariaDBParser.PrivelegeClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrivilege(MariaDBParser.PrivilegeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Six privilege level hooks follow, including visitDefiniteFullTablePrivLevel and
     * visitDefiniteFullTablePrivLevel2 as separate entries. A subclass mapping levels to scopes
     * needs an override for each of the six.
     */
    @Override
    public T visitCurrentSchemaPriviLevel(MariaDBParser.CurrentSchemaPriviLevelContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGlobalPrivLevel(MariaDBParser.GlobalPrivLevelContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDefiniteSchemaPrivLevel(MariaDBParser.DefiniteSchemaPrivLevelContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDefiniteFullTablePrivLevel(MariaDBParser.DefiniteFullTablePrivLevelContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDefiniteFullTablePrivLevel2(MariaDBParser.DefiniteFullTablePrivLevel2Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDefiniteTablePrivLevel(MariaDBParser.DefiniteTablePrivLevelContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRenameUserClause(MariaDBParser.RenameUserClauseContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Five table maintenance hooks follow, for analyze, check, checksum, optimize and repair.
     * visitCheckTableOption is reached only through the walk below them.
     */
    @Override
    public T visitAnalyzeTable(MariaDBParser.AnalyzeTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCheckTable(MariaDBParser.CheckTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitChecksumTable(MariaDBParser.ChecksumTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOptimizeTable(MariaDBParser.OptimizeTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRepairTable(MariaDBParser.RepairTableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCheckTableOption(MariaDBParser.CheckTableOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The UDF creation and the install and uninstall plugin hooks are independent, and their
     * results reach an enclosing hook only through aggregateResult.
     */
    @Override
    public T visitCreateUdfunction(MariaDBParser.CreateUdfunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInstallPlugin(MariaDBParser.InstallPluginContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUninstallPlugin(MariaDBParser.UninstallPluginContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Seven set hooks follow, from visitSetVariable to visitSetNewValueInsideTrigger. They are
     * alternatives with distinct context types, so an override of visitSetVariable does not see
     * password, names or autocommit forms.
     */
    @Override
    public T visitSetVariable(MariaDBParser.SetVariableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetCharset(MariaDBParser.SetCharsetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetNames(MariaDBParser.SetNamesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetPassword(MariaDBParser.SetPasswordContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetTransaction(MariaDBParser.SetTransactionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetAutocommit(MariaDBParser.SetAutocommitContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetNewValueInsideTrigger(MariaDBParser.SetNewValueInsideTriggerContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The show hooks from here to visitShowPackageStatus are separate entry points. A subclass
     * that rejects every show statement needs each of them overridden, or one override of
     * visitChildren that checks the runtime type of the node.
     */
    @Override
    public T visitShowMasterLogs(MariaDBParser.ShowMasterLogsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowBinLogEvents(MariaDBParser.ShowBinLogEventsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowRelayLogEvents(MariaDBParser.ShowRelayLogEventsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowObjectFilter(MariaDBParser.ShowObjectFilterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowColumns(MariaDBParser.ShowColumnsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowCreateDb(MariaDBParser.ShowCreateDbContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowCreateFullIdObject(MariaDBParser.ShowCreateFullIdObjectContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowCreatePackage(MariaDBParser.ShowCreatePackageContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowCreateUser(MariaDBParser.ShowCreateUserContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowEngine(MariaDBParser.ShowEngineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowInnoDBStatus(MariaDBParser.ShowInnoDBStatusContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowGlobalInfo(MariaDBParser.ShowGlobalInfoContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowErrors(MariaDBParser.ShowErrorsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowCountErrors(MariaDBParser.ShowCountErrorsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowSchemaFilter(MariaDBParser.ShowSchemaFilterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowRoutine(MariaDBParser.ShowRoutineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowGrants(MariaDBParser.ShowGrantsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowIndexes(MariaDBParser.ShowIndexesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowOpenTables(MariaDBParser.ShowOpenTablesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowProfile(MariaDBParser.ShowProfileContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowSlaveStatus(MariaDBParser.ShowSlaveStatusContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowUserstatPlugin(MariaDBParser.ShowUserstatPluginContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowExplain(MariaDBParser.ShowExplainContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowPackageStatus(MariaDBParser.ShowPackageStatusContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitExplainForConnection forwards like the show hooks. visitVariableClause and the show
     * helper hooks after it are entered only while walking below a node that contains them.
     */
    @Override
    public T visitExplainForConnection(MariaDBParser.ExplainForConnectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitVariableClause(MariaDBParser.VariableClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowCommonEntity(MariaDBParser.ShowCommonEntityContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowFilter(MariaDBParser.ShowFilterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowGlobalInfoClause(MariaDBParser.ShowGlobalInfoClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowSchemaEntity(MariaDBParser.ShowSchemaEntityContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShowProfileType(MariaDBParser.ShowProfileTypeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The binlog, cache index, flush, kill, load index, reset and shutdown hooks are independent.
     * None of them reads ctx, so a node with no children returns defaultResult() straight away.
     */
    @Override
    public T visitBinlogStatement(MariaDBParser.BinlogStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCacheIndexStatement(MariaDBParser.CacheIndexStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFlushStatement(MariaDBParser.FlushStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitKillStatement(MariaDBParser.KillStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLoadIndexIntoCache(MariaDBParser.LoadIndexIntoCacheContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitResetStatement(MariaDBParser.ResetStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitShutdownStatement(MariaDBParser.ShutdownStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableIndexes(MariaDBParser.TableIndexesContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The simple, channel and table flush option hooks are three alternatives.
     * visitFlushTableOption is a separate hook reached through the walk.
     */
    @Override
    public T visitSimpleFlushOption(MariaDBParser.SimpleFlushOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitChannelFlushOption(MariaDBParser.ChannelFlushOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableFlushOption(MariaDBParser.TableFlushOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFlushTableOption(MariaDBParser.FlushTableOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLoadedTableIndexes(MariaDBParser.LoadedTableIndexesContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The simple and full describe hooks are separate. visitFormatJsonStatement,
     * visitDescribeStatements and visitDescribeConnection are entered only through the child walk.
     */
    @Override
    public T visitSimpleDescribeStatement(MariaDBParser.SimpleDescribeStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFullDescribeStatement(MariaDBParser.FullDescribeStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFormatJsonStatement(MariaDBParser.FormatJsonStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHelpStatement(MariaDBParser.HelpStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUseStatement(MariaDBParser.UseStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The signal and resignal hooks forward independently. visitSignalConditionInformation runs
     * once for each matching child, in index order, so a subclass collecting items in a list keeps
     * their written order.
     */
    @Override
    public T visitSignalStatement(MariaDBParser.SignalStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitResignalStatement(MariaDBParser.ResignalStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSignalConditionInformation(MariaDBParser.SignalConditionInformationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDiagnosticsStatement(MariaDBParser.DiagnosticsStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDiagnosticsConditionInformationName(MariaDBParser.DiagnosticsConditionInformationNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDescribeStatements(MariaDBParser.DescribeStatementsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDescribeConnection(MariaDBParser.DescribeConnectionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The name hooks from visitFullId to visitUserName are reached wherever such nodes occur below
     * any statement. An override here therefore fires across all statement kinds, unless an
     * enclosing override stops the walk first.
     */
    @Override
    public T visitFullId(MariaDBParser.FullIdContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTableName(MariaDBParser.TableNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoleName(MariaDBParser.RoleNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFullColumnName(MariaDBParser.FullColumnNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexColumnName(MariaDBParser.IndexColumnNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleUserName(MariaDBParser.SimpleUserNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHostName(MariaDBParser.HostNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUserName(MariaDBParser.UserNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMysqlVariable(MariaDBParser.MysqlVariableContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCharsetName(MariaDBParser.CharsetNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCollationName(MariaDBParser.CollationNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEngineName(MariaDBParser.EngineNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEngineNameBase(MariaDBParser.EngineNameBaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEncryptedLiteral(MariaDBParser.EncryptedLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUuidSet(MariaDBParser.UuidSetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXid(MariaDBParser.XidContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitXuidStringId(MariaDBParser.XuidStringIdContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAuthPlugin(MariaDBParser.AuthPluginContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitUid, visitSimpleId and visitDottedId return null by default when their children are
     * tokens, because visitTerminal yields defaultResult(). ctx.getText() gives the joined token
     * text, without hidden-channel whitespace, for an override that needs the identifier.
     */
    @Override
    public T visitUid(MariaDBParser.UidContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleId(MariaDBParser.SimpleIdContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDottedId(MariaDBParser.DottedIdContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The literal hooks from visitDecimalLiteral to visitHexadecimalLiteral do not convert
     * anything. An override that needs a number must parse ctx.getText() itself and decide how to
     * handle values that overflow the target Java type.
     */
    @Override
    public T visitDecimalLiteral(MariaDBParser.DecimalLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFileSizeLiteral(MariaDBParser.FileSizeLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStringLiteral(MariaDBParser.StringLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBooleanLiteral(MariaDBParser.BooleanLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBooleanValue(MariaDBParser.BooleanValueContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHexadecimalLiteral(MariaDBParser.HexadecimalLiteralContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitNullNotnull and visitConstant forward like the literal hooks, so a constant yields only
     * what its last child returns. That is null when the last child is a token.
     */
    @Override
    public T visitNullNotnull(MariaDBParser.NullNotnullContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstant(MariaDBParser.ConstantContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Ten data type hooks follow, from visitStringDataType to visitUuidDataType. A subclass
     * normalising column types has to override each kind it supports, since they share no common
     * parent method here.
     */
    @Override
    public T visitStringDataType(MariaDBParser.StringDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNationalStringDataType(MariaDBParser.NationalStringDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNationalVaryingStringDataType(MariaDBParser.NationalVaryingStringDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDimensionDataType(MariaDBParser.DimensionDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleDataType(MariaDBParser.SimpleDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCollectionDataType(MariaDBParser.CollectionDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSpatialDataType(MariaDBParser.SpatialDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLongVarcharDataType(MariaDBParser.LongVarcharDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLongVarbinaryDataType(MariaDBParser.LongVarbinaryDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUuidDataType(MariaDBParser.UuidDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCollectionOptions(MariaDBParser.CollectionOptionsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCollectionOption(MariaDBParser.CollectionOptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConvertedDataType(MariaDBParser.ConvertedDataTypeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The three dimension hooks, one length, two lengths and two with optional second, are
     * alternatives. With default aggregation the enclosing data type hook receives only the last
     * child's result, not the dimension, unless the dimension node happens to be the last child.
     */
    @Override
    public T visitLengthOneDimension(MariaDBParser.LengthOneDimensionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLengthTwoDimension(MariaDBParser.LengthTwoDimensionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLengthTwoOptionalDimension(MariaDBParser.LengthTwoOptionalDimensionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The list hooks from visitUidList to visitUserVariables forward by default. For children
     * yielding A, a separator token's null and B, the hook returns B, so earlier items are lost
     * unless the subclass collects them.
     */
    @Override
    public T visitUidList(MariaDBParser.UidListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTables(MariaDBParser.TablesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIndexColumnNames(MariaDBParser.IndexColumnNamesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpressions(MariaDBParser.ExpressionsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpressionsWithDefaults(MariaDBParser.ExpressionsWithDefaultsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstants(MariaDBParser.ConstantsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleStrings(MariaDBParser.SimpleStringsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUserVariables(MariaDBParser.UserVariablesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDefaultValue(MariaDBParser.DefaultValueContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCurrentTimestamp(MariaDBParser.CurrentTimestampContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpressionOrDefault(MariaDBParser.ExpressionOrDefaultContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitIfExists, visitIfNotExists and visitOrReplace can be overridden to return a flag, but
     * an enclosing hook sees that flag only when the node is its last child, or when
     * aggregateResult is changed to keep non-null values.
     */
    @Override
    public T visitIfExists(MariaDBParser.IfExistsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIfNotExists(MariaDBParser.IfNotExistsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOrReplace(MariaDBParser.OrReplaceContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWaitNowaitClause(MariaDBParser.WaitNowaitClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLockOption(MariaDBParser.LockOptionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Nineteen function call hooks follow, from visitSpecificFunctionCall to
     * visitJsonValueFunctionCall. A subclass that tracks every function use must override each,
     * because they share no common method before visitChildren.
     */
    @Override
    public T visitSpecificFunctionCall(MariaDBParser.SpecificFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAggregateFunctionCall(MariaDBParser.AggregateFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNonAggregateFunctionCall(MariaDBParser.NonAggregateFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitScalarFunctionCall(MariaDBParser.ScalarFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUdfFunctionCall(MariaDBParser.UdfFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPasswordFunctionCall(MariaDBParser.PasswordFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleFunctionCall(MariaDBParser.SimpleFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDataTypeFunctionCall(MariaDBParser.DataTypeFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitValuesFunctionCall(MariaDBParser.ValuesFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCaseExpressionFunctionCall(MariaDBParser.CaseExpressionFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCaseFunctionCall(MariaDBParser.CaseFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCharFunctionCall(MariaDBParser.CharFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPositionFunctionCall(MariaDBParser.PositionFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubstrFunctionCall(MariaDBParser.SubstrFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTrimFunctionCall(MariaDBParser.TrimFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWeightFunctionCall(MariaDBParser.WeightFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExtractFunctionCall(MariaDBParser.ExtractFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGetFormatFunctionCall(MariaDBParser.GetFormatFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonValueFunctionCall(MariaDBParser.JsonValueFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitCaseFuncAlternative and the three level-weight hooks forward independently. The
     * alternatives are visited in child index order, so a subclass evaluating a case picks the
     * first matching alternative by stopping through shouldVisitNextChild.
     */
    @Override
    public T visitCaseFuncAlternative(MariaDBParser.CaseFuncAlternativeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLevelWeightList(MariaDBParser.LevelWeightListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLevelWeightRange(MariaDBParser.LevelWeightRangeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLevelInWeightListElement(MariaDBParser.LevelInWeightListElementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The aggregate and non-aggregate windowed function hooks are separate. The over, window spec,
     * frame and partition clause hooks after them are reached only through the walk below.
     */
    @Override
    public T visitAggregateWindowedFunction(MariaDBParser.AggregateWindowedFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNonAggregateWindowedFunction(MariaDBParser.NonAggregateWindowedFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOverClause(MariaDBParser.OverClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWindowSpec(MariaDBParser.WindowSpecContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWindowName(MariaDBParser.WindowNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFrameClause(MariaDBParser.FrameClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFrameUnits(MariaDBParser.FrameUnitsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFrameExtent(MariaDBParser.FrameExtentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFrameBetween(MariaDBParser.FrameBetweenContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFrameRange(MariaDBParser.FrameRangeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPartitionClause(MariaDBParser.PartitionClauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitScalarFunctionName(MariaDBParser.ScalarFunctionNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPasswordFunctionClause(MariaDBParser.PasswordFunctionClauseContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitFunctionArgs yields only the last argument's result by default. For arguments yielding
     * 1, a separator's null and 3, the hook returns 3, so evaluators must override aggregateResult
     * or collect the arguments themselves.
     */
    @Override
    public T visitFunctionArgs(MariaDBParser.FunctionArgsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionArg(MariaDBParser.FunctionArgContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Four expression hooks follow: is, not, logical and predicate. An evaluator typically
     * overrides all four and calls visit on selected children instead of visitChildren, so it
     * controls evaluation order and short-circuiting.
     */
    @Override
    public T visitIsExpression(MariaDBParser.IsExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNotExpression(MariaDBParser.NotExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLogicalExpression(MariaDBParser.LogicalExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPredicateExpression(MariaDBParser.PredicateExpressionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Ten predicate hooks follow, from sounds-like to regexp. They are alternatives with distinct
     * context types, so an evaluator needs an override for each predicate kind it can meet.
     */
    @Override
    public T visitSoundsLikePredicate(MariaDBParser.SoundsLikePredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpressionAtomPredicate(MariaDBParser.ExpressionAtomPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubqueryComparisonPredicate(MariaDBParser.SubqueryComparisonPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonMemberOfPredicate(MariaDBParser.JsonMemberOfPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBinaryComparisonPredicate(MariaDBParser.BinaryComparisonPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInPredicate(MariaDBParser.InPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBetweenPredicate(MariaDBParser.BetweenPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIsNullPredicate(MariaDBParser.IsNullPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLikePredicate(MariaDBParser.LikePredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRegexpPredicate(MariaDBParser.RegexpPredicateContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Sixteen expression atom hooks follow, from unary to bit. Each forwards without evaluating,
     * so an evaluator built on this class returns null for any atom kind it does not override.
     */
    @Override
    public T visitUnaryExpressionAtom(MariaDBParser.UnaryExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCollateExpressionAtom(MariaDBParser.CollateExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitVariableAssignExpressionAtom(MariaDBParser.VariableAssignExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMysqlVariableExpressionAtom(MariaDBParser.MysqlVariableExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Nested and row expression atoms recurse through visitChildren, which adds Java stack frames
     * for each level. Very deep nesting can therefore exhaust the stack with StackOverflowError
     * before the walk returns.
     */
    @Override
    public T visitNestedExpressionAtom(MariaDBParser.NestedExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNestedRowExpressionAtom(MariaDBParser.NestedRowExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMathExpressionAtom(MariaDBParser.MathExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExistsExpressionAtom(MariaDBParser.ExistsExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIntervalExpressionAtom(MariaDBParser.IntervalExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonExpressionAtom(MariaDBParser.JsonExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubqueryExpressionAtom(MariaDBParser.SubqueryExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstantExpressionAtom(MariaDBParser.ConstantExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionCallExpressionAtom(MariaDBParser.FunctionCallExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBinaryExpressionAtom(MariaDBParser.BinaryExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFullColumnNameExpressionAtom(MariaDBParser.FullColumnNameExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBitExpressionAtom(MariaDBParser.BitExpressionAtomContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The six operator hooks, unary, comparison, logical, bit, math and JSON, return null by
     * default for token-only nodes. An override can return ctx.getText() so that the enclosing
     * expression hook learns which operator was used.
     */
    @Override
    public T visitUnaryOperator(MariaDBParser.UnaryOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitComparisonOperator(MariaDBParser.ComparisonOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLogicalOperator(MariaDBParser.LogicalOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBitOperator(MariaDBParser.BitOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMathOperator(MariaDBParser.MathOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJsonOperator(MariaDBParser.JsonOperatorContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The seven Base hooks, from visitCharsetNameBase to visitFunctionNameBase, are reached like
     * any other node. A subclass normalising names can handle them here, and the enclosing name
     * hooks then receive those results only as their last child value.
     */
    @Override
    public T visitCharsetNameBase(MariaDBParser.CharsetNameBaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTransactionLevelBase(MariaDBParser.TransactionLevelBaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrivilegesBase(MariaDBParser.PrivilegesBaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIntervalTypeBase(MariaDBParser.IntervalTypeBaseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDataTypeBase(MariaDBParser.DataTypeBaseContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitKeywordsCanBeId is reached wherever such a node appears below a name hook. Returning
     * ctx.getText() here lets the enclosing hook treat the keyword as plain identifier text.
     */
    @Override
    public T visitKeywordsCanBeId(MariaDBParser.KeywordsCanBeIdContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionNameBase(MariaDBParser.FunctionNameBaseContext ctx) {
        return visitChildren(ctx);
    }
}
