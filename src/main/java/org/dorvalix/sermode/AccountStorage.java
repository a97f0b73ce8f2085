/*
 * Maps the signed-in profile to a per-account SQLite store: a well-formed id selects an
 * account-named database, and anything else falls back to a shared unclaimed-view database.
 * Activation can hand the legacy store's data to the account store, and it records ownership in
 * private preferences. Recovery and the cross-database lookup both read that ownership flag to
 * decide whether the legacy database still counts as unclaimed.
 */
package org.dorvalix.sermode;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;

final class AccountStorage {
    static Store open(Context c) throws Exception { return forProfile(c,new CloudCredentials(c).profile()); }

    static Store forProfile(Context c, JSONObject p) throws Exception {
        // The id must be exactly 36 characters of lowercase hex digits and hyphens. An uppercase,
        // shorter or missing id quietly selects the unclaimed-view database instead of failing.
        String id = p.optString("id"); return new Store(c, id.matches("[a-f0-9-]{36}") ? "sermode-account-" + id + ".db" : "sermode-unclaimed-view.db");
    }

    static Store activate(Context c, JSONObject p) throws Exception {
        Store target = forProfile(c,p);
        // Inheritance runs only for a legacy owner with role "user" whose mustChange is explicitly
        // false. A missing mustChange defaults to true and skips it.
        if (p.optBoolean("legacyOwner") && "user".equals(p.optString("role")) && !p.optBoolean("mustChange",true)) {
            // commit reports a failed write synchronously, and that failure is turned into an
            // exception, so the caller gets no store back.
            try (Store source = new Store(c)) { target.inherit(source); if (!c.getSharedPreferences("sermode-local-ownership",Context.MODE_PRIVATE).edit().putString("legacyOwner",p.getString("id")).commit()) throw new IllegalStateException("기존 데이터 소유 정보를 저장하지 못했습니다."); }
        }
        return target;
    }

    /**
     * Any failure while reading the profile means no recovery. As in activate, an absent
     * mustChange blocks recovery.
     */
    static boolean canRecover(Context c) { try { JSONObject p=new CloudCredentials(c).profile(); return p.has("id")&&!p.optBoolean("mustChange",true);} catch(Exception e){return false;} }
    static Store recovery(Context c) throws Exception { JSONObject p=new CloudCredentials(c).profile();
        // A legacy owner with no recorded ownership gets the no-argument Store rather than the
        // account database, which is the same source that activate inherits from.
        if (!canRecover(c)) throw new IllegalStateException("로그인 후 원고를 백업할 수 있습니다."); if (p.optBoolean("legacyOwner") && c.getSharedPreferences("sermode-local-ownership",Context.MODE_PRIVATE).getString("legacyOwner","").isEmpty()) return new Store(c); return forProfile(c,p); }

    // Looks for the value in every other account database (and the unclaimed legacy one).
    static boolean referencedElsewhere(Context c, String id) throws Exception {
        // legacy is true while no owner is recorded, and only then is the plain legacy database
        // included in the scan.
        String own="sermode-account-"+new CloudCredentials(c).profile().optString("id")+".db"; boolean legacy=c.getSharedPreferences("sermode-local-ownership",Context.MODE_PRIVATE).getString("legacyOwner","").isEmpty();
        // Skips names that do not end in .db, names that are neither the unclaimed legacy file nor
        // an account file, and the caller's own account file. Listed names with no actual file
        // behind them are also skipped.
        for(String name:c.databaseList()) { if(!name.endsWith(".db")||(!(name.equals("sermode.db")&&legacy)&&!name.startsWith("sermode-account-"))||name.equals(own)) continue; File f=c.getDatabasePath(name); if(!f.isFile())continue;
            // instr is a substring match on kv.value, so an id embedded inside a larger value also
            // counts. Each database is opened read-only and closed after this single probe.
            try(SQLiteDatabase d=SQLiteDatabase.openDatabase(f.getPath(),null,SQLiteDatabase.OPEN_READONLY); Cursor x=d.rawQuery("SELECT 1 FROM kv WHERE instr(value,?)>0 LIMIT 1",new String[]{id})) { if(x.moveToFirst()) return true; } }
        return false;
    }
}
