package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Rule Engine performs the user defined actions per message (user rules)
 * The engine processes the input messages and computes REMessage.
 *
 */
public class RuleEngine {
    private static Logger logger = LoggerFactory.getLogger(RuleEngine.class);
    private static final String META_DATA_ASSET_NAME = "\"asset_name\"";

    private String ruleSet = null;
    protected MessageProcessor msgProcessor = null;

    /**
     * Rule Engine constructor
     */
    public RuleEngine(String rule) throws RuleProcessorException {

        logger.info("msg='Created rule processor with rule...{}'", rule);
        init(rule);
    }

    /**
     * Init
     */
    private void init(String rule) throws RuleProcessorException {
        ruleSet = rule;
        // A null or empty rule leaves msgProcessor null, which switches ProcessData to
        // pass-through mode.
        if (ruleSet == null || ruleSet.isEmpty()) {
            logger.info("No message processor as the ruleset is empty (Data is pass through) ");
            msgProcessor = null;
        } else {
            logger.info("Creating message processor using ruleset {}", ruleSet);
            msgProcessor = new MessageProcessor(ruleSet);
        }
    }


    /**
     * Process observation data. Creates the individual messages produced by
     * the rule actions, or a single pass-through message without rules.
     */
    public List<REMessage> ProcessData(String assetName, String observationData) throws RuleProcessorException {

        List<REMessage> reMessages = new ArrayList<>();

        /*
           If Rule engine is initialized, we process the data as configured.
           Otherwise just publish the observation data as is.
         */
        if (msgProcessor != null) {
            String metaData = getMetaDataJsonString(assetName);
            logger.debug("Processing data: {} meta-data {}",  observationData, metaData);
            // Each returned Action becomes one REMessage, in the same order; no actions means an
            // empty result list.
            List<Action> actions = msgProcessor.processMessage(observationData, metaData);
            for (Action actionItem : actions) {
                reMessages.add(
                        new REMessage(
                                actionItem.getPayload(),
                                actionItem.getTopic(),
                                actionItem.getEndPoint(),
                                actionItem.getActionType(),
                                actionItem.getBatchMode()));

                logger.debug("RE message Payload {} -> {}",  actionItem.getPayload(), actionItem.getTopic());
            }

        } else {
            // Simply publish the same observation payload to the same topic (pass-through)
            logger.debug("Obsv. Payload  {} -> {}",  observationData, "No modifying label for topic");
            // Pass-through always yields exactly one message, carrying the unchanged payload and
            // an empty topic label.
            reMessages.add(new REMessage(observationData, ""));
        }

        logger.debug("RE action generated : {}", reMessages.size());
        return reMessages;
    }

    /**
     * Builds a one-field JSON object such as {"asset_name":"pump1"} that the processor receives as
     * meta-data.
     */
    private String getMetaDataJsonString(String assetName){
        // escape backslashes and quotes so the asset name stays a JSON string value
        String escapedName = assetName == null ? null : assetName.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb=new StringBuilder();
        sb.append("{")
                .append(META_DATA_ASSET_NAME)
                .append(":")
                .append(escapedName == null ? "null" : "\"" + escapedName + "\"")
                .append("}");

        return sb.toString();
    }
}
