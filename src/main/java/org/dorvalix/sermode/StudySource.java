/*
 * Links a PDF the user picked through a content URI to a key made from the SHA-256 of its bytes,
 * and keeps that key and URI pair in private shared preferences so later calls can reopen the
 * document by key. connect checks the input, hashes it, counts its pages, takes a persistable read
 * grant and stores the pair. uri, open, descriptor and available turn a key back into the
 * document, and they only succeed after connect has stored it. forget removes the pair and gives
 * up the grant once no other key maps to that URI.
 */
package org.dorvalix.sermode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class StudySource {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("study-pdf-sources", Context.MODE_PRIVATE);
    }

    /**
     * The byte count grows chunk by chunk while hashing, so a stream over the 2,000,000,000 byte
     * limit fails partway through rather than after a full read. The returned JSON uses the same
     * hex digest as both sourceKey and hash.
     */
    static JSONObject connect(Context context, Uri uri, int flags, String name) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme()) || name == null || name.length() > 300
                || !name.toLowerCase(Locale.ROOT).endsWith(".pdf"))
            throw new IllegalArgumentException("연결할 원본 PDF를 선택해 주세요.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        byte[] buffer = new byte[32768];
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException();
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                if (total > 2_000_000_000L) throw new IllegalArgumentException("원본 PDF는 2GB까지 연결할 수 있습니다.");
                digest.update(buffer, 0, read);
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving the 64 character form that
        // uri() and forget() require.
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest())
            builder.append(String.format(Locale.ROOT, "%02x", value));
        int pages;
        // Building a PdfRenderer fails on data that does not parse as a PDF, and this happens
        // before any grant or mapping is stored.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            pages = renderer.getPageCount();
        }
        // Of the caller's flags, only the read grant is kept.
        context.getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // commit writes synchronously, and a false result becomes an IOException so a key that was
        // not saved is never returned. Picking identical content twice gives the same key, and the
        // later URI overwrites the earlier one.
        if (!prefs(context).edit().putString(builder.toString(), uri.toString()).commit()) throw new IOException();
        return new JSONObject().put("sourceKey", builder.toString()).put("hash", builder.toString())
                .put("name", name).put("size", total).put("pages", pages).put("format", "pdf")
                .put("accessible", true);
    }

    static Uri uri(Context context, String sourceKey) throws Exception {
        // Keys must be exactly 64 lowercase hex characters, and a key with no stored URI reads as
        // "" and becomes FileNotFoundException.
        if (sourceKey == null || !sourceKey.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        String value = prefs(context).getString(sourceKey, "");
        if (value.isEmpty()) throw new FileNotFoundException();
        return Uri.parse(value);
    }

    static InputStream open(Context context, String sourceKey) throws Exception {
        InputStream input = context.getContentResolver().openInputStream(uri(context, sourceKey));
        if (input == null) throw new IOException();
        return input;
    }

    static ParcelFileDescriptor descriptor(Context context, String sourceKey) throws Exception {
        ParcelFileDescriptor descriptor = context.getContentResolver()
                .openFileDescriptor(uri(context, sourceKey), "r");
        if (descriptor == null) throw new IOException();
        return descriptor;
    }

    /**
     * Any failure, including a bad key or a revoked grant, gives false, and so does a stat size of
     * 0; an unknown size (-1) counts as available.
     */
    static boolean available(Context context, String sourceKey) {
        try (ParcelFileDescriptor descriptor = descriptor(context, sourceKey)) {
            return descriptor.getStatSize() != 0;
        } catch (Exception exception) {
            return false;
        }
    }

    static void forget(Context context, String sourceKey) throws Exception {
        if (sourceKey == null || !sourceKey.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        // An unknown key returns quietly, so calling forget twice is harmless.
        if (prefs(context).getString(sourceKey, "").isEmpty()) return;
        Uri uri = uri(context, sourceKey);
        // The pair is removed before the remaining values are scanned, so that scan no longer sees
        // this key; a SecurityException from releasing a grant that is not held is ignored.
        if (!prefs(context).edit().remove(sourceKey).commit()) throw new IOException();
        // Keep the permission while another key still points at the same document.
        if (!prefs(context).getAll().containsValue(uri.toString()))
            try { context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (SecurityException ignored) {}
    }
}
