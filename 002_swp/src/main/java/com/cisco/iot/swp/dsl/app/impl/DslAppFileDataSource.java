/*
 * Serves the lines of a text file as data items from an in-memory list with a read cursor. init
 * must run first: it reads every line at once and rejects a file that cannot be read or has no
 * lines. getDataItem returns the line at the cursor and advances it, returning null at the end.
 * getDataList calls getDataItem repeatedly, reset rewinds the cursor, and getAllData copies every
 * line regardless of the cursor.
 */
package com.cisco.iot.swp.dsl.app.impl;

import com.cisco.iot.swp.dsl.app.IDslAppDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DslAppFileDataSource implements IDslAppDataSource {
	List<String> dataList = null;
	String fileName;
	int currentIndex = 0;

	private static Logger logger = LoggerFactory.getLogger(DslAppFileDataSource.class);

	public DslAppFileDataSource(String dataFileName) {
		this.fileName = dataFileName;
	}

	@Override
	public void init() throws DataSourceException {
		try {
			// A file that holds a single line break still produces one item, the empty string.
			dataList = Files.readAllLines(Paths.get(fileName));
			logger.debug("msg='Data file [{}]parsed succesfully  with total data items [{}]'", fileName,
					dataList.size());
			if (dataList.isEmpty()) {
				logger.error("msg='Data file is empty, no data will be returned on subsequent calls'");
				throw new DataSourceException("No data item found while reading data: " + fileName);
			}
		} catch (IOException e) {
			logger.error("err='Error reading data file',errMessage={},errStack={}", e.getMessage(), e);
			throw new DataSourceException("Error reading data/rules file" + e.getMessage());
		}
	}

	@Override
	public String getDataItem() {
		if (currentIndex == dataList.size()) {
			return null;
		}
		String obsv = dataList.get(currentIndex);
		currentIndex++;
		return obsv;
	}

	@Override
	public void reset() {
		currentIndex = 0;
	}

	@Override
	public List<String> getDataList(int count) {
		List<String> listObsv = new ArrayList<>();
		// Past the end each remaining slot holds null: with 2 lines left, a count of 5 gives those
		// two lines and then three nulls.
		for (int idx = 0; idx < count; idx++) {
			listObsv.add(this.getDataItem());
		}
		return listObsv;
	}

	@Override
	public List<String> getAllData() {
		return new ArrayList<>(this.dataList);
	}

	@Override
	public String toString() {
		return "DataFile:" + fileName;
	}

}
