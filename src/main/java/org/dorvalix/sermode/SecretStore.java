/*
 * Keeps connection credentials, a pending JSON payload and a page value in a private
 * SharedPreferences file; credentials and pending data are encrypted with an AES-GCM key held in
 * the Android Keystore. Each encrypted value is stored as two Base64 entries, name + "Cipher" and
 * name + "IV", which putEncrypted writes and decrypted reads back. Credentials are a JSON object
 * with at least access_token. An older layout that holds only the token under "cipher" and "iv" is
 * still read, and writes in the new layout remove it. The page value and mode are stored as plain
 * text.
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

final class SecretStore {
	private final SharedPreferences preferences;

	SecretStore(Context context) {
		preferences = context.getSharedPreferences("notion", Context.MODE_PRIVATE);
	}

	/**
	 * The AES key is created under a fixed alias on first use and reused afterwards; clear() below
	 * leaves it in place.
	 */
	private SecretKey key() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (!keyStore.containsAlias("sermode-notion-v1")) {
			KeyGenerator generator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder("sermode-notion-v1",
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
			generator.generateKey();
		}
		return (SecretKey) keyStore.getKey("sermode-notion-v1", null);
	}

	/**
	 * Writes one encrypted value in a commit of its own and throws if that commit fails.
	 */
	private synchronized void encrypted(String name, String plain) throws Exception {
		SharedPreferences.Editor editor = preferences.edit();
		putEncrypted(editor, name, plain);
		if (!editor.commit()) throw new IllegalStateException("연결 정보를 저장하지 못했습니다.");
	}

	private void putEncrypted(SharedPreferences.Editor editor, String name, String plain) throws Exception {
		// The cipher picks a fresh IV at each encrypting init, which is stored next to the
		// ciphertext, because GCM needs a unique IV for every encryption under one key.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key());
		editor.putString(name + "Cipher", Base64.encodeToString(
			cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
			.putString(name + "IV", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
	}

	/**
	 * Returns "" when nothing is stored; doFinal throws if the stored IV and ciphertext do not
	 * authenticate under the key.
	 */
	private synchronized String decrypted(String name) throws Exception {
		String cipherText = preferences.getString(name + "Cipher", "");
		if (cipherText.isEmpty()) return "";
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(
			preferences.getString(name + "IV", ""), Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	synchronized JSONObject credentials() throws Exception {
		String plain = decrypted("credentials");
		if (!plain.isEmpty()) return new JSONObject(plain);
		// Fall back to the older entry that stored only the token.
		String cipherText = preferences.getString("cipher", "");
		if (cipherText.isEmpty()) return new JSONObject();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(
			preferences.getString("iv", ""), Base64.NO_WRAP)));
		// A legacy token is always reported with mode internal.
		return new JSONObject().put("access_token", new String(
			cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)),
			StandardCharsets.UTF_8)).put("mode", "internal");
	}

	synchronized void credentials(JSONObject value) throws Exception {
		// The token must be 1 to 8192 chars with no line breaks; the other fields of value are
		// stored as given.
		String token = value.optString("access_token");
		if (token.isEmpty() || token.length() > 8192 || token.contains("\n") || token.contains("\r"))
			throw new IllegalArgumentException("Notion 연결 정보를 확인하지 못했습니다.");
		encrypted("credentials", value.toString());
		// A second commit records the mode, which defaults to internal, and drops the legacy
		// entries.
		preferences.edit().putString("mode", value.optString("mode", "internal"))
			.remove("cipher").remove("iv").commit();
	}

	void save(String token, String page) throws Exception {
		// An empty token wipes the whole preferences file, including the page and pending data,
		// instead of saving.
		if (token.isEmpty()) {
			clear();
			return;
		}
		credentials(new JSONObject().put("access_token", token).put("mode", "internal"));
		page(page);
	}

	/** Replaces the stored credentials and clears the page and pending data in a single commit. */
	synchronized void registerToken(String token) throws Exception {
		SharedPreferences.Editor editor = preferences.edit();
		putEncrypted(editor, "credentials", new JSONObject().put("access_token", token)
			.put("mode", "internal").toString());
		editor.putString("mode", "internal").putString("page", "")
			.remove("cipher").remove("iv").remove("pendingCipher").remove("pendingIV");
		if (!editor.commit()) throw new IllegalStateException("연결 정보를 저장하지 못했습니다.");
	}

	String token() throws Exception { return credentials().optString("access_token"); }
	/**
	 * Checks only that encrypted credentials exist in either layout, without decrypting them.
	 */
	boolean authenticated() { return preferences.contains("credentialsCipher") || preferences.contains("cipher"); }
	/**
	 * Returns "" when not authenticated; a missing mode reads as internal under the legacy layout
	 * and as oauth otherwise.
	 */
	String mode() { return authenticated() ? preferences.getString("mode", preferences.contains("cipher") ? "internal" : "oauth") : ""; }
	String page() { return preferences.getString("page", ""); }

	void page(String value) {
		if (!preferences.edit().putString("page", value).commit())
			throw new IllegalStateException("페이지를 저장하지 못했습니다.");
	}

	/**
	 * The pending value is stored encrypted under the "pending" prefix and replaces any earlier
	 * value.
	 */
	void pending(JSONObject value) throws Exception { encrypted("pending", value.toString()); }

	JSONObject pending() throws Exception {
		String text = decrypted("pending");
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	void clearPending() { preferences.edit().remove("pendingCipher").remove("pendingIV").commit(); }
	/**
	 * Removes every entry in this preferences file, while the Keystore key stays.
	 */
	void clear() { preferences.edit().clear().commit(); }
}
