package com.cisco.iot.swp.batch.app;

import com.cisco.iot.swp.batch.controller.BatchToCloudClientHBR;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.batch.rs232.SerialRS232Implementation;
import com.cisco.iot.swp.batch.utils.ConstantUtils;
import com.cisco.iot.swp.device.sdk.common.compression.CompressionUtilsZlib;
import com.cisco.iot.swp.device.sdk.common.compression.ICompressionUtils;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.logger.CreateCustomLogger;
import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.cisco.iot.swp.device.sdk.custom.DeviceConfiguration;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDevice;
import com.cisco.iot.swp.device.sdk.custom.GwDeviceConfigCache;
import com.cisco.iot.swp.edge.mqtt.custom.CustomSSLMqttClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class gives techniques to handle the batch manager component, both initialization and runtime.
 */
public class BatchManagerSampleAppHBRRS232 {
	/**
	 * Not final, because main replaces it once the app-specific logger configuration is loaded.
	 */
	private static Logger LOG = LoggerFactory.getLogger(BatchManagerSampleAppHBRRS232.class); // Recreated once the app logger is set up
	
	private static Properties props = null;

	private static GatewayAttributes gwAttributes = null;

	private static CustomSSLMqttClient customMqttClient = null;

	private static BatchToCloudClientHBR batchClient = null;

	private static ICompressionUtils compressionUtils = null;
	
	private static ScheduledExecutorService scheduledExecutorService;

	private static ScheduledFuture<?> scheduledFuture;

	private static ApplicationCommandLineOptions appOptions = null;

	private static boolean enableBatching = false;
		
	private static DeviceConfiguration<GwConnectedDevice> setDevice;
	
	private static SpecialMessage specialMessageSend;
	
	private static SerialRS232Implementation serialHelper = null;

	private BatchManagerSampleAppHBRRS232() {

	}
	
