/*
 * Walks a PL/SQL parse tree and turns it into one flat, ordered list of top-level blocks. These
 * are package specs and bodies with their routines as children, standalone procedures, functions
 * and triggers, anonymous blocks, and the SQL statements that sit outside all of these. Standalone
 * routines and triggers start a builder on routineStack when entered, paired with a depth counter
 * on bodyDepthStack. While that builder is open, the body listeners use the counter to attach
 * nested bodies and exception sections to it, and the matching exit pops both stacks. Every range
 * and excerpt is cut from the constructor's text by token index, so it must be the text the parser
 * read.
 */
package com.evdero.antlr4.plsql;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.dto.BlockKind;
import com.evdero.antlr4.dto.PackageBlock;
import com.evdero.antlr4.dto.Parameter;
import com.evdero.antlr4.dto.Range;
import com.evdero.antlr4.dto.RoutineBlock;
import com.evdero.antlr4.dto.Sentence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

public class PlSqlAstListener extends PlSqlParserBaseListener {

    /**
     * Source from which every body excerpt is cut by token index. When it is null, extractBodyText
     * returns null for every node, and that in turn stops nested and exceptions-clause blocks from
     * being recorded.
     */
    private final String originalInput;
    /**
     * Result list in completion order: packages, routines, triggers and statements are appended on
     * exit, while anonymous blocks are appended on entry.
     */
    private final List<Block> rootBlocks = new ArrayList<>();
    /**
     * Open routine builders, innermost on top. It is non-empty while the walk is anywhere inside a
     * routine or trigger, and that is what makes the statement listeners skip inner SQL.
     */
    private final Deque<RoutineBuilder> routineStack = new ArrayDeque<>();
    /**
     * One depth counter per entry in routineStack, always pushed as 0 together with its builder.
     * enterBody and exitBody replace the top value, so 1 means the routine's own body and 2 or
     * more means a nested body.
     */
    private final Deque<Integer> bodyDepthStack = new ArrayDeque<>();

    /**
     * Builders for nested bodies that are still open; exception sections met in such a body are
     * attached to the top one before exitBody builds it.
     */
    private final Deque<BlockBuilder> nestedBlockStack = new ArrayDeque<>();

    /**
     * A counter rather than a flag, so an anonymous block nested in another keeps statements
     * suppressed until the outermost one exits.
     */
    private int anonymousBlockDepth = 0;

    public PlSqlAstListener(String originalInput) {
        this.originalInput = originalInput;
    }

