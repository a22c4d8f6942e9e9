/*
 * Stores named time series in a HashMap next to a sequence counter that callers advance on their
 * own. The copy constructor gives a new map whose entries refer to the same series objects.
 */
package com.cisco.iot.swp.dsl.state;

import com.cisco.iot.swp.dsl.utils.MathUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public  class DataTimeSeries implements  ITimeSeriesContainer {

    private Map<String, MathUtils.TimeSeries> messageDataTs;
    /**
     * Starts at 0 and only changes through incrementSeqId; clear leaves it alone, and the copy
     * constructor starts a copy at 0.
     */
    private int seqNumber = 0;

    public DataTimeSeries() {
        messageDataTs = new HashMap<>();
    }
    /**
     * Only the key-to-series links are copied, so changing a series through one container also
     * changes it in the other.
     */
    public DataTimeSeries(DataTimeSeries origObject) {
        messageDataTs = new HashMap<>();
        BiConsumer<String, MathUtils.TimeSeries> action = (key, value) -> {
            messageDataTs.put(key, value);
        };
        origObject.messageDataTs.forEach(action);
    }

    public MathUtils.TimeSeries getTimeSeriesData(String key){
        return messageDataTs.get(key);
    }
    
    public void putTimeSeriesData(String key, MathUtils.TimeSeries tsData){
        messageDataTs.put(key,tsData);
        return ;
    }
    
    public MathUtils.TimeSeries getTimeSeriesDataOrDefault(String key, MathUtils.TimeSeries defaultTs){
    	return messageDataTs.getOrDefault(key,defaultTs);
    }
    
    public boolean isPresent(String key){
        return messageDataTs.containsKey(key);
    }

    public void clear() {
        messageDataTs.clear();
    }

    @Override
    public int getCurrentSeqId() {
        return seqNumber;
    }

    @Override
    public void incrementSeqId() {
        seqNumber++;
    }

}
