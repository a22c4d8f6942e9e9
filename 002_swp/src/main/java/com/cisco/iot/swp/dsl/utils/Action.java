/*
 * Holds one action as a mutable record of a type, an endpoint, a topic, a payload, a batch-mode
 * flag and an optional device. Three constructors fill progressively more fields, a copy
 * constructor duplicates another action, and getters and setters give plain field access.
 */
package com.cisco.iot.swp.dsl.utils;

public class Action
{

    /**
     * Every constructor overwrites this default with its argument, so a new Action keeps "SEND"
     * only if that argument is itself "SEND".
     */
    private String actionType = "SEND";
    private String endPoint;
    private String topic;
    private String device;
    private String payload;
    private Boolean batchMode;

    /**
     * Batch mode starts as false and device as null, so getBatchMode returns a non-null flag for
     * actions built here.
     */
    public Action(String action_type, String dest, String topic, String payload)
    {
        this.actionType = action_type;
        this.endPoint = dest;
        this.topic = topic;
        this.payload = payload;
        this.batchMode = false;
        this.device = null;
    }

    /**
     * Device stays null, and batchMode is stored as given, so a null argument makes getBatchMode
     * return null and unboxing that to boolean throws.
     */
    public Action(String action_type, String dest, String topic, String payload, Boolean batchMode)
    {
        this.actionType = action_type;
        this.endPoint = dest;
        this.topic = topic;
        this.payload = payload;
        this.batchMode = batchMode;
        this.device = null;
    }

    public Action(String action_type, String dest, String topic, String payload, Boolean batchMode, String device)
    {
        this.actionType = action_type;
        this.endPoint = dest;
        this.topic = topic;
        this.payload = payload;
        this.batchMode = batchMode;
        this.device = device;
    }

    /**
     * Copies each field, and all six are immutable String or Boolean values, so later setter calls
     * on either action leave the other unchanged.
     */
    public Action(Action newAction)
    {
        this.actionType = newAction.actionType;
        this.endPoint = newAction.endPoint;
        this.topic = newAction.topic;
        this.payload = newAction.payload;
        this.batchMode = newAction.batchMode;
        this.device = newAction.device;
    }

    public String getActionType()
    {
        return actionType;
    }

    public String getEndPoint()
    {
        return endPoint;
    }

    public String getTopic()
    {
        return topic;
    }

    public String getPayload()
    {
        return payload;
    }

    public String getDevice() {
        return device;
    }

    public Boolean getBatchMode() {
        return this.batchMode;
    }

    public void setActionType(String action)
    {
        this.actionType = action;
    }

    public void setEndPoint(String endPt)
    {
        this.endPoint = endPt;
    }

    public void setTopic(String topic)
    {
        this.topic = topic;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public void setPayload(String payload)
    {
        this.payload = payload;
    }

    public void setBatchMode(Boolean batchMode){
        this.batchMode = batchMode;    
    }

    @Override
    public String toString()
    {
        return "ActionType: " + actionType + "EndPoint: " + endPoint + "Topic:" + topic + "Device:" + device + "Payload: " + payload + "BatchMode: " + batchMode;
    }
}
