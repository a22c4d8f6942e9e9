package com.cisco.iot.swp.device.sdk.common.model.config;

/**
 * Wrapper class to hold an end device's attributes from the device configuration
 */
public class DeviceAttributes {
    
    /**
     * All attributes, port included, are kept as strings exactly as given; nothing is validated or
     * parsed here.
     */
    private String deviceId;
    private String deviceTag;
    private String topicObservation;
    private String topicCommand;
    private String ip;
    private String port;
    
    /**
     * Device attributes constructor
     * @param deviceId The id of the device
     * @param deviceTag The tag of the device
     * @param topicObservation The MQTT topic the device posts observations to
     * @param topicCommand The MQTT topic the device receives commands on
     * @param ip The device ip address
     * @param port The device port
     */
    public DeviceAttributes(String deviceId, String deviceTag, String topicObservation,
            String topicCommand, String ip, String port) {
        super();
        this.deviceId = deviceId;
        this.deviceTag = deviceTag;
        this.topicObservation = topicObservation;
        this.topicCommand = topicCommand;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Getters and Setters for device attributes
     */
    
    public String getId() {
        return deviceId;
    }

    /**
     * Writes the same field the constructor fills as deviceId.
     */
    public void setId(String id) {
        this.deviceId = id;
    }

    public String getTag() {
        return deviceTag;
    }

    public void setTag(String tag) {
        this.deviceTag = tag;
    }

    public String getTopicObservation() {
        return topicObservation;
    }

    public void setTopicObservation(String topicObservation) {
        this.topicObservation = topicObservation;
    }

    public String getTopicCommand() {
        return topicCommand;
    }

    public void setTopicCommand(String topicCommand) {
        this.topicCommand = topicCommand;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Returns the device attributes separated by colons
     */
    @Override
    public String toString() {
        return deviceId + ":" 
             + deviceTag + ":" 
             + topicObservation + ":"
             + topicCommand + ":"
             + ip + ":"
             + port;
    }
}