    /**
     * Returns a read-only view of the live list, so it should be read after the tree walk has
     * finished; blocks added afterwards would still show up in it.
     */
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(rootBlocks);
    }

    @Override
    public void enterCreate_package(PlSqlParser.Create_packageContext ctx) {
    }

    /**
     * Builds the package spec in one pass on exit. Each procedure or function spec becomes a child
     * RoutineBlock marked as declared but not implemented, read straight from the child contexts;
     * specs never touch routineStack.
     */
    @Override
    public void exitCreate_package(PlSqlParser.Create_packageContext ctx) {

        String pkgName = extractPackageName(ctx);
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);

        List<Block> children = new ArrayList<>();
        if (ctx.package_obj_spec() != null) {
            // Any other kind of spec entry is skipped, so the children hold only procedures and
            // functions, in source order.
            for (PlSqlParser.Package_obj_specContext specCtx : ctx.package_obj_spec()) {
                if (specCtx.procedure_spec() != null) {
                    RoutineBlock child = parseProcedureSpec(specCtx.procedure_spec());
                    if (child != null) children.add(child);
                } else if (specCtx.function_spec() != null) {
                    RoutineBlock child = parseFunctionSpec(specCtx.function_spec());
                    if (child != null) children.add(child);
                }
            }
        }

        PackageBlock packageBlock = new PackageBlock(
                BlockKind.PACKAGE_SPEC,
                pkgName,
                null,
                range,
                body,
                children,
                null
        );

        rootBlocks.add(packageBlock);
    }

    @Override
    public void enterCreate_package_body(PlSqlParser.Create_package_bodyContext ctx) {
    }

    /**
     * Builds the package body on exit from its procedure and function bodies, each parsed afresh
     * by parseProcedureBody or parseFunctionBody. Those parsers record no nested or exception
     * blocks, so the children here carry none.
     */
    @Override
    public void exitCreate_package_body(PlSqlParser.Create_package_bodyContext ctx) {
        String pkgBodyName = extractPackageBodyName(ctx);
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        List<Block> children = new ArrayList<>();
        if (ctx.package_obj_body() != null) {
            for (PlSqlParser.Package_obj_bodyContext objCtx : ctx.package_obj_body()) {
                if (objCtx.procedure_body() != null) {
                    RoutineBlock child = parseProcedureBody(objCtx.procedure_body());
                    if (child != null) {
                        children.add(child);
                    }
                } else if (objCtx.function_body() != null) {
                    RoutineBlock child = parseFunctionBody(objCtx.function_body());
                    if (child != null) {
                        children.add(child);
                    }
                }
            }
        }

        PackageBlock packageBodyBlock = new PackageBlock(
                BlockKind.PACKAGE_BODY,
                pkgBodyName,
                null,
                range,
                body,
                children,
                null
        );

        rootBlocks.add(packageBodyBlock);
    }

    /**
     * Only routines directly inside a package body are handled here; standalone procedures arrive
     * through enterCreate_procedure_body. Pushing a builder with depth 0 keeps the statement
     * listeners silent inside the routine and lets the body listeners count depth. Parameters are
     * left empty and the signature is just the lower-cased name.
     */
    @Override
    public void enterProcedure_body(PlSqlParser.Procedure_bodyContext ctx) {
        if (ctx.getParent() instanceof PlSqlParser.Package_obj_bodyContext) {
            String name = extractIdentifier(ctx.identifier());
            RoutineBuilder sb = new RoutineBuilder(
                    BlockKind.PROCEDURE,
                    name,
                    null,
                    List.of(),
                    null,
                    false,
                    true,
                    name.toLowerCase(),
                    computeRange(ctx),
                    extractBodyText(ctx)
            );
            routineStack.push(sb);
            bodyDepthStack.push(0);
        }
    }

    /**
     * Pops the pair pushed on entry without building it. The parent check mirrors the one on
     * entry, so a procedure body outside a package body neither pushes nor pops, and the stacks
     * stay balanced.
     */
    @Override
    public void exitProcedure_body(PlSqlParser.Procedure_bodyContext ctx) {
        if (ctx.getParent() instanceof PlSqlParser.Package_obj_bodyContext) {
            if (!routineStack.isEmpty()) {
                routineStack.pop();
            }
            if (!bodyDepthStack.isEmpty()) {
                bodyDepthStack.pop();
            }
        }
    }

    /**
     * Same flow as enterProcedure_body with FUNCTION as the kind; the return type is not read
     * here.
     */
    @Override
    public void enterFunction_body(PlSqlParser.Function_bodyContext ctx) {
        if (ctx.getParent() instanceof PlSqlParser.Package_obj_bodyContext) {
            String name = extractIdentifier(ctx.identifier());
            RoutineBuilder fb = new RoutineBuilder(
                    BlockKind.FUNCTION,
                    name,
                    null,
                    List.of(),
                    null,
                    false,
                    true,
                    name.toLowerCase(),
                    computeRange(ctx),
                    extractBodyText(ctx)
            );
            routineStack.push(fb);
            bodyDepthStack.push(0);
        }
    }

    @Override
    public void exitFunction_body(PlSqlParser.Function_bodyContext ctx) {
        if (ctx.getParent() instanceof PlSqlParser.Package_obj_bodyContext) {
            if (!routineStack.isEmpty()) {
                routineStack.pop();
            }
            if (!bodyDepthStack.isEmpty()) {
                bodyDepthStack.pop();
            }
        }
    }

    /**
     * Standalone CREATE PROCEDURE. The builder is filled from the header on entry, so nested
     * bodies and exception sections met during the walk can be attached to it before
     * exitCreate_procedure_body builds it.
     */
    @Override
    public void enterCreate_procedure_body(PlSqlParser.Create_procedure_bodyContext ctx) {
        String name = extractIdentifier(ctx.procedure_name());
        List<Parameter> params = extractParametersFromCreateProcedure(ctx);
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        // A null return type leaves the signature without a _ret_ part.
        String canonicalSignature = computeCanonicalSignature(name, params, null);

        RoutineBuilder sb = new RoutineBuilder(
                BlockKind.PROCEDURE,
                name,
                null,
                params,
                null,
                false,
                true,
                canonicalSignature,
                range,
                body
        );
        routineStack.push(sb);
        bodyDepthStack.push(0);
    }

    /**
     * Builds the routine with whatever children the body listeners added and appends it to the
     * root list, then drops the depth counter paired with it.
     */
    @Override
    public void exitCreate_procedure_body(PlSqlParser.Create_procedure_bodyContext ctx) {
        if (!routineStack.isEmpty()) {
            RoutineBuilder sb = routineStack.pop();
            RoutineBlock block = sb.build();
            rootBlocks.add(block);
        }
        if (!bodyDepthStack.isEmpty()) {
            bodyDepthStack.pop();
        }
    }

    /**
     * Same flow as a standalone procedure, plus the return type, which is also folded into the
     * canonical signature.
     */
    @Override
    public void enterCreate_function_body(PlSqlParser.Create_function_bodyContext ctx) {
        String name = extractIdentifier(ctx.function_name());
        List<Parameter> params = extractParametersFromCreateFunction(ctx);
        String returnType = extractReturnType(ctx.type_spec());
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        String canonicalSignature = computeCanonicalSignature(name, params, returnType);

        RoutineBuilder fb = new RoutineBuilder(
                BlockKind.FUNCTION,
                name,
                null,
                params,
                returnType,
                false,
                true,
                canonicalSignature,
                range,
                body
        );
        routineStack.push(fb);
        bodyDepthStack.push(0);
    }

    @Override
    public void exitCreate_function_body(PlSqlParser.Create_function_bodyContext ctx) {
        if (!routineStack.isEmpty()) {
            RoutineBuilder fb = routineStack.pop();
            RoutineBlock block = fb.build();
            rootBlocks.add(block);
        }
        if (!bodyDepthStack.isEmpty()) {
            bodyDepthStack.pop();
        }
    }

    /**
     * The block is recorded at entry with no children. No builder or depth counter is pushed, so
     * bodies inside an anonymous block are not tracked for nesting and their exception sections
     * are dropped. The counter serves only to suppress statement sentences.
     */
    @Override
    public void enterAnonymous_block(PlSqlParser.Anonymous_blockContext ctx) {
        anonymousBlockDepth++;
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        Block anonymousBlock = new Block(BlockKind.ANONYMOUS_BLOCK, range, body, null, null);
        rootBlocks.add(anonymousBlock);
    }

    @Override
    public void exitAnonymous_block(PlSqlParser.Anonymous_blockContext ctx) {
        anonymousBlockDepth--;
    }

    /**
     * Only simple DML triggers add extension data: the timing, the OR-joined events, and
     * forEachRow when FOR EACH ROW is present. For example, BEFORE INSERT OR DELETE ... FOR EACH
     * ROW gives timing BEFORE, event INSERT OR DELETE and forEachRow true.
     */
    @Override
    public void enterCreate_trigger(PlSqlParser.Create_triggerContext ctx) {
        String triggerName = extractTriggerName(ctx);
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        Map<String, Object> ext = new HashMap<>();

        if (ctx.simple_dml_trigger() != null) {
            PlSqlParser.Simple_dml_triggerContext dmlTrigger = ctx.simple_dml_trigger();

            String timing = extractTriggerTiming(dmlTrigger);
            if (timing != null) {
                ext.put("timing", timing);
            }

            if (dmlTrigger.dml_event_clause() != null) {
                String events = extractDmlEvents(dmlTrigger.dml_event_clause());
                ext.put("event", events);
            }

            if (dmlTrigger.for_each_row() != null) {
                ext.put("forEachRow", true);
            }
        }

        RoutineBuilder triggerBuilder = new RoutineBuilder(
                BlockKind.TRIGGER,
                triggerName,
                null,
                List.of(),
                null,
                false,
                true,
                triggerName.toLowerCase(),
                range,
                body
        );

        // An empty map is stored as null, so triggers that are not simple DML triggers carry no
        // extension data.
        triggerBuilder.ext = ext.isEmpty() ? null : ext;
        routineStack.push(triggerBuilder);
        bodyDepthStack.push(0);
    }

    /**
     * Mirrors the standalone routines: builds the trigger with its collected children, appends it,
     * and pops the depth counter.
     */
    @Override
    public void exitCreate_trigger(PlSqlParser.Create_triggerContext ctx) {
        if (!routineStack.isEmpty()) {
            RoutineBuilder triggerBuilder = routineStack.pop();
            RoutineBlock triggerBlock = triggerBuilder.build();
            rootBlocks.add(triggerBlock);
        }

        if (!bodyDepthStack.isEmpty()) {
            bodyDepthStack.pop();
        }
    }

    /**
     * Builds the spec entry directly, without a builder. It is marked declared and not implemented
     * and never receives children.
     */
    private RoutineBlock parseProcedureSpec(PlSqlParser.Procedure_specContext ctx) {
        if (ctx == null) return null;

        String name = extractIdentifier(ctx.identifier());
        List<Parameter> params = extractParametersFromSpec(ctx.parameter());
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        String canonicalSignature = computeCanonicalSignature(name, params, null);

        return new RoutineBlock(
                BlockKind.PROCEDURE,
                name,
                null,
                params,
                null,
                true,
                false,
                canonicalSignature,
                range,
                body,
                null,
                null
        );
    }

    private RoutineBlock parseFunctionSpec(PlSqlParser.Function_specContext ctx) {
        if (ctx == null) return null;

        String name = extractIdentifier(ctx.identifier());
        List<Parameter> params = extractParametersFromSpec(ctx.parameter());
        String returnType = extractReturnType(ctx.type_spec());
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        String canonicalSignature = computeCanonicalSignature(name, params, returnType);

        return new RoutineBlock(
                BlockKind.FUNCTION,
                name,
                null,
                params,
                returnType,
                true,
                false,
                canonicalSignature,
                range,
                body,
                null,
                null
        );
    }

    /**
     * Like the spec version but marked implemented and not declared. It serves the package body's
     * children, which therefore never hold nested or exception blocks.
     */
    private RoutineBlock parseProcedureBody(PlSqlParser.Procedure_bodyContext ctx) {
        if (ctx == null) return null;

        String name = extractIdentifier(ctx.identifier());
        List<Parameter> params = extractParametersFromBody(ctx.parameter());
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        String canonicalSignature = computeCanonicalSignature(name, params, null);

        return new RoutineBlock(
                BlockKind.PROCEDURE,
                name,
                null,
                params,
                null,
                false,
                true,
                canonicalSignature,
                range,
                body,
                null,
                null
        );
    }

    private RoutineBlock parseFunctionBody(PlSqlParser.Function_bodyContext ctx) {
        if (ctx == null) return null;

        String name = extractIdentifier(ctx.identifier());
        List<Parameter> params = extractParametersFromBody(ctx.parameter());
        String returnType = extractReturnType(ctx.type_spec());
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        String canonicalSignature = computeCanonicalSignature(name, params, returnType);

        return new RoutineBlock(
                BlockKind.FUNCTION,
                name,
                null,
                params,
                returnType,
                false,
                true,
                canonicalSignature,
                range,
                body,
                null,
                null
        );
    }

    /**
     * Uses the identifier of the first package_name child; when there is none, the fixed fallback
     * name is returned rather than null.
     */
    private String extractPackageName(PlSqlParser.Create_packageContext ctx) {
        if (ctx.package_name() != null && !ctx.package_name().isEmpty()) {
            return extractIdentifier(ctx.package_name(0).identifier());
        }
        return "unknown_package";
    }

    private String extractPackageBodyName(PlSqlParser.Create_package_bodyContext ctx) {
        if (ctx.package_name() != null && !ctx.package_name().isEmpty()) {
            return extractIdentifier(ctx.package_name(0).identifier());
        }
        return "unknown_package";
    }

    /**
     * Returns the node's concatenated token text, so dots or quotes in a qualified name are kept.
     * A missing node gives the literal unknown rather than null, which callers that lower-case the
     * name depend on.
     */
    private String extractIdentifier(ParseTree ctx) {
        if (ctx == null) return "unknown";
        return ctx.getText();
    }

    private List<Parameter> extractParametersFromCreateProcedure(PlSqlParser.Create_procedure_bodyContext ctx) {
        if (ctx.parameter() != null) {
            return extractParametersFromSpec(ctx.parameter());
        }
        return Collections.emptyList();
    }

    private List<Parameter> extractParametersFromCreateFunction(PlSqlParser.Create_function_bodyContext ctx) {
        if (ctx.parameter() != null) {
            return extractParametersFromSpec(ctx.parameter());
        }
        return Collections.emptyList();
    }

    /**
     * Builds one Parameter per context, in order. Missing pieces get fallbacks: type UNKNOWN, mode
     * IN, default null. For example, p_id IN NUMBER gives name p_id, type NUMBER and mode IN, and
     * a default clause contributes its whole token text.
     */
    private List<Parameter> extractParametersFromSpec(List<PlSqlParser.ParameterContext> parameterContexts) {
        if (parameterContexts == null || parameterContexts.isEmpty()) {
            return Collections.emptyList();
        }

        List<Parameter> params = new ArrayList<>();
        for (PlSqlParser.ParameterContext pc : parameterContexts) {
            String name = extractIdentifier(pc.parameter_name());
            String type = extractType(pc.type_spec());
            String mode = extractMode(pc);
            String defaultValue = extractDefaultValue(pc.default_value_part());

            params.add(new Parameter(name, type, mode, defaultValue));
        }
        return params;
    }

    /**
     * Both forms receive the same ParameterContext list type, so this just delegates.
     */
    private List<Parameter> extractParametersFromBody(List<PlSqlParser.ParameterContext> parameterContexts) {
        return extractParametersFromSpec(parameterContexts);
    }

    /**
     * Unlike extractType, a missing return type yields null, which computeCanonicalSignature reads
     * as no _ret_ suffix.
     */
    private String extractReturnType(PlSqlParser.Type_specContext ctx) {
        if (ctx == null) return null;
        return ctx.getText();
    }

    private String extractType(PlSqlParser.Type_specContext ctx) {
        if (ctx == null) return "UNKNOWN";
        return ctx.getText();
    }

    /**
     * Both a dedicated INOUT token and the pair IN plus OUT map to INOUT. OUT alone gives OUT, and
     * IN or no keyword gives IN. The token getters return lists, hence the emptiness checks.
     */
    private String extractMode(PlSqlParser.ParameterContext ctx) {
        if (ctx == null) return "IN";

        if (ctx.INOUT() != null && !ctx.INOUT().isEmpty()) {
            return "INOUT";
        }
        if (ctx.OUT() != null && !ctx.OUT().isEmpty()) {
            if (ctx.IN() != null && !ctx.IN().isEmpty()) {
                return "INOUT";
            }
            return "OUT";
        }
        if (ctx.IN() != null && !ctx.IN().isEmpty()) {
            return "IN";
        }
        return "IN";
    }

    private String extractDefaultValue(PlSqlParser.Default_value_partContext ctx) {
        if (ctx == null) return null;
        return ctx.getText();
    }

    // Builds "name_paramCount_type1_..._ret_returnType", lower-cased and without whitespace
    private String computeCanonicalSignature(String name, List<Parameter> params, String returnType) {
        // For example, name Get_Emp with parameter types NUMBER and VARCHAR2 and return type
        // NUMBER gives get_emp_2_number_varchar2_ret_number, while a procedure Log with no
        // parameters gives log_0.
        StringBuilder sb = new StringBuilder();
        sb.append(name.toLowerCase());
        sb.append("_");
        sb.append(params.size());

        for (Parameter p : params) {
            sb.append("_");
            // A parameter whose raw type is null contributes any, so the number of type segments
            // still matches the count.
            String type = p.rawType == null ? "any" : p.rawType.toLowerCase();
            type = type.replaceAll("\\s+", "");
            sb.append(type);
        }

        if (returnType != null) {
            sb.append("_ret_");
            sb.append(returnType.toLowerCase().replaceAll("\\s+", ""));
        }

        return sb.toString();
    }

    /**
     * Lines are 1-based and columns 0-based, as ANTLR reports them. stopColumn points just past
     * the last token: a stop token END at column 4 gives 7. The two indexes are inclusive code
     * point offsets into the input. Returns null when either token is missing.
     */
    private Range computeRange(ParserRuleContext ctx) {
        if (ctx == null) {
            return null;
        }

        Token start = ctx.getStart();
        Token stop = ctx.getStop();

        if (start == null || stop == null) {
            return null;
        }

        int startLine = start.getLine();
        int startColumn = start.getCharPositionInLine();
        int stopLine = stop.getLine();
        int stopColumn = stop.getCharPositionInLine() + stop.getText().length();
        int startIndex = start.getStartIndex();
        int stopIndex = stop.getStopIndex();

        return new Range(startLine, startColumn, stopLine, stopColumn, startIndex, stopIndex);
    }

    private String extractBodyText(ParserRuleContext ctx) {
        if (ctx == null || originalInput == null) {
            return null;
        }

        Token start = ctx.getStart();
        Token stop = ctx.getStop();

        if (start == null || stop == null) {
            return null;
        }

        int startIndex = start.getStartIndex();
        int stopIndex = stop.getStopIndex();

        // Indexes come from the token stream and are checked against the text given to the
        // constructor. If the parser read different text, the result is null rather than an
        // exception.
        // Token indexes count code points, while substring counts UTF-16 units.
        int codePoints = originalInput.codePointCount(0, originalInput.length());
        if (startIndex < 0 || stopIndex < 0 || startIndex > codePoints || stopIndex >= codePoints) {
            return null;
        }

        // offsetByCodePoints turns code point positions into UTF-16 offsets. Given a, then one
        // character outside the Basic Multilingual Plane, then b, the token b has index 2 but char
        // offset 3. stopIndex + 1 is used because the token's stop index is inclusive and
        // substring's end is exclusive.
        return originalInput.substring(originalInput.offsetByCodePoints(0, startIndex),
                originalInput.offsetByCodePoints(0, stopIndex + 1));
    }

    /**
     * Depth is tracked only while a routine or trigger is open. Trace: the routine's own body
     * takes the counter from 0 to 1; an inner body takes it from 1 to 2 and pushes a builder. That
     * inner body's exit goes back to 1 and builds the builder into the routine, and the outer exit
     * returns to 0.
     */
    @Override
    public void enterBody(PlSqlParser.BodyContext ctx) {
        if (!bodyDepthStack.isEmpty()) {
            int currentDepth = bodyDepthStack.pop();
            int newDepth = currentDepth + 1;

            // Bodies below the routine's own body become nested blocks
            if (newDepth > 1 && !(ctx.getParent() instanceof PlSqlParser.BlockContext)) {
                if (!routineStack.isEmpty()) {
                    Range range = computeRange(ctx);
                    String body = extractBodyText(ctx);
                    if (range != null && body != null) {
                        BlockBuilder builder = new BlockBuilder(BlockKind.OTHER, range, body);
                        nestedBlockStack.push(builder);
                    }
                }
            }
            bodyDepthStack.push(newDepth);
        }

        // Exception handlers are checked for every body, tracked or not. Because this runs after
        // the push above, a nested body's own handlers land in its new builder. Handlers of the
        // routine's own body go straight to the routine when no nested builder is open, and with
        // no routine open they are dropped.
        if (ctx.EXCEPTION() != null && !ctx.exception_handler().isEmpty()) {
            Block exceptionBlock = createExceptionBlock(ctx);
            if (exceptionBlock != null) {
                if (!nestedBlockStack.isEmpty()) {
                    nestedBlockStack.peek().addChild(exceptionBlock);
                } else if (!routineStack.isEmpty()) {
                    routineStack.peek().addChild(exceptionBlock);
                }
            }
        }
    }

    /**
     * Reverses enterBody: the top counter drops by one, and a body deeper than the routine's own
     * gets its builder popped and attached to the routine itself, not to an enclosing nested
     * block. Nesting below the second level is therefore flattened into direct children of the
     * routine.
     */
    @Override
    public void exitBody(PlSqlParser.BodyContext ctx) {
        if (!bodyDepthStack.isEmpty()) {
            int currentDepth = bodyDepthStack.peek();
            int newDepth = currentDepth - 1;

            // Bodies directly under a block rule still change the depth but never own a builder,
            // matching the check on entry.
            if (newDepth >= 1 && !(ctx.getParent() instanceof PlSqlParser.BlockContext)) {
                if (!nestedBlockStack.isEmpty()) {
                    BlockBuilder builder = nestedBlockStack.pop();
                    Block block = builder.build();
                    if (!routineStack.isEmpty()) {
                        routineStack.peek().addChild(block);
                    }
                }
            }

            bodyDepthStack.pop();
            bodyDepthStack.push(newDepth);
        }
    }

    /**
     * Each exceptions_clause met while a routine or trigger is open is added to that routine as an
     * OTHER block. It goes to the routine even when a nested builder is open, and nothing is
     * recorded when the range or text cannot be obtained.
     */
    @Override
    public void enterExceptions_clause(PlSqlParser.Exceptions_clauseContext ctx) {
        if (ctx == null || routineStack.isEmpty()) {
            return;
        }

        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);
        if (range == null || body == null) {
            return;
        }

        Block block = new Block(
                BlockKind.OTHER,
                range,
                body,
                null,
                null
        );

        RoutineBuilder builder = routineStack.peek();
        builder.addChild(block);
    }

    // Covers the text from the EXCEPTION keyword up to, but not including, the body's last token
    private Block createExceptionBlock(PlSqlParser.BodyContext ctx) {
        if (ctx == null || ctx.EXCEPTION() == null) {
            return null;
        }

        Token exceptionToken = ctx.EXCEPTION().getSymbol();
        Token stopToken = ctx.getStop();

        if (exceptionToken == null || stopToken == null) {
            return null;
        }

        int startLine = exceptionToken.getLine();
        int startColumn = exceptionToken.getCharPositionInLine();
        int startIndex = exceptionToken.getStartIndex();
        int stopLine = stopToken.getLine();
        int stopColumn = stopToken.getCharPositionInLine();
        // The end is the character just before the stop token, so the stop column is that token's
        // start column, an exclusive end like the one in computeRange. With END starting at index
        // 120, stopIndex is 119.
        int stopIndex = stopToken.getStartIndex() - 1;

        // When EXCEPTION is itself the body's stop token, the end falls before the start and the
        // result is null.
        if (startIndex < 0 || stopIndex < 0 || startIndex > stopIndex
                || stopIndex >= originalInput.codePointCount(0, originalInput.length())) {
            return null;
        }

        Range range = new Range(startLine, startColumn, stopLine, stopColumn, startIndex, stopIndex);
        String body = originalInput.substring(originalInput.offsetByCodePoints(0, startIndex),
                originalInput.offsetByCodePoints(0, stopIndex + 1));

        return new Block(BlockKind.OTHER, range, body, null, null);
    }

    /**
     * Mutable holder for a nested body's block until exitBody builds it. In this code it is only
     * created with kind OTHER and only receives exception blocks, and build passes null instead of
     * an empty child list.
     */
    private static class BlockBuilder {
        BlockKind kind;
        Range range;
        String bodyText;
        List<Block> children = new ArrayList<>();

        BlockBuilder(BlockKind kind, Range range, String bodyText) {
            this.kind = kind;
            this.range = range;
            this.bodyText = bodyText;
        }

        void addChild(Block child) {
            if (child != null) {
                children.add(child);
            }
        }

        Block build() {
            return new Block(
                    kind,
                    range,
                    bodyText,
                    children.isEmpty() ? null : children,
                    null
            );
        }
    }

    /**
     * Mutable counterpart of RoutineBlock that stays on routineStack while its routine is walked,
     * so that children and, for triggers, ext can be set after construction. build passes null
     * instead of an empty child list.
     */
    private static class RoutineBuilder {
        BlockKind kind;
        String name;
        String qualifiedName;
        List<Parameter> params;
        String returnType;
        boolean specDeclared;
        boolean bodyImplemented;
        String canonicalSignature;
        Range range;
        String bodyText;
        List<Block> children = new ArrayList<>();
        Map<String, Object> ext;

        RoutineBuilder(BlockKind kind, String name, String qualifiedName, List<Parameter> params, String returnType,
                       boolean specDeclared, boolean bodyImplemented, String canonicalSignature,
                       Range range, String bodyText) {
            this.kind = kind;
            this.name = name;
            this.qualifiedName = qualifiedName;
            this.params = params;
            this.returnType = returnType;
            this.specDeclared = specDeclared;
            this.bodyImplemented = bodyImplemented;
            this.canonicalSignature = canonicalSignature;
            this.range = range;
            this.bodyText = bodyText;
        }

        void addChild(Block child) {
            if (child != null) {
                children.add(child);
            }
        }

        RoutineBlock build() {
            return new RoutineBlock(
                    kind,
                    name,
                    qualifiedName,
                    params,
                    returnType,
                    specDeclared,
                    bodyImplemented,
                    canonicalSignature,
                    range,
                    bodyText,
                    children.isEmpty() ? null : children,
                    ext
            );
        }
    }

    /**
     * Falls back to unnamed_trigger so the name is never null; enterCreate_trigger lower-cases it
     * without a check.
     */
    private String extractTriggerName(PlSqlParser.Create_triggerContext ctx) {
        if (ctx == null || ctx.trigger_name() == null) {
            return "unnamed_trigger";
        }

        return extractIdentifier(ctx.trigger_name());
    }

    /**
     * Checks BEFORE, then AFTER, then INSTEAD and returns the first one present, with INSTEAD
     * reported as INSTEAD OF. Returns null when none is present.
     */
    private String extractTriggerTiming(PlSqlParser.Simple_dml_triggerContext ctx) {
        if (ctx == null) {
            return null;
        }

        if (ctx.BEFORE() != null) {
            return "BEFORE";
        } else if (ctx.AFTER() != null) {
            return "AFTER";
        } else if (ctx.INSTEAD() != null) {
            return "INSTEAD OF";
        }

        return null;
    }

    /**
     * Upper-cases each event element's token text and joins the results, so INSERT and DELETE
     * elements give INSERT OR DELETE; a clause with no elements gives an empty string.
     */
    private String extractDmlEvents(PlSqlParser.Dml_event_clauseContext ctx) {
        if (ctx == null) {
            return null;
        }

        List<String> events = new ArrayList<>();
        if (ctx.dml_event_element() != null) {
            for (PlSqlParser.Dml_event_elementContext elem : ctx.dml_event_element()) {
                if (elem != null) {
                    events.add(elem.getText().toUpperCase());
                }
            }
        }

        return String.join(" OR ", events);
    }

    /**
     * A statement becomes a sentence only when no routine, trigger or anonymous block is open, so
     * statements inside those blocks are not listed separately. The same guard opens every
     * statement listener below.
     */
    @Override
    public void exitSelect_statement(PlSqlParser.Select_statementContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromSelect(ctx);
        createAndAddSentence("SELECT", tableName, ctx);
    }

    @Override
    public void exitInsert_statement(PlSqlParser.Insert_statementContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromInsert(ctx);
        createAndAddSentence("INSERT", tableName, ctx);
    }

    @Override
    public void exitUpdate_statement(PlSqlParser.Update_statementContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromUpdate(ctx);
        createAndAddSentence("UPDATE", tableName, ctx);
    }

    @Override
    public void exitDelete_statement(PlSqlParser.Delete_statementContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromDelete(ctx);
        createAndAddSentence("DELETE", tableName, ctx);
    }

    @Override
    public void exitCreate_table(PlSqlParser.Create_tableContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableName(ctx);
        createAndAddSentence("CREATE_TABLE", tableName, ctx);
    }

    @Override
    public void exitCreate_view(PlSqlParser.Create_viewContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String viewName = extractViewName(ctx);
        createAndAddSentence("CREATE_VIEW", viewName, ctx);
    }

    @Override
    public void exitAlter_table(PlSqlParser.Alter_tableContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromAlter(ctx);
        createAndAddSentence("ALTER_TABLE", tableName, ctx);
    }

    @Override
    public void exitDrop_table(PlSqlParser.Drop_tableContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromDrop(ctx);
        createAndAddSentence("DROP_TABLE", tableName, ctx);
    }

    @Override
    public void exitComment_on_table(PlSqlParser.Comment_on_tableContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String tableName = extractTableFromComment(ctx);
        createAndAddSentence("COMMENT_ON_TABLE", tableName, ctx);
    }

    @Override
    public void exitComment_on_column(PlSqlParser.Comment_on_columnContext ctx) {
        if (ctx == null) return;
        if (!routineStack.isEmpty() || anonymousBlockDepth > 0) {
            return;
        }
        String columnName = extractColumnFromComment(ctx);
        createAndAddSentence("COMMENT_ON_COLUMN", columnName, ctx);
    }

    /**
     * Records the statement with the extracted name passed for both name fields and no children.
     * Range and text may be null when tokens are missing. Because it is appended on exit, the
     * sentence lands after any block completed earlier.
     */
    private void createAndAddSentence(String type, String name, ParserRuleContext ctx) {
        Range range = computeRange(ctx);
        String body = extractBodyText(ctx);

        Sentence sentence = new Sentence(
                type,
                name,
                name,
                null,
                range,
                body,
                null,
                null
        );

        rootBlocks.add(sentence);
    }

    // Takes the first identifier-like run of characters following "FROM" in the statement text
    private String extractTableFromSelect(PlSqlParser.Select_statementContext ctx) {
        if (ctx == null) return "unknown";
        try {
            if (ctx.select_only_statement() != null) {
                String text = extractBodyText(ctx);
                // The lookarounds make FROM match only as a whole word, so a column FROM_DATE or a
                // name X$FROM is not taken. Matching runs on the upper-cased text, while the name
                // is cut from the original text at the same index.
                Matcher fromMatcher = Pattern.compile("(?<![\\p{L}\\p{N}_$#])FROM(?![\\p{L}\\p{N}_$#])")
                        .matcher(text.toUpperCase());
                int fromIdx = fromMatcher.find() ? fromMatcher.start() : -1;
                if (fromIdx >= 0) {
                    // Skips the four letters of FROM, then skips leading characters that cannot
                    // start a name and reads one run of name characters, dots included. For SELECT
                    // * FROM hr.emp e the result is hr.emp, and for FROM "Emp" it is Emp.
                    String afterFrom = text.substring(fromIdx + 4).trim();
                    StringBuilder tableName = new StringBuilder();
                    for (int i = 0; i < afterFrom.length(); i++) {
                        char c = afterFrom.charAt(i);
                        if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '#') {
                            tableName.append(c);
                        } else if (tableName.length() > 0) {
                            break;
                        }
                    }
                    return tableName.length() > 0 ? tableName.toString() : "unknown";
                }
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return "unknown";
        }
        return "unknown";
    }

    private String extractTableFromInsert(PlSqlParser.Insert_statementContext ctx) {
        if (ctx == null) return "unknown";
        try {
            // Only a single-table insert with an insert_into_clause yields a name; every other
            // insert form falls back to unknown.
            if (ctx.single_table_insert() != null && ctx.single_table_insert().insert_into_clause() != null) {
                PlSqlParser.Insert_into_clauseContext insertClause = ctx.single_table_insert().insert_into_clause();
                if (insertClause.general_table_ref() != null) {
                    return extractGeneralTableRefName(insertClause.general_table_ref());
                }
            }
        } catch (NullPointerException e) {
            return "unknown";
        }
        return "unknown";
    }

    private String extractTableFromUpdate(PlSqlParser.Update_statementContext ctx) {
        if (ctx == null) return "unknown";
        try {
            if (ctx.general_table_ref() != null) {
                return extractGeneralTableRefName(ctx.general_table_ref());
            }
        } catch (NullPointerException e) {
            return "unknown";
        }
        return "unknown";
    }

    private String extractTableFromDelete(PlSqlParser.Delete_statementContext ctx) {
        if (ctx == null) return "unknown";
        try {
            if (ctx.general_table_ref() != null) {
                return extractGeneralTableRefName(ctx.general_table_ref());
            }
        } catch (NullPointerException e) {
            return "unknown";
        }
        return "unknown";
    }

    private String extractTableName(PlSqlParser.Create_tableContext ctx) {
        if (ctx == null || ctx.table_name() == null) {
            return "unknown";
        }
        return extractIdentifier(ctx.table_name().identifier());
    }

    private String extractViewName(PlSqlParser.Create_viewContext ctx) {
        if (ctx == null) return "unknown";
        if (ctx.v != null) {
            return extractIdentifier(ctx.v);
        }
        if (ctx.id_expression() != null && !ctx.id_expression().isEmpty()) {
            return extractIdentifier(ctx.id_expression(0));
        }
        return "unknown";
    }

    private String extractTableFromAlter(PlSqlParser.Alter_tableContext ctx) {
        if (ctx == null || ctx.tableview_name() == null) {
            return "unknown";
        }
        return extractTableviewName(ctx.tableview_name());
    }

    private String extractTableFromDrop(PlSqlParser.Drop_tableContext ctx) {
        // tableview_name is a list here, and only its first entry is used.
        if (ctx == null || ctx.tableview_name() == null || ctx.tableview_name().isEmpty()) {
            return "unknown";
        }
        return extractTableviewName(ctx.tableview_name(0));
    }

    private String extractTableFromComment(PlSqlParser.Comment_on_tableContext ctx) {
        if (ctx == null || ctx.tableview_name() == null) {
            return "unknown";
        }
        return extractTableviewName(ctx.tableview_name());
    }

    private String extractColumnFromComment(PlSqlParser.Comment_on_columnContext ctx) {
        if (ctx == null || ctx.column_name() == null) {
            return "unknown";
        }
        // Uses the whole column_name token text as is, not a single identifier.
        return ctx.column_name().getText();
    }

    /**
     * Only a direct table or view reference inside the DML table expression yields a name; any
     * other form falls back to unknown.
     */
    private String extractGeneralTableRefName(PlSqlParser.General_table_refContext ctx) {
        if (ctx == null) return "unknown";
        try {
            if (ctx.dml_table_expression_clause() != null) {
                PlSqlParser.Dml_table_expression_clauseContext dmlClause = ctx.dml_table_expression_clause();
                if (dmlClause.tableview_name() != null) {
                    return extractTableviewName(dmlClause.tableview_name());
                }
            }
        } catch (NullPointerException e) {
            return "unknown";
        }
        return "unknown";
    }

    /**
     * With an id_expression present, the result is its text, a dot, then the identifier's text,
     * where a missing identifier becomes unknown. Otherwise the identifier alone is used.
     */
    private String extractTableviewName(PlSqlParser.Tableview_nameContext ctx) {
        if (ctx == null) return "unknown";
        if (ctx.id_expression() != null) {
            return extractIdentifier(ctx.id_expression()) + "." + extractIdentifier(ctx.identifier());
        }
        if (ctx.identifier() != null) {
            return extractIdentifier(ctx.identifier());
        }
        return "unknown";
    }
}
