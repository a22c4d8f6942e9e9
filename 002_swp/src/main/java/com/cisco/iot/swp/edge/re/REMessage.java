package com.cisco.iot.swp.edge.re;

/**
 * One message that the rule engine produced for an observation: the payload to publish, the
 * topic label to append to the caller's topic, and whether it is meant for a batch.
 */
public class REMessage {

    private final String payload;
    private final String topic;
    private final String endPoint;
    private final String actionType;
    private final Boolean asBatch;

    /**
     * A pass-through message: not batched, with no end point or action type.
     */
    public REMessage(String payload, String topic) {
        this(payload, topic, null, null, false);
    }

    public REMessage(String payload, String topic, String endPoint, String actionType, Boolean asBatch) {
        this.payload = payload;
        this.topic = topic;
        this.endPoint = endPoint;
        this.actionType = actionType;
        this.asBatch = asBatch;
    }

    public String getPayload() {
        return payload;
    }

    public String getTopic() {
        return topic;
    }

    public Boolean getAsBatch() {
        return asBatch;
    }
}
