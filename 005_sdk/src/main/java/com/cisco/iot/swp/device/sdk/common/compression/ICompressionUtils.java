package com.cisco.iot.swp.device.sdk.common.compression;

import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * Provides methods to compress and decompress data.
 */

public interface ICompressionUtils {
    /**
     * Three coarse levels; how each one maps onto a concrete compression setting is left to each
     * implementation.
     */
    public static enum CompressionLevel {
        MIN_COMPRESSION,
        MED_COMPRESSION,
        MAX_COMPRESSION
    }
    
    /**
     * The level is held by the implementation and read back through getCompressionLevel.
     */
    public void setCompressionLevel(CompressionLevel cLevel);
    public CompressionLevel getCompressionLevel();

    /** String compression. 
     * @param str - the string to be compressed
     * @return the compressed byte array
     * @throws IOException */
    public byte[] compress(final String str) throws IOException;
    
    /** Byte array compression. 
     * @param byteToCompress - the array of bytes to be compressed
     * @return the compressed bytes array
     * @throws IOException */
    public byte[] compress(final byte[] byteToCompress) throws IOException;

    /** Method used to decompress bytes
     * @param bytesToDecompress - the bytes array to be decompressed
     * @return the decompressed byte array
     * @throws IOException 
     * @throws DataFormatException */
    public byte[] decompress(final byte[] bytesToDecompress) throws IOException, DataFormatException;
}
