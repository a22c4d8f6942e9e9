/*
 * Round-trips repetitive text through each compression level, and checks that a truncated stream
 * is rejected.
 */
package com.cisco.iot.swp.device.sdk.common.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.iot.swp.device.sdk.common.compression.ICompressionUtils.CompressionLevel;

import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;

import org.junit.Test;

public class CompressionUtilsZlibTest {

    @Test
    public void eachLevelRoundTrips() throws Exception {
        // 2000 copies of a 13-byte text, or 26000 bytes. Each level must shrink it below 2600
        // bytes and restore it exactly.
        byte[] text = new String(new char[2000]).replace("\0", "{\"value\":42} ").getBytes(StandardCharsets.UTF_8);
        CompressionUtilsZlib zlib = new CompressionUtilsZlib();
        for (CompressionLevel level : CompressionLevel.values()) {
            zlib.setCompressionLevel(level);
            byte[] compressed = zlib.compress(text);
            assertTrue(level + " did not compress", compressed.length < text.length / 10);
            assertArrayEquals(text, zlib.decompress(compressed));
        }
    }

    @Test(expected = DataFormatException.class)
    public void aCutBatchDoesNotDecompress() throws Exception {
        CompressionUtilsZlib zlib = new CompressionUtilsZlib();
        byte[] compressed = zlib.compress("{\"value\":42}");
        // Dropping the last four bytes leaves an incomplete stream, which decompress rejects with
        // DataFormatException.
        zlib.decompress(java.util.Arrays.copyOf(compressed, compressed.length - 4));
    }
}
