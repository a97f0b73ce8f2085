/*
 * Maps the two accepted translation ids to archive module names and pinned SHA-256 values, and
 * checks a supplied zip against its pinned hash before parsing it. New downloads are currently
 * refused for both ids.
 */
package org.dorvalix.sermode;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

final class BibleDownload {
    /**
     * Any other id, including null, throws, so the other methods call this as their id check.
     */
    static String module(String id){
        if("NASB2020".equals(id)) return "NASB";
        if("NASB1995".equals(id)) return "NASB1995";
        throw new IllegalArgumentException("지원하지 않는 성경 다운로드입니다.");
    }
    static String url(String id){ return "https://crosswire.org/ftpmirror/pub/sword/lockmanpackages/"+module(id)+".zip"; }
    static String expectedHash(String id){
        // Called only for its check, so an unknown id throws instead of silently receiving the
        // second hash.
        module(id);
        return "NASB2020".equals(id)
            ? "69808a76c54dd118cdf23bd4ade61072138f61ce7df4c2ad624e0e158103af68"
            : "4b39457e8ce1e12fcea19b84333873cf8b3d7b4bfe82e092fdf9fa9fe3e8462c";
    }
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder result=new StringBuilder();
        // Locale.ROOT keeps the two-digit lowercase hex output independent of the device locale.
        for(byte b:MessageDigest.getInstance("SHA-256").digest(bytes)) result.append(String.format(Locale.ROOT,"%02x",b));
        return result.toString();
    }
    static List<SwordReader.Verse> parse(byte[] zip,String id) throws Exception {
        // The whole archive's hash must match before any parsing starts.
        if(!expectedHash(id).equals(sha256(zip))) throw new IllegalArgumentException("배포 성경 파일이 변경되었거나 손상되었습니다. 앱 업데이트 후 다시 시도해 주세요.");
        return SwordReader.read(zip,module(id));
    }
    static List<SwordReader.Verse> download(String id) throws Exception {
        // Checks the id first, so an unknown id gets the unsupported message rather than the
        // install-refusal one.
        module(id);
        throw new IllegalArgumentException("NASB는 유료 앱에서 제공할 수 있는 설치 허가를 확인 중입니다. 현재 새로 설치할 수 없습니다. 이미 등록한 성경은 계속 읽을 수 있습니다.");
    }
}
