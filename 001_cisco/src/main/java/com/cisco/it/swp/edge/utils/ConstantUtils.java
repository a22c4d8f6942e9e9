/*
 * Holds a shared string constant, FIRST_DEVICE, set to "1".
 */
package com.cisco.it.swp.edge.utils;

public class ConstantUtils {
	public static final String FIRST_DEVICE = "1";
}
