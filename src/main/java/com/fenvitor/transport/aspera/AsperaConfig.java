/*
 * Builds the argument list that launches the ascp executable to send a source path to a remote
 * destination. The fields hold connection settings with defaults; command() substitutes them into
 * an argument template and splits it on "<>", so each list element is one separate process
 * argument.
 */
package com.fenvitor.transport.aspera;

import lombok.Data;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@Data
public class AsperaConfig {

    // ascp argument template; arguments are separated by "<>" and the {...} tokens are filled in by command()
    private static String FORMAT = "{EXE}<>-L<>{LOG_PATH}<>-v<>--policy=fair<>-l<>30m<>-m<>1m<>-k<>1<>-T{D}<>-P<>{SSH-PORT}<>-O<>{FASP-PORT}<>" +
            "--file-checksum=md5<>--mode<>send<>{SRC}<>{USER}@{HOST}:{DEST}";

    private String host = "127.0.0.1";
    private String password = "YOUR_PASSWORD";
    private String logPath = Paths.get(System.getenv("appdata"), "\\Local\\xneo-transporter\\logs").toString();
    private String user = "aspera";
    private String exe = "C:\\Users\\admin\\Desktop\\Aspera\\aspera\\bin\\ascp.exe";
    private String SSHPort = "10026";
    private String FASPPort = "33001";
    private String format;

    public List<String> command(Path source, Path target, boolean multipart){
        // A null format falls back to the built-in template, so a custom template set through the
        // generated setter takes precedence.
        if(this.format==null){
            this.format = FORMAT;
        }
        // With multipart, {D} becomes "<>-d", so "-T{D}" splits into the two arguments "-T" and
        // "-d". Without it, only "-T" remains.
        String cmd = this.format.replace("{SRC}", source.toString())
                .replace("{DEST}", target.toString())
                .replace("{LOG_PATH}", this.logPath)
                .replace("{HOST}", this.host)
                .replace("{EXE}", this.exe)
                .replace("{SSH-PORT}", this.SSHPort)
                .replace("{FASP-PORT}", this.FASPPort)
                .replace("{USER}", this.user)
                .replace("{D}", multipart?"<>-d":"");
        return Arrays.asList(cmd.split("<>"));
    }
}
