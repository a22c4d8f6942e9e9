package com.cisco.iot.swp.batch.utils;

/**
 * The Enum types of policies to identify a type of a policy during creation.
 */
public enum ETypesOfPolicies {
    /**
     * ordinal() follows declaration order, so reordering these constants changes their ordinals.
     */
    MAX_SIZE,
    MAX_NUMBER_OF_ELEMENTS,
    MAX_TIMEOUT
}
