/*
 * Keeps a sliding time window of timestamped values with a running sum, so the average and count
 * of samples from the last time_range units are read in constant time. update_ts appends a sample
 * and evicts stale ones from the head, and the synchronized methods share the list and sum under
 * the instance lock.
 */
package com.cisco.iot.swp.dsl.utils;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MathUtils {
    public static final double DOUBLE_DELTA_VALUE = 0.00000000001d;
    public static class TimeSeries {
        private LinkedList<Pair<Long, Double>> pairList = new LinkedList<>();

        private long time_range = 0;
        private long    seq_number = 0;
        private double sum = 0;
        private String id;

        static Logger log = LoggerFactory.getLogger(MathUtils.class);
        public TimeSeries(String id, long time_range) {
            setTimeRange(time_range);
            this.id = id;
        }

        public void setTimeRange(long time_range) {
            if (time_range <= 0)
                throw new IllegalArgumentException("time_range must be greater than zero");

            this.time_range = time_range;
        }

        /**
         * On an empty window it computes 0/0 and returns NaN.
         */
        public synchronized double currentAverage() {
            return (sum / pairList.size());
        }

        public synchronized long currentCount() {
            return pairList.size();
        }
        public synchronized long update_ts(long timestamp, double value, long seq_number)
        {

            // A repeated sequence number counts as a duplicate delivery and leaves the window
            // untouched; because the field starts at 0, a first call with sequence 0 is also
            // skipped.
            if (seq_number == this.seq_number) {
                return pairList.size();
            }
            this.seq_number = seq_number;

            // Ignore a value whose timestamp equals the last recorded one
            long t1, t2, t;
            t1 = 0;
            // On an empty list t1 stays 0, so a first sample stamped 0 is ignored as well.
            if (!pairList.isEmpty())
                t1 = pairList.getLast().getLeft();
            t2 = timestamp;
            t = t1 - t2;
            if (t == 0) {
                return pairList.size();
            }

            pairList.addLast(Pair.of(timestamp, value));
            // Evicts from the oldest end until the first sample in range, and the new sample
            // differs by 0, so it is never removed. With time_range 10 and samples at 5 and 12,
            // adding 20 drops 5 (20-5=15) and stops at 12 (8).
            for (Iterator<Pair<Long, Double>> it = pairList.iterator(); it.hasNext(); ) {
                final Pair<Long, Double> p = it.next();
                if (timestamp - p.getLeft()  <= time_range) break;
                sum -= p.getRight();
                it.remove();
            }
            // Added after the loop, so only evicted values are subtracted.
            sum += value;
	        printPairList("UPDATE TS: " + this.id + " : ");
            return pairList.size();
        }

	    private void printPairList(String message) {
            log.trace("msg={}", message);
            for (Pair<Long, Double> p : pairList) {
		        log.trace("msg='\tts: {} \tv: {}'", p.getLeft(), p.getRight());
            }

	    }

    }
}
