/*
 * Loads a user file as strictly decoded UTF-8 text and saves edited text: "study" text goes to
 * StudyResource.install under a fixed name, and "json" text is written under its SHA-256 name
 * through a synced temporary file that is then renamed.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class PersonalFile {
    static final int MAX = 12_000_000;

    static String read(File file) throws Exception {
        // The file is rejected before the buffer is allocated, which also keeps the int cast below
        // in range.
        if (!file.isFile() || file.length() > MAX) {
            throw new IllegalArgumentException("자료 파일의 크기를 확인해 주세요.");
        }
        var bytes = new byte[(int) file.length()];
        try (var source = new DataInputStream(new FileInputStream(file))) {
            source.readFully(bytes);
        }
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    static JSONObject save(File directory, String text, String kind) throws Exception {
        if (text == null
                || text.length() > MAX
                || !kind.matches("study|json")) {
            throw new IllegalArgumentException("저장할 자료를 확인해 주세요.");
        }
        var document = text.getBytes(StandardCharsets.UTF_8);
        // One Hangul char encodes to three UTF-8 bytes, so 5,000,000 of them pass the char check
        // above but fail here at 15,000,000 bytes.
        if (document.length > MAX) {
            throw new IllegalArgumentException("개인 자료는 12MB까지 저장할 수 있습니다.");
        }
        if (kind.equals("study")) {
            return StudyResource.install(
                    document,
                    directory,
                    "개인 편집본.sermode-study.json");
        }
        if (document.length > 6_000_000) {
            throw new IllegalArgumentException("번역·편집 임시 파일은 6MB까지 저장할 수 있습니다.");
        }
        // The file name is the 64-char lowercase hex SHA-256 of the bytes, so identical text
        // reuses an existing file and is not rewritten.
        var hex = new StringBuilder();
        for (var value : MessageDigest.getInstance("SHA-256").digest(document)) {
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        var digest = hex.toString();
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        var target = new File(directory, digest + ".json");
        if (!target.exists()) {
            var staging = File.createTempFile("personal-", ".tmp", directory);
            try {
                try (var output = new FileOutputStream(staging)) {
                    output.write(document);
                    // The data is forced to the device before the rename publishes it under the
                    // hash name.
                    output.getFD().sync();
                }
                if (!staging.renameTo(target)) throw new IOException();
            } finally {
                // After a successful rename the staging path no longer exists; after a failure
                // this removes the leftover temporary file.
                staging.delete();
            }
        }
        return new JSONObject()
                .put("file", target.getName())
                .put("hash", digest)
                .put("size", document.length)
                .put("accessible", true);
    }
}
