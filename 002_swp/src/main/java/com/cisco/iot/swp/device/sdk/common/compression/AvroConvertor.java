/*
 * Converts a list of strings to and from Avro binary using a fixed array-of-strings schema.
 * Encoding builds a GenericArray, writes it through one encoder bound to a byte buffer held by the
 * instance, then flushes and returns the buffer's bytes; decoding reads such bytes back into a
 * list. The buffer and encoder are shared by every call on an instance, so encodeAvro clears the
 * buffer first, and decodeAvro with null input reads whatever the last encode left there.
 */
package com.cisco.iot.swp.device.sdk.common.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroConvertor {
	private static final Logger LOG = LoggerFactory.getLogger(AvroConvertor.class);

	static final String SCHEMA_STR = "{\"name\": \"batch\", \"type\": \"array\", \"items\": \"string\"}";
	Schema schema = Schema.parse(SCHEMA_STR);
	
	GenericDatumWriter<GenericArray> writer = new GenericDatumWriter<>(schema);
	ByteArrayOutputStream os =  new ByteArrayOutputStream();
	Encoder encoder = EncoderFactory.get().binaryEncoder(os, null);
	
	public AvroConvertor() {
	}
	
	public byte[] encodeAvro(List<String> str) throws IOException {
		// Clears the previous result so the returned bytes hold only this list; in main, two
		// encodes of the same five strings give equal lengths.
		os.reset();
		GenericArray array = new GenericData.Array<String>(str.size(), schema);
		for(String s : str) {
			array.add(s);
		}
		try {
			writer.write(array, encoder);
		} catch(IOException ex) {
			LOG.error("errMessage={}, errStack={}", ex.getMessage(), ex.getStackTrace());
		} 
		// The binary encoder buffers internally, so without this flush the buffer could be short
		// or empty.
		encoder.flush();
		return os.toByteArray();
	}
	
	public List<String> decodeAvro(byte data[]) throws IOException {
		GenericDatumReader<GenericArray> reader = new GenericDatumReader<>(schema);
		// without input, fall back to the last encoded buffer
		ByteArrayInputStream is = new ByteArrayInputStream(data != null ? data : os.toByteArray());
		Decoder decoder = DecoderFactory.get().binaryDecoder(is, null);
		return reader.read(null, decoder);
	}
	
	public static void main(String args[]) throws Exception {
		List<String> strs = new ArrayList<>();

		
		strs.add("1234567890");
		strs.add("asdfghjkl");
		strs.add("foo");
		strs.add("bar");
		strs.add("baz");
		LOG.debug("List={}", strs);
		AvroConvertor ac = new AvroConvertor();
		byte b[] = ac.encodeAvro(strs);
		LOG.debug("----"+b.length);
		b = ac.encodeAvro(strs);
		LOG.debug("----"+b.length);
		List<String> dstrs = ac.decodeAvro(b);
		LOG.debug("dest={}", dstrs);
		LOG.debug("----");
	}	
}
