/*
 * Converts a list of strings to Avro binary, using a schema that is an array of strings, and
 * decodes such bytes back into a list. Each instance keeps one output buffer and encoder that
 * every encodeAvro call reuses, so only the latest batch's bytes remain; decodeAvro given null
 * reads that buffer.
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
    GenericDatumWriter<GenericArray> writer = new GenericDatumWriter<GenericArray>(schema);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    /**
     * A binary encoder buffers its output, which is why encodeAvro must flush before reading the
     * stream.
     */
    Encoder encoder = EncoderFactory.get().binaryEncoder(os, null);

    public byte[] encodeAvro(List<String> strings) throws IOException {
        // Clears the previous batch so the returned bytes hold only this call's array.
        os.reset();
        GenericData.Array<String> array = new GenericData.Array<String>(strings.size(), schema);
        for (String s : strings) {
            array.add(s);
        }
        try {
            writer.write(array, encoder);
        } catch (IOException ex) {
            // A write failure is logged, not rethrown, and whatever bytes reached the buffer are
            // still returned.
            LOG.error("errMessage={}, errStack={}", ex.getMessage(), ex.getStackTrace());
        }
        // Without this flush, toByteArray could miss bytes still held by the encoder.
        encoder.flush();

        return os.toByteArray();
    }

    public List<String> decodeAvro(byte[] data) throws IOException {
        GenericDatumReader<GenericArray> reader = new GenericDatumReader<GenericArray>(schema);
        // Without input bytes, fall back to the last encoded batch
        ByteArrayInputStream is = new ByteArrayInputStream(data != null ? data : this.os.toByteArray());

        Decoder decoder = DecoderFactory.get().binaryDecoder(is, null);
        // Passing null builds a new array rather than reusing one; the generic array is returned
        // as the list.
        return reader.read(null, decoder);
    }

    public static void main(String[] args) throws Exception {
        List<String> strs = new ArrayList<>();
        strs.add("1234567890");
        strs.add("asdfghjkl");
        strs.add("foo");
        strs.add("bar");
        strs.add("baz");
        LOG.debug("List={}", strs);

        AvroConvertor ac = new AvroConvertor();
        byte[] b = ac.encodeAvro(strs);
        LOG.debug("----" + b.length);
        // Thanks to the reset, this second call returns the same length as the first, not double
        // it.
        b = ac.encodeAvro(strs);
        LOG.debug("----" + b.length);
        List<String> dstrs = ac.decodeAvro(b);
        LOG.debug("dest={}", dstrs);
        LOG.debug("----");

    }
}
