/*
 * Downloads reference translation files over HTTPS and checks each one against the size and
 * SHA-256 hash in its catalog entry. Verified files are saved under files/materials with the hash
 * as the file name. fetch only accepts the catalog key or hash-addressed translation keys, and
 * enforces a byte limit. download checks the entry and the builtin registry, fetches and verifies
 * the bytes, then installs them by writing a temporary file and renaming it. read loads an
 * installed file and rechecks its hash against its name.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReferenceTranslation {
    static final String BASE = "https://resources.example/";

    static byte[] fetch(String key, int maxBytes) throws Exception {
        // Only the catalog and hash-addressed translation files may be requested.
        if (!key.equals("translations/catalog.json") &&
                !key.matches("translations/[a-zA-Z0-9_-]{1,90}/ko/[a-f0-9]{64}/[a-zA-Z0-9_-]{1,90}\\.json"))
            throw BuiltinDownload.invalid();
        URL url = new URL(BASE + key);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // With redirects disabled, a 3xx response fails the 200 check below instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("User-Agent", "Sermode reference translation installer");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException("Translation download unavailable");
            // An unknown length is reported as -1 and passes this check; the read below still
            // receives maxBytes.
            if (connection.getContentLengthLong() > maxBytes) throw BuiltinDownload.invalid();
            try (InputStream input = connection.getInputStream()) {
                return BuiltinDownload.read(input, maxBytes);
            }
        } finally {
            // The connection is disconnected on every path, including errors.
            connection.disconnect();
        }
    }

    static JSONObject catalog() throws Exception {
        // The catalog is limited to 500 KiB (512,000 bytes).
        byte[] bytes = fetch("translations/catalog.json", 500 * 1024);
        return new JSONObject(BuiltinDownload.utf8(bytes));
    }

    static JSONObject download(Context context, JSONObject entry) throws Exception {
        String key = entry.getString("key");
        String expected = entry.getString("sha256");
        int expectedBytes = entry.getInt("bytes");
        // The hash must be 64 lowercase hex digits, the size must be between 1 and 6,000,000
        // bytes, and the key must contain that same hash.
        if (!expected.matches("[a-f0-9]{64}") || expectedBytes < 1 ||
                expectedBytes > 6000000 ||
                !key.matches("translations/[a-zA-Z0-9_-]{1,90}/ko/" +
                        expected + "/[a-zA-Z0-9_-]{1,90}\\.json"))
            throw BuiltinDownload.invalid();
        // The second key segment names the registry entry; "translations/abc/ko/<hash>/x.json"
        // gives "abc". That entry must be of kind "resource", and a missing installAllowed counts
        // as allowed.
        JSONObject available = BuiltinDownload.entry(context, key.split("/")[1]);
        if (!"resource".equals(available.optString("kind")) ||
                !available.optBoolean("installAllowed", true)) throw BuiltinDownload.invalid();
        // The declared size is the read limit, and the result must then match that size and hash
        // exactly.
        byte[] bytes = fetch(key, expectedBytes);
        if (bytes.length != expectedBytes || !BuiltinDownload.sha(bytes).equals(expected))
            throw BuiltinDownload.invalid();
        JSONObject document = new JSONObject(BuiltinDownload.utf8(bytes));
        // A missing schema reads as 0 and is rejected.
        if (document.optInt("schema") != 1) throw BuiltinDownload.invalid();
        File directory = new File(context.getFilesDir(), "materials");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        File target = new File(directory, expected + ".json");
        // Written to a temporary file first, then renamed into place.
        File temporary = File.createTempFile("translation-",
                ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                // The data is synced to disk before the rename so that the renamed file is
                // complete.
                output.getFD().sync();
            }
            if (!temporary.renameTo(target)) throw new IOException();
        } finally {
            // This removes the temporary file if the write or rename failed; after a successful
            // rename the temporary path no longer exists.
            temporary.delete();
        }
        return new JSONObject().put("file", target.getName())
                .put("hash", expected).put("size", expectedBytes);
    }

    static JSONObject read(File file) throws Exception {
        // Only hash-named files are read, and the recomputed hash must equal the name, with the
        // same 6,000,000-byte limit used by download.
        if (!file.getName().matches("[a-f0-9]{64}\\.json")) throw BuiltinDownload.invalid();
        byte[] bytes;
        try (InputStream input = new FileInputStream(file)) {
            bytes = BuiltinDownload.read(input, 6000000);
        }
        if (!BuiltinDownload.sha(bytes).equals(file.getName().substring(0, 64)))
            throw BuiltinDownload.invalid();
        return new JSONObject(BuiltinDownload.utf8(bytes));
    }
}
