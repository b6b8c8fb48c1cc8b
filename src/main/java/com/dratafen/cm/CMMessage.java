package com.dratafen.cm;

import java.util.logging.Level;

/*
 * Data structure for a message from/to the console. A message consists of an
 * id, data length, and the data.
 */
public class CMMessage implements Cloneable {

    /**
     * Message ID.
     */
    public int MID;

    /**
     * Message length.
     */
    public int length;

    /**
     * Message data.
     */
    public byte[] data;

    /** Allocate a CMMessage. */
    public CMMessage() {
        MID = -1;
        length = -1;
        // 65535 is the largest length a 16-bit unsigned header field can give, so a full read
        // always fits. The -1 values above mark a message not yet read.
        data = new byte[65535];
    }

    /** Create a deep clone of this CMMessage. */
    public Object clone() {
        try {
            CMMessage o = (CMMessage) super.clone();
            // The data buffer is copied so the clone and the original do not share bytes.
            o.data = data.clone();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new CMInternalException("CMMessage not cloneable", e);
        }
    }

    void dump(String name, int dumpMax) {
        final Level l = CMLog.MSG.getLevel();
        // getLevel() is null when MSG has no level of its own, so an inherited FINEST level does
        // not enable the dump.
        if (l == null || l.intValue() > Level.FINEST.intValue()) {
            // Only dump when message logging is at the FINEST level
            return;
        }
        StringBuffer sb;
        CMLog.MSG.finest(new StringBuffer().append(name)
                .append(": id ").append(MID)
                .append(", len ").append(length)
                .toString());
        final int max = (length < dumpMax) ? length : dumpMax;
        int i = 0;
        while (i < max) {
            // Writes the offset as four hex digits: i = 0x1a pads to "00001a" and is cut to
            // "001a".
            sb = new StringBuffer("0000");
            sb.append(Integer.toHexString(i));
            sb.delete(0, sb.length() - 4);
            sb.append(": ");
            // Prints 16 bytes per row. The last row may be shorter.
            final int rowMax = (max - i > 16) ? 16 : (max - i);
            for (int j = 0; j < rowMax; j++, i++) {
                // & 0xff maps negative bytes to 0..255, and the zero pad gives two digits: 5
                // prints "05" and -1 prints "ff".
                final StringBuffer hex = new StringBuffer("0")
                        .append(Integer.toHexString(data[i] & 0xff));
                sb.append(hex.delete(0, hex.length() - 2));
            }
            CMLog.MSG.finest(sb.toString());
        }
    }

    void dump(String name) {
        dump(name, length);
    }
}
