/*
 * Exercises the rule language through MessageProcessor: FOR durations, WHEN chains with ELSE,
 * THROTTLE windows, TIMESERIES aggregates, PREV, MSG and CHANGE, SEND JSON, JSONPath assignment,
 * built-in functions, and syntax errors from RuleProcessor.getRuleTree. Each observation is
 * processed with the same metadata. The payloads helper reduces the actions to their payload
 * strings, in the order the rules produced them. The timing tests sleep slightly longer than the
 * rule windows.
 */
package com.cisco.iot.swp.dsl.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.edge.re.MessageProcessor;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The rules the DSL jobs rest on, run through MessageProcessor as the rule engine runs them.
 */
public class RuleProcessorTest {

    /**
     * Names asset a, matching the a. prefix the rules use for observation fields.
     */
    private static final String META = "{\"asset_name\":\"a\"}";

    private static List<String> payloads(MessageProcessor processor, String observation) throws Exception {
        return processor.processMessage(observation, META).stream().map(Action::getPayload)
                .collect(Collectors.toList());
    }

    @Test
    public void forNeedsTheConditionTrueForTheWholeDuration() throws Exception {
        MessageProcessor p = new MessageProcessor(
                "WHEN a.t > 1 FOR 200 MILLISECONDS THEN { SEND \"hot\" TO \"d\" TOPIC \"/hot\"; }");
        // The first true evaluation only starts the 200 ms count, so nothing is sent. After 250 ms
        // of staying true the block fires.
        assertTrue(payloads(p, "{\"t\":2}").isEmpty());
        Thread.sleep(250);
        assertEquals(1, payloads(p, "{\"t\":2}").size());
        // a false condition restarts the count
        assertTrue(payloads(p, "{\"t\":0}").isEmpty());
        assertTrue(payloads(p, "{\"t\":2}").isEmpty());
    }

    @Test
    public void whenRunsOnlyTheFirstTrueBlockAndElseOnlyWhenNoneIs() throws Exception {
        MessageProcessor p = new MessageProcessor("WHEN a.t > 5 THEN { SEND \"big\" TO \"d\" TOPIC \"/w\"; }"
                + " a.t > 1 THEN { SEND \"mid\" TO \"d\" TOPIC \"/w\"; } ELSE { SEND \"small\" TO \"d\" TOPIC \"/w\"; }");
        // t 9 satisfies both conditions but only big is sent. t 3 meets only the second condition.
        // t 0 meets neither, so ELSE runs.
        assertEquals("[big]", payloads(p, "{\"t\":9}").toString());
        assertEquals("[mid]", payloads(p, "{\"t\":3}").toString());
        assertEquals("[small]", payloads(p, "{\"t\":0}").toString());
    }

    @Test
    public void throttleRunsItsBlockOncePerWindow() throws Exception {
        MessageProcessor p = new MessageProcessor(
                "THROTTLE 300 MILLISECONDS { SEND \"x\" TO \"d\" TOPIC \"/x\"; }");
        assertEquals(1, payloads(p, "{\"t\":1}").size());
        // A second message inside the 300 ms window sends nothing. After 350 ms a new window opens
        // and the block runs again.
        assertTrue(payloads(p, "{\"t\":1}").isEmpty());
        Thread.sleep(350);
        assertEquals(1, payloads(p, "{\"t\":1}").size());
    }

    @Test
    public void timeSeriesAverageAndCountKeepOnlyTheWindow() throws Exception {
        MessageProcessor p = new MessageProcessor(
                "TIMESERIES a.t WINDOW 10 MILLISECONDS AT a.ts;"
                        + " SEND AVG(a.t) + \"/\" + COUNT(a.t) TO \"d\" TOPIC \"/ts\";");
        // AVG gives a double and COUNT an integer. 2 at ts 100 gives 2.0/1. Then 4 at ts 105 is
        // within 10 ms of the first, so (2+4)/2 gives 3.0/2.
        assertEquals("[2.0/1]", payloads(p, "{\"t\":2,\"ts\":100}").toString());
        assertEquals("[3.0/2]", payloads(p, "{\"t\":4,\"ts\":105}").toString());
        // 20 ms after the first sample and 15 after the second: both leave the window
        assertEquals("[9.0/1]", payloads(p, "{\"t\":9,\"ts\":120}").toString());
    }

