/*
 * The start: launches Sermode under Robolectric with the stand-in servers up, then plays the
 * page's and the system's part from the script file named by -Dapp.script, one step a line,
 * printing every script the app evaluates (replies, progress, callbacks). Run through ./start.
 * Steps: request TYPE JSON, fetch PATH [FILE], pause, resume, stop, back. Blank lines and lines
 * starting with # are skipped.
 */
package org.dorvalix.sermode.host;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dorvalix.sermode.stubs.ShadowHostWebView;
import org.dorvalix.sermode.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private Page page;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("app.script", "");
        if (file.isEmpty()) throw new IllegalArgumentException("name the script: ./start SCRIPT");
        StubServer.start();
        page = new Page();
        print();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            step(words[0], rest);
            print();
        }
    }

    private void step(String command, String rest) throws Exception {
        switch (command) {
            case "request" -> {
                String[] parts = rest.split("\\s+", 2);
                Page.await(page.send(parts[0], parts.length > 1 ? parts[1] : "{}"));
            }
            case "fetch" -> {
                String[] parts = rest.split("\\s+", 2);
                WebResourceResponse response = page.fetch(parts[0], "GET");
                byte[] body = response.getData() == null ? new byte[0] : read(response.getData());
                // A response made without a status is served by the WebView as 200 OK.
                int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
                System.out.println("status " + status + " type " + response.getMimeType() + " length " + body.length);
                if (parts.length > 1) Files.write(Path.of(parts[1]), body);
            }
            case "pause" -> page.controller.pause();
            case "resume" -> page.controller.resume();
            case "stop" -> page.controller.stop();
            case "back" -> page.activity().onBackPressed();
            default -> System.out.println("unknown step: " + command);
        }
    }

    private static byte[] read(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            source.transferTo(output);
            return output.toByteArray();
        }
    }

    /** Prints every script evaluated since the last step. */
    private void print() {
        List<ShadowHostWebView.Script> scripts = page.scripts();
        for (ShadowHostWebView.Script script : scripts) System.out.println(script.source);
    }
}
