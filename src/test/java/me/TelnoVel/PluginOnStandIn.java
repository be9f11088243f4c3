package me.TelnoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInProxy;

// The built jar, loaded by the stand-in proxy from target/FOLDER/plugins; lines are typed as on its standard input,
// and what it prints and logs is kept
abstract class PluginOnStandIn {

    /**
     * ByteArrayOutputStream's methods lock on the stream itself, so the synchronized blocks here
     * read a consistent snapshot while other threads print.
     */
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    static StandInProxy proxy;
    /**
     * A length in decoded characters, since it is applied with substring to the decoded text.
     */
    static int mark;

    static void start(String folder, String config) throws Exception {
        File plugins = new File("target/" + folder + "/plugins");
        File data = new File(plugins, "Security");
        if(data.exists()) {
            // Deletes the files directly in the data folder so the plugin starts without files
            // from a previous run.
            for(File f : data.listFiles()) {
                f.delete();
            }
        }
        // With a null config no config.yml is written, leaving the plugin to supply its own.
        if(config != null) {
            data.mkdirs();
            Files.write(new File(data, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        System.setErr(System.out);
        // The jar system property must be set, or new File(null) throws a NullPointerException.
        proxy = StandInProxy.start(plugins, new File(System.getProperty("jar")));
    }

    static String since() {
        synchronized (output) {
            return new String(output.toByteArray(), StandardCharsets.UTF_8).substring(mark);
        }
    }

    static void type(String... lines) throws Exception {
        synchronized (output) {
            // Marks where the output stands before these lines, so an earlier line with the same
            // text cannot satisfy the next expect.
            mark = new String(output.toByteArray(), StandardCharsets.UTF_8).length();
        }
        for(String line : lines) {
            proxy.handle(line);
        }
    }

    // Waits until each line has been printed since the last type
    static void expect(String... lines) throws Exception {
        // Polls up to 80 times with 100 ms sleeps, about 8 seconds, because scheduled plugin tasks
        // print from other threads.
        for(int i = 0; i < 80; i++) {
            // The leading newline lets the first printed line match too; requiring a newline on
            // both sides matches whole lines only.
            String printed = "\n" + since();
            boolean all = true;
            for(String line : lines) {
                all &= printed.contains("\n" + line + "\n");
            }
            if(all) {
                return;
            }
            Thread.sleep(100);
        }
        fail("expected " + String.join(" | ", lines) + " in:\n" + since());
    }

    static void absent(String line) {
        // Checks once without waiting, so it sees only what was printed by then.
        assertFalse(("\n" + since()).contains("\n" + line + "\n"), since());
    }
}
