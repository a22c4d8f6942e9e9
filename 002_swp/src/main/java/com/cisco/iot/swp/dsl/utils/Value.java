package com.cisco.iot.swp.dsl.utils;

import java.util.List;
import java.util.Objects;

/**
 * One value of the rules language: a number (literals are doubles, values read from messages may
 * be Long), a string, a boolean, a list of values or a JSON map.
 */
public class Value {

    /**
     * The result of statements, which have no value.
     */
    public static final Value VOID = new Value(new Object());

    public final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public boolean isDouble() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public Double asDouble() {
        return ((Number) value).doubleValue();
    }

    public Long asLong() {
        return ((Number) value).longValue();
    }

    /**
     * Throws ClassCastException for a value that is not a boolean, so a WHEN on it is skipped.
     */
    public Boolean asBoolean() {
        return (Boolean) value;
    }

    public String asString() {
        return String.valueOf(value);
    }

    /**
     * Element i of a list value. A single value is a list of one, so f(x) and f([x]) both read x
     * as element 0.
     */
    public Value getValue(int i) {
        if (value instanceof List) {
            Object element = ((List<?>) value).get(i);
            return element instanceof Value ? (Value) element : new Value(element);
        }
        if (i == 0) {
            return this;
        }
        throw new IndexOutOfBoundsException("Index " + i + " of a single value " + this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Value && Objects.equals(value, ((Value) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
