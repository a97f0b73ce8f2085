/*
 * Parses a release manifest JSON and checks it strictly against the expected app, platform,
 * channel, schema and field formats. Any violation raises the same generic error. summary returns
 * only the fields meant for display.
 */
package org.dorvalix.sermode;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdateManifest {
    /**
     * MAX_BYTES is 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    static final String APP="org.dorvalix.sermode",LATEST="releases/android/latest.json"; static final long MAX_BYTES=256L*1024*1024;
    final int code,minSdk; final long bytes; final String version,sha,signer,key,date; final JSONArray notes;
    AppUpdateManifest(JSONObject j) throws Exception {
        // schema is range-checked to exactly 1. bytes is read raw so it can be checked as a whole
        // long rather than an int.
        number(j,"schema",1,1); code=number(j,"versionCode",1,Integer.MAX_VALUE); minSdk=number(j,"minSdk",26,100); Object b=j.opt("bytes");
        // Rejects fractional sizes such as 10.5, because their double value differs from the
        // truncated long.
        if(!(b instanceof Number)||((Number)b).doubleValue()!=((Number)b).longValue()) throw invalid(); bytes=((Number)b).longValue();
        version=j.getString("versionName"); sha=j.getString("sha256"); signer=j.getString("signerSha256"); key=j.getString("key"); date=j.getString("releasedAt"); notes=j.getJSONArray("notes");
        if(j.optInt("schema")!=1||!APP.equals(j.optString("applicationId"))||!"android".equals(j.optString("platform"))||!"stable".equals(j.optString("channel"))
            ||bytes<1||bytes>MAX_BYTES||!version.matches("\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}(?:[-+][A-Za-z0-9][A-Za-z0-9.-]{0,49})?")
            ||!sha.matches("[a-f0-9]{64}")||!signer.matches("[a-f0-9]{64}")||!key.equals("releases/android/"+code+"/"+sha+"/Sermode-"+version+".apk")
            ||date.length()>40||!date.matches("\\d{4}-\\d\\d-\\d\\dT.*")||notes.length()>20) throw invalid();
        // Instant.parse rejects timestamps that pass the loose prefix regex but are malformed.
        // Each note must be a non-blank string of at most 800 characters. Tab, newline and
        // carriage return are the only control characters allowed below 0x20.
        Instant.parse(date); for(int i=0;i<notes.length();i++) { Object n=notes.get(i); if(!(n instanceof String)||((String)n).trim().isEmpty()||((String)n).length()>800||((String)n).matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f].*")) throw invalid(); }
    }
    /**
     * Accepts 3.0 as 3 but rejects 3.5, and values outside min..max are rejected before the int
     * cast.
     */
    private static int number(JSONObject j,String k,int min,int max) throws Exception { Object v=j.opt(k); if(!(v instanceof Number)) throw invalid(); long n=((Number)v).longValue(); if(((Number)v).doubleValue()!=n||n<min||n>max) throw invalid(); return (int)n; }
    static IllegalArgumentException invalid(){ return new IllegalArgumentException("업데이트 정보를 확인하지 못했습니다. 잠시 후 다시 확인해 주세요."); }
    /**
     * Leaves out hash, signer and key, which AppUpdates.remember adds back when persisting the
     * manifest.
     */
    JSONObject summary() throws JSONException { return new JSONObject().put("versionCode",code).put("versionName",version).put("minSdk",minSdk).put("bytes",bytes).put("releasedAt",date).put("notes",notes); }
}
