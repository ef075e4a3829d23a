/*
 * Uploads a file by running the external ascp command that AsperaConfig builds. The password goes
 * in through the ASPERA_SCP_PASS environment variable, not the argument list. The merged output is
 * logged line by line, and the listener gets one progress event with the full size when ascp
 * succeeds.
 */
package com.fenvitor.transport.aspera;

import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AsperaUtils {

    /**
     * Sends source to target on the Aspera server with ascp.
     *
     * @return whether ascp ended with 0; any exception is logged and gives false
     */
    public static boolean upload(Path source, Path target, AsperaConfig config, boolean multipart, long size,
                                 ProgressListener listener) {
        try {
            // Merging stderr into stdout lets the single reader below drain both streams; an
            // undrained pipe can fill and block the child process.
            ProcessBuilder builder = new ProcessBuilder(config.command(source, target, multipart)).redirectErrorStream(true);
            builder.environment().put("ASPERA_SCP_PASS", config.getPassword());
            Process process = builder.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    log.info("ascp: {}", line);
                }
            }
            // Only reached after the output hits end of stream, so the process has normally closed
            // its output by now.
            int exitCode = process.waitFor();
            log.info("ascp exit code {}", exitCode);
            if (exitCode == 0) {
                // Progress is reported once, as the whole size; nothing is published during the
                // transfer or on failure.
                ProgressPublisher.publishProgress(listener, ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT, size);
            }
            return exitCode == 0;
        } catch (Exception e) {
            log.error("aspera upload failed: ", e);
            return false;
        }
    }
}
