package com.fenvitor.transport.common.comm.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream whose length is known before it is sent.
 */
public class FixedLengthInputStream extends FilterInputStream {

    /**
     * Reported length only; reads are not limited to it.
     */
    private final long length;

    public FixedLengthInputStream(InputStream in, long length) {
        super(in);
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
