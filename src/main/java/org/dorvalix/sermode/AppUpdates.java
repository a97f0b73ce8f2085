/*
 * Checks a fixed HTTPS origin for the latest release manifest, downloads the APK into the update
 * directory, and builds an installer intent for it. A manifest is acted on only when its version
 * code exceeds the installed one, its minSdk fits the device, and its single signer hash equals
 * the installed app's signer set. Before a downloaded file is renamed into place and recorded in
 * preferences as prepared, it is rechecked for size, hash, package metadata and signers. Each
 * download carries a job id, so cancel on another thread can mark it and disconnect the live
 * connection.
 */
package org.dorvalix.sermode;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    private static final String ORIGIN="https://sermode-resources.example/";
    /**
     * cancelled keeps insertion order so the oldest ids can be evicted. activeJob and active are
     * volatile because cancel reads them while download writes them.
     */
    private final Context context; private final Set<String> cancelled=new LinkedHashSet<>(); private volatile String activeJob=""; private volatile HttpsURLConnection active;
    AppUpdates(Context c){context=c.getApplicationContext();}
    private PackageInfo installed() throws Exception { return context.getPackageManager().getPackageInfo(AppUpdateManifest.APP,flags()); }
    /**
     * API 28 and newer ask for signing certificates; older releases use the signatures field. code
     * and signers branch the same way.
     */
    private static int flags(){ return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES; }
    private static long code(PackageInfo i){ return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?i.getLongVersionCode():i.versionCode; }
    private static Set<String> signers(PackageInfo i) throws Exception {
        Signature[] s=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?(i.signingInfo==null?null:i.signingInfo.getApkContentsSigners()):i.signatures;
        // An app that reports no signers is rejected outright instead of being compared as an
        // empty set.
        if(s==null||s.length==0) throw AppUpdateManifest.invalid(); Set<String> r=new HashSet<>();
        for(Signature x:s) r.add(UpdateFile.hex(MessageDigest.getInstance("SHA-256").digest(x.toByteArray()))); return r;
    }
    JSONObject config() throws Exception { PackageInfo i=installed(); return new JSONObject().put("appUpdateSupport",true).put("versionCode",code(i)).put("versionName",i.versionName); }
    /**
     * Redirects are disabled and compressed responses refused, so the bytes read are exactly those
     * the Content-Length and size checks describe.
     */
    private HttpsURLConnection connect(String key) throws Exception { HttpsURLConnection x=(HttpsURLConnection)new URL(ORIGIN+key).openConnection(); x.setInstanceFollowRedirects(false); x.setConnectTimeout(15000); x.setReadTimeout(30000); x.setRequestProperty("Accept-Encoding","identity"); x.setRequestProperty("User-Agent","Sermode app updater"); x.setUseCaches(false); return x; }
    /**
     * A 404 means nothing is published and returns null. The body is capped at 64 KiB by the
     * declared length and again while reading, so a response with unknown length is still bounded.
     */
    private AppUpdateManifest latest() throws Exception { HttpsURLConnection x=connect(AppUpdateManifest.LATEST); try { int n=x.getResponseCode(); if(n==404)return null; if(n!=200||x.getContentLengthLong()>65536)throw new IOException(); ByteArrayOutputStream b=new ByteArrayOutputStream(); try(InputStream s=x.getInputStream()){byte[]m=new byte[4096];for(int z;(z=s.read(m))!=-1;){if(b.size()+z>65536)throw new IOException();b.write(m,0,z);}}return new AppUpdateManifest(new JSONObject(new String(b.toByteArray(),StandardCharsets.UTF_8))); } finally { x.disconnect(); } }
    /**
     * Matches only when the installed app has exactly one signer and it equals the manifest's; an
     * install with several signers never matches.
     */
    private boolean compatible(AppUpdateManifest m) throws Exception { return m.minSdk<=Build.VERSION.SDK_INT&&signers(installed()).equals(Collections.singleton(m.signer)); }
    private SharedPreferences prefs(){ return context.getSharedPreferences("app-updates",Context.MODE_PRIVATE); }
    /**
     * Any parse or validation failure of the stored manifest yields null, so a corrupt entry
     * behaves as nothing prepared.
     */
    private AppUpdateManifest prepared(){ try { return new AppUpdateManifest(new JSONObject(prefs().getString("prepared",""))); } catch(Exception e){return null;} }
    private File apk(AppUpdateManifest m){ return new File(UpdateProvider.directory(context),m.sha+".apk"); }
    /**
     * Stores every field the constructor requires, so prepared can rerun full validation on it. A
     * failed commit throws.
     */
    private void remember(AppUpdateManifest m) throws Exception { JSONObject j=m.summary().put("schema",1).put("applicationId",AppUpdateManifest.APP).put("platform","android").put("channel","stable").put("sha256",m.sha).put("signerSha256",m.signer).put("key",m.key); if(!prefs().edit().putString("prepared",j.toString()).commit())throw new IOException(); }
    /**
     * ready needs a stored manifest newer than the installed app and its APK still present, so
     * once that version is installed the entry stops being ready.
     */
    JSONObject status() throws Exception { JSONObject j=config().put("canInstall",context.getPackageManager().canRequestPackageInstalls()); AppUpdateManifest m=prepared(); j.put("ready",m!=null&&m.code>code(installed())&&apk(m).isFile()); if(j.optBoolean("ready"))j.put("latest",m.summary()); return j; }
    /**
     * status stays unpublished or current unless the remote code is newer, and only then becomes
     * available or incompatible. ready also requires the prepared hash to match this latest
     * manifest.
     */
    JSONObject check() throws Exception { AppUpdateManifest m=latest(); JSONObject j=status().put("status",m==null?"unpublished":"current"); if(m==null)return j; j.put("latest",m.summary()); if(m.code>code(installed()))j.put("status",compatible(m)?"available":"incompatible"); j.put("ready",m.code>code(installed())&&prepared()!=null&&m.sha.equals(prepared().sha)&&apk(m).isFile()); return j; }
    /**
     * Rechecks the file itself: exact size and hash first, then package name, version code and
     * name, minSdk and signer set as read from the archive, all against both the manifest and the
     * installed app.
     */
    private void validate(File f,AppUpdateManifest m) throws Exception { if(f.length()!=m.bytes||!m.sha.equals(UpdateFile.hash(f))) throw AppUpdateManifest.invalid(); PackageInfo i=context.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(),flags()); if(i==null||!AppUpdateManifest.APP.equals(i.packageName)||code(i)!=m.code||m.code<=code(installed())||!m.version.equals(i.versionName)||i.applicationInfo==null||i.applicationInfo.minSdkVersion!=m.minSdk||!compatible(m)||!signers(i).equals(signers(installed()))) throw AppUpdateManifest.invalid(); }
    private synchronized boolean isCancelled(String j){return cancelled.contains(j)||Thread.currentThread().isInterrupted();}
    /**
     * Ids outside the allowed pattern are ignored, and only the 64 most recent ids are kept.
     * Disconnecting the live connection makes a read blocked on it fail promptly.
     */
    synchronized void cancel(String j){ if(j==null||!j.matches("[a-zA-Z0-9-]{1,80}"))return; cancelled.add(j); while(cancelled.size()>64)cancelled.remove(cancelled.iterator().next()); if(j.equals(activeJob)&&active!=null)active.disconnect(); }
    /**
     * Cancels whichever job is running; when no job is running, the reset activeJob fails the id
     * pattern and nothing happens.
     */
    void close(){cancel(activeJob);}
    /**
     * The requested code must match the current remote manifest, so a stale request fails. An
     * existing APK that passes validate is reused without downloading; one that fails is deleted.
     * Free space must cover the size plus 16 MiB, so a 40 MiB APK needs 56 MiB. Bytes go to a temp
     * file that is renamed only after validation, after which other APK and temp files are
     * removed. finally clears the job, disconnects and deletes the temp file, which no longer
     * exists after a successful rename.
     */
    JSONObject download(int code,String jobId,UpdateFile.Progress progress) throws Exception { if(jobId==null||!jobId.matches("[a-zA-Z0-9-]{1,80}")||isCancelled(jobId))throw new InterruptedIOException(); AppUpdateManifest m=latest(); if(m==null||m.code!=code||m.code<=code(installed())||!compatible(m)) throw AppUpdateManifest.invalid(); File dir=UpdateProvider.directory(context),target=apk(m); if(!dir.isDirectory()&&!dir.mkdirs()) throw new IOException(); if(target.isFile()){ boolean valid=true; try{ validate(target,m); }catch(Exception e){ valid=false; target.delete(); } if(valid){ if(isCancelled(jobId))throw new InterruptedIOException(); remember(m); return status(); } } if(dir.getUsableSpace()<m.bytes+16L*1024*1024)throw new IllegalArgumentException("업데이트를 받을 저장 공간이 부족합니다."); File part=File.createTempFile("download-",".tmp",dir); HttpsURLConnection x=connect(m.key); activeJob=jobId; active=x; try{ if(isCancelled(jobId))throw new InterruptedIOException(); if(x.getResponseCode()!=200||x.getContentLengthLong()!=m.bytes)throw new IOException(); try(InputStream s=x.getInputStream()){UpdateFile.download(s,part,m.bytes,m.sha,()->isCancelled(jobId),progress);} validate(part,m); if(isCancelled(jobId))throw new InterruptedIOException(); if(!part.renameTo(target))throw new IOException(); remember(m); File[] old=dir.listFiles(); if(old!=null)for(File f:old)if(!f.equals(target)&&(f.getName().matches("[a-f0-9]{64}\\.apk")||f.getName().matches("download-.*\\.tmp")))f.delete(); return status(); } finally{ active=null; activeJob=""; x.disconnect(); part.delete(); } }
    /**
     * Only the prepared manifest can be installed, and its APK is validated again first. The read
     * grant, also attached as clip data, lets the receiving installer open the content URI.
     */
    Intent installer(int code) throws Exception { AppUpdateManifest m=prepared(); if(m==null||m.code!=code)throw AppUpdateManifest.invalid(); validate(apk(m),m); Uri u=Uri.parse("content://org.dorvalix.sermode.updates/"+m.sha+".apk"); Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(u,"application/vnd.android.package-archive"); i.setClipData(ClipData.newRawUri("Sermode",u)); return i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }
}
