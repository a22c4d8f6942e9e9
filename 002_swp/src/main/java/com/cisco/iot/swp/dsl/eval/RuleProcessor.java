/*
 * Evaluates a parsed rule-language tree against state built from one incoming message, as an ANTLR
 * visitor whose visit methods return Value. getRuleTree turns rule text into the tree;
 * processMessage then merges the message's observation JSON into the caller's current state,
 * snapshots the previous state, stores metadata and visits the tree. Statements read and write
 * that state, feed windowed time series, keep per-rule timestamps in the conditions container for
 * INIT, THROTTLE and FOR, and queue SEND actions. Each call overwrites the per-message fields
 * (states, message data, actions, rule id and time), so overlapping calls on one instance would
 * share them. The actions are returned as a fresh list.
 */
package com.cisco.iot.swp.dsl.eval;

import com.bazaarvoice.jolt.Chainr;
import com.bazaarvoice.jolt.JsonUtils;
import com.cisco.iot.swp.dsl.antlr4.IotDcDslBaseVisitor;
import com.cisco.iot.swp.dsl.antlr4.IotDcDslLexer;
import com.cisco.iot.swp.dsl.antlr4.IotDcDslParser;
import com.cisco.iot.swp.dsl.state.DataValues;
import com.cisco.iot.swp.dsl.state.IObjectsContainer;
import com.cisco.iot.swp.dsl.state.ITimeSeriesContainer;
import com.cisco.iot.swp.dsl.state.IValuesContainer;
import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.DeepClone;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.DoubleUnaryOperator;

