/*
 * Pairs a rule processor with one parsed rule set and the state it keeps between messages. The
 * rule text is parsed once into a tree. Four containers hold current values, previous values, time
 * series and condition objects. Every processMessage call passes all of them along, so evaluation
 * can depend on earlier messages.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.dsl.eval.RuleProcessor;
import com.cisco.iot.swp.dsl.state.DataObjects;
import com.cisco.iot.swp.dsl.state.DataTimeSeries;
import com.cisco.iot.swp.dsl.state.DataValues;
import com.cisco.iot.swp.dsl.state.IObjectsContainer;
import com.cisco.iot.swp.dsl.state.ITimeSeriesContainer;
import com.cisco.iot.swp.dsl.state.IValuesContainer;
import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;

public class MessageProcessor {
	
	private RuleProcessor ruleProcessor = null;
	private ParseTree rulesParseTree = null;
	
	private IValuesContainer currentState = null;
	private IValuesContainer prevState = null;
	private ITimeSeriesContainer timeSeriesState = null;
	private IObjectsContainer conditionsState = null;

	public MessageProcessor(String rule) throws RuleProcessorException {		
		initState(rule);
	}
	
	/**
	 * Calling this again reparses the rule and replaces every state container, discarding all
	 * accumulated history.
	 */
	public void initState(String rule) throws RuleProcessorException{
		this.ruleProcessor = new RuleProcessor();
		this.rulesParseTree = RuleProcessor.getRuleTree(rule);
		this.currentState = new DataValues();
		this.prevState = new DataValues();
		this.timeSeriesState = new DataTimeSeries();
		this.conditionsState = new DataObjects();
	}
	
	/**
	 * Returns the actions the rules produce for one message, with the observations and metaData
	 * strings passed through as given.
	 */
	public List<Action> processMessage(String observations, String metaData) throws RuleProcessorException{
		return this.ruleProcessor.processMessage(
				this.currentState, this.prevState, this.timeSeriesState, this.conditionsState,
				this.rulesParseTree,
				observations ,metaData );		
	}
}