	/**
	 * Function to read data from the serial port and publish it through the batch manager
	 * 
	 * @param args
	 *            command line options of the application
	 * @throws IoTBatchingException
	 *             batch exception
	 * @throws IoTEdgeDcClientException
	 *             client exception
	 * @throws IoTDeviceSDKCommonException
	 *             sdk common exception
	 * @throws InterruptedException
	 *             interrupted exception
	 * @throws URISyntaxException 
	 */
	public static void main(String[] args) throws IoTBatchingException, IoTEdgeDcClientException, IoTDeviceSDKCommonException,
			InterruptedException, IOException, URISyntaxException {

		// Application options
		appOptions = CommandLineOptionParser.readOptionsFromCommandLine(args);

		// Registered before the config is read, so shutDownAll also runs at exit after a failed
		// startup. On that path it can run twice, once directly and once from the hook.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				LOG.info("msg='stopping app, shutting down threads', class={}", BatchManagerSampleAppHBRRS232.class.getSimpleName());
				BatchManagerSampleAppHBRRS232.shutDownAll();
			}
		});

		try {
			// Getting the application properties reading from input configuration
			props = com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper.parseFile(new File(appOptions.getConfigFile()));

			// set up a dedicated app log
			CreateCustomLogger.changeLogger(props);

			// Fetched again so that later log lines go to the log set up by changeLogger.
			LOG = LoggerFactory.getLogger(BatchManagerSampleAppHBRRS232.class);
		} catch (IOException e) {
			LOG.error("Error parsing configuration parameter and logger creation failed, errMessage={}, errStack={}", e.getMessage(), e);
			shutDownAll();
			return;
		}

		compressionUtils = new CompressionUtilsZlib();

		// Get gateway attributes
		gwAttributes = com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper.getGatewayDetailsFromConfig(props);
		// The devices of create_device.json are in the cache before any command can arrive.
		initDeviceConfigurationFromFile();
		// The MQTT client exists only when sending to the cloud is enabled; otherwise
		// customMqttClient stays null for SpecialMessage, the batch client and the serial helper.
		if (appOptions.isSendDataToCloud()) {
			LOG.info("Going to initialize the cloud client connection....");
			initDCClient();
			LOG.info("Done Initializing the IOTDC client");
		}
		// Subscribing needs the client from initDCClient, so it must follow it. Later reconnects
		// resubscribe in connectComplete.
		if (appOptions.isSendDataToCloud()) {
			subscribe();
		}

		// initialize special messages (keep alive and diagnostics)
		specialMessageSend = new SpecialMessage(appOptions.isSendDataToCloud(), customMqttClient);
		startSpecialMessageMonitoring();

		//now we need to initialize the serial port
		LOG.info("Start processing the data obtained from rs232....");
		// Does not return normally; its loop keeps the main thread alive while the serial listener
		// does the work. If it fails, what was started is stopped, so the process can end.
		try {
			processSerialRS232Data();
		} finally {
			shutDownAll();
		}

		LOG.info("Exiting application.Data file not found.");
	}
	
	/**
	 * Reads create_device.json from the working directory one byte at a time, mapping each byte to
	 * one char. A missing or unreadable file is logged, and the empty text is still parsed.
	 */
	private static void initDeviceConfigurationFromFile() throws IOException, URISyntaxException, IoTDeviceSDKCommonException {
		File file = new File ("create_device.json");
		   FileInputStream fin = null;
           StringBuffer sb = new StringBuffer();
		    try {
			//create FileInputStream object
			fin = new FileInputStream(file);

           int ch;
           //Content is read by character using read() method of FileInputStream class
           while ((ch = fin.read()) != -1) {
               sb.append((char) ch);
           }

       } catch (FileNotFoundException e) {
			LOG.error("File not found {}", e)	;
		}
       	catch(IOException ioe){
			LOG.error("File reading exception {}", ioe)	;
		}
		finally{
			try {
               if (fin != null) {
                   fin.close();
               }
           } catch (IOException ioe) {
               LOG.error("Error while closing stream: {}", ioe);
           }
          }
		    
		    DeviceConfiguration<GwConnectedDevice> gwDeviceConfiguration = HelperMethods.getDeviceConfigurationFromSetCommandJson(sb.toString());
		    
		    GwDeviceConfigCache.INSTANCE.updateConfiguration(gwDeviceConfiguration);
	}

	private static void startSpecialMessageMonitoring() {
		LOG.info("Starting Special Message Monitoring Thread");
		// A single thread means keep-alive and diagnostic sends never overlap. The task catches
		// its checked exceptions because any exception escaping a scheduleAtFixedRate task cancels
		// all later runs.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		Runnable r = () -> {
			{
				// Running the task which will send the special message after some duration
				try {
					sendSpecialMessageUpstream();
				} catch (IoTDeviceSDKCommonException | IoTEdgeDcClientException e) {
					LOG.error("errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
				}
			}
		};

		LOG.info("{}:{}:{}:{}", scheduledExecutorService.toString(), r, ConstantUtils.SPECIAL_MESSAGE_INTERVAL,
				ConstantUtils.SPECIAL_MESSAGE_INTERVAL_UNIT);

		// The first run is 5 units after start, then every 30 units; in seconds that is 5, 35, 65
		// and so on.
		int initialDelay = 5;
		scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(r, initialDelay, ConstantUtils.SPECIAL_MESSAGE_INTERVAL,
				ConstantUtils.SPECIAL_MESSAGE_INTERVAL_UNIT);
	}
	

	/**
	 * Keep-alive goes first; if it throws, the diagnostic message is skipped for that round.
	 */
	private static void sendSpecialMessageUpstream() throws IoTDeviceSDKCommonException, IoTEdgeDcClientException {
		specialMessageSend.sendKeepAlive();
		specialMessageSend.sendDiagnosticMessage();
	}

	/**
	 * The callback is passed to init, so it is in place before the first connection completes.
	 */
	private static void initDCClient() throws IoTEdgeDcClientException {
		// Mqtt Callback for connections, its subscribed topics and actions performed
		// once message is received
		MqttCallbackExtended callback = new MqttCallbackExtended() {
			@Override
			public void connectionLost(Throwable cause) {
				LOG.error("Lost MQTT connection... Handle the lost connection");
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				// Message received from the cloud is processed here
				LOG.info("Message arrived on topic -> {} with payload {} ", topic, message);
				sendMessageStatusToDP(new String(message.getPayload()))		;		
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {

			}

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				LOG.info("Reconnection status={}, serverURI={}", reconnect, serverURI);
				// Only reconnects resubscribe here; the first subscription is made from main.
				if (reconnect) {
					// Subscribe again to resume communication
					subscribe();
				}
			}
		};
		
		LOG.info("Initializing the Mqtt client...");
		// Initializing mqttclient for SSL connection
		customMqttClient = new CustomSSLMqttClient(GwDeviceConfigCache.INSTANCE, gwAttributes.getGatewayId());
		customMqttClient.init(props, callback);
		LOG.info("Done Initializing the Mqtt client...");	
	}
	
	private static void subscribe() {
		// For a command topic "gw/1/", this gives "gw/1/command".
		String topicToSubscribeGw = gwAttributes.getGatewayCommandTopic() == null ? null : gwAttributes.getGatewayCommandTopic() + "command";
			if (topicToSubscribeGw != null && !topicToSubscribeGw.isEmpty()) {
				LOG.info("Subscribing to topic for gw: {}", topicToSubscribeGw);
				try {
					customMqttClient.subscribe(topicToSubscribeGw);
					LOG.info("Subscription to topic was successful on connect: {}", topicToSubscribeGw);
				} catch (IoTEdgeDcClientException e) {
					LOG.error("Subscription to topic was unsuccessful on connect: {}, {}", topicToSubscribeGw, e);
					LOG.error("errMessage={}, errStack={}", e.getMessage(),
						e.getStackTrace());
				}

			} 
	}
	
	/**
	 * Parses a device create, modify or delete command, applies it to the config cache and reports
	 * "command:confId:status". A command that cannot be parsed is reported as "Devices creation
	 * failed" and, having no message id, is not acknowledged.
	 */
	private static void sendMessageStatusToDP(String message) throws Exception {
		String messageStatus = null ;	
		LOG.info("msg='Message received form app {}'", message);
		
		//Call Create or Modify or delete devices
		setDevice = null;
		try {
			setDevice = HelperMethods.getDeviceConfigurationFromSetCommandJson(message); 
	        String status = GwDeviceConfigCache.INSTANCE.updateConfiguration(setDevice);
			//Send Diagnostic Message to DP
			messageStatus = setDevice.getCommand() + ":" + setDevice.getConfId() + ":" + status ;
		} catch (Exception e) {
			messageStatus = "Devices creation failed" + (setDevice == null ? "" : ":" + setDevice.getCommand() + ":" + setDevice.getConfId());
       }
		//Send Ack and Diagnostic messages to DP to update device config webpage. Each is queued once.
		boolean ackStatus = setDevice == null || specialMessageSend.addAckMessageToQueue(setDevice);
		boolean diagStatus = specialMessageSend.addDiagnosticMessageToQueue(messageStatus);
		if(ackStatus && diagStatus)
		{
			LOG.info("msg='Ack and Diagnostic message added to queue to be published.'");
		}
		else
			LOG.info("msg='Ack and Diagnostic message not added to queue to be published.', ackStatus={}, diagStatus={}", ackStatus, diagStatus);
	
	}
	
	/**
	 * Connects to the serial port named by HOST_DEV1 and registers the data listener.
	 */
	private static void initSerial() {
		//we need to initialize and wait for buffer to be populated.
		serialHelper = new SerialRS232Implementation(customMqttClient, batchClient, enableBatching);
		//check for connection
		LOG.info("msg='HOST_DEV1:{}'", System.getenv("HOST_DEV1"));
		// The port name comes from the HOST_DEV1 environment variable. If the connect fails,
		// isConnected() stays false and the steps below are skipped.
		serialHelper.connect(System.getenv("HOST_DEV1"));

		//we ride on this thread to add a Event Listener to receive any data notification
		if (serialHelper.isConnected()) {
			LOG.info("msg='Serial Helper connected'");
			if (serialHelper.initInputStream()) {
				LOG.info("msg='Serial InputStream init done'");
				serialHelper.initSerialPortListener();
				LOG.info("msg='SerialPortListener init done'");
			}
		}
	}
	
	/**
	 * Initializes the batch client and the serial port, then keeps the main thread
	 * alive while the serial listener processes the data.
	 * 
	 * @throws IoTEdgeDcClientException
	 * @throws IoTBatchingException
	 * @throws IoTDeviceSDKCommonException
	 */
	private static void processSerialRS232Data() throws IoTEdgeDcClientException, IoTBatchingException,
	IoTDeviceSDKCommonException {
		LOG.info("msg='Initializing BatchToCloudClientHBR'");
		// Must be created before initSerial, which hands this instance to the serial helper.
		batchClient = new BatchToCloudClientHBR(props, compressionUtils, customMqttClient);

		LOG.info("msg='Initializing the serial port'");
		//Now we get the serial port out
		initSerial();
		LOG.info("msg='Serial port activated.'");

		//This is what the app does, the data is processed by the event listener.
		while (true) {
			try {
				// Sleeps 50 s at a time only to keep the JVM running; the data is handled on the
				// serial listener's thread.
				Thread.sleep(50000);
			} catch (NumberFormatException | InterruptedException e) {
				LOG.error("err='Error processing data',errMessage={},errStack={}", e.getMessage(), e);
			} catch (Exception e) {
				LOG.error("err='Error processing data',errMessage={},errStack={}", e.getMessage(), e);
			}
		}
	}

	/**
	 * Tolerates partial startup by skipping anything never created. The order is special message
	 * schedule, batch thread, then MQTT client, then serial port. Output goes to System.out, which
	 * still works during JVM shutdown.
	 */
	private static void shutDownAll() {

		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}

		// Shutting down the BatchClient Thread
		if (batchClient != null) {
			System.out.println("msg='Shutting down Batch Client Thread'");
			batchClient.closeBatchCheckThread();
			System.out.println("msg='Closed Batch Client Thread'");

		}
		// Shutting down the dc client if instantiated
		if (customMqttClient != null) {
			try {
				System.out.println("Unsubscribing from topics...");
				// If unsubscribe, disconnect or close throws, the remaining MQTT steps are
				// skipped, but the serial disconnect below still runs.
				customMqttClient.unsubscribe();

				System.out.println("Disconnecting the DC client...");
				customMqttClient.disconnect();

				System.out.println("Closing the DC client");
				customMqttClient.close();

			} catch (IoTEdgeDcClientException e) {
				System.out.println("Failed to close the DC client");
			}

		}
		
		if (serialHelper != null) {
			System.out.println("Disconnecting the Serial client...");
			serialHelper.disconnect();
			System.out.println("Serial client disconnected");
		}

		System.out.println("Shutting down the application");
	}

}
