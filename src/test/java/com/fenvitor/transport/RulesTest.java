/*
 * Unit tests covering three things: the progress text and percentage that DefaultProgressListener
 * derives from events, the argument layout of the default AsperaConfig command, and the time limit
 * that canLogin places on logins.
 */
package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.ProgressEvent;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressModel;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {

    /**
     * Sends the total, then a second length of 7, a skipped-bytes breakpoint and the completed
     * count. The expected texts keep the first total, so the later length does not replace it.
     */
    private static ProgressModel progress(long total, long completed, long breakpoint) {
        DefaultProgressListener listener = new DefaultProgressListener();
        listener.progressChanged(new ProgressEvent(ProgressEventType.REQUEST_CONTENT_LENGTH_EVENT, total));
        listener.progressChanged(new ProgressEvent(ProgressEventType.REQUEST_CONTENT_LENGTH_EVENT, 7));
        listener.progressChanged(new ProgressEvent(ProgressEventType.REQUEST_BYTE_BREAKPOINT_EVENT, breakpoint));
        listener.progressChanged(new ProgressEvent(ProgressEventType.REQUEST_COMPLETED_EVENT, completed));
        return listener.progress();
    }

    @Test
    public void progressTextFollowsTheTotalsUnitAndCountsSkippedBytes() {
        // 3 GiB total, 1 GiB completed and 0.5 GiB skipped give 1.5 GiB done, which is shown as
        // 1.50GB and 50 percent.
        ProgressModel gigabytes = progress(3L << 30, 1L << 30, 1L << 29);
        assertEquals("1.50GB/3.00GB", gigabytes.getText());
        assertEquals(50, gigabytes.getProgress());
        // The unit follows the total: 2 MiB gives MB and 4096 gives KB, while a total of exactly
        // 1024 still shows plain bytes.
        assertEquals("0.50MB/2.00MB", progress(2L << 20, 1L << 19, 0).getText());
        assertEquals("1.00KB/4.00KB", progress(4096, 1024, 0).getText());
        assertEquals("512B/1024B", progress(1024, 512, 0).getText());
        // With no events at all, the percentage is 0.
        assertEquals(0, new DefaultProgressListener().progress().getProgress());
    }

    @Test
    public void asperaCommandAddsDirectoryModeOnlyForMultipart() {
        AsperaConfig config = new AsperaConfig();
        List<String> single = config.command(Paths.get("a.txt"), Paths.get("upload_tmp/b.aspera"), false);
        assertEquals(config.getExe(), single.get(0));
        // Entries 1 to 10 are not checked; the destination is the given path prefixed with the
        // default user and host.
        assertEquals(Arrays.asList("-T", "-P", "10026", "-O", "33001"), single.subList(11, 16));
        assertEquals(Arrays.asList("a.txt", "aspera@127.0.0.1:upload_tmp/b.aspera"), single.subList(single.size() - 2, single.size()));
        List<String> multipart = config.command(Paths.get("a.txt"), Paths.get("b"), true);
        // Multipart inserts "-d" right after "-T", which shifts "-P" one place to the right.
        assertEquals(Arrays.asList("-T", "-d", "-P"), multipart.subList(11, 14));
    }

    @Test
    public void canLoginGrantsOneLoginPerMinute() {
        // The constructor accepts null credentials and configuration, so the limiter can be tested
        // alone.
        DefaultClient client = new DefaultClient(null, null);
        // lastLoginTime holds System.nanoTime values. A time 61 s back allows one login, and the
        // immediate second call is refused because the first call reset the time.
        client.lastLoginTime.set(System.nanoTime() - 61000000000L);
        assertTrue(client.canLogin());
        assertFalse(client.canLogin());
        // A login 59 s back is still refused, so the limit lies between 59 and 61 seconds.
        client.lastLoginTime.set(System.nanoTime() - 59000000000L);
        assertFalse(client.canLogin());
        client.shutdown();
    }
}
