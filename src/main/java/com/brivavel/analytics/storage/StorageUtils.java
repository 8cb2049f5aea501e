package com.brivavel.analytics.storage;

import com.brivavel.analytics.model.Key;

import java.nio.ByteBuffer;

/**
 * Helpers between keys and the component bytes of stored keys. One component is framed as
 * [length hi][length lo][type][payload...][end of component], where length counts the type byte
 * and the payload.
 */
public class StorageUtils {

    /**
     * @return the framed bytes of each component of the key, null where the component is null
     */
    public static byte[][] compsOfKey(Key k) {
        byte[][] comps = new byte[k.size()][];
        for (int i = 0; i < comps.length; i++)
            comps[i] = k.bytes(i);
        return comps;
    }

    /**
     * Reads n framed components from the buffer's position, leaving the position where it was.
     */
    public static byte[][] decompose(int n, ByteBuffer buf) {
        ByteBuffer in = buf.duplicate();
        byte[][] comps = new byte[n][];
        for (int i = 0; i < n; i++) {
            short len = in.getShort();
            byte[] comp = new byte[len + 3];
            comp[0] = (byte) (len >> 8);
            comp[1] = (byte) len;
            in.get(comp, 2, len + 1);
            comps[i] = comp;
        }
        return comps;
    }

    /**
     * Puts compressed component i at position toIndex[i] of expanded, which has len positions.
     */
    public static void expand(int len, byte[][] compressed, Integer[] toIndex, byte[][] expanded) {
        for (int i = 0; i < compressed.length; i++)
            expanded[toIndex[i]] = compressed[i];
    }
}
