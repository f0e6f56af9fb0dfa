package se.brabevan.ex.plugin.bluetooth.utils;

import java.util.Arrays;

public final class PacketChunker {

    /**
     * Splits the bytes, in order, into chunks of chunkSize bytes; the last chunk holds the rest.
     */
    public static byte[][] chunkify(byte[] bytes, int chunkSize) {
        byte[][] chunks = new byte[(bytes.length + chunkSize - 1) / chunkSize][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = Arrays.copyOfRange(bytes, i * chunkSize, Math.min(bytes.length, (i + 1) * chunkSize));
        }
        return chunks;
    }
}
