/*
 * Fetches, verifies, stores and serves original-language study data: two Greek JSON assets and one
 * Greek pronunciation zip. Each asset is downloaded from a fixed origin into
 * root/original-word-data under a name built from its SHA-256 hash. Files are moved into place
 * only after their size and hash match. The readiness checks compare only file sizes, and download
 * re-hashes a present file before skipping it. locate maps route paths to the JSON files, and
 * audioEntry reads single entries from the zip. Only "greek" is accepted as a language. install
 * serializes on the class and installAudio on the audio asset, so the two can run at the same
 * time.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

final class OriginalWordData {
    static final String ROUTE = "/original-word-data/";
    private static final String ORIGIN = "https://sermode-resources.example/";
    /**
     * Each entry records a type, a remote slug, the expected SHA-256 in hex and the exact size in
     * bytes.
     */
    private static final Asset[] GREEK = {
        new Asset("morphology", "sermode-greek-morphology", "a18fa64bc5656998b925585f109067fb2cf1a7788b09521bbf151133adb2c224", 6121040L),
        new Asset("definitions", "sermode-greek-glosses", "524f017e6936a51f94a212b57cb8f5e80f89849ee03faedae62cf1616528c9c9", 578107L)
    };

    /**
     * Any language other than "greek" throws IllegalArgumentException. The audio methods call this
     * only for that check.
     */
    private static Asset[] assets(String language) {
        if (!"greek".equals(language)) throw new IllegalArgumentException("지원하는 원어를 선택해 주세요.");
        return GREEK;
    }

    private static File local(File root, Asset asset) {
        // Because the file name comes from the hash, a changed hash points at a new file instead
        // of overwriting the old one.
        return new File(new File(root, "original-word-data"), asset.hash + asset.localExtension);
    }

    /**
     * ready checks only that each file exists with the expected size; the hash is not verified
     * here.
     */
    static boolean ready(File root, String language) {
        for (Asset asset : assets(language)) if (!present(local(root, asset), asset)) return false;
        return true;
    }

    static final String AUDIO_ROUTE = ROUTE + "greek/pronunciation/";
    private static final Asset GREEK_AUDIO = new Asset("pronunciation", "opengnt-greek-pronunciation",
            "30990ab2681740de1c2f97345e89d252889f47353ce0393a3c69e2d35086f548", 103008243L,
            "audio-packs/", ".zip", ".zip");

    static boolean audioReady(File root, String language) {
        assets(language);
        return present(local(root, GREEK_AUDIO), GREEK_AUDIO);
    }

    static void installAudio(File root, String language) throws Exception {
        assets(language);
        synchronized (GREEK_AUDIO) { download(root, GREEK_AUDIO); }
    }

    static String audioType(String path) {
        // Any path other than lookup.json is labelled audio/mpeg, without checking it.
        return path.equals(AUDIO_ROUTE + "lookup.json") ? "application/json" : "audio/mpeg";
    }

    static byte[] audioEntry(File root, String path) throws IOException {
        if (!path.startsWith(AUDIO_ROUTE) || !audioReady(root, "greek")) throw new IOException();
        String name = path.substring(AUDIO_ROUTE.length());
        boolean lookup = name.equals("lookup.json");
        // Only exactly five digits plus ".mp3" are accepted. For example, "00123.mp3" reads entry
        // "audio/00123.mp3", so no other zip entry is reachable.
        if (!lookup && !name.matches("[0-9]{5}\\.mp3")) throw new IOException();
        try (ZipFile zip = new ZipFile(local(root, GREEK_AUDIO))) {
            ZipEntry entry = zip.getEntry(lookup ? name : "audio/" + name);
            // A lookup may be up to 10,000,000 bytes and a clip up to 128,000. An unknown size
            // (-1) fails the lower bound.
            long limit = lookup ? 10_000_000L : 128_000L;
            if (entry == null || entry.getSize() < 1L || entry.getSize() > limit) throw new IOException();
            try (InputStream in = zip.getInputStream(entry)) {
                int length = (int) entry.getSize();
                byte[] bytes = new byte[length];
                // The loop reads exactly the declared size, and a short stream throws. The extra
                // read below throws if more data follows, so the content must match the declared
                // size exactly.
                for (int offset = 0; offset < length;) {
                    int read = in.read(bytes, offset, length - offset);
                    if (read < 0) throw new IOException();
                    offset += read;
                }
                if (in.read() != -1) throw new IOException();
                return bytes;
            }
        }
    }

    private static boolean present(File file, Asset asset) {
        return file.isFile() && file.length() == asset.bytes;
    }

    static File locate(File root, String path) throws IOException {
        // For "/original-word-data/greek/morphology.json" the parts are "greek" and
        // "morphology.json". The -1 limit keeps empty trailing parts, so extra or trailing slashes
        // fail the length check or match nothing. An unknown language throws
        // IllegalArgumentException, not IOException.
        String[] parts = path.substring(ROUTE.length()).split("/", -1);
        if (parts.length != 2) throw new IOException();
        for (Asset asset : assets(parts[0])) {
            if (!parts[1].equals(asset.type + ".json")) continue;
            File file = local(root, asset);
            if (present(file, asset)) return file;
        }
        throw new IOException();
    }

    static synchronized void install(File root, String language) throws Exception {
        for (Asset asset : assets(language)) download(root, asset);
    }

    private static void download(File root, Asset asset) throws Exception {
        File target = local(root, asset), folder = target.getParentFile();
        // A file of the right size is hashed in full. Only a matching hash skips the download;
        // otherwise it is fetched again and replaced.
        if (present(target, asset)) {
            try (InputStream in = Files.newInputStream(target.toPath())) {
                if (Arrays.equals(hash(in), hex(asset.hash))) return;
            }
        }
        Files.createDirectories(folder.toPath());
        // Download into a temporary file and move it into place only after size and hash match.
        File part = new File(folder, asset.hash + ".part");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + asset.folder + asset.hash + "/"
                + asset.slug + asset.remoteExtension).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000); connection.setReadTimeout(40_000);
            connection.setRequestProperty("User-Agent", "Sermode original-language reader");
            // Identity encoding keeps the transferred bytes equal to the stored size the checks
            // expect.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != 200) throw new IOException();
            long length = connection.getContentLengthLong();
            // An unknown length (-1) is allowed here and checked after the body is read.
            if (length >= 0 && length != asset.bytes) throw new IOException();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65_536]; int read;
                while ((read = in.read(buffer)) != -1) {
                    received += read;
                    // The read stops as soon as the total passes the expected size, so an
                    // oversized reply is never fully written.
                    if (received > asset.bytes) throw new IOException();
                    digest.update(buffer, 0, read); out.write(buffer, 0, read);
                }
                // Syncing to disk before the move keeps the renamed file from pointing at
                // unwritten data.
                out.getFD().sync();
            }
            if (received != asset.bytes || !Arrays.equals(digest.digest(), hex(asset.hash))) throw new IOException();
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
            // The part file is deleted in every case. After a successful move it no longer exists,
            // so nothing is deleted.
            Files.deleteIfExists(part.toPath());
        }
    }

    private static byte[] hash(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65_536]; int read;
        while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        return digest.digest();
    }
    private static byte[] hex(String value) {
        byte[] bytes = new byte[32];
        // The first 64 hex characters become 32 bytes, the length of a SHA-256 digest.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
    private static final class Asset {
        final String type, slug, hash, folder, remoteExtension, localExtension; final long bytes;
        Asset(String type, String slug, String hash, long bytes) {
            // The JSON assets come from the "studies/" folder, with a remote ".sermode.json"
            // extension and a local ".json" extension.
            this(type, slug, hash, bytes, "studies/", ".sermode.json", ".json");
        }
        Asset(String type, String slug, String hash, long bytes, String folder, String remoteExtension, String localExtension) {
            this.type = type; this.slug = slug; this.hash = hash; this.bytes = bytes;
            this.folder = folder; this.remoteExtension = remoteExtension; this.localExtension = localExtension;
        }
    }
}
