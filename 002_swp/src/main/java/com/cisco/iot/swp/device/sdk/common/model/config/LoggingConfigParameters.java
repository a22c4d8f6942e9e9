package com.cisco.iot.swp.device.sdk.common.model.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging settings kept as strings. The level values are either exactly "OFF" or a name accepted
 * by Level.parse.
 */
public class LoggingConfigParameters {
	private static Logger LOG = LoggerFactory.getLogger(LoggingConfigParameters.class);

	private String logFileName;
	private String logLevelFile;
	private String logLevelConsole;

	/**
	 * @return the logFileName that is configured
	 */
	public String getLogFileName() {
		return logFileName;
	}

	/**
	 * @param logFileName
	 *            the logFileName to set
	 */
	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	/**
	 * @return the logLevelFile that is configured
	 */
	public String getLogLevelFile() {
		return logLevelFile;
	}

	/**
	 * @param logLevelFile
	 *            the logLevelFile to set
	 */
	public void setLogLevelFile(String logLevelFile) {
		this.logLevelFile = logLevelFile;
	}

	/**
	 * @return the logLevelConsole that is configured
	 */
	public String getLogLevelConsole() {
		return logLevelConsole;
	}

	/**
	 * @param logLevelConsole
	 *            the logLevelConsole to set
	 */
	public void setLogLevelConsole(String logLevelConsole) {
		this.logLevelConsole = logLevelConsole;
	}

	/**
	 * Returns the getter values as JSON. Returns null if Jackson cannot serialize them.
	 */
	@Override
	public String toString() {
		String loggerParam = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			loggerParam = mapper.writeValueAsString(this);
		} catch (IOException e) {
			LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
		}
		return loggerParam;
	}
}