import net.minidev.json.JSONArray;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleProcessor extends IotDcDslBaseVisitor<Value> {
    /**
     * Nulls are serialized, so a path whose value is null still appears as a key in the JSON that
     * ids2Json builds.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * SEND statements append here during one processMessage call; the list is cleared at the start
     * of each call and only copies leave the class.
     */
    private List<Action> actions = null;
    /**
     * Incremented once per processed message and passed to each time-series update, which lets the
     * series tell which message a sample came from.
     */
    private int seqNumber = 0;


    /**
     * Static holder of three string-keyed Value maps; the shown code creates them empty and print
     * logs them.
     */
    public static class FStats {
        public Map<String, Value> min = null;
        public Map<String, Value> max = null;
        public Map<String, Value> list = null;

        public FStats() {
            min = new HashMap<String, Value>();
            max = new HashMap<String, Value>();
            list = new HashMap<String, Value>();
        }

        public void print() {
            logger.trace("MIN-STATS: " + min);
            logger.trace("MAX-STATS: " + max);
            logger.error("LIST: " + list);
        }
    };

    /**
     * A single static instance, shared by every RuleProcessor in the JVM.
     */
    public static FStats stats = new FStats();

    /**
     * Id of the WHEN rule being evaluated, read by the RULE_ID function; visitIf_stat saves and
     * restores it so a nested rule does not leave its id behind.
     */
    private String currentRuleId = "";
    /**
     * Milliseconds the current FOR condition has been continuously true, set by get_for_elements
     * and read by the RULE_TIME function.
     */
    private long currentRuleTime = 0;
    /**
     * Only the data of the arriving message, rebuilt for every call; MSG, IN_MSG and ts_stat
     * without WITH read this rather than the merged state.
     */
    private IValuesContainer currentMsgData = null;

    /**
     * These four are taken from processMessage's arguments, so writes made by rules land in the
     * caller's containers and persist across messages.
     */
    IValuesContainer currentState;
    IValuesContainer prevState;
    /**
     * Keyed by parse-tree context objects (an INIT or THROTTLE node, or a condition block); values
     * are millisecond timestamps, with 0 meaning not yet run or not currently true.
     */
    IObjectsContainer conditionsState;
    ITimeSeriesContainer tsState;

    /**
     * Key read from the flattened metadata; its value, if present, becomes the top-level name
     * under which the observation is stored.
     */
    private static final String ASSET_NAME_KEY = "asset_name";
    private static final String METADATA_STATE_LABEL = "_meta";

    //retrieve metrics map
    private RuleProcessorMetrics metrics = null;
    /**
     * Delegates to the shared metrics singleton fetched in the constructor.
     */
    public Map<String, Metric> getMetrics() {
        return metrics.getMetrics();
    }

    private static Logger logger = LoggerFactory.getLogger(RuleProcessor.class);
    /**
     * Root log level captured at construction; restored after any message whose rules ran
     * LOGLEVEL.
     */
    private Object prevLogLevel = null;
    private boolean logLevelModified = false;

    // Constructor
    public RuleProcessor() {
        actions = new ArrayList<Action>();

        // Initialize metrics before processing a message
        metrics = RuleProcessorMetrics.getInstance();

        // Setting up current log level
        try {
            // slf4j's Logger has no getLevel, so it is looked up by reflection on the bound
            // implementation; if that fails the error is traced and prevLogLevel stays null, which
            // makes setLogLevel a no-op later.
            Logger rootLogger = org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            Method getLevelMethod = rootLogger.getClass().getMethod("getLevel");

            Object currentLevel = getLevelMethod.invoke(rootLogger);
            prevLogLevel = currentLevel;
        } catch (Exception e) {
            logger.trace("err='Failed to retrieve current log level, errMessage={},errstack={}'", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Builds the tree that processMessage expects as rulesTree. Default console listeners are
     * swapped for RuleProcessorErrorListener.INSTANCE on both lexer and parser; only
     * RecognitionException and ParseCancellationException are converted to RuleProcessorException
     * here.
     */
    public static ParseTree getRuleTree(String rules) throws RuleProcessorException {
        try {
            IotDcDslLexer lexer = new IotDcDslLexer(new ANTLRInputStream(rules));
            lexer.removeErrorListeners();
            lexer.addErrorListener(RuleProcessorErrorListener.INSTANCE);
            IotDcDslParser parser = new IotDcDslParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.addErrorListener(RuleProcessorErrorListener.INSTANCE);
            // Starts at the grammar's parse rule, whose node is handled by visitParse.
            return parser.parse();
        } catch (RecognitionException | ParseCancellationException e) {
            logger.error("err='Exception while parsing rule string {}, errMessage={}'", rules, e.getMessage());
            logger.trace("errStack={}", e);
            throw new RuleProcessorException("Failed to parse the rule string" + e.getMessage());
        }
    }

    /**
     * Order per message: count the request, flatten metadata, reset message data and actions,
     * snapshot current state into prevState, merge the observation, store _meta, timestamp and
     * __epochSecond, bump seqNumber, visit the tree, then restore the log level. Any failure is
     * rethrown as RuleProcessorException.
     */
    public List<Action> processMessage(IValuesContainer curState, IValuesContainer oldState,
                                       ITimeSeriesContainer existingTsState,
                                       IObjectsContainer curConditionsState, ParseTree rulesTree, String observationData, String metaData)
            throws RuleProcessorException {
        long startTime = System.currentTimeMillis();

        // Metrics about number of requests processed
        metrics.updateNumRequestProcessed(1);
        metrics.updateNumRequestProcessedHist(1);

        // Nested metadata becomes dotted keys, e.g. {"a":{"b":1}} yields key "a.b"; so asset_name
        // is found only as a top-level metadata field.
        Map<String, Object> metaDataMap = JsonFlattener.flattenAsMap(metaData);
        currentMsgData = new DataValues();

        String assetName = null;

        //clear actions from the previous message
        actions.clear();


        try {
            // A non-string asset_name throws ClassCastException here, handled by the first catch
            // below.
            assetName = (String) metaDataMap.get(ASSET_NAME_KEY);

            currentState = curState;
            prevState = oldState;
            conditionsState = curConditionsState;
            tsState = existingTsState;

            // Store metadata information in states
            if (currentState.isPresent(METADATA_STATE_LABEL)) {
                currentState.removeValue(METADATA_STATE_LABEL);
            }
            // Copies the state as it was before this message into prevState, so PREV and CHANGE
            // compare against the earlier values; the deep clone keeps later writes to
            // currentState out of prevState.
            prevState.merge(new DeepClone().deepClone(currentState.getEntrySet()));

            // With an asset name the observation is nested under it, e.g. asset "pump1" and
            // {"temp":5} give path pump1.temp; without one its keys merge at the top level.
            if (assetName != null && !assetName.isEmpty()) {
                // The cast requires the observation to parse to a JSON object; an array would
                // raise ClassCastException and be reported by the first catch.
                currentMsgData.putObject(assetName, (LinkedHashMap) Configuration.defaultConfiguration().
                        jsonProvider().parse(observationData));

                currentState.merge(currentMsgData.getEntrySet());
            } else {
                currentMsgData.merge((LinkedHashMap) Configuration.defaultConfiguration().
                        jsonProvider().parse(observationData));

                currentState.merge(currentMsgData.getEntrySet());
            }

            currentState.putObject(METADATA_STATE_LABEL, metaDataMap);
            // Overwritten on every message with the processing time in epoch milliseconds.
            currentState.putValue("timestamp", new Value(Instant.now().toEpochMilli()));

            currentState.print("currentstate");
            logger.trace("msg='currentMsgData: [{}]'", currentMsgData);

            // Stored as a raw Long object holding epoch milliseconds, not wrapped in a Value like
            // timestamp above.
            currentState.putObject("__epochSecond", Instant.now().toEpochMilli());

            seqNumber++;

            // Runs all rules; their side effects land in the state containers and in actions.
            visit(rulesTree);

            long endTime = System.currentTimeMillis();
            metrics.updateAvgResponseTimeRequestProcessed(endTime - startTime);
            logger.debug("msg='Processed message with asset(if available): [{}]'", assetName);

            // Only LOGLEVEL sets the flag, so the root level is restored only when a rule changed
            // it; the flag is cleared afterwards for the next message.
            if (logLevelModified) {
                setLogLevel(prevLogLevel);
            }
            logLevelModified = false;
        } catch (ClassCastException e) {
            logger.error("err='Failed to flatten Json to Map errMessage={}'", e.getMessage());
            logger.trace("errStack={}", e);

            metrics.updateNumErrorEncountered(1);

            throw new RuleProcessorException("Failed to cast asset name to string");
        } catch (Exception e) {
            logger.error("Failed to process the observation:["+observationData +"] with meta data:[" +metaData+"]");
            logger.error("err='Failed to process a message due to errMessage={}'", e.getMessage());
            logger.trace("errStack={}", e);
            throw new RuleProcessorException("Failed to process a message due to " + e.getMessage());
        }

        // A new list is returned, so the next call's actions.clear() does not empty what the
        // caller holds.
        return getCopyOfCurrentActions();
    }

    /**
     * Acts only while logLevelModified is still true, so processMessage must call it before
     * resetting the flag.
     */
    private void setLogLevel(Object logLevel) {
        try {
            if (logLevel != null && logLevelModified) {
                Logger rootLogger = org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
                Class<?> levelClass = logLevel.getClass();
                Method setLevelMethod = rootLogger.getClass().getMethod("setLevel", levelClass);
                setLevelMethod.invoke(rootLogger, logLevel);
            }
        } catch (Exception e) {
            logger.error("err='Failed to set log level, errMessage={}'",e.getMessage());
            logger.trace("errStack={}", e);
        }
    }





    /**
     * Prints the three state snapshots around the run for tracing; the result is whatever
     * visitChildren aggregates from the top-level statements.
     */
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
        // The target path is the raw text of jpath_id; the value comes from an expression or, for
        // a bracketed list, from its elems as a list Value. Any exception skips only this
        // assignment and returns null, so later statements still run.
        String id = ctx.jpath_id().getText();
        Value value = null;
        try {
            if (ctx.expr() != null) {
                value = visit(ctx.expr());
            } else if (ctx.elem_list() != null) {
                value = visit(ctx.elem_list().elems());
            }

            // Returns whatever putValue reports for the stored value.
            return currentState.putValue(id, value);
        } catch (Exception e){
            logger.debug("msg='Encounter exception when doing an assignment due to:{}'",e.getMessage());
            logger.trace("errStack={}",e);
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
            logger.debug("msg='INIT rule : Skipped:, errMessage={}'",e.getMessage());
            logger.trace("errStack={}",e);
        }
        return Value.VOID;
    }

    @Override
    public Value visitIdAtom(IotDcDslParser.IdAtomContext ctx) {
        // The identifier text is used as a path into the merged state.
        String id = ctx.getText();
        return currentState.getValue(id);
    }

    @Override
    public Value visitStringAtom(IotDcDslParser.StringAtomContext ctx) {
        String str = ctx.getText();
        // Strips the surrounding quotes and turns doubled quotes into one, e.g. "say ""hi"""
        // becomes say "hi".
        str = str.substring(1, str.length() - 1).
                replace("\"\"", "\"");
        return new Value(str);
    }

    @Override
    public Value visitNumberAtom(IotDcDslParser.NumberAtomContext ctx) {
        // Every numeric literal becomes a double, so 3 evaluates to 3.0.
        return new Value(Double.valueOf(ctx.getText()));
    }

    @Override
    public Value visitBooleanAtom(IotDcDslParser.BooleanAtomContext ctx) {
        // Boolean.valueOf yields true only for the text true in any letter case; anything else is
        // false.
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
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));

        // All three operators work on doubles; division by zero yields Infinity or NaN instead of
        // throwing, and % keeps the left operand's sign, e.g. -7 % 3 is -1.0.
        switch (ctx.op.getType()) {
            case IotDcDslParser.MULT:
                return new Value(left.asDouble() * right.asDouble());

            case IotDcDslParser.DIV:
                return new Value(left.asDouble() / right.asDouble());

            case IotDcDslParser.MOD:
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
            case IotDcDslParser.PLUS:
                // Adds only when both sides are numeric, e.g. 2 + 3 gives 5.0; otherwise both
                // sides are joined as strings, so "a" + 3 concatenates "a" with the asString form
                // of 3.
                if (left.isDouble() && right.isDouble()) {
                    return new Value(left.asDouble() + right.asDouble());
                } else {
                    // string concatenation when either operand is not numeric
                    return new Value(left.asString() + right.asString());
                }
            case IotDcDslParser.MINUS:
                return new Value(left.asDouble() - right.asDouble());
            default:
                throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
        }
    }

    @Override
    public Value visitRelationalExpr(IotDcDslParser.RelationalExprContext ctx) {
        // Failures are logged with the source line and rethrown, leaving the enclosing statement's
        // catch to decide what is skipped.
        try {
            Value left = visit(ctx.expr(0));
            Value right = visit(ctx.expr(1));
            switch (ctx.op.getType()) {
                case IotDcDslParser.GT:
                    return new Value(left.asDouble() > right.asDouble());

                case IotDcDslParser.LT:
                    return new Value(left.asDouble() < right.asDouble());

                case IotDcDslParser.GTEQ:
                    return new Value(left.asDouble() >= right.asDouble());

                case IotDcDslParser.LTEQ:
                    return new Value(left.asDouble() <= right.asDouble());

                default:
                    throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
            }

        } catch (Exception e){
            logger.debug("msg='Line {}: Expression: Skipped, errMessage={}'", ctx.getStart().getLine(), e.getMessage());
            logger.trace("errStack={}", e);
            throw e;
        }
    }

    @Override
    public Value visitEqualityExpr(IotDcDslParser.EqualityExprContext ctx) {
        Value left = visit(ctx.expr(0));
        Value right = visit(ctx.expr(1));

        switch (ctx.op.getType()) {
            case IotDcDslParser.EQ:
                // Two doubles are equal when they differ by less than
                // MathUtils.DOUBLE_DELTA_VALUE, which absorbs rounding; other kinds compare via
                // Value.equals.
                if (left.isDouble() && right.isDouble())
                    return new Value(Math.abs(left.asDouble() - right.asDouble()) < MathUtils.DOUBLE_DELTA_VALUE);
                else
                    return new Value(left.equals(right));
            case IotDcDslParser.NEQ:
                // For !=, two nulls are not different, and one null against a value is. PREV and
                // MSG of a missing path give no Value at all, which counts as null.
                if (left == null)
                    left = new Value(null);
                if (right == null)
                    right = new Value(null);
                if (right.value == null || left.value == null) {
                    if (right.value == left.value)
                        return new Value(false);
                    else
                        return new Value(true);
                }

                // Numeric inequality needs a difference larger than the delta.
                if (left.isDouble() && right.isDouble())
                    return new Value(Math.abs(left.asDouble() - right.asDouble()) > MathUtils.DOUBLE_DELTA_VALUE);
                else
                    return new Value(!left.equals(right));
            default:
                throw new RuleProcessorRuntimeException("unknown operator: " + ctx.op.toString());
        }
    }

    @Override
    public Value visitAndExpr(IotDcDslParser.AndExprContext ctx) {
        // Short-circuits: when the left side is false the right side is never visited, so its
        // errors and side effects are avoided.
        Value left = visit(ctx.expr(0));

        if (!left.asBoolean()) {
            return new Value(false);
        }

        Value right = visit(ctx.expr(1));

        return new Value(left.asBoolean() && right.asBoolean());
    }

    @Override
    public Value visitOrExpr(IotDcDslParser.OrExprContext ctx) {
        // Both sides are visited before combining, unlike AND.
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
            logger.debug("msg='Line {}: Variable {} is not defined yet, skipped'", ctx.getStart().getLine(), ctx.expr().getText());
            logger.trace("errStack={}", e);
        }
        return Value.VOID;
    }

    @Override
    public Value visitLoglevel(IotDcDslParser.LoglevelContext ctx) {
        // Changes the process-wide root level by reflection: the current level's class supplies a
        // static toLevel(String) and the logger's setLevel. Setting logLevelModified makes
        // processMessage restore the level captured at construction once the message is done.
        Logger rootLogger = org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        try {
            Method getLevelMethod = rootLogger.getClass().getMethod("getLevel");

            Object currentLevel = getLevelMethod.invoke(rootLogger);
            Class<?> levelClass = currentLevel.getClass();
            Method setLevelMethod = rootLogger.getClass().getMethod("setLevel", levelClass);
            Method toLevelMethod = levelClass.getMethod("toLevel", String.class);

            // toLevel is static, hence the null target.
            Object newLevel = toLevelMethod.invoke(null, ctx.LL().getText());
            setLevelMethod.invoke(rootLogger, newLevel);
            logLevelModified = true;

            logger.info("msg='LogLevel set to:{}'",ctx.LL().getText());
        } catch (Exception e) {
            logger.error("err='Failed to set new log level, errMessage={}'", e.getMessage());
            logger.trace("errStack={}", e);
        }
        return Value.VOID;
    }

    @Override
    public Value visitTs_stat(IotDcDslParser.Ts_statContext ctx) {
        Value value = null;
        String id = ctx.jpath_id().getText();
        String errStr = "";

        // Metrics about number of time series extractions
        metrics.updateNumTimeSeriesProcessed(1);

        // Without WITH the sample must be in the arriving message; with WITH it is whatever the
        // expression yields from state.
        if (ctx.WITH() == null) {
            value = currentMsgData.getValue(id);
            if (value == null || value.value == null) {
                errStr = "in arrived message, Skipped";
            }
        } else {
            try {
                value = visit(ctx.with_expr());
            } catch (Exception e) {
                errStr = "in the state table, Skipped";
                logger.debug("msg='{}'", errStr);
                logger.trace("errStack={}",e);
            }
        }

        if (value == null || value.value == null) {
            logger.info("msg='line {}: There is no {} {}'", ctx.getStart().getLine(), id, errStr);
            return new Value(0);
        }

        long time_stamp;
        try {
            // The AT expression supplies the sample time; if it is absent or fails, the current
            // time is used.
            time_stamp = visit(ctx.at_expr()).asLong();
        } catch (Exception e) {
            time_stamp = Instant.now().toEpochMilli();
            logger.debug("msg=' Could not obtain timestamp'");
            logger.trace("errStack={}",e);
        }
        // The series is keyed by id and created only once, so the window length fixed at creation
        // stays even if the rule's window text later changes.
        MathUtils.TimeSeries mu = tsState.getTimeSeriesDataOrDefault(id, null);
        if (mu == null) {
            // creating new entry for window statistics
            long time_mult = 1000; // ms
            try {
                // Unit multiplier in milliseconds, e.g. 5 MINUTES gives 5 * 60000 = 300000; a
                // missing unit throws inside the try and falls back to seconds.
                if (ctx.window_stat().time_units().MINUTES() != null)
                    time_mult = 60 * 1000; // ms
                else if (ctx.window_stat().time_units().SECONDS() != null)
                    time_mult = 1000; // ms
                else if (ctx.window_stat().time_units().MILLISECONDS() != null)
                    time_mult = 1; // ms
            } catch (Exception e){
                logger.debug("msg='unknown time unit'");
                logger.trace("errStack={}",e);
                time_mult = 1000; //default value
            }
            long time_range;
            try {
                Value time_range_val = visit(ctx.window_stat().window_expr());
                time_range = time_mult * time_range_val.asLong();
            } catch (Exception e){
                logger.debug("msg='line {}: Time range is not defined'", ctx.getStart().getLine());
                logger.trace("errStack={}", e);
                return Value.VOID;
            }

            mu = new MathUtils.TimeSeries(id, time_range);
            tsState.putTimeSeriesData(id, mu);
        }
        try {
            // seqNumber goes along with the sample; the returned count becomes the statement's
            // value.
            long count = mu.update_ts(time_stamp, value.asDouble(), seqNumber);

            return new Value(count);
        } catch (Exception e){
            logger.debug("msg='Not initialized time series '");
            logger.trace("errStack={}", e);

            // If the update fails, the existing count is returned unchanged.
            long count = mu.currentCount();
            return new Value(count);
        }
    }

    @Override
    public Value visitIf_stat(IotDcDslParser.If_statContext ctx) {
        // may be nested rules, so save current rule id and duration
        String crid = currentRuleId;
        long crt = currentRuleTime;

        metrics.updateNumWhenProcessed(1);

        // With < and > tokens present, the text of the third child is the rule id; otherwise the
        // context's hashCode as a string.
        if (ctx.LT() != null && ctx.GT() != null) {
            currentRuleId = ctx.getChild(2).getText();
        } else {
            currentRuleId = String.valueOf(ctx.hashCode());
        }

        try {
            List<IotDcDslParser.Condition_blockContext> conditions =
                    ctx.condition_block();
            Boolean evaluated = false;
            for (IotDcDslParser.Condition_blockContext condition : conditions) {
                Value evaluated_val;
                // An IN_MSG condition is true only when the path exists in the arriving message
                // with a non-null value.
                if (condition.IN_MSG() != null) {
                    // proceed only if path exist in MSG
                    String id = condition.jpath_id().getText();
                    Value value = currentMsgData.getValue(id);
                    if (value == null || value.value == null) {
                        evaluated = false;
                    } else {
                        evaluated = true;
                    }
                } else {
                    evaluated_val = visit(condition.expr());
                    evaluated = evaluated_val.asBoolean();
                }
                // A FOR clause can turn a true condition false until it has held long enough.
                if (condition.for_stat() != null) {
                    evaluated = get_for_elements(evaluated, ctx, condition);
                }
                // Only the first true condition block runs.
                if (evaluated && condition.stat_block() != null) {
                    visit(condition.stat_block());
                    break;
                }
            }
            // The rule-level block runs once, when no condition block is true.
            if (!evaluated && ctx.stat_block() != null) {
                visit(ctx.stat_block());
            }
        } catch (Exception e) {
            // Any exception skips the rest of this rule; the saved id and time below are still
            // restored.
            logger.debug("msg='Line {}: WHEN rule {}: Skipped: {}'", ctx.getStart().getLine(), currentRuleId, e.getMessage());
            logger.trace("errStack={}",e);
        }
        // may be nested rules, so restore current rule id and duration
        currentRuleId = crid;
        currentRuleTime = crt;

        return Value.VOID;
    }

    /**
     * Always updates the condition's duration first, so a false condition resets its timer even
     * though it returns early. Example with FOR 5 SECONDS: t0 is 5000; true first at time T gives
     * duration 0 and false; still true at T+6000 gives 6000, within range, so true.
     */
    private boolean get_for_elements(Boolean evaluated, IotDcDslParser.If_statContext ctx, IotDcDslParser.Condition_blockContext condition) {
        currentRuleTime = if_duration(evaluated, condition);
        metrics.updateNumForProcessed(1);

        if (!evaluated) {
            return false;
        }

        // visitIf_stat calls this only when for_stat is present, so this branch is not reached
        // from there.
        if (condition.for_stat() == null) {
            return true; // no for_stat statements
        }

        long time_mult = 1000; // ms
        try {
            if (condition.for_stat().time_units().MINUTES() != null)
                time_mult = 60 * 1000; // ms
            else if (condition.for_stat().time_units().SECONDS() != null)
                time_mult = 1000; // ms
            else if (condition.for_stat().time_units().MILLISECONDS() != null)
                time_mult = 1; // ms
        }catch (Exception e){
            logger.debug("msg='unknown time unit'");
            logger.trace("errStack={}",e);
            time_mult = 1000; //default value
        }
        // min_time is required; if it fails to evaluate, the exception reaches visitIf_stat and
        // the whole rule is skipped.
        long t0 = visit(condition.for_stat().min_time()).asLong() * time_mult;
        long t1 = Long.MAX_VALUE;
        if (condition.for_stat().max_time() != null) {
            t1 = visit(condition.for_stat().max_time()).asLong() * time_mult;
        }

        // Both bounds are inclusive; without max_time the upper bound is Long.MAX_VALUE, meaning
        // no limit.
        if ((currentRuleTime >= t0) && (currentRuleTime <= t1)) {
            logger.trace("msg='Line {}: FOR rule : {} ({}) duration: {} is within {} - {}'",
                    ctx.getStart().getLine(), currentRuleId, evaluated, currentRuleTime, t0,
                    (t1 == Long.MAX_VALUE) ? "MAX_VALUE" : t1);
            return true;
        }
        logger.trace("msg='Line {}: FOR rule : {} ({}) duration: {} does NOT within {} - {}'",
                ctx.getStart().getLine(), currentRuleId, evaluated, currentRuleTime, t0,
                (t1 == Long.MAX_VALUE) ? "MAX_VALUE" : t1);
        return false;
    }

    /**
     * Tracks how long a condition has been continuously true across messages. The first true
     * message stores now and yields 0; later true messages yield now minus that stored start; a
     * false message stores 0, restarting the clock. E.g. true at 1000, true at 4000 gives 3000.
     */
    private long if_duration(boolean evaluated, Object condition) {
        long prevTs = 0;
        long duration = 0;
        long currentTs = Instant.now().toEpochMilli();

        // if true : get prevTs and update currentTs, if dur > 0 -> duration
        if (evaluated) {
            prevTs = conditionsState.getOrDefault(condition, 0L);

            if (prevTs == 0)
                conditionsState.putDataCondition(condition, currentTs);
            else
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

            // Without a destination the method returns null rather than VOID, and no action is
            // queued.
            if (ctx.dest_expr() == null) {
                logger.error("msg='SEND TO destination is null'");
                return null;
            } else {
                // The destination uses toString, while topic, payload and device use asString.
                dest = visit(ctx.dest_expr()).toString();
            }

            // The JSON form collects the listed state paths into one nested document through
            // ids2Json; otherwise the element list is rendered as a string.
            if (ctx.JSON() != null) {
                List<String> ids = new LinkedList<String>();
                for (ParseTree id : ctx.id_list().jpath_id()) {
                    ids.add(id.getText());
                }
                payload = ids2Json(ids);
            } else {
                Value payload_val = visit(ctx.data_elem_list());
                payload = payload_val.asString();
            }

            Boolean asBatch = false;
            if (ctx.AS_BATCH() != null)
                asBatch = true;

            String device = null;

            if (ctx.DEVICE() != null) {
                device = visit(ctx.device_expr()).asString();
            }
            // The action type is stored with its surrounding quote characters included.
            actions.add(new Action("\"SEND\"", dest, topic, payload, asBatch, device));
        } catch (Exception e) {
            logger.debug("msg='Line {}: SEND statement is Skipped: {}'", ctx.getStart().getLine(), e.getMessage());
            logger.trace("errStack={}",e);
        }

        return Value.VOID;
    }


    @Override
    public Value visitFuncAtom(IotDcDslParser.FuncAtomContext ctx) {
        // Defers to the base visitor, which visits the children.
        return super.visitFuncAtom(ctx);
    }


    @Override
    public Value visitThrottle_stat(IotDcDslParser.Throttle_statContext ctx) {
        try {
            long time_mult = 1000; // ms
            try {
                if (ctx.time_units().MINUTES() != null)
                    time_mult = 60 * 1000; // ms
                else if (ctx.time_units().SECONDS() != null)
                    time_mult = 1000; // ms
                else if (ctx.time_units().MILLISECONDS() != null)
                    time_mult = 1; // ms
            }catch (Exception e){
                logger.debug("msg='unknown time unit'");
                logger.trace("errStack={}",e);
                time_mult = 1000; //default value
            }
            long evaluated = visit(ctx.expr()).asLong() * time_mult;

            long prev_ts = conditionsState.getOrDefault(ctx, 0L);
            long current_ts = Instant.now().toEpochMilli();

            if (((current_ts - prev_ts) + 1) > evaluated) {
                conditionsState.putDataCondition(ctx, current_ts);
                visit(ctx.stat_block());
                // Number of throttled rules
                metrics.updateNumThrottlingProcessed(1);
            } else {
                int line = ctx.getStart().getLine();
                logger.trace("msg='line {}: {} is THROTTLED'", line, currentRuleId);
            }
        } catch (Exception e) {
            logger.debug("msg='Line {} THROTTLE rule : Skipped: {}'", ctx.getStart().getLine(), e.getMessage());
            logger.trace("errStack={}",e);
        }
        return Value.VOID;
    }


    @Override
    public Value visitElems(IotDcDslParser.ElemsContext ctx) {
        ArrayList<Value> list = new ArrayList<>();

        for (IotDcDslParser.ElemContext innerCtx : ctx.elem()) {
            list.add(visitElem(innerCtx));
        }
        return new Value(list);
    }

    /**
     * A bracketed list ends in ']', so the default visit would give that terminal's null. An
     * element or function argument group such as [a, b] is the list of its elements.
     */
    @Override
    public Value visitElem_list(IotDcDslParser.Elem_listContext ctx) {
        return visit(ctx.elems());
    }

    @Override
    public Value visitNoarg_func(IotDcDslParser.Noarg_funcContext ctx) {
        // RULE_ID and RULE_TIME read the fields set by the enclosing WHEN; EPOCH is the current
        // time in epoch milliseconds as a double. Any other name gives null.
        if (ctx.noargfuncname().RULE_ID() != null) {
            return new Value(currentRuleId);
        } else if (ctx.noargfuncname().RULE_TIME() != null) {
            return new Value(currentRuleTime);
        } else if (ctx.noargfuncname().EPOCH() != null) {
            return new Value((double)Instant.now().toEpochMilli());
        }
        return null;
    }

    @Override
    public Value visitId_func(IotDcDslParser.Id_funcContext ctx) {
        // Dispatches on the function name. GET_AVG and GET_COUNT read the named time series; PREV
        // and MSG read the earlier state or the arriving message and give null when the path is
        // missing; CHANGE compares current against previous.
        String id = ctx.jpath_id().getText();
        if (ctx.idfuncname().GET_AVG() != null) {
            try{
                // If no series exists yet, mu is null and the call throws; this is rethrown as a
                // runtime exception so the enclosing statement is skipped.
                MathUtils.TimeSeries mu = tsState.getTimeSeriesDataOrDefault(id, null);
                return new Value(mu.currentAverage());
            }catch (Exception e){
                logger.debug("msg='Variable: {} not yet in time series, GET_AVG is SKIPPED'", id);
                logger.trace("errStack={}",e);

                throw new RuleProcessorRuntimeException("Variable: " + id + " not yet in time series, GET_AVG is SKIPPED ");
            }
        } else if (ctx.idfuncname().GET_COUNT() != null) {
            try{
                MathUtils.TimeSeries mu = tsState.getTimeSeriesDataOrDefault(id, null);

                return new Value(mu.currentCount());
            } catch (Exception e){
                logger.debug("msg='Variable: {} not yet in time series, GET_COUNT is SKIPPED'", id);
                logger.trace("errStack={}",e);

                throw new RuleProcessorRuntimeException("Variable: " + id + " not yet in time series, GET_COUNT is SKIPPED ");
            }
            // Prev func
        } else if (ctx.idfuncname().PREV() != null) {
            Value v = prevState.getValue(id);
            if (v == null || v.value == null) {
                logger.debug("msg='Variable {} is not in the prev state table'", id);
                return null;
            }
            return v;
            // Msg func
        } else if (ctx.idfuncname().MSG() != null) {
            Value v = currentMsgData.getValue(id);
            if (v == null || v.value == null) {
                logger.debug("msg='Variable {} is not in the message'", id);
                return null;
            }
            return v;
            // Change func
        } else if (ctx.idfuncname().CHANGE() != null) {
            // CHANGE gives relative change abs((s-p)/p): p=10, s=12 gives 0.2. Neither value
            // present gives 0.0, and only one present gives 1.0. From p=0 it gives 0.0 if s is
            // also 0, else 1.0. Two strings give a boolean for whether they differ.
            Value s = currentState.getValue(id);
            Value p = prevState.getValue(id);
            if (s == null || p == null) {
                if (s == null && p == null) {
                    return new Value(0.0); //zero change if neither is initialized
                } else {
                    return new Value(1.0); //if only one of them - maximum change
                }
            } else {
                if (s.isString() && p.isString()) {
                    return new Value(!s.asString().equals(p.asString())); // true for a change
                }
                if (p.asDouble() == 0) {
                    return new Value(s.asDouble() == 0 ? 0.0 : 1.0); // from zero: maximum change, as above
                }
                return new Value((Math.abs((s.asDouble() - p.asDouble()) / p.asDouble())));
            }
        }
        return null;
    }

    /**
     * Uses the first element of the argument list; a non-numeric argument logs a warning and
     * yields null instead of throwing.
     */
    private Value performFunctionWithDoubleParameter(DoubleUnaryOperator op, IotDcDslParser.FuncContext ctx) {
        Value v  = visit(ctx.elems().getChild(0)).getValue(0);
        Value returnValue = null;
        if (v.isDouble())
            returnValue = new Value(op.applyAsDouble(v.asDouble()));
        else {
            logger.warn("msg='Line {}: Function: {} has argument of wrong type: {}'",
                    ctx.getStart().getLine(), ctx.funcname().getText(), ctx.elems().getText());
        }
        return returnValue;
    }

    @Override
    public Value visitFunc(IotDcDslParser.FuncContext ctx) {
        // The whole argument list is evaluated once into args, used only in log messages. Each
        // case visits the first argument child again and picks its values by index.
        String funcname = ctx.funcname().getText();
        Value args = visit(ctx.elems());
        TerminalNode tn = ctx.funcname().getChild(TerminalNode.class, 0);
        Value returnValue = null;
        if (null != tn) {
            // If funcname has no terminal child, null is returned.
            switch (tn.getSymbol().getType()) {
                case IotDcDslParser.ROUND:
                    // Math.round rounds half up, e.g. 2.5 gives 3.0 and -2.5 gives -2.0.
                    returnValue = performFunctionWithDoubleParameter((a) -> (double) Math.round(a), ctx);
                    break;
                case IotDcDslParser.ABS:
                    returnValue = performFunctionWithDoubleParameter((a) -> Math.abs(a), ctx);
                    break;
                case IotDcDslParser.SIN:
                    returnValue = performFunctionWithDoubleParameter((a) -> Math.sin(a), ctx);
                    break;
                case IotDcDslParser.COS:
                    returnValue = performFunctionWithDoubleParameter((a) -> Math.cos(a), ctx);
                    break;
                case IotDcDslParser.INDEXOF:
                    // INDEXOF(large, small) gives the first position of small in large, or -1.
                    String large = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    String small = visit(ctx.elems().getChild(0)).getValue(1).asString();

                    returnValue = new Value(ifContain(large, small));
                    break;
                case IotDcDslParser.REVERSE:
                    String str = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    returnValue = new Value(reverseStr(str, ctx, funcname, args));
                    break;
                case IotDcDslParser.REPLACE:
                    String input = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    String s = visit(ctx.elems().getChild(0)).getValue(1).asString();
                    String t = visit(ctx.elems().getChild(0)).getValue(2).asString();
                    // replaceAll treats the second argument as a regular expression and the third
                    // as a replacement pattern, so replacing "." in "a.b" with "-" gives "---".
                    returnValue = new Value(input.replaceAll(s, t));
                    break;
                case IotDcDslParser.DECOMPRESS:
                    input = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    returnValue = new Value(decompressStr(input, ctx, funcname, args));
                    break;
                case IotDcDslParser.UNIXTODATE:
                    // The first argument is in seconds; then a time-zone id and a SimpleDateFormat
                    // pattern.
                    Long unixSeconds = visit(ctx.elems().getChild(0)).getValue(0).asLong();
                    String timeZone = visit(ctx.elems().getChild(0)).getValue(1).asString();
                    String dateFormat = visit(ctx.elems().getChild(0)).getValue(2).asString();
                    returnValue = new Value(unixtoDate(unixSeconds, timeZone, dateFormat));
                    break;
                case IotDcDslParser.DATETOUNIX:
                    String date = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    timeZone = visit(ctx.elems().getChild(0)).getValue(1).asString();
                    dateFormat = visit(ctx.elems().getChild(0)).getValue(2).asString();
                    returnValue = new Value(datetoUnix(date, timeZone, dateFormat));
                    break;
                case IotDcDslParser.FORMATDATE:
                    date = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    String oldFormat = visit(ctx.elems().getChild(0)).getValue(1).asString();
                    String newFormat = visit(ctx.elems().getChild(0)).getValue(2).asString();
                    returnValue = new Value(formatDate(date, oldFormat, newFormat));
                    break;
                case IotDcDslParser.JOLT:
                    String jsonData = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    String rawSpec = visit(ctx.elems().getChild(0)).getValue(1).asString();
                    returnValue = new Value(jsonTrans(jsonData, rawSpec));
                    break;
                case IotDcDslParser.TONUMBER:
                    // Non-numeric input is parsed with Double.valueOf, so text that is not a
                    // number throws NumberFormatException.
                    Value vv = visit(ctx.elems().getChild(0)).getValue(0);
                    if (vv.isDouble())
                        returnValue = new Value(vv.asDouble());
                    else {
                        returnValue = new Value(Double.valueOf(vv.asString()));
                    }
                    break;
                case IotDcDslParser.TOSTRING:
                    String v = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    returnValue = new Value(v);
                    break;
                case IotDcDslParser.SUBSTRING:
                    str = visit(ctx.elems().getChild(0)).getValue(0).asString();
                    Long leftIndex = visit(ctx.elems().getChild(0)).getValue(1).asLong();
                    Long rightIndex = visit(ctx.elems().getChild(0)).getValue(2).asLong();
                    returnValue = new Value(getSubstr(str, leftIndex, rightIndex, ctx, funcname, args));
                    break;
                case IotDcDslParser.JSON:
                    // Works on the argument source text, not evaluated values: JSON(a,b,c) becomes
                    // ids a.b and a.c, with the first name as parent; a single argument is used
                    // whole.
                    List<String> ids = null;
                    if (ctx.elems().getText().contains(",")) {
                        String params[] = ctx.elems().getText().split(",");
                        String parent = params[0];
                        String children[] = Arrays.copyOfRange(params, 1, params.length);

                        List<String> subtrees = new ArrayList<String>();

                        for (int i = 0; i < children.length; i++) {
                            subtrees.add(parent + "." + children[i]);
                        }
                        ids = subtrees;
                    } else {
                        ids = Arrays.asList(ctx.elems().getText());
                    }
                    String json = ids2Json(ids);
                    returnValue = new Value(json);
                    break;
                default:
                    // Unknown names log a warning and evaluate to VOID; a funcname with no
                    // terminal child leaves the result null.
                    logger.warn("msg='Line {}: Unknown Function: {} with ARGS: {} is SKIPPED'", ctx.getStart().getLine(), funcname, args.toString());
                    returnValue = Value.VOID;
                    break;
            }
        }
        return returnValue;
    }



    /**
     * Half-open range [left, right): "hello" with 1 and 3 gives "el". Out-of-range or reversed
     * indices warn and give null; indices beyond int range make toIntExact throw
     * ArithmeticException.
     */
    private String getSubstr(String str, Long in1, Long in2, IotDcDslParser.FuncContext ctx, String funcname, Value args) {
        int left = Math.toIntExact(in1);
        int right = Math.toIntExact(in2);
        if (!(0 <= left && left <= right && right <= str.length())) {
            logger.warn("msg='Line {}: Function: {} have invalid ARGS: {}'", ctx.getStart().getLine(), funcname, args.toString());
            return null;
        } else {
            return str.substring(left, right);
        }
    }

    /**
     * Brute-force search from the left, e.g. "abcabc" and "ca" gives 2; an empty small string
     * matches at 0.
     */
    private int ifContain(String large, String small) {
        if (large.length() < small.length()) {
            return -1;
        }

        for (int i = 0; i <= large.length() - small.length(); i++) {
            if (equals(large, i, small)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reverses by swapping chars from both ends toward the middle; null or empty input is returned
     * as-is after a warning.
     */
    private String reverseStr(String str, IotDcDslParser.FuncContext ctx, String funcname, Value args) {
        if (str == null || str.length() <= 0) {
            logger.warn("msg='Line {}: Function: {} have invalid ARGS: {}'", ctx.getStart().getLine(), funcname, args.toString());
            return str;
        } else {
            char[] array = str.toCharArray();
            int right = array.length - 1;
            for (int left = 0; left < right; left++, right--) {
                // Swap values of left and right
                swap(array, left, right);
            }
            return new String(array);
        }
    }

    /**
     * Expands character and digit pairs, e.g. "a3b2" gives "aaabb"; the count is the second char
     * minus '0'.
     */
    private String decompressStr(String input, IotDcDslParser.FuncContext ctx, String funcname, Value args){
        if (input == null || input.length() <= 0) {
            logger.warn("msg='Line {}: Function: {} have invalid ARGS: {}'", ctx.getStart().getLine(), funcname, args.toString());
            return input;
        }
        char[] array = input.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            char ch = array[i++];
            // The loop index advances twice per pair: once in the line above and once in the for
            // header.
            int count = array[i] - '0';
            for (int c = 0; c < count; c++) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private String unixtoDate(Long unixSeconds, String timeZone, String dateFormat){
        // Seconds are scaled to milliseconds, e.g. 60 becomes 60000, before formatting in the
        // given zone.
        Date d = new Date(unixSeconds*1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat); // the format of your date
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone)); // give a timezone reference for formatting

        return sdf.format(d);
    }

    /**
     * Inverse of unixtoDate: parses in the given zone and returns whole seconds. If parsing fails,
     * the stack trace is printed and the result is 0.
     */
    private long datetoUnix(String date, String timeZone, String dateFormat){
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        long unixtime = 0;
        try {
            unixtime = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Integer division drops the milliseconds, e.g. 1999 ms becomes 1 s.
        unixtime = unixtime/1000;
        return unixtime;
    }

    /**
     * Re-renders a date string from one SimpleDateFormat pattern to another; both use the JVM
     * default time zone. Text that does not match the old pattern throws a runtime exception.
     */
    private String formatDate(String date, String oldFormat, String newFormat){
        String formattedTime;
        SimpleDateFormat sdf = new SimpleDateFormat(oldFormat);
        Date datePrevForm = null;
        try {
            datePrevForm = sdf.parse(date);
        } catch (ParseException e) {
            throw new RuleProcessorRuntimeException("Date " + date + " does not match the format " + oldFormat);
        }
        sdf = new SimpleDateFormat(newFormat);
        formattedTime = sdf.format(datePrevForm);

        return formattedTime;
    }

    private String jsonTrans(String jsonData, String rawSpec){
        // Lets the JOLT spec be written with &quot; entities in place of quote characters inside
        // the rule text.
        String jsonSpec = rawSpec.replaceAll("&quot;", "\"");

        // Chainr.fromSpec needs a JSON array of operations, so the spec must parse to a list.
        List chainrSpecJSON = JsonUtils.jsonToList(jsonSpec);
        Chainr chainr = Chainr.fromSpec(chainrSpecJSON);
        Object inputJSON = JsonUtils.jsonToObject(jsonData);
        Object transformedOutput = chainr.transform(inputJSON);
        return JsonUtils.toJsonString(transformedOutput);
    }

    private void swap(char[] array, int left, int right) {
        char temp = array[left];
        array[left] = array[right];
        array[right] = temp;
    }

    /**
     * Compares small against large starting at start; ifContain's loop bound keeps start plus
     * small's length within large.
     */
    private boolean equals(String large, int start, String small) {
        for (int i = 0; i < small.length(); i++) {
            if (large.charAt(i + start) != small.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads each id from the merged state as JSON, keeps objects as objects and other values as
     * primitives, and keys them by dotted id. The flat map is then unflattened, so id a.b with
     * value 1 becomes {"a":{"b":1}}.
     */
    private String ids2Json(List<String> ids) {
        JsonObject nestedJson = null;

        Map<String, Object> json_map = new HashMap<String, Object>();

        for (String id : ids) {
            // Ids without a wildcard are read through a deep-scan path, e.g. id a.b reads $..a.b.
            String pathId = "$.." + id;

            try {
                // Wildcard ids are first expanded into every matching concrete path listed by the
                // library, and each path is read separately.
                if (id.contains("*")) {
                    Configuration configuration = Configuration.defaultConfiguration().addOptions(Option.AS_PATH_LIST);
                    JSONArray matchingPathList = JsonPath.using(configuration)
                            .parse(currentState.getEntrySet())
                            .read(id);
                    for (int i = 0 ; i < matchingPathList.size() ; i++) {

                        // A listed path such as $['a']['b'] turns into the key a.b by the
                        // replacements below.
                        Object elem = matchingPathList.get(i);
                        String jsonPathLibId = elem.toString();

                        /*
                         jsonpath library lists the paths in different format, it is first converted to get nested json output
                         */
                         jsonPathLibId = jsonPathLibId.replace("$['", "");
                         jsonPathLibId = jsonPathLibId.replace("']['", ".");
                         jsonPathLibId = jsonPathLibId.replace("']", "");
                        id = jsonPathLibId;
                        // each expanded path is read itself, as the library listed it
                        pathId = elem.toString();

                        try {
                            nestedJson = new JsonParser().parse(currentState.getJson(pathId)).getAsJsonObject();
                            json_map.put(id, nestedJson);
                        } catch (Exception e) {
                            JsonPrimitive element = new JsonParser().parse(currentState.getJson(pathId)).getAsJsonPrimitive();
                            json_map.put(id, element);
                        }
                    }
                }else {
                    try {

                        nestedJson = new JsonParser().parse(currentState.getJson(pathId)).getAsJsonObject();
                        json_map.put(id, nestedJson);
                    } catch (Exception e) {
                        JsonPrimitive element = new JsonParser().parse(currentState.getJson(pathId)).getAsJsonPrimitive();
                        json_map.put(id, element);
                    }
                }
            } catch (Exception e) {
                // A failure for one id is printed and that id is left out; the other ids are still
                // added.
                e.printStackTrace();
            }
        }
        // Serialized flat, with dotted keys, before unflattening.
        String json = gson.toJson(json_map);
        return JsonUnflattener.unflatten(json);
    }

    /**
     * @return a copy of the current actions
     */
    List<Action> getCopyOfCurrentActions() {
        // Each Action goes through its copy constructor into a new list, so later clears and
        // appends to actions leave this list unchanged.
        List<Action> copyOfActions = new ArrayList<Action>();
        actions.forEach(actionInst -> copyOfActions.add(new Action(actionInst)));
        return copyOfActions;
    }

}
