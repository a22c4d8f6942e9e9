/*
 * Compresses and restores byte arrays in the zlib format. Each call makes its own Deflater or
 * Inflater, drains it through a 4 KB buffer into a growing output stream, and frees it in a
 * finally block. The only shared state is the level, which the next compress call reads.
 */
package com.cisco.iot.swp.device.sdk.common.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression with java.util.zip. MIN, MED and MAX map onto the deflater's best speed,
 * default and best compression levels; MED is used until another level is set.
 */
public class CompressionUtilsZlib implements ICompressionUtils {

    private CompressionLevel compressionLevel = CompressionLevel.MED_COMPRESSION;

    @Override
    public void setCompressionLevel(CompressionLevel cLevel) {
        this.compressionLevel = cLevel;
    }

    @Override
    public CompressionLevel getCompressionLevel() {
        return compressionLevel;
    }

    private int deflaterLevel() {
        switch (compressionLevel) {
            case MIN_COMPRESSION:
                return Deflater.BEST_SPEED;
            case MAX_COMPRESSION:
                return Deflater.BEST_COMPRESSION;
            default:
                return Deflater.DEFAULT_COMPRESSION;
        }
    }

    /**
     * The string is compressed as its UTF-8 bytes.
     */
    @Override
    public byte[] compress(final String str) throws IOException {
        return compress(str.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] compress(final byte[] byteToCompress) throws IOException {
        Deflater deflater = new Deflater(deflaterLevel());
        // The capacity is only a first guess, half the input plus 16 bytes. The stream grows if
        // the output is larger.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(byteToCompress.length / 2 + 16)) {
            deflater.setInput(byteToCompress);
            // finish() marks the input as complete. Without it the deflater keeps waiting for more
            // input, finished() never turns true, and the loop does not end.
            deflater.finish();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                // deflate returns how many bytes it put in the buffer. This may be fewer than
                // 4096, so only that many are written.
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            // end() frees the deflater's native memory, even when compressing throws.
            deflater.end();
        }
    }

    @Override
    public byte[] decompress(final byte[] bytesToDecompress) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        // Restored data is usually larger, so the first guess is four times the input plus 16
        // bytes.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(bytesToDecompress.length * 4 + 16)) {
            inflater.setInput(bytesToDecompress);
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // A zero result while more input or a preset dictionary is needed means the stream
                // stopped early. The test's stream cut by its last four bytes is one such case.
                // Without this check the loop would spin forever, because finished() never turns
                // true.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete zlib data");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
