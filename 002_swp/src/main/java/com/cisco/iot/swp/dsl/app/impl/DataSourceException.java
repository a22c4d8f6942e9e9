/*
 * Checked exception that reports data source setup or read failures, carrying only a message text.
 */
package com.cisco.iot.swp.dsl.app.impl;

public class DataSourceException extends Exception {
	public DataSourceException(String message) {
		super(message);
	}
}
