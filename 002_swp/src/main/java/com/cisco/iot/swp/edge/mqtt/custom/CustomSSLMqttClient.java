package com.cisco.iot.swp.edge.mqtt.custom;

import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.message.type.AckMessage;
import com.cisco.iot.swp.device.sdk.common.model.message.type.DiagnosticMessage;
import com.cisco.iot.swp.device.sdk.common.model.message.type.KeepAliveMessage;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.cisco.iot.swp.device.sdk.custom.GwDeviceConfigCache;
import com.cisco.iot.swp.edge.mqtt.client.MQTTClientEdge;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientErrorCode;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSSLMqttClient {

	private MQTTClientEdge dcClient = null;

    private Map<String,Map<String,String>> deviceDbIdToTopicMapping;

    private GatewayAttributes gwAttributes = null;

    private String gwTopicPrefix;	
	
	private static final String MQTT_TOPIC_VERSION = "v1";
    private static final String MQTT_TOPIC_DELIMITER = "/";
    

    private static final String MQTT_TOPIC_KEEP_ALIVE_LABEL = "keepalive";
    private static final String MQTT_TOPIC_DIAGNOSTIC_LABEL = "diagnostic";
    private static final String MQTT_TOPIC_ACK_LABEL = "command";
    private static final String MQTT_TOPIC_OBSV_LABEL = "observation";
    
	/**
	 * Labels the SDK uses for its own topics. labelChecker refuses these as custom labels.
	 */
	private static final Set<String> reservedKeyword = new HashSet<String>() {
          private static final long serialVersionUID = 1L;

        {  
            add(MQTT_TOPIC_KEEP_ALIVE_LABEL);
            add(MQTT_TOPIC_DIAGNOSTIC_LABEL);
            add(MQTT_TOPIC_ACK_LABEL);
            add(MQTT_TOPIC_OBSV_LABEL);
         }  
	 };

    /**
     * Topic level that marks batched payloads; used only in gwBatchedMessagesTopic.
     */
    private static final String compressedFormat = "ZiJ";
    private static final String direction = "dev2app";	
    
    private String gwTopic;
    private String gwBatchedMessagesTopic;
    
    private GwDeviceConfigCache gwConfigCache = null;
    
    private static Logger logger = LoggerFactory.getLogger(CustomSSLMqttClient.class);
    
    private String clientId = null;
    
    
    /**
     * Fails fast on a missing cache or a null or empty client id. No connection is made until
     * init.
     */
    public CustomSSLMqttClient(GwDeviceConfigCache gwConfigCache, String clientId) throws IoTEdgeDcClientException{
    	if(gwConfigCache == null) {
    		throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_CACHE_OBJECT);
    	}
    	if(clientId == null || clientId.isEmpty()) {
    		throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_CLIENT_ID);    		
    	}
    	this.gwConfigCache = gwConfigCache;
    	this.clientId = clientId;
    }

    /**
     * Must be called before any other method except the constructor, getClientId and disconnect.
     * It resolves the gateway attributes, builds the topic strings, then connects and waits.
     */
    public void init(Properties props, MqttCallbackExtended cb)
            throws IoTEdgeDcClientException{
        //get gw details
        gwAttributes = ConfigHelper.getGatewayDetailsFromConfig(props);
        // For example, gateway id "gw1" gives "/v1/gw1/". getTopic depends on this exact text
        // appearing in the gateway observation topic.
        gwTopicPrefix = MQTT_TOPIC_DELIMITER + MQTT_TOPIC_VERSION + MQTT_TOPIC_DELIMITER + gwAttributes.getGatewayId()+MQTT_TOPIC_DELIMITER;
        
        // Taken from configuration as is, not built from gwTopicPrefix. Gateway-level labels such
        // as keepalive are appended to it directly.
        gwTopic = gwAttributes.getGatewayObservationTopic();

        // For example, gateway id "gw1" gives "/v1/gw1/ZiJ/dev2app/". Batched payloads go here
        // with no envelope or topic processing.
        gwBatchedMessagesTopic = gwTopicPrefix + 
                compressedFormat + MQTT_TOPIC_DELIMITER + direction + MQTT_TOPIC_DELIMITER;
        
        logger.debug("Gateway MQTT topic prefix {}",gwTopicPrefix);
        //create the client
		logger.info("Creating the Mqtt client...");
		dcClient = new MQTTClientEdge(clientId);

		logger.info("Initializing the Mqtt client with callback...");
		// The callback is registered before connect, so it is in place for the first connection
		// events.
		dcClient.init(props,cb);
		dcClient.connect();
		// Blocks until the client reports connected, polling every 2 seconds with no limit. An
		// interrupt ends the wait with an exception and stays set for the caller.
		while(!dcClient.isConnected()) {
			logger.info("Waiting for the connection to established...");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error("exception during mqtt client initializtion {}.", e.getMessage());
				Thread.currentThread().interrupt();
				throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED, e.getMessage());
			}
		}
		// The topic cache is created only after the connection is up. Any device-level publish
		// made before init returns would find it null.
		deviceDbIdToTopicMapping = new ConcurrentHashMap<>();
		logger.info("Done Initializing the Mqtt client...");
    }

	/**
	 * This method is used to check whether the client is connected
	 *
	 * @return true if the underlying client is connected
	 */
	public boolean isConnected() {
		// Assumes init has created the client.
		return dcClient.isConnected();
	}
	
	/**
	 * This method is used to subscribe to a topic; a null or empty topic is only logged
	 *
	 * @param topicToSubscribe The topic name
	 * @throws IoTEdgeDcClientException Throws an exception if the subscription fails
	 */
	public void subscribe(String topicToSubscribe) throws IoTEdgeDcClientException{
		// A null or empty topic is only logged, and nothing is subscribed.
		if(topicToSubscribe != null && !topicToSubscribe.isEmpty()){
			logger.info("Subscribing to topic : {}======>{}",topicToSubscribe, dcClient.isConnected());
			dcClient.subscribe(topicToSubscribe);
			logger.info("Subscription to topic was successful: {}",topicToSubscribe);
		}else{
			logger.info("Invalid topic (cannot subscribe) : {}",topicToSubscribe);
		}
	}

    /**
     * This method is used to disconnect the DC client
     * @throws IoTEdgeDcClientException Throws an exception if the disconnect fails
     */
	public void disconnect() throws IoTEdgeDcClientException {
		// Safe to call before init or after a failed init; it is then a no-op.
		if(dcClient != null){
            logger.info("Disconnecting the DC client...");
            dcClient.disconnect();
            logger.info("Disconnected the DC client");
		}
	}

    /**
     * This method is used to close the DC client
     * @throws IoTEdgeDcClientException Throws an exception if the close fails
     */
    public void close() throws IoTEdgeDcClientException {
        logger.info("Closing the DC client...");
		// Unlike disconnect, this assumes init has created the client.
		dcClient.close();
        logger.info("Closed the DC client");
    }

	//~-------------------------Custom Gateway---------------------------------------

    //~--------------------- observation---------------------------------------

    /**
     * This method is further used by the application developer to publish a message
     *
     * @param messagePayload The message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the sdk is unable to construct the payload
     */
    public void publishObservation(String messagePayload) throws IoTEdgeDcClientException{
    	
        String payload;
        try {
            // The empty label and the 0/false arguments mark a plain observation for the gateway
            // itself. The envelope setting decides both payload and topic form.
            payload = HelperMethods.getPublishPayload(messagePayload,gwAttributes.isUseEnvelop(),gwTopic,"",gwAttributes.getGatewayId(),0,false);
        } catch (IoTDeviceSDKCommonException e) {
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
        }

        // The topic is derived with the same envelope flag as the payload, so the two stay
        // consistent.
        String topicToPublish = HelperMethods.getPublishTopic(gwTopic, gwAttributes.isUseEnvelop(),false);

        logger.debug("msg='Publishing observation on gw topic {} for payload {}'",topicToPublish, payload);

        dcClient.publish(topicToPublish, payload);
    }

    /**
     * This method is further used by the application developer to publish a byte array
     *
     * @param messagePayload The byte array that needs to be processed.
     * @throws IoTEdgeDcClientException Throws an exception if the sdk is unable to construct the payload
     */
    public void publishObservation(byte[] messagePayload) throws IoTEdgeDcClientException{
        // Bytes are decoded with the platform default charset before enveloping. Non-text binary
        // data may not survive this round trip.
        String payload = new String(messagePayload);

        try {
            payload = HelperMethods.getPublishPayload(payload,gwAttributes.isUseEnvelop(),gwTopic,"",gwAttributes.getGatewayId(),0,false);
        } catch (IoTDeviceSDKCommonException e) {
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
        }

        String topicToPublish = HelperMethods.getPublishTopic(gwTopic, gwAttributes.isUseEnvelop(),false);

        logger.debug("msg='Publishing observation on gw topic {} for binary payload'",topicToPublish);

        dcClient.publish(topicToPublish, payload);
    }


    /**
     * This method is further used by the application developer to publish a message
     *
     * @param messagePayload The message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the sdk is unable to construct the payload
     */
    public void publishObservation(String name, String type, String messagePayload) throws IoTEdgeDcClientException{
    	String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
    	// An unknown or inactive device is only logged. The method returns without publishing or
    	// throwing, so callers get no signal that nothing was sent.
    	if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {}",name,type);
    		return;
    	}
    	String topic = getTopic(devId, MQTT_TOPIC_OBSV_LABEL);
    	String payload;
    	try {
			payload = HelperMethods.getPublishPayload(messagePayload,gwAttributes.isUseEnvelop(),topic,"",devId,0,false);
		} catch (IoTDeviceSDKCommonException e) {
	        throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
		}
    	String topicToPublish = HelperMethods.getPublishTopic(topic, gwAttributes.isUseEnvelop(),false);
        logger.debug("msg='Publishing observation on dev {} topic {} for payload {}'",name,topicToPublish, payload);
        dcClient.publish(topicToPublish, payload);
    }

    /**
     * This method is further used by the application developer to publish a byte array
     *
     * @param messagePayload The byte array that needs to be processed.
     * @throws IoTEdgeDcClientException Throws an exception if the sdk is unable to construct the payload
     */
    public void publishObservation(String name, String type, byte[] messagePayload) throws IoTEdgeDcClientException{
    	String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
    	if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {}",name,type);
    		return;
    	}
    	String topic = getTopic(devId, MQTT_TOPIC_OBSV_LABEL);
    	String payload;
    	try {
    		// Decoded with the platform default charset, as in the gateway byte[] variant.
    		payload = HelperMethods.getPublishPayload(new String(messagePayload),gwAttributes.isUseEnvelop(),topic,"",devId,0,false);
    	} catch (IoTDeviceSDKCommonException e) {
    		throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
    	}
    	String topicToPublish = HelperMethods.getPublishTopic(topic, gwAttributes.isUseEnvelop(),false);
    	logger.debug("msg='Publishing observation on dev {} topic {} for binary payload'",name,topicToPublish,payload);
    	dcClient.publish(topicToPublish, payload);
    }


    /**
     * This method is further used by the application developer to publish a message in a batched format
     *
     * @param messagePayload The message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
    public void publishBatchedObservations(String messagePayload) throws IoTEdgeDcClientException{
        // Sent as given; the caller must supply the payload already in batched form.
        logger.debug("msg='Publishing batched observation on gw topic {} for payload {}'",gwBatchedMessagesTopic, messagePayload);
        dcClient.publish(gwBatchedMessagesTopic, messagePayload);
    }

    /**
     * This method is further used by the application developer to publish a byte array that is prepared in a batched format
     *
     * @param messagePayload The byte array that needs to be processed.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
    public void publishBatchedObservations(byte[] messagePayload) throws IoTEdgeDcClientException{
        logger.debug("msg='Publishing batched observation on gw topic {} for payload {}'",gwBatchedMessagesTopic, messagePayload);
        // Unlike the other byte[] methods, the bytes are published without conversion to a String.
        dcClient.publish(gwBatchedMessagesTopic, messagePayload);
    }

    //~--------------------- keep alive---------------------------------------
    
    /**
     * This method is used by the application developer to publish keep alive messages
     *
     * @param messagePayload The keepalive message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
    public void publishKeepAlive(KeepAliveMessage messagePayload) throws IoTEdgeDcClientException {
    	
        // The label is appended straight onto gwTopic. A null message throws when toString is
        // called below.
        logger.debug("msg='Publishing KeepALive on gw topic {} for payload {}'",gwTopic+MQTT_TOPIC_KEEP_ALIVE_LABEL, messagePayload);

        // Keepalive, ack and diagnostic messages bypass the envelope handling used for
        // observations and are sent as their toString form.
        dcClient.publish(gwTopic+MQTT_TOPIC_KEEP_ALIVE_LABEL, messagePayload.toString());
    }

    /**
     * This method is used by the application developer to publish keep alive messages
     *
     * @param messagePayload The keepalive message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
    public void publishKeepAlive(String name, String type, KeepAliveMessage messagePayload) throws IoTEdgeDcClientException {
    	String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
    	if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {}",name,type);
    		return;
    	}
    	// Uses the device's cached keepalive topic, which is created with the defaults on the
    	// device's first lookup.
    	String topic = getTopic(devId, MQTT_TOPIC_KEEP_ALIVE_LABEL);
        logger.debug("msg='Publishing KeepAlive on dev {} topic {} for payload {}'",name,topic, messagePayload);
        dcClient.publish(topic, messagePayload.toString());
    }

    //~--------------------- ack---------------------------------------


    /**
     * This method is used by the application developer to publish ack messages
     *
     * @param messagePayload The ack message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
    public void publishAck(AckMessage messagePayload) throws IoTEdgeDcClientException {
        logger.debug("msg='Publishing Ack on gw topic {} for payload {}'",gwTopic+MQTT_TOPIC_ACK_LABEL, messagePayload);
        dcClient.publish(gwTopic+MQTT_TOPIC_ACK_LABEL, messagePayload.toString());
    }

    /**
     * This method is used by the application developer to publish ack messages
     *
     * @param messagePayload The ack message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
    public void publishAck(String name, String type, AckMessage messagePayload) throws IoTEdgeDcClientException {
    	String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
    	if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {}",name,type);
    		return;
    	}
    	String topic = getTopic(devId, MQTT_TOPIC_ACK_LABEL);
        logger.debug("msg='Publishing Ack on dev {} topic {} for payload {}'",name,topic, messagePayload);
        dcClient.publish(topic, messagePayload.toString());
    }

    //~--------------------- diag---------------------------------------

    /**
     * This method is used by the application developer to publish diagnostic messages
     *
     * @param messagePayload The diagnostic message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */

	public void publishDiagnostics(DiagnosticMessage messagePayload) throws IoTEdgeDcClientException{
        logger.debug("msg='Publishing Diagnostic on gw topic {} for payload {}'",gwTopic+MQTT_TOPIC_DIAGNOSTIC_LABEL, messagePayload);
        dcClient.publish(gwTopic+MQTT_TOPIC_DIAGNOSTIC_LABEL, messagePayload.toString());
	}

    /**
     * This method is used by the application developer to publish diagnostic messages
     *
     * @param messagePayload The diagnostic message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the publish fails
     */
	public void publishDiagnostics(String name, String type, DiagnosticMessage messagePayload) throws IoTEdgeDcClientException{
		String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
    	if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {}",name,type);
    		return;
    	}
    	String topic = getTopic(devId, MQTT_TOPIC_DIAGNOSTIC_LABEL);
        logger.debug("msg='Publishing Diagnostic on dev {} topic {} for payload {}'",name,topic, messagePayload);
        dcClient.publish(topic, messagePayload.toString());
	}

    //~--------------------- custom---------------------------------------

    /**
     * This method is further used by the application developer to post a message on the custom topic
     *
     * @param messagePayload The message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the label is invalid or if the sdk is unable to construct the payload
     */
    public void publishMessageWithTopicLabel(String messagePayload, String label) throws IoTEdgeDcClientException{
        // The label is validated before the device lookup. A bad label therefore throws even when
        // the device is unknown.
        labelChecker(label);
        // The custom label becomes the last topic level of the gateway topic.
        String tempTopic = gwTopic + label;
        String payload;
        try {
            payload = HelperMethods.getPublishPayload(messagePayload,gwAttributes.isUseEnvelop(),tempTopic,label,gwAttributes.getGatewayId(),0,false);
        } catch (IoTDeviceSDKCommonException e) {
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
        }

        String topicToPublish = HelperMethods.getPublishTopic(tempTopic, gwAttributes.isUseEnvelop(),false);

        logger.debug("msg='Publishing observation on gw topic {} for payload {} and label {}'",topicToPublish, payload, label);
        dcClient.publish(topicToPublish, payload);
    }

    /**
     * This method is further used by the application developer to post a byte array on the custom topic
     *
     * @param messagePayload The byte array that needs to be processed.
     * @throws IoTEdgeDcClientException Throws an exception if the label is invalid or if the sdk is unable to construct the payload
     */
    public void publishMessageWithTopicLabel(byte[] messagePayload, String label) throws IoTEdgeDcClientException{
        labelChecker(label);
        String tempTopic = gwTopic + label;
        String payload;
        try {
            payload = HelperMethods.getPublishPayload(new String(messagePayload),gwAttributes.isUseEnvelop(),tempTopic,label,gwAttributes.getGatewayId(),0,false);
        } catch (IoTDeviceSDKCommonException e) {
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
        }

        String topicToPublish = HelperMethods.getPublishTopic(tempTopic, gwAttributes.isUseEnvelop(),false);

        logger.debug("msg='Publishing observation on gw topic {} for binary payload and label {}'",topicToPublish, label);
        dcClient.publish(topicToPublish, payload);
    }


    /**
     * This method is further used by the application developer to post a message on the custom topic
     *
     * @param messagePayload The message that needs to be published.
     * @throws IoTEdgeDcClientException Throws an exception if the label is invalid or if the sdk is unable to construct the payload
     */
    public void publishMessageWithTopicLabel(String name, String type, String messagePayload, String label) throws IoTEdgeDcClientException{
        // The label is checked before the device lookup, so an invalid label throws even for an
        // unknown device.
        labelChecker(label);
        String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
        if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {} and label {}",name,type,label);
    		return;
    	}
        // A custom label is added to the device's cached map and reused on later calls.
        String topic = getTopic(devId, label);
    	String payload;
    	try {
			payload = HelperMethods.getPublishPayload(messagePayload,gwAttributes.isUseEnvelop(),topic,label,devId,0,false);
		} catch (IoTDeviceSDKCommonException e) {
	        throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
		}
    	String topicToPublish = HelperMethods.getPublishTopic(topic, gwAttributes.isUseEnvelop(),false);
        logger.debug("msg='Publishing observation on dev {} topic {} for payload {} and label {}'",name,topicToPublish, payload, label);
        dcClient.publish(topicToPublish, payload);
    }

    /**
     * This method is further used by the application developer to post a byte array on the custom topic
     *
     * @param messagePayload The byte array that needs to be processed.
     * @throws IoTEdgeDcClientException Throws an exception if the label is invalid or if the sdk is unable to construct the payload
     */
    public void publishMessageWithTopicLabel(String name, String type, byte[] messagePayload, String label) throws IoTEdgeDcClientException{
        labelChecker(label);
        String devId = gwConfigCache.getActiveDeviceIdUsingNameType(name, type);
        if(devId == null) {
    		logger.error("Publish failed. Could not find Device-Id for device with name {} type {} and label {}",name,type,label);
    		return;
    	}
        
        String topic = getTopic(devId, label);
    	String payload;
    	try {
    		payload = HelperMethods.getPublishPayload(new String(messagePayload),gwAttributes.isUseEnvelop(),topic,label,devId,0,false);
    	} catch (IoTDeviceSDKCommonException e) {
    		throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PAYLOAD_CREATION_FAILED,e.getMessage(),e.getStackTrace());
    	}
    	String topicToPublish = HelperMethods.getPublishTopic(topic, gwAttributes.isUseEnvelop(),false);
        logger.debug("msg='Publishing observation on dev {} topic {} for binary payload and label {}'",name,topicToPublish, label);
        dcClient.publish(topicToPublish, payload);
    }

    /**
     * Returns the cached topic for a device and label, building and caching it on first use. Each
     * device gets its own map from label to full topic, held in deviceDbIdToTopicMapping, which
     * exists only once init has finished.
     */
    private String getTopic(String devId, String label) {
    	// Behaves like get; a device with no entry yields null and takes the creation path below.
    	Map<String,String> obsvTopicMap = deviceDbIdToTopicMapping.getOrDefault(devId, null);
        boolean skipDefaultTopicCreation = false;
        if(obsvTopicMap != null) {
        	String topic = obsvTopicMap.get(label);
            if(topic != null) {
            	return topic;
            }
            // The device already has a map but not this label. Only the new label is added, and
            // the four default entries are not rebuilt.
            skipDefaultTopicCreation = true;
        }
        String obsvTopic = gwAttributes.getGatewayObservationTopic();
        // The device prefix puts "gatewayId:devId" where the gateway id alone sits in
        // gwTopicPrefix, so device topics keep the same shape as gateway topics.
        String devTopicPrefix = "/v1/"+ gwAttributes.getGatewayId() + ":" + devId + MQTT_TOPIC_DELIMITER; 
        // Swaps the gateway prefix for the device prefix, with the prefix matched as literal text.
        // For example, with gateway id "gw1", device "d7" and observation topic
        // "/v1/gw1/json/dev2app/", the result is "/v1/gw1:d7/json/dev2app/". If the gateway prefix
        // does not occur, the gateway topic is used unchanged.
        obsvTopic = obsvTopic.replaceFirst(Pattern.quote(gwTopicPrefix),devTopicPrefix);
        logger.info("Caching MQTT topic for device {} ",obsvTopic);
        
    	// On a device's first lookup, the map is seeded with the four reserved labels. Any later
    	// lookup, for any label, then finds these in the cache.
    	if(!skipDefaultTopicCreation) {
    		obsvTopicMap = new ConcurrentHashMap<String,String>();
    		obsvTopicMap.put(MQTT_TOPIC_KEEP_ALIVE_LABEL,obsvTopic+MQTT_TOPIC_KEEP_ALIVE_LABEL);
    		obsvTopicMap.put(MQTT_TOPIC_DIAGNOSTIC_LABEL,obsvTopic+MQTT_TOPIC_DIAGNOSTIC_LABEL);
    		obsvTopicMap.put(MQTT_TOPIC_ACK_LABEL,obsvTopic+MQTT_TOPIC_ACK_LABEL);
    		obsvTopicMap.put(MQTT_TOPIC_OBSV_LABEL,obsvTopic+MQTT_TOPIC_OBSV_LABEL);
    	}
    	// The label is appended with no delimiter of its own. For example,
    	// "/v1/gw1:d7/json/dev2app/" plus "observation" gives
    	// "/v1/gw1:d7/json/dev2app/observation". Reserved labels are rewritten here with the same
    	// value they were seeded with.
    	obsvTopicMap.put(label,obsvTopic+label);
		// Stores the map for the device. For a device seen before, this puts back the same map
		// that was just updated.
		deviceDbIdToTopicMapping.put(devId, obsvTopicMap);
    	return obsvTopicMap.get(label);
	}
    
    /**
     * Assumes init has created the client.
     */
    public void unsubscribe() {
    	dcClient.unsubscribe();
    }

    /**
     * Custom labels must be non-blank, contain no "/", and not exactly match a reserved label. A
     * label is one topic level, and a reserved one would clash with the default per-device entries
     * and the dedicated publish methods.
     */
    private void labelChecker(String label) throws IoTEdgeDcClientException{
		if(label == null || label.isEmpty() || label.trim().isEmpty()){
            logger.error("err='The label entered was null or empty'");
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_TOPIC_LABEL,label);
		}

		if(label.contains(MQTT_TOPIC_DELIMITER)){
            logger.error("err='The label cannot contain {}'",MQTT_TOPIC_DELIMITER);
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_TOPIC_LABEL,"Label can not contain slash");
		}

		// Matching is exact and case-sensitive, so only the four lowercase labels are rejected.
		if(reservedKeyword.contains(label)){
            logger.error("err='The label contains reserved keywords {}'",reservedKeyword.toString());
            throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_TOPIC_LABEL,"Label can not contain reserved keywords",reservedKeyword.toString());
		}
	}
       
    public String getClientId() {
    	return clientId;
    }
}
