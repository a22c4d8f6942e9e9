package com.cisco.iot.swp.batch.model.policy;

/**
 * The Interface IBatchPolicy - a parent interface of policy object and defines policy capacity value is a must
 */
public interface IBatchPolicy {


	/**
	 * Gets the capacity.
	 *
	 * @return value of the capacity defined in policy
	 */
	int getCapacity();

}
