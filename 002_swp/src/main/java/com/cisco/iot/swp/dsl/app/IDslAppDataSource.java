/*
 * Source of observation lines: DSLApp calls init once, then reads getDataItem until it returns
 * null.
 */
package com.cisco.iot.swp.dsl.app;

import com.cisco.iot.swp.dsl.app.impl.DataSourceException;

import java.util.List;

public interface IDslAppDataSource {
    
    void init() throws DataSourceException;
    String getDataItem();
    List<String> getDataList(int maxLines);
    List<String> getAllData();
    void reset();
}
