/*
 * Turns one observation for a named asset into a list of outgoing REMessages. With a non-empty
 * rule set it delegates to a MessageProcessor, passing a small JSON metadata object holding the
 * asset name, and maps each resulting action to an REMessage. With a null or empty rule set it
 * forwards the observation unchanged. The processor lives as long as the engine, so successive
 * ProcessData calls share rule state.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngine {

	private static Logger logger = LoggerFactory.getLogger(RuleEngine.class);
	private static final String META_DATA_ASSET_NAME = "\"asset_name\"";

	private String ruleSet = null;
	protected MessageProcessor msgProcessor = null;

	public RuleEngine(String rule) throws RuleProcessorException {
		logger.info("msg='Created rule processor with rule...{}'", rule);
		init(rule);
	}

	private void init(String rule) throws RuleProcessorException {
		this.ruleSet = rule;
		// Null and empty rule strings both select pass-through mode; msgProcessor stays null and
		// ProcessData branches on that.
		if (this.ruleSet != null && !this.ruleSet.isEmpty()) {
			logger.info("Creating message processor using ruleset {}", this.ruleSet);
			msgProcessor = new MessageProcessor(ruleSet);
		} else {
			logger.info("No message processor as the ruleset is empty (Data is pass through) ");
			msgProcessor = null;
		}
	}

	/**
	 * Process data and generate MQTT message
	 * 
	 * @param assetName
	 * @param observationData
	 * @throws RuleProcessorException
	 */
	public List<REMessage> ProcessData(String assetName, String observationData) throws RuleProcessorException {
		List<REMessage> reMessages = new ArrayList<REMessage>();
		if (msgProcessor != null) {  
			String metaData = getMetaDataJsonString(assetName);
			logger.debug("Processing data: {} meta-data {}", observationData, metaData);
			List<Action> actions = msgProcessor.processMessage(observationData, metaData);
			// Each action keeps its payload, topic, endpoint, action type and batch mode; an empty
			// action list yields an empty result.
			for (Action actionItem : actions) {
				reMessages.add(new REMessage(actionItem.getPayload(), actionItem.getTopic(), actionItem.getEndPoint(),
						actionItem.getActionType(), actionItem.getBatchMode()));
				logger.debug("RE message Payload {} -> {}", actionItem.getPayload(), actionItem.getTopic());
			}
		} else { // -- pass through
			logger.debug("Obsv. Payload  {} -> {}", observationData, "No modifying label for topic");
			// Pass-through always produces exactly one message with an empty topic suffix.
			reMessages.add(new REMessage(observationData, ""));
		}
		logger.debug("RE action generated : {}", reMessages.size());
		return reMessages;
	}

	/**
	 * Builds a one-field JSON object; for the name pump"1 the result is {"asset_name":"pump\"1"},
	 * and a null name gives {"asset_name":null}.
	 */
	private String getMetaDataJsonString(String assetName) {
		// escape backslashes and quotes so the asset name stays a single JSON string value
		String escapedName = assetName == null ? null : assetName.replace("\\", "\\\\").replace("\"", "\\\"");
		return "{" + META_DATA_ASSET_NAME + ":" + (escapedName == null ? "null" : "\"" + escapedName + "\"") + "}";
	}
}
