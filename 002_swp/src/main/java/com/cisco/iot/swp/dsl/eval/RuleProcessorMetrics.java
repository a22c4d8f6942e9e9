/*
 * Collects the rule processor's runtime statistics in one lazily created, shared instance that
 * also serves as a codahale MetricSet. The constructor creates one Counter and eight Histograms
 * and registers each under a dotted name prefixed with "StateProcessingDSL". Callers get the
 * instance through getInstance and feed values through the update methods. A MetricRegistry reads
 * the same objects through getMetrics, so reporters see every update.
 */
package com.cisco.iot.swp.dsl.eval;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

public class RuleProcessorMetrics implements MetricSet {

	/**
	 * MetricRegistry.name joins its parts with dots, so the first entry is registered as
	 * "StateProcessingDSL.Num_Request_processed".
	 */
	private static String metricSetName= "StateProcessingDSL";
	/**
	 * Filled only in the constructor and handed out as-is by getMetrics, so all nine metrics are
	 * present before anyone can register the set.
	 */
	private Map<String, Metric> metricSet = new HashMap<String, Metric>();
	
	/**
	 * This is the only Counter, so it keeps a running total; every other metric keeps a
	 * distribution of samples.
	 */
	private Counter numRequestProcessed = new Counter();	
	private Histogram numRequestProcessedHist = null;
	private Histogram avgResponseTimeRequestProcessed = null;
	private Histogram numErrorEncountered = null;
	
	private Histogram numThrottlingProcessed = null;
	private Histogram numWhenProcessed = null;
	private Histogram numForProcessed = null;
	private Histogram numSendProcessed = null;
	private Histogram numTimeSeriesProcessed = null;
	/**
	 * Shared by all callers; it is created on the first getInstance call and never replaced.
	 */
	private static RuleProcessorMetrics instance = null;
	
	/**
	 * Synchronized so that two threads racing on the first call still produce a single instance.
	 */
	public static synchronized RuleProcessorMetrics getInstance() {
		if (instance == null) {
			instance = new RuleProcessorMetrics();
		}
		return instance;
	}
	
	/**
	 * Each histogram is built before it is put into the map, so the map never holds a null metric.
	 */
	private RuleProcessorMetrics() { 
		
		metricSet.put(MetricRegistry.name(metricSetName, "Num_Request_processed"), numRequestProcessed);
		// The exponentially decaying reservoir weights snapshots toward recent samples, so old
		// values fade from percentiles and means.
		numRequestProcessedHist = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "Num_Request_processed_Histogram"), numRequestProcessedHist);
		
		avgResponseTimeRequestProcessed = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "AvgResponseTimeForRequestProcessed"), avgResponseTimeRequestProcessed);
		
		numErrorEncountered = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "NumErrorEncountered"), numErrorEncountered);
		
		numThrottlingProcessed = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "NumThrottlingProcessed"), numThrottlingProcessed);
		
		numWhenProcessed = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "NumWhenProcessed"), numWhenProcessed);
		
		numForProcessed = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "NumForProcessed"), numForProcessed);
		
		numSendProcessed = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "NumSendProcessed"), numSendProcessed);
		
		numTimeSeriesProcessed = new Histogram(new ExponentiallyDecayingReservoir());
		metricSet.put(MetricRegistry.name(metricSetName, "NumTimeSeriesProcessed"), numTimeSeriesProcessed);
	}
	
	public Counter getNumRequestProcessed() {
		return numRequestProcessed;
	}
	
	/**
	 * Adds to the total rather than recording a sample: calls with 3 and then 2 leave a count of
	 * 5.
	 */
	public void updateNumRequestProcessed(long value) {
		numRequestProcessed.inc(value);
	}
	
	public Histogram getNumRequestProcessedHist() {
		return numRequestProcessedHist;
	}
	
	/**
	 * Each call records one sample, so the histogram's count is the number of calls, not the sum
	 * of the values.
	 */
	public void updateNumRequestProcessedHist(long value) {
		numRequestProcessedHist.update(value);
	}
	
	public Histogram getAvgResponseTimeRequestProcessed() {
		return avgResponseTimeRequestProcessed;
	}
	
	/**
	 * Each call stores one raw sample; the average comes from the snapshot's mean at report time.
	 */
	public void updateAvgResponseTimeRequestProcessed(long value) {
		avgResponseTimeRequestProcessed.update(value);
	}

	public Histogram getNumErrorEncountered() {
		return numErrorEncountered;
	}
	
	public void updateNumErrorEncountered(long value) {
		numErrorEncountered.update(value);
	}
	
	public Histogram getNumThrottlingProcessed() {
		return numThrottlingProcessed;
	}
	
	public void updateNumThrottlingProcessed(long value) {
		numThrottlingProcessed.update(value);
	}

	public Histogram getNumTimeSeriesProcessed() {
		return numTimeSeriesProcessed;
	}
	
	public void updateNumTimeSeriesProcessed(long value) {
		numTimeSeriesProcessed.update(value);
	}
	
	public Histogram getNumWhenProcessed() {
		return numWhenProcessed;
	}
	
	public void updateNumWhenProcessed(long value) {
		numWhenProcessed.update(value);
	}

	public Histogram getNumForProcessed() {
		return numForProcessed;
	}
	
	public void updateNumForProcessed(long value) {
		numForProcessed.update(value);
	}

	public Histogram getNumSendProcessed() {
		return numSendProcessed;
	}
	
	public void updateNumSendProcessed(long value) {
		numSendProcessed.update(value);
	}

	@Override
	public Map<String, Metric> getMetrics() {
		return metricSet;
	}
}
