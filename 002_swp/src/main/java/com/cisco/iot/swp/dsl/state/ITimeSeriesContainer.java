/*
 * Contract for a keyed store of time series that also carries a sequence number, which callers
 * read and advance on their own.
 */
package com.cisco.iot.swp.dsl.state;

import com.cisco.iot.swp.dsl.utils.MathUtils;

public interface ITimeSeriesContainer {

	MathUtils.TimeSeries getTimeSeriesData(String key);

	MathUtils.TimeSeries getTimeSeriesDataOrDefault(String key, MathUtils.TimeSeries defaultTs);

	void putTimeSeriesData(String key, MathUtils.TimeSeries fromValues);

	boolean isPresent(String key);

	int getCurrentSeqId();

	void incrementSeqId();

	void clear();

}
