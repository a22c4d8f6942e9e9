/*
 * Evaluates a parsed rule script against one incoming JSON observation at a time, using an ANTLR
 * visitor that walks the rule tree. Callers parse the script once with getRuleTree, then call
 * processMessage for each message with the state containers to use. processMessage copies the
 * current state into the previous state, merges the flattened message fields into the current
 * state under the asset name, and walks the tree. Along the way the tree can assign variables,
 * update time-series windows, time WHEN/FOR conditions, throttle blocks and queue SEND actions.
 * The SEND actions are returned as a copied list. Condition and throttle timings are kept in the
 * conditions container, keyed by parse-tree node.
 */
package com.cisco.iot.swp.dsl.eval;

import com.cisco.iot.swp.dsl.antlr4.IotDcDslBaseVisitor;
import com.cisco.iot.swp.dsl.antlr4.IotDcDslLexer;
import com.cisco.iot.swp.dsl.antlr4.IotDcDslParser;
import com.cisco.iot.swp.dsl.state.IObjectsContainer;
import com.cisco.iot.swp.dsl.state.ITimeSeriesContainer;
import com.cisco.iot.swp.dsl.state.IValuesContainer;
import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.MathUtils;
import com.cisco.iot.swp.dsl.utils.RuleProcessorErrorListener;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.dsl.utils.RuleProcessorRuntimeException;
import com.cisco.iot.swp.dsl.utils.Value;
import com.codahale.metrics.Metric;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleProcessor extends IotDcDslBaseVisitor<Value> {
    /**
     * Nulls are serialized, so an id whose value is null still appears as a key in SEND and
     * SUBTREE JSON.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Reused across calls: cleared at the start of processMessage and filled by SEND statements
     * during the tree walk.
     */
    private List<Action> actions = null;
    /**
     * Counts processed messages for the life of this instance and is passed to each time-series
     * update.
     */
    private int seqNumber = 0;
    /**
     * Id and FOR duration of the WHEN rule being evaluated; visitIf_stat saves and restores both
     * around each rule, so RULE_ID() and RULE_TIME() see the innermost rule.
     */
    private String currentRuleId = "";
    private long currentRuleTime = 0;
    /**
     * Holds only the fields of the message being processed, keyed as asset name + "." + flattened
     * key, for MSG(), IN MSG and time series without WITH.
     */
    private Map<String, Value> currentMsgData = null;

    /**
     * Bound to the caller's containers at the start of each processMessage call; each call rebinds
     * these fields on this instance.
     */
    IValuesContainer currentState;
    IValuesContainer prevState;
    IObjectsContainer conditionsState;
    ITimeSeriesContainer tsState;

    private static final String ASSET_NAME_KEY = "asset_name";

    private RuleProcessorMetrics metrics = null;

    public Map<String, Metric> getMetrics() {
        return metrics.getMetrics();
    }

    private static Logger logger = LoggerFactory.getLogger(RuleProcessor.class);

    public RuleProcessor() {
        actions = new ArrayList<>();
        currentMsgData = new HashMap<>();
        metrics = RuleProcessorMetrics.getInstance();
    }

    /**
     * Builds the parse tree once so it can be reused for many messages. Error listeners replace
     * the defaults so parse errors go to RuleProcessorErrorListener, and the ANTLR exceptions
     * caught below are rethrown as RuleProcessorException.
     */
    public static ParseTree getRuleTree(String rules) throws RuleProcessorException {
        try {
            IotDcDslLexer lexer = new IotDcDslLexer(new ANTLRInputStream(rules));
            lexer.removeErrorListeners();
            lexer.addErrorListener(RuleProcessorErrorListener.INSTANCE);
            IotDcDslParser parser = new IotDcDslParser(new CommonTokenStream(lexer));

            parser.removeErrorListeners();
            parser.addErrorListener(RuleProcessorErrorListener.INSTANCE);
            return parser.parse();
        } catch (RecognitionException | ParseCancellationException e) {
            logger.error("err='Exception while parsing rule string { }, errMessage={},errStack={}'",
                    rules, e.getMessage(), e);
            throw new RuleProcessorException("Failed to parse the rule string" + e.getMessage());
        }
    }

    /**
     * Order matters: the asset name is checked first, then the old current state is copied into
     * prevState before the message is merged, so PREV() and CHANGE() see values from before this
     * message. Any failure, including the null-asset exception thrown inside the try, is rethrown
     * as RuleProcessorException. The exception from the null-asset check is caught by the generic
     * handler and wrapped again.
     */
    public List<Action> processMessage(IValuesContainer curState,
                                       IValuesContainer oldState,
                                       ITimeSeriesContainer existingTsState,
                                       IObjectsContainer curConditionsState,
                                       ParseTree rulesTree, String observationData, String metaData) throws RuleProcessorException {
        long startTime = System.currentTimeMillis();
        metrics.updateNumRequestProcessed(1);
        metrics.updateNumRequestProcessedHist(1);

        // Nested metadata is flattened to dotted keys, so asset_name must be a top-level string
        // field to be found.
        Map<String, Object> metaDataMap = JsonFlattener.flattenAsMap(metaData);
        String assetName = null;
        actions.clear();
        try {
            assetName = (String) metaDataMap.get(ASSET_NAME_KEY);
            if (assetName == null) {
                throw new RuleProcessorException("Invalid assetName (cannot be null)");
            }

            currentState = curState;
            prevState = oldState;
            conditionsState = curConditionsState;
            tsState = existingTsState;

            // Copies every current entry into prevState, overwriting older entries with the same
            // key; keys absent from the current state keep their older values in prevState.
            for (Map.Entry<String, Value> entry : currentState.getEntrySet()) {
                prevState.putValue(entry.getKey(), entry.getValue());
            }
            prevState.print("prevstate");

            // Flattened keys are prefixed with the asset name: for asset "pump1" and message
            // {"temp":{"c":21}} the stored key is "pump1.temp.c". Rules must use that full key.
            Map<String, Object> flattenJsonMsg = JsonFlattener.flattenAsMap(observationData);
            for (Map.Entry<String, Object> entry : flattenJsonMsg.entrySet()) {
                currentMsgData.put(assetName + "." + entry.getKey(), new Value(entry.getValue()));
                currentState.putValue(assetName + "." + entry.getKey(), new Value(entry.getValue()));
            }

            // Add order of events to "timestamp" value
            currentState.putValue("timestamp", new Value(Instant.now().toEpochMilli()));
            currentState.print("currentstate");

            logger.trace("msg='currentMsgData: [{}]'", currentMsgData);
            // Stored as an object, not a Value, holding epoch milliseconds.
            currentState.putObject("__epochSecond", Instant.now().toEpochMilli());
            // Incremented before the walk, so the first message is processed with sequence number
            // 1.
            seqNumber++;
            visit(rulesTree);

            long endTime = System.currentTimeMillis();
            metrics.updateAvgResponseTimeRequestProcessed((endTime - startTime));
            logger.debug("msg='Processed message from asset: [{}]'", assetName);
        } catch (ClassCastException e) {
            logger.error("err='Failed to cast asset name to string errMessage={},errStack={}'", e.getMessage(), e);
            metrics.updateNumErrorEncountered(1);
            throw new RuleProcessorException("Failed to cast asset name to string");
        } catch (Exception e) {
            logger.error("Failed to process the observation:[" + observationData + "]" + " with meta data:["
                    + metaData + "]");
            logger.error("err='Failed to process a message due to errMessage={},errStack={}'", e.getMessage(), e);
            throw new RuleProcessorException("Failed to process a message due to " + e.getMessage());
        } finally {
            // Cleared, also after a failure, so that MSG() and IN MSG checks in the next message do
            // not see this message's fields.
            currentMsgData.clear();
        }
        return getCopyOfCurrentActions();
    }


    @Override
    public Value visitParse(IotDcDslParser.ParseContext ctx) {
        prevState.print("Previous-State");
        currentState.print("Current-State");
        Value v = visitChildren(ctx);
        currentState.print("Updated-State");
        return v;
    }

    @Override
    public Value visitAssignment(IotDcDslParser.AssignmentContext ctx) {
        String id = ctx.ID().getText();
        Value value = null;
        try {
            value = visit(ctx.expr());
            return currentState.putValue(id, value);
        } catch (Exception e) {
            logger.debug("msg='Encounter exception when doing an assignment due to:" +
                    "{}, errStack={}'", e.getMessage());
            logger.trace("msg='Encounter exception when doing an assignment due to:" +
                    "{}, errStack={}'", e);
            return null;
        }
    }

    @Override
    public Value visitInit(IotDcDslParser.InitContext ctx) {
        try {
            long prev_ts = conditionsState.getOrDefault(ctx, 0L);
            long current_ts = Instant.now().toEpochMilli();
            if (prev_ts == 0) {
                visit(ctx.stat_block());
                conditionsState.putDataCondition(ctx, current_ts);
            }
        } catch (Exception e) {
            logger.debug("msg='INIT rule : Skipped:, errMessage={}, errStack={}'", e.getMessage(), e);
        }
        return Value.VOID;
    }

    @Override
    public Value visitIdAtom(IotDcDslParser.IdAtomContext ctx) {
        String id = ctx.getText();
        return currentState.getValue(id);
    }

    @Override
    public Value visitStringAtom(IotDcDslParser.StringAtomContext ctx) {
        // Strips the surrounding quotes and turns each doubled quote into one: the literal "say
        // ""hi""" becomes say "hi".
        String str = ctx.getText();
        str = str.substring(1, str.length() - 1).replace("\"\"", "\"");
        return new Value(str);
    }

    @Override
    public Value visitNumberAtom(IotDcDslParser.NumberAtomContext ctx) {
        // Every numeric literal becomes a Double, including integer literals such as 3.
        return new Value(Double.valueOf(ctx.getText()));
    }

    @Override
    public Value visitBooleanAtom(IotDcDslParser.BooleanAtomContext ctx) {
        return new Value(Boolean.valueOf(ctx.getText()));
    }

    @Override
    public Value visitParExpr(IotDcDslParser.ParExprContext ctx) {
        return visit(ctx.expr());
    }

    @Override
    public Value visitPowExpr(IotDcDslParser.PowExprContext ctx) {
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));
        return new Value(Math.pow(left.asDouble(), right.asDouble()));
    }

    @Override
    public Value visitUnaryMinusExpr(IotDcDslParser.UnaryMinusExprContext ctx) {
        Value value = visit(ctx.expr());
        return new Value(-value.asDouble());

    }

    @Override
    public Value visitNotExpr(IotDcDslParser.NotExprContext ctx) {
        Value value = visit(ctx.expr());
        return new Value(!value.asBoolean());
    }

    @Override
    public Value visitMultiplicationExpr(IotDcDslParser.MultiplicationExprContext ctx) {
        // Both operands are evaluated before the operator is chosen. The token type picks product,
        // quotient or remainder, all done in double arithmetic.
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));

        switch (ctx.op.getType()) {
            case 27:
                return new Value(left.asDouble() * right.asDouble());
            case 28:
                return new Value(left.asDouble() / right.asDouble());
            case 29:
                return new Value(left.asDouble() % right.asDouble());
            default:
                throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
        }
    }

    @Override
    public Value visitAdditiveExpr(IotDcDslParser.AdditiveExprContext ctx) {
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));

        switch (ctx.op.getType()) {
            case 25:
                // Adds numerically only when both sides are doubles; otherwise both sides are
                // concatenated as strings, so a string plus a number gives text.
                return left.isDouble() && right.isDouble()
                        ? new Value(left.asDouble() + right.asDouble()) : new Value(left.asString() + right.asString());
            case 26:
                return new Value(left.asDouble() - right.asDouble());
            default:
                throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
        }
    }

    @Override
    public Value visitRelationalExpr(IotDcDslParser.RelationalExprContext ctx) {
        // Errors are logged with the rule line and then rethrown, so the enclosing WHEN or
        // assignment decides to skip the rule.
        try {
            Value left = visit(ctx.expr(0));
            Value right = visit(ctx.expr(1));

            switch (ctx.op.getType()) {
                case 23:
                    return new Value(left.asDouble() >= right.asDouble());
                case 22:
                    return new Value(left.asDouble() < right.asDouble());
                case 21:
                    return new Value(left.asDouble() > right.asDouble());
                case 24:
                    return new Value(left.asDouble() <= right.asDouble());
                default:
                    throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
            }
        } catch (Exception e) {
            logger.debug("msg='Line {}: Expression: Skipped, errMessage={}, errStack {}'",
                    ctx.getStart().getLine(), e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public Value visitEqualityExpr(IotDcDslParser.EqualityExprContext ctx) {
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));

        switch (ctx.op.getType()) {
            // Two doubles count as equal when they differ by less than
            // MathUtils.DOUBLE_DELTA_VALUE, so 0.1+0.2 can equal 0.3. Other pairs fall back to
            // Value.equals.
            case 19:
                if (left.isDouble() && right.isDouble()) {
                    return new Value(Math.abs(left.asDouble() - right.asDouble()) < MathUtils.DOUBLE_DELTA_VALUE);
                } else {
                    return new Value(left.equals(right));
                }
            case 20:
                // For the not-equal branch, a null on one side only gives true, and nulls on both
                // sides give false.
                if (right.getValue() == null || left.getValue() == null) {
                    if (right.getValue() == left.getValue())
                        return new Value(false);
                    else
                        return new Value(true);
                }
                if (left.isDouble() && right.isDouble()) {
                    return new Value(Math.abs(left.asDouble() - right.asDouble()) > MathUtils.DOUBLE_DELTA_VALUE);
                } else {
                    return new Value(!left.equals(right));
                }
            default:
                throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
        }
    }

    @Override
    public Value visitAndExpr(IotDcDslParser.AndExprContext ctx) {
        // Short-circuits: the right side is not evaluated when the left is false, so a right side
        // that would throw is never reached.
        Value left = visit(ctx.expr(0));
        if (!left.asBoolean()) {
            return new Value(false);
        } else {
            Value right = visit(ctx.expr(1));
            return new Value(left.asBoolean() && right.asBoolean());
        }
    }

    @Override
    public Value visitOrExpr(IotDcDslParser.OrExprContext ctx) {
        // Both sides are always evaluated, so an exception on the right side still propagates even
        // when the left is true.
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));
        return new Value(left.asBoolean() || right.asBoolean());
    }

    @Override
    public Value visitSyslog(IotDcDslParser.SyslogContext ctx) {
        try {
            Value value = visit(ctx.expr());
            logger.info("msg={}", value.toString());
        } catch (Exception e) {
            // Any failure, such as an undefined variable, is logged at debug and the statement
            // returns VOID.
            logger.debug("msg='Line {}: Variable {} does not defined yet, skipped, errStack {}'",
                    ctx.getStart().getLine(), ctx.expr().getText(), e);
        }
        return Value.VOID;
    }

    @Override
    public Value visitLoglevel(IotDcDslParser.LoglevelContext ctx) {
        // Only logs the requested level; the logger configuration is not changed here.
        logger.info("msg='LogLevel set to:{}'", ctx.LL().getText());
        return Value.VOID;
    }

    @Override
    public Value visitTs_stat(IotDcDslParser.Ts_statContext ctx) {
        Value value = null;
        String id = ctx.ID().getText();
        String errStr = "";
        metrics.updateNumTimeSeriesProcessed(1);

        if (ctx.WITH() == null) {
            value = currentMsgData.get(id);
            if (value == null || value.getValue() == null) {
                errStr = "in arrived message, Skipped";
            }
        } else {
            try {
                value = visit(ctx.with_expr());
            } catch (Exception e) {
                errStr = "in the state table, Skipped";
                logger.debug("msg='{}, errStack {}'", errStr, e);
            }
        }

        if (value == null || value.getValue() == null) {
            logger.info("msg='line {}: There is no {} {}'", ctx.getStart().getLine(), id, errStr);
            return new Value(0);
        }

        // try to get timestamp
        long time_stamp;
        // The AT expression gives the sample timestamp; if it is absent or fails, the current time
        // is used.
        try {
            Value at_v = visit(ctx.at_expr());
            time_stamp = at_v.asLong();
        } catch (Exception e) {
            time_stamp = Instant.now().toEpochMilli();
            logger.debug("msg=' Could not obtain timestamp, errStack {}'", e);
        }

        // The window is built only the first time an id is seen in tsState; later messages reuse
        // that series, and their WINDOW settings are not read again.
        MathUtils.TimeSeries mu = tsState.getTimeSeriesDataOrDefault(id, null);
        if (mu == null) {
            long time_range;
            long time_mult = 1000;
            try {
                // Unit multiplier to milliseconds, defaulting to seconds: WINDOW 5 MINUTES gives 5
                // * 60000 = 300000 ms.
                if (ctx.window_stat().time_units().MINUTES() != null)
                    time_mult = 60 * 1000;
                else if (ctx.window_stat().time_units().SECONDS() != null)
                    time_mult = 1000;
                else if (ctx.window_stat().time_units().MILLISECONDS() != null)
                    time_mult = 1;
            } catch (Exception e) {
                logger.debug("msg='unknown time unit, errStack{}'", e);
                time_mult = 1000;
            }

            try {
                Value tmp = visit(ctx.window_stat().window_expr());
                time_range = tmp.asLong() * time_mult;
            } catch (Exception e) {
                logger.debug("msg='line {}: Time range is not defined, errStack {}'", ctx.getStart().getLine(), e);
                // With no usable window length the series is not created, and the statement
                // returns VOID instead of a count.
                return Value.VOID;
            }

            mu = new MathUtils.TimeSeries(id, time_range);
            tsState.putTimeSeriesData(id, mu);
        }

        try {
            // If the update throws, the count already in the series is returned, so the rule still
            // gets a number.
            long count = mu.update_ts(time_stamp, value.asDouble(), seqNumber);
            return new Value(count);
        } catch (Exception e) {
            logger.debug("msg='Not initialized time series errStack {}'", e);
            long count = mu.currentCount();
            return new Value(count);
        }
    }

    @Override
    public Value visitIf_stat(IotDcDslParser.If_statContext ctx) {
        // Saved so nested WHEN statements do not leave their id and duration behind for the outer
        // rule.
        String crid = currentRuleId;
        long crt = currentRuleTime;

        metrics.updateNumWhenProcessed(1);

        // The id is the text of child 2 when the rule has an angle-bracketed name; otherwise the
        // context hashCode is used.
        if (ctx.LT() == null || ctx.GT() == null)
            currentRuleId = String.valueOf(ctx.hashCode());
        else
            currentRuleId = ctx.getChild(2).getText();

        try {
            List<IotDcDslParser.Condition_blockContext> conditions = ctx.condition_block();

            Boolean evaluated = false;
            for (IotDcDslParser.Condition_blockContext condition : conditions) {
                // IN MSG is true only when the id is in this message with a non-null value; state
                // carried from earlier messages does not count.
                if (condition.IN_MSG() != null) {
                    String id = condition.ID().getText();
                    Value value = currentMsgData.get(id);
                    if (value == null || value.getValue() == null)
                        evaluated = false;
                    else
                        evaluated = true;
                } else
                    evaluated = visit(condition.expr()).asBoolean();

                // With a FOR clause the condition only passes once it has stayed true for the
                // required time.
                if (condition.for_stat() != null) {
                    evaluated = get_for_elements(evaluated, ctx, condition);
                }

                // The ELSE block is tied to the WHEN as a whole but sits inside the loop, so it
                // runs once for each condition block that comes out false.
                if (evaluated && condition.stat_block() != null)
                    visit(condition.stat_block());

                if (!evaluated && ctx.stat_block() != null)
                    visit(ctx.stat_block());
            }
        } catch (Exception e) {
            logger.debug("msg='Line {}: WHEN rule {}: Skipped: {}, errStack {}'",
                    ctx.getStart().getLine(), currentRuleId, e.getMessage(), e);
        }

        currentRuleId = crid;
        currentRuleTime = crt;

        return Value.VOID;
    }

    /**
     * Checks whether the condition has been true for between min_time and max_time, inclusive.
     * if_duration is called before the false check so a false result resets the start time.
     * Example: FOR 2 MINUTES gives t0 = 120000 ms, so a condition first seen true 150000 ms ago
     * passes. With no maximum, t1 is Long.MAX_VALUE.
     */
    private boolean get_for_elements(Boolean evaluated,
                                     IotDcDslParser.If_statContext ctx,
                                     IotDcDslParser.Condition_blockContext condition) {
        currentRuleTime = if_duration(evaluated, condition);
        long time_mult;
        metrics.updateNumForProcessed(1);

        if (!evaluated)
            return false;

        if (condition.for_stat() == null)
            return true;

        time_mult = 1000;
        try {
            if (condition.for_stat().time_units().MINUTES() != null)
                time_mult = 60 * 1000;
            else if (condition.for_stat().time_units().SECONDS() != null)
                time_mult = 1000;
            else if (condition.for_stat().time_units().MILLISECONDS() != null)
                time_mult = 1;
        } catch (Exception e) {
            logger.debug("msg='unknown time unit, errStack{}'", e);
            time_mult = 1000;
        }

        // A failing min_time expression throws out of here into visitIf_stat's handler, which
        // skips the rule.
        Value tmp = visit(condition.for_stat().min_time());
        long t0 = tmp.asLong() * time_mult;
        long t1 = Long.MAX_VALUE;
        if (condition.for_stat().max_time() != null) {
            tmp = visit(condition.for_stat().max_time());
            t1 = tmp.asLong() * time_mult;
        }
        if (currentRuleTime >= t0 && currentRuleTime <= t1) {
            logger.trace("msg='Line {}: FOR rule : {} ({}) duration: {} is within {} - {}'",
                    ctx.getStart().getLine(), currentRuleId, evaluated,
                    currentRuleTime, t0, t1 == Long.MAX_VALUE ? "MAX_VALUE" : t1);
            return true;
        } else {
            logger.trace("msg='Line {}: FOR rule : {} ({}) duration: {} does NOT within {} - {}'",
                    ctx.getStart().getLine(), currentRuleId, evaluated,
                    currentRuleTime, t0, t1 == Long.MAX_VALUE ? "MAX_VALUE" : t1);
            return false;
        }
    }

    /**
     * Tracks how long a condition has been true, keyed by its parse-tree node in the conditions
     * container. A stored 0 means the condition is not running. The first true message records now
     * and returns 0; later true messages return now minus that start. A false message stores 0
     * again.
     */
    private long if_duration(boolean evaluated, Object condition) {
        long prevTs = 0;
        long duration = 0;
        long currentTs = Instant.now().toEpochMilli();
        if (evaluated) {
            prevTs = conditionsState.getOrDefault(condition, 0L);
            if (prevTs == 0) {
                conditionsState.putDataCondition(condition, currentTs);
            } else
                duration = currentTs - prevTs;
        } else {
            duration = 0;
            conditionsState.putDataCondition(condition, 0L);
        }

        return duration;
    }

    @Override
    public Value visitSend_msg(IotDcDslParser.Send_msgContext ctx) {
        String payload = null;
        String dest = null;
        metrics.updateNumSendProcessed(1);

        try {
            String topic = visit(ctx.topic_expr()).asString();
            if (ctx.dest_expr() == null) {
                logger.error("msg='SEND TO destination is null'");
                // Returns null here, unlike the other exits, which return VOID.
                return null;
            }

            dest = visit(ctx.dest_expr()).toString();

            // With JSON, the payload is built from state values of the listed ids, using exact
            // keys or key prefixes. Otherwise it is the evaluated data element list as a string.
            if (ctx.JSON() != null) {
                List<String> ids = new LinkedList<String>();
                for (ParseTree id : ctx.id_list().ID())
                    ids.add(id.getText());
                payload = ids2Json(ids);
            } else
                payload = visit(ctx.data_elem_list()).asString();

            Boolean asBatch = false;
            if (ctx.AS_BATCH() != null)
                asBatch = true;

            // The action type is stored with literal quotes around SEND.
            actions.add(new Action("\"SEND\"", dest, topic, payload, asBatch));

        } catch (Exception e) {
            logger.debug("msg='Line {}: SEND statement is Skipped: {}, errStack {}'",
                    ctx.getStart().getLine(), e.getMessage(), e);
            return Value.VOID;
        }
        return Value.VOID;
    }

    @Override
    public Value visitFuncAtom(IotDcDslParser.FuncAtomContext ctx) {
        return super.visitFuncAtom(ctx);
    }

    @Override
    public Value visitThrottle_stat(IotDcDslParser.Throttle_statContext ctx) {
        try {
            long time_mult;
            time_mult = 1000;
            try {
                if (ctx.time_units().MINUTES() != null)
                    time_mult = 60 * 1000;
                else if (ctx.time_units().SECONDS() != null)
                    time_mult = 1000;
                else if (ctx.time_units().MILLISECONDS() != null)
                    time_mult = 1;
            } catch (Exception e) {
                logger.debug("msg='unknown time unit, errStack{}'", e);
                time_mult = 1000;
            }

            long evaluated = visit(ctx.expr()).asLong() * time_mult;

            long prev_ts = conditionsState.getOrDefault(ctx, 0L);
            long current_ts = Instant.now().toEpochMilli();
            if ((current_ts - prev_ts + 1) > evaluated) {
                // The timestamp is stored before the block runs, so a block that throws still
                // counts as run for throttling.
                conditionsState.putDataCondition(ctx, current_ts);
                visit(ctx.stat_block());
                metrics.updateNumThrottlingProcessed(1);
            } else {
                int line = ctx.getStart().getLine();
                logger.trace("msg='line {}: {} is THROTTLED'", line, currentRuleId);
            }

        } catch (Exception e) {
            logger.debug("msg='Line {} THROTTLE rule : Skipped: {}, errStack {}'",
                    ctx.getStart().getLine(), e.getMessage(), e);
        }
        return Value.VOID;

    }

    @Override
    public Value visitElems(IotDcDslParser.ElemsContext ctx) {
        // Each element is visited in order into a list Value, which function calls index into with
        // getValue(0).
        ArrayList<Value> list = new ArrayList<>();
        for (IotDcDslParser.ElemContext innerCtx : ctx.elem()) {
            list.add(visitElem(innerCtx));
        }
        return new Value(list);
    }

    @Override
    public Value visitNoarg_func(IotDcDslParser.Noarg_funcContext ctx) {
        // RULE_ID and RULE_TIME return the id and FOR duration of the innermost WHEN being
        // evaluated; EPOCH returns the current epoch milliseconds as a double.
        if (ctx.noargfuncname().RULE_ID() != null)
            return new Value(currentRuleId);
        else if (ctx.noargfuncname().RULE_TIME() != null)
            return new Value(currentRuleTime);
        else if (ctx.noargfuncname().EPOCH() != null)
            return new Value((double) Instant.now().toEpochMilli());

        // Returns null for any other name.
        return null;
    }


    @Override
    public Value visitId_func(IotDcDslParser.Id_funcContext ctx) {
        String id = ctx.ID().getText();
        // GET_AVG and GET_COUNT read a series created earlier by a time-series statement. A series
        // not yet created is null, and the resulting exception is turned into a runtime exception
        // that skips the enclosing rule.
        if (ctx.idfuncname().GET_AVG() != null) {
            try {
                MathUtils.TimeSeries mu = tsState.getTimeSeriesDataOrDefault(id, null);
                return new Value(mu.currentAverage());
            } catch (Exception e) {
                logger.debug("msg='Variable: {} not yet in time series, GET_AVG is SKIPPED, errStack {}'", id, e);
                throw new RuleProcessorRuntimeException("Variable: " + id + " not yet in time series, GET_AVG is SKIPPED ");
            }

        } else if (ctx.idfuncname().GET_COUNT() != null) {
            try {
                MathUtils.TimeSeries mu = tsState.getTimeSeriesDataOrDefault(id, null);
                return new Value(mu.currentCount());
            } catch (Exception e) {
                logger.debug("msg='Variable: {} not yet in time series, GET_COUNT is SKIPPED, errStack {}'", id, e);
                throw new RuleProcessorRuntimeException("Variable: " + id + " not yet in time series, GET_COUNT is SKIPPED ");
            }
        } else if (ctx.idfuncname().PREV() != null) {
            // PREV reads the value as it stood before this message's fields were merged.
            Value v = prevState.getValue(id);
            if (v == null || v.getValue() == null) {
                logger.debug("msg='Variable {} is not in the prev state table'", id);
                return null;
            } else {
                return v;
            }
        } else if (ctx.idfuncname().MSG() != null) {
            Value v = currentMsgData.get(id);
            if (v == null || v.getValue() == null) {
                logger.debug("msg='Variable {} is not in the message'", id);
                return null;
            } else {
                return v;
            }
        } else if (ctx.idfuncname().CHANGE() != null) {
            // CHANGE returns 0.0 when the id is in neither state and 1.0 when it is in only one.
            // For two strings it returns whether they are equal. Otherwise it returns the relative
            // change: current 110 and previous 100 give |110 - 100| / 100 = 0.1.
            Value s = currentState.getValue(id);
            Value p = prevState.getValue(id);
            if (s == null || p == null) {
                if ((s == null) && (p == null))
                    return new Value(0.0);
                else
                    return new Value(1.0);
            }
            if (s.isString() && p.isString())
                return new Value(s.asString().equals(p.asString()));
            else {
                return new Value(Math.abs((s.asDouble() - p.asDouble()) / p.asDouble()));
            }
        } else
            return null;
    }

    @Override
    public Value visitFunc(IotDcDslParser.FuncContext ctx) {
        String funcname = ctx.funcname().getText();
        // SUBTREE uses the raw text of the argument list as one id or key prefix and returns the
        // matching state as nested JSON.
        if (ctx.funcname().SUBTREE() != null) {
            List<String> ids = Arrays.asList(ctx.elem_list().getText());
            String json = ids2Json(ids);
            return new Value(json);
        }

        // The arguments are evaluated once up front; ABS, COS and SIN evaluate the first argument
        // again and use its first element.
        Value args = visit(ctx.elem_list());
        if (ctx.funcname().ABS() != null) {
            Value v = visit(ctx.elem_list().getChild(0)).getValue(0);
            if (v.isDouble()) {
                return new Value(Math.abs(v.asDouble()));
            } else {
                logger.warn("msg='Line {}: Function: {} has argument of wrong type: {}'",
                        ctx.getStart().getLine(),
                        funcname, ctx.elem_list().getText());
                // A non-numeric argument returns null instead of VOID.
                return null;
            }

        } else if (ctx.funcname().COS() != null) {
            Value v = visit(ctx.elem_list().getChild(0)).getValue(0);
            if (v.isDouble()) {
                return new Value(Math.cos(v.asDouble()));
            } else {
                logger.warn("msg='Line {}: Function: {} has argument of wrong type: {}'",
                        ctx.getStart().getLine(),
                        funcname, ctx.elem_list().getText());
                return null;
            }

        } else if (ctx.funcname().SIN() != null) {
            Value v = visit(ctx.elem_list().getChild(0)).getValue(0);
            if (v.isDouble()) {
                return new Value(Math.sin(v.asDouble()));
            } else {
                logger.warn("msg='Line {}: Function: {} has argument of wrong type: {}'",
                        ctx.getStart().getLine(),
                        funcname, ctx.elem_list().getText());
                return null;
            }

        } else {
            logger.warn("msg='Line {}: Unknown Function: {} with ARGS: {} is SKIPPED'",
                    ctx.getStart().getLine(),
                    funcname, args.toString());
            return Value.VOID;
        }
    }

    /**
     * Each id matches its exact key or, if there is no such key, every key starting with it. The
     * flat map is serialized with Gson and unflattened, so dotted keys become nested objects:
     * "pump1.temp.c" gives {"pump1":{"temp":{"c":21}}}.
     */
    private String ids2Json(List<String> ids) {
        Map<String, Object> json_map = new HashMap<>();

        for (String id : ids) {
            Value v = currentState.getValue(id);
            if (v != null)
                json_map.put(id, v.getValue());
            else {
                Map<String, Object> mp = filter_by_prefix(id, currentState);
                json_map.putAll(mp);
            }
        }

        String json = gson.toJson(json_map);
        return JsonUnflattener.unflatten(json);
    }

    /**
     * Entries whose Value is null are left out; entries whose inner value is null are kept.
     */
    public Map<String, Object> filter_by_prefix(String prefix, IValuesContainer dataValues) {
        dataValues.print("values::::");
        Stream<Map.Entry<String, Value>> sm = dataValues.getEntrySet().stream().filter(map -> map.getKey().startsWith(prefix));
        Map<String, Object> filteredObject = new HashMap<>();
        sm.forEach(e -> {
            if (e.getValue() != null)
                filteredObject.put(e.getKey(), e.getValue().getValue());
        });
        return filteredObject;
    }

    /**
     * Builds a new list with a new Action made from each queued one, so the returned list does not
     * change when the actions field is cleared on the next message.
     */
    List<Action> getCopyOfCurrentActions() {
        List<Action> copyOfActions = new ArrayList<>();
        actions.forEach(actionInst -> {
            copyOfActions.add(new Action(actionInst));
        });
        return copyOfActions;
    }
}
