/*
 * Computes SHA-256 over files and over an update as it streams to disk. download is the entry
 * point: each chunk is checked for cancellation and size, then hashed and written. It throttles
 * progress and syncs the file before the final comparison. hex gives the lowercase form that the
 * comparison and hash both use.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Streams an update APK to a file within its published size and checks its SHA-256.
 */
final class UpdateFile {
    private UpdateFile() {}

    interface Progress { void update(long value, long total, String stage); }

    /**
     * Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and a 32-byte digest
     * gives 64 characters; Locale.ROOT keeps the digits ASCII.
     */
    static String hex(byte[] value) {
        StringBuilder built = new StringBuilder();
        for (byte item : value) built.append(String.format(Locale.ROOT, "%02x", item));
        return built.toString();
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Progress is reported as "downloading" at most every 256 KiB, then once as "verifying".
     * Cancellation throws InterruptedIOException; more or fewer bytes than published, or another
     * hash, throws the manifest's refusal.
     */
    static void download(InputStream input, File target, long bytes, String sha256, BooleanSupplier cancelled,
                         Progress progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long received = 0, reported = 0;
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) {
                // Cancellation is polled once per chunk, so a stop takes effect within one 64 KiB
                // read.
                if (cancelled.getAsBoolean()) throw new InterruptedIOException();
                received += read;
                // An oversized stream is refused as soon as the running total passes the published
                // size, before the extra bytes reach the file.
                if (received > bytes) throw AppUpdateManifest.invalid();
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
                // With 64 KiB chunks and bytes = 600000, reports fire at 262144, 524288 and
                // 600000; the last fires because received equals bytes.
                if (received - reported >= 262_144 || received == bytes) {
                    reported = received;
                    progress.update(received, bytes, "downloading");
                }
            }
            // The file is forced to storage before it is judged, so a passing check describes what
            // is on disk.
            output.getFD().sync();
        }
        if (cancelled.getAsBoolean()) throw new InterruptedIOException();
        progress.update(received, bytes, "verifying");
        // A short stream is only detectable here, after the input ends.
        if (received != bytes || !hex(digest.digest()).equals(sha256)) throw AppUpdateManifest.invalid();
    }
}
