/*
 * Keeps the cloud login session as AES-GCM ciphertext in private SharedPreferences, with the key
 * held in the Android Keystore. save validates and encrypts, read decrypts, and clear wipes
 * everything; profile and admin derive the user object and admin status from read. The three
 * state-touching methods are synchronized on the instance.
 */
package org.dorvalix.sermode;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CloudCredentials {
    private final SharedPreferences prefs;

    CloudCredentials(Context context) {
        prefs = context.getSharedPreferences("sermode-cloud-session", Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created once under a fixed alias and reused by later calls. GCM without
        // padding is the only mode it permits.
        if (!store.containsAlias("sermode-cloud-v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("sermode-cloud-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("sermode-cloud-v1", null);
    }

    synchronized JSONObject read() throws Exception {
        String encrypted = prefs.getString("cipher", "");
        // No stored ciphertext means no session, so an empty object is returned rather than an
        // error.
        if (encrypted.isEmpty()) return new JSONObject();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The stored IV is needed to decrypt, and the 128-bit tag check makes doFinal throw on
        // altered or mismatched data instead of returning JSON.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(
                encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    synchronized void save(JSONObject session) throws Exception {
        JSONObject user = session.getJSONObject("user");
        // Only a 36-char lowercase hex-and-dash user id, a 43-char URL-safe token and the user or
        // admin role are accepted. Anything else is never stored.
        if (!user.optString("id").matches("[a-f0-9-]{36}") ||
                !session.optString("token").matches("[A-Za-z0-9_-]{43}") ||
                !(user.optString("role").equals("user") || user.optString("role").equals("admin")))
            throw new IllegalArgumentException("로그인 정보를 확인하지 못했습니다.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With no IV supplied, the cipher generates a fresh one, which is stored beside the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // commit writes synchronously, and a failed write throws instead of silently leaving the
        // session unsaved.
        if (!prefs.edit().putString("cipher", Base64.encodeToString(
                cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP)).putString("iv", Base64.encodeToString(
                cipher.getIV(), Base64.NO_WRAP)).commit())
            throw new IllegalStateException("로그인 정보를 저장하지 못했습니다.");
    }

    synchronized void clear() {
        if (!prefs.edit().clear().commit())
            throw new IllegalStateException("로그아웃을 완료하지 못했습니다.");
    }

    JSONObject profile() throws Exception {
        JSONObject user = read().optJSONObject("user");
        return user == null ? new JSONObject() : user;
    }

    boolean admin() throws Exception {
        JSONObject user = profile();
        // A missing mustChange counts as true, so admin status needs it to be explicitly false.
        return "admin".equals(user.optString("role")) && !user.optBoolean("mustChange", true);
    }
}
