package com.cisco.iot.swp.batch.app;

/**
 * The gateway app's command line: its INI configuration file, and whether messages go to the
 * MQTT broker or are only logged.
 */
public class ApplicationCommandLineOptions {

	private final String configFile;
	private final boolean sendDataToCloud;

	public ApplicationCommandLineOptions(String configFile, boolean sendDataToCloud) {
		this.configFile = configFile;
		this.sendDataToCloud = sendDataToCloud;
	}

	public String getConfigFile() {
		return configFile;
	}

	public boolean isSendDataToCloud() {
		return sendDataToCloud;
	}
}
