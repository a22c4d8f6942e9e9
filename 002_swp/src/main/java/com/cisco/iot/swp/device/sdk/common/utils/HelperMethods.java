/*
 * Provides shared helpers for the publish path: validating strings, decoding device JSON with
 * Gson, and shaping the topic and payload that are actually sent. getPublishTopic and
 * getPublishPayload take the same useTelemetry and isBatch flags, and isBatch takes precedence
 * over useTelemetry in both, so matching flags give a matching topic and payload.
 * isMessageInEnvelopedFormat tests the format element of a topic against the enveloped formats ZiJ
 * and json-env.
 */
package com.cisco.iot.swp.device.sdk.common.utils;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.message.type.BatchMessage;
import com.cisco.iot.swp.device.sdk.custom.DeviceConfiguration;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDevice;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDeviceSensor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class HelperMethods {

    /**
     * Format elements that mark a topic as enveloped; they are matched exactly and
     * case-sensitively.
     */
    private static Set<String> EnvelopedFormats = new HashSet<String>(Arrays.asList("ZiJ", "json-env"));


    /**
     * Returns its argument unchanged so it can be used inline. Null and empty input both raise
     * STRING_NULL_OR_EMPTY.
     */
    public static String checkNotNull(String obj) throws IoTDeviceSDKCommonException {
        if (obj == null || obj.isEmpty()) {
            throw new IoTDeviceSDKCommonException(
                    EIoTDeviceSDKCommonErrorCode.STRING_NULL_OR_EMPTY);
        }
        return obj;
    }

    /**
     * Decodes the JSON into a GwConnectedDeviceSensor. Gson returns null for null input and throws
     * JsonSyntaxException for malformed JSON.
     */
    public static GwConnectedDeviceSensor getDeviceDetails(String data) {
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();

        return gson.fromJson(
                data, GwConnectedDeviceSensor.class);
    }

    public static DeviceConfiguration<GwConnectedDevice> getDeviceConfigurationFromSetCommandJson(
            String data) {
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();

        // The anonymous TypeToken subclass keeps the generic type argument, which a plain Class
        // argument would lose to erasure.
        return gson.fromJson(
                data,
                new TypeToken<DeviceConfiguration<GwConnectedDeviceSensor>>() {
                }.getType());
    }

    public static boolean isMessageInEnvelopedFormat(String topic) {
        String[] topicElems = topic.split("/");
        // Index 3 is checked because the leading slash makes element 0 empty. For example,
        // /v1/gw1/json-env/dev2app/ has json-env there and returns true, while
        // /v1/gw1/json/dev2app/ returns false.
        if (topicElems.length >= 4 && topicElems[3] != null && !topicElems[3].isEmpty()) {
            if (EnvelopedFormats.contains(topicElems[3])) {
                return true;
            }
        }
        return false;
    }

    /* Batch topics get the current time appended; telemetry topics
     * switch the json format element to json-env.
     */
    public static String getPublishTopic(String topic, boolean useTelemetry, boolean isBatch) {
        if (isBatch) {
            if (topic == null || topic.isEmpty()) {
                return topic;
            } else {
                // The millisecond clock value is appended with no separator, giving each batch
                // publish a time suffix on the topic.
                return topic + System.currentTimeMillis();
            }
        } else {
            // Telemetry changes only topics that contain /json/, and every occurrence is replaced;
            // for example, /v1/gw1/json/dev2app/ becomes /v1/gw1/json-env/dev2app/.
            if (useTelemetry) {
                if (topic == null || topic.isEmpty()) {
                    return topic;
                } else {
                    //replace the json format element with json-env; other elements stay as they are
                    return topic.replace("/json/", "/json-env/");
                }
            } else {
                return topic;
            }
        }
    }

    /* Builds the payload to publish, wrapped in a batch message
     * for batch or telemetry publishing
     */
    public static String getPublishPayload(String payload, boolean useTelemetry, String topicToPublish, String label, String deviceId, int QOS, boolean isBatch) throws IoTDeviceSDKCommonException {
        if (isBatch) {

            Random rnd = new Random();
            // nextInt(900000) yields 0 to 899999, so IDs are six digits from 100000 to 999999.
            // They are random and not guaranteed unique.
            long messageID = 100000 + rnd.nextInt(900000);

            // The batch variant sets both timestamp and publishedTimestamp, each from its own
            // clock read.
            BatchMessage message = new BatchMessage.BatchMessageBuilder().data(payload).deviceId(deviceId)
                    .format("json").label(label).messageId(messageID).timestamp(System.currentTimeMillis()).qos(QOS).publishedTimestamp(System.currentTimeMillis()).
                            topic(topicToPublish).build();
            return message.toString();

        } else if (useTelemetry) {

            Random rnd = new Random();
            long messageID = 100000 + rnd.nextInt(900000);

            // wrap the payload in the telemetry envelope
            BatchMessage message = new BatchMessage.BatchMessageBuilder().data(payload).deviceId(deviceId)
                    .format("json").label(label).messageId(messageID).qos(QOS).publishedTimestamp(System.currentTimeMillis()).
                            topic(topicToPublish).build();

            String msg = message.toString();

            JsonParser parser = new JsonParser();
            // The built message is serialized with toString and reparsed as a JSON object so the
            // timestamp key can be dropped. This relies on toString producing a JSON object;
            // anything else makes the parse throw.
            JsonObject jsonObj = parser.parse(msg).getAsJsonObject();
            // remove the timestamp
            jsonObj.remove("timestamp");

            return jsonObj.toString();
        } else {
            // Plain publishing sends the payload untouched.
            return payload;
        }
    }
}
