package com.fenvitor.transport.common.comm.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A file stream that can go back to its mark, so that a retried request sends the file again.
 */
public class RepeatableFileInputStream extends FilterInputStream {

    /**
     * Starts at 0, so a reset without a mark goes back to the start of the file.
     */
    private long markPosition;

    public RepeatableFileInputStream(File file) throws IOException {
        super(new FileInputStream(file));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        try {
            // The cast holds because the constructor always wraps a FileInputStream.
            markPosition = ((FileInputStream) in).getChannel().position();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        ((FileInputStream) in).getChannel().position(markPosition);
    }
}