    @Test
    public void prevMsgAndChangeCompareWithThePreviousMessage() throws Exception {
        MessageProcessor p = new MessageProcessor(
                "WHEN a.p IN MSG THEN { SEND \"p \" + PREV(a.p) + \" \" + CHANGE(a.p) TO \"d\" TOPIC \"/p\"; }"
                        + " WHEN MSG(a.p) == 7 THEN { SEND \"seven\" TO \"d\" TOPIC \"/s\"; }"
                        + " WHEN a.s IN MSG THEN { SEND \"s \" + CHANGE(a.s) TO \"d\" TOPIC \"/c\"; }");
        // The first message only seeds the previous values, and its output is not checked.
        payloads(p, "{\"p\":10,\"s\":\"on\"}");
        // a.p is still in the state but not in this message
        assertEquals("[s false]", payloads(p, "{\"q\":7,\"s\":\"on\"}").toString());
        // Numeric CHANGE is relative to the previous value: (12-10)/10 = 0.2. For strings it tells
        // whether the value differs, so on to off gives true.
        assertEquals("[p 10 0.2, s true]", payloads(p, "{\"p\":12,\"s\":\"off\"}").toString());
        // |7-12|/12 = 0.4166…, so the change is reported as a magnitude. MSG(a.p) reads 7 from
        // this message, which fires the second rule.
        assertEquals("[p 12 0.4166666666666667, seven]", payloads(p, "{\"p\":7}").toString());
    }

    @Test
    public void sendWithJsonBuildsThePayloadFromStatePaths() throws Exception {
        MessageProcessor p = new MessageProcessor(
                "b = \"x\"; SEND JSON a.t, b TO \"cloud\" TOPIC \"/j\" DEVICE \"pump\";");
        // Only the listed paths reach the payload. The observation's u is left out, and b,
        // assigned in the rule, sits at top level beside a.
        List<Action> actions = p.processMessage("{\"t\":5,\"u\":6}", META);
        assertEquals(1, actions.size());
        assertEquals(JsonParser.parseString("{\"a\":{\"t\":5},\"b\":\"x\"}"),
                JsonParser.parseString(actions.get(0).getPayload()));
        assertEquals("cloud", actions.get(0).getEndPoint());
        assertEquals("/j", actions.get(0).getTopic());
        assertEquals("pump", actions.get(0).getDevice());
    }

    @Test
    public void jsonPathsReadAndWriteTheMatchedValues() throws Exception {
        // The assignment runs before the SEND, so the sent x is the replaced value and not the
        // original object.
        MessageProcessor p = new MessageProcessor("$..x = 5; SEND JSON $.a.* TO \"d\" TOPIC \"/j\";");
        // the deep scan finds a.x and replaces it; the wildcard sends each match's own value
        assertEquals(JsonParser.parseString("{\"a\":{\"t\":1,\"x\":5.0}}"),
                JsonParser.parseString(payloads(p, "{\"t\":1,\"x\":{\"y\":2}}").get(0)));
    }

    @Test
    public void functionsReadTheirArgumentGroup() throws Exception {
        MessageProcessor p = new MessageProcessor(
                "SEND SUBSTRING([\"abcdef\", 1, 4]) + INDEXOF([\"abcabc\", \"ca\"]) + REPLACE([\"a-b\", \"-\", \"+\"])"
                        + " + DECOMPRESS(\"a3b2\") + UNIXTODATE([60, \"UTC\", \"HH:mm\"]) + ABS(-2)"
                        + " TO \"d\" TOPIC \"/f\";"
                        + " SEND JSON(a, t, u) TO \"d\" TOPIC \"/j\";");
        // Trace: SUBSTRING 1..4 gives bcd (end exclusive). INDEXOF gives 2. REPLACE gives a+b.
        // DECOMPRESS a3b2 gives aaabb. 60 seconds in UTC gives 00:01. ABS(-2) gives 2.0. JSON(a,
        // t, u) keeps t and u and drops v.
        assertEquals("[bcd2a+baaabb00:012.0, {\"a\":{\"t\":1,\"u\":2}}]",
                payloads(p, "{\"t\":1,\"u\":2,\"v\":3}").toString());
    }

    @Test
    public void aSyntaxErrorFailsTheRuleTree() {
        try {
            RuleProcessor.getRuleTree("WHEN THEN { SEND; }");
            fail("a syntax error must not give a rule tree");
        } catch (RuleProcessorException e) {
            assertTrue(e.getMessage().contains("line 1"));
        }
    }
}
