/*
 * Streams messages from a RabbitMQ exchange into a bounded in-memory buffer that callers drain one
 * item at a time. The constructor only stores the properties. init must run before getDataItem,
 * because it opens the connection and channel and then starts the consumer. The connection can use
 * TLS, trusting either the JVM defaults or one custom CA. The consumer declares a private queue
 * and binds it to the configured exchange. The client's delivery thread turns each message into an
 * asset-prefixed item and puts it into the shared buffer, while getDataItem blocks on the other
 * end. List reads return null and reset does nothing.
 */
package com.cisco.iot.swp.dsl.app.impl;

import com.cisco.iot.swp.dsl.app.IDslAppDataSource;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DslAppAmqpDataSource implements IDslAppDataSource {

	private Logger logger = LoggerFactory.getLogger(DslAppAmqpDataSource.class);

	private static final String AMQP_HOST_PARAM_KEY = "rabbitmq.host";
	private static final String AMQP_PORT_PARAM_KEY = "rabbitmq.port";
	private static final String AMQP_SSL_VERSION_PARAM_KEY = "rabbitmq.ssl_version";
	private static final String AMQP_VHOST_PARAM_KEY = "rabbitmq.vhost";
	private static final String AMQP_EXCHANGE_TYPE_PARAM_KEY = "rabbitmq.exchange_type";
	private static final String AMQP_EXCHANGE_NAME_PARAM_KEY = "rabbitmq.exchange_name";
	private static final String AMQP_USER_NAME_PARAM_KEY = "rabbitmq.user_name";
	private static final String AMQP_PW_PARAM_KEY = "rabbitmq.password";
	private static final String AMQP_REQ_TIMEOUT_PARAM_KEY = "rabbitmq.timeout_ms";
	private static final String AMQP_SECURE_CONNECTION = "rabbitmq.ssl_connection";
	private static final String AMQP_SSL_CERT_PATH = "rabbitmq.ssl_cert_path";
	/**
	 * Capacity of boundedMsgQueue; once 500 items wait unread, the delivery thread blocks in put
	 * until getDataItem takes one.
	 */
	private static final int AMQP_MAX_MESSAGE_BUFFER = 500;
	private static final String SSLCertType = "X.509";
	private static final String ASSET_NAME_KEY = "assetName";
	/**
	 * Used as the asset prefix when a delivery has no headers map or no assetName header.
	 */
	private static final String DefaultAssetName = "DCAssignedAssetName";
	private static final String useSSLConnectionValue = "true";

	/**
	 * Per instance; each delivery of this source's consumer overwrites them.
	 */
	private Object assetHeader = null;
	private String assetName = null;
	/**
	 * Copied into every buffered item as its middle field, e.g. the 100 in "pump1;100;42".
	 */
	private static int DefaultSleepInMs = 100;
	
	private Channel channel = null;
	private Connection connection = null;
	
	/**
	 * The caller's Properties object is kept by reference and read only when init runs, not in the
	 * constructor.
	 */
	Properties props = null;
	/**
	 * Handoff point between the RabbitMQ delivery thread, which puts items, and callers of
	 * getDataItem, which take them.
	 */
	ArrayBlockingQueue<String> boundedMsgQueue = null;

	public DslAppAmqpDataSource(Properties props) {
		logger.info("msg='Initializing the RabbitMQ data source'");
		this.props = props;
		boundedMsgQueue = new ArrayBlockingQueue<>(AMQP_MAX_MESSAGE_BUFFER);
	}

	@Override
	// Opens the broker connection and starts consuming messages
	public void init() throws DataSourceException {
		// Order matters: consumeMessages uses the channel that createConnection opens. If consuming
		// cannot start, the channel and connection are closed again.
		createConnection();
		try {
			consumeMessages();
		} catch (DataSourceException e) {
			close();
			throw e;
		}
		return;
	}

	/**
	 * Method blocks and returns a single data item e.g., single message from
	 * queue That one data item can be single data point too.
	 */
	@Override
	public String getDataItem() {
		logger.info("msg='Waiting for message...'");
		String obsv = null;
		try {
			// Blocks with no timeout until a delivery arrives; if the waiting thread is
			// interrupted, null is returned instead of an item.
			obsv = boundedMsgQueue.take();
		} catch (InterruptedException e) {
			logger.warn("msg='Failed to get messages from queue'");
		}
		return obsv;
	}

	/***
	 * Not implemented for streaming interface called RabbitMQ
	 */
	@Override
	public List<String> getDataList(int count) {
		logger.error("err='Currently getDataList not supported for AMQP data source as its streaming data'");
		// Always returns null rather than an empty list, so callers cannot iterate the result.
		return null;
	}

	@Override
	public List<String> getAllData() {
		logger.error("err='Currently getAllData not supported for AMQP data source as its streaming data'");
		// Like getDataList, this returns null instead of a list.
		return null;
	}

	/**
	 * There is nothing to rewind here, because each item leaves the buffer once it is taken.
	 */
	@Override
	public void reset() {
	}

	/***
	 * Method to create a connection to RabbitMQ broker NOTE: Timeouts are not
	 * set in connection object
	 *
	 * @throws DataSourceException
	 *             indicating invalid config data supplied or a failed connection
	 */
	private void createConnection() throws DataSourceException {
		// First get the parameters required for setting up a connection
		String host = props.getProperty(AMQP_HOST_PARAM_KEY);
		String port = props.getProperty(AMQP_PORT_PARAM_KEY);
		// isValid rejects only null or empty strings; the host and port values are not otherwise
		// checked here.
		if (!isValid(host) || !isValid(port)) {
			throw new DataSourceException("Invalid host/port details supplied in the configuration host:" + host
					+ " port:" + port);
		}
		List<Address> addreslist = new ArrayList<Address>();
		try {
			// The port must parse as a decimal int: "5672" becomes 5672, while "56x2" raises the
			// NumberFormatException handled below.
			int iport = Integer.parseInt(port);
			addreslist.add(new com.rabbitmq.client.Address(host, iport));
		} catch (NumberFormatException e) {
			throw new DataSourceException("Invalid port details supplied in the configuration port:" + port);
		}
		ConnectionFactory factory = new ConnectionFactory();
		String vhost = props.getProperty(AMQP_VHOST_PARAM_KEY);
		String userName = props.getProperty(AMQP_USER_NAME_PARAM_KEY);
		String pw = props.getProperty(AMQP_PW_PARAM_KEY);
		String sslConn = props.getProperty(AMQP_SECURE_CONNECTION);
		// All four settings are mandatory even without TLS, so the ssl flag must still be present,
		// for example "false".
		if (!isValid(vhost) || !isValid(userName) || !isValid(pw) || !isValid(sslConn)) {
			throw new DataSourceException(
					"Invalid(null/empty) vhost/userName/pw/sslConnection details supplied in the configuration");
		}

		// Only a case-insensitive "true", such as "TRUE", enables TLS, and any other non-empty
		// value connects in plain text. TLS has to be set on the factory before newConnection is
		// called.
		if (props.getProperty(AMQP_SECURE_CONNECTION).equalsIgnoreCase(useSSLConnectionValue)) {
			initSSLContext(factory);
		}
		// Prepare for the connection here
		factory.setVirtualHost(vhost);
		factory.setUsername(userName);
		factory.setPassword(pw);
		try {
			// The connection and channel are kept in fields because consumeMessages and close use
			// them later.
			this.connection = factory.newConnection(addreslist);
			channel = connection.createChannel();
		} catch (IOException | TimeoutException e) {
			logger.error("err='Could not initialize connection to RabbitMQ broker due to errStack={}'", e);
			// A connection that opened before the channel failed is not left open.
			if (this.connection != null) {
				this.connection.abort();
			}
			throw new DataSourceException("Failed to initialize connection to RabbitMQ");
		}

	}

	/**
	 * Builds a TLS context for the configured protocol name. Without a certificate path it trusts
	 * the JVM default trust store; with one it trusts only the CA from that file. No key managers
	 * are passed, so no client certificate is presented.
	 */
	private void initSSLContext(ConnectionFactory factory) throws DataSourceException {
		String sslVersion = props.getProperty(AMQP_SSL_VERSION_PARAM_KEY);
		if (!isValid(sslVersion)) {
			throw new DataSourceException("Invalid(null/empty) ssl Version details supplied in the configuration");
		}
		try {
			TrustManagerFactory trustMgrFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore keyStoreInst = null;
			// An unknown protocol name makes getInstance throw NoSuchAlgorithmException, which is
			// reported as a DataSourceException.
			SSLContext sslContext = SSLContext.getInstance(sslVersion);
			// check for custom ssl certificate
			String sslCert = props.getProperty(AMQP_SSL_CERT_PATH);
			if (isValid(sslCert)) {

				keyStoreInst = getKeyStoreUsingCustomCert(sslCert);
			}
			// A null key store makes the trust manager factory fall back to the JVM's default
			// trust anchors.
			trustMgrFactory.init(keyStoreInst);
			sslContext.init(null, trustMgrFactory.getTrustManagers(), null);
			factory.useSslProtocol(sslContext);
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			logger.error("err='Could not initialize SSL connection due to errStack={}'", e);
			throw new DataSourceException("Failed to initialize SSL connection to RabbitMQ");
		}
	}

	/**
	 * Closes the channel, then the connection; expects init to have succeeded. A channel that the
	 * broker already closed (e.g. after a failed bind) is skipped. If a close fails, the connection
	 * is aborted.
	 */
	void close() {
		try {
			if (channel.isOpen()) {
				channel.close();
			}
			// This is reached even when the channel was already closed, so the connection is still
			// released.
			connection.close();
		} catch (IOException | TimeoutException e) {
			logger.error("Failed to close RabbitMQ Channel. errMessage: {}", e.getMessage());
			// abort does not throw, so close never propagates the IO or timeout error to its
			// caller.
			connection.abort();
		}
	}

	/**
	 * Reads one X.509 certificate from the file and stores it as the only entry of a new key store
	 * of the default type.
	 */
	private KeyStore getKeyStoreUsingCustomCert(String sslCert) throws DataSourceException {
		try (InputStream is = new FileInputStream(sslCert)) {
			CertificateFactory certFactory = CertificateFactory.getInstance(SSLCertType);
			X509Certificate caCert = (X509Certificate) certFactory.generateCertificate(is);
			KeyStore keyStoreInst = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null) initializes an empty store, and a key store must be loaded before entries
			// can be set.
			keyStoreInst.load(null);
			keyStoreInst.setCertificateEntry("serviceCA", caCert);
			return keyStoreInst;
		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
			logger.error("err='Could not initialize SSL connection due to errStack={}'", e);
			throw new DataSourceException("Failed to initialize SSL connection to RabbitMQ");
		} catch (IOException e) {
			logger.error("err='Could not initialize SSL connection due to missing certificate errStack={}'", e);
			throw new DataSourceException("Failed to initialize SSL connection to RabbitMQ due to missing certificate");
		}

	}

	/**
	 * Ensures a consumers is created which will create an individual queue for
	 * consuming messages and will associate itself as a consumer to that queue
	 *
	 * @throws DataSourceException
	 *             if the queue cannot be declared, bound or consumed
	 */
	public void consumeMessages() throws DataSourceException {
		String exchangeName = props.getProperty(AMQP_EXCHANGE_NAME_PARAM_KEY);
		if (!isValid(exchangeName)) {
			throw new DataSourceException("Invalid exchange name supplied in the configuration");
		}
		String queueName = null;
		logger.info("msg='Creating a Rabbitmq consumer'");
		try {
			// The no-argument declare creates a server-named, exclusive, auto-delete queue, so it
			// belongs to this connection alone and is removed with it.
			queueName = channel.queueDeclare().getQueue();
			logger.info("msg='Creating a Rabbitmq consumer with queue {}'", queueName);
		} catch (IOException e) {
			logger.error("Failed to declare RabbitMQ queue. errMessage: {} , errStack: {}", e.getMessage(),
					e.getStackTrace());
			throw new DataSourceException("Failed to declare a queue.");
		}

		try {
			// An empty routing key means a direct exchange delivers only messages published with
			// an empty key, while a fanout exchange ignores the key.
			channel.queueBind(queueName, exchangeName, "");
		} catch (IOException e) {
			logger.error("Failed to bind RabbitMQ queue: [{}] to exchange: [{}]. errMessage: {} , errStack: {}",
					queueName, exchangeName, e.getMessage(), e.getStackTrace());
			throw new DataSourceException("Failed to bind a queue.");
		}

		logger.info("Consumer Waiting for messages...");
		// This consumer runs on the RabbitMQ client's delivery thread, not on the thread that
		// calls getDataItem.
		Consumer consumer = new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
					byte[] body) throws IOException {
				String message = new String(body, "UTF-8");
				Map<String, Object> headers = properties.getHeaders();
				// A missing headers map and a missing assetName header are treated the same way.
				assetHeader = headers == null ? null : headers.getOrDefault(ASSET_NAME_KEY, null);
				if(assetHeader == null) {
					assetName = DefaultAssetName;
				}
				else {
					// A header value of any type is accepted and converted to text with toString.
					assetName = assetHeader.toString();
				}
				logger.debug("Rabbitmq message received. RoutingKey: [{}], message[{}]", envelope.getRoutingKey(),
						message);

				logger.info("msg='Obtained a message {}'", message);
				try {
					// Items take the form asset;100;body: header assetName=pump1 with body 42
					// gives "pump1;100;42", and a delivery without that header gives
					// "DCAssignedAssetName;100;42". The call blocks while 500 items are waiting.
					boundedMsgQueue.put(assetName + ";" + DefaultSleepInMs + ";" + message);

				} catch (InterruptedException e) {
					logger.warn("msg='Failed to add messages to queue', message={}", message);
					// Restores the interrupt flag for the client thread and drops this message.
					Thread.currentThread().interrupt();
					return;
				}
				logger.info("msg='Added messaged to queue'");

			}
		};
		try {
			// autoAck is true, so the broker counts each message as handled once it is delivered,
			// including items still waiting in the buffer.
			channel.basicConsume(queueName, true, consumer);
		} catch (IOException e) {
			logger.error("Failed to consume from RabbitMQ queue: [{}]. errMessage: {} , errStack: {}", queueName,
					e.getMessage(), e.getStackTrace());
			throw new DataSourceException("Failed to consume messages.");
		}
	}

	/**
	 * Whitespace-only strings such as " " count as valid; only null and "" are rejected.
	 */
	boolean isValid(String vstr) {
		if (vstr == null || vstr.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public String toString() {
		return "AMQP-Datasource";
	}
}
