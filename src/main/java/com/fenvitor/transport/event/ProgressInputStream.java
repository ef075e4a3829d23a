package com.fenvitor.transport.event;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Publishes the bytes read through it as byte-transfer events, of the request when it wraps a
 * request body and of the response otherwise, and calls {@link #onEOF()} once at the end.
 */
public class ProgressInputStream extends FilterInputStream {

    private final ProgressListener listener;

    private final boolean request;

    /**
     * Set at the first end of stream, so onEOF runs only once however often read returns -1.
     */
    private boolean eof;

    public ProgressInputStream(InputStream in, ProgressListener listener) {
        this(in, listener, false);
    }

    public ProgressInputStream(InputStream in, ProgressListener listener, boolean request) {
        super(in);
        this.listener = listener;
        this.request = request;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // One byte read counts as 1, and end of stream as -1.
        onRead(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A read of 0 bytes publishes nothing; bytes passed over by skip are never published.
        onRead(n);
        return n;
    }

    private void onRead(int n) {
        if (n > 0) {
            ProgressPublisher.publishProgress(listener, request ? ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT
                    : ProgressEventType.RESPONSE_BYTE_TRANSFER_EVENT, n);
        } else if (n < 0 && !eof) {
            eof = true;
            onEOF();
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onEOF() {
    }

    public ProgressListener getListener() {
        return listener;
    }
}
