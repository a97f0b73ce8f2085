/*
 * Stand-in for what the system's package manager knows of signers, which Robolectric's lacks: the
 * installed app reports the stand-in signing key's certificate (-Dstub.signer, made by
 * build/stubs.sh, which signs the update APK with that key) as its signer, as the system records
 * at install; getPackageArchiveInfo with GET_SIGNING_CERTIFICATES parses the archive as Robolectric
 * does without the flag and adds the signers of its verified JAR signature (every entry checked).
 * An archive that is unsigned or fails verification has none.
 */
package org.dorvalix.sermode.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    /** The stand-in signing key's certificate, DER-encoded. */
    public static byte[] certificate() {
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("stub.signer")))) {
            return CertificateFactory.getInstance("X.509").generateCertificate(input).getEncoded();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0 && name.equals(RuntimeEnvironment.getApplication().getPackageName()))
            info.signingInfo = signing(Set.of(new Signature(certificate())));
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return super.getPackageArchiveInfo(path, flags);
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        Set<Signature> signers = signers(path);
        if (info != null && !signers.isEmpty()) info.signingInfo = signing(signers);
        return info;
    }

    private static SigningInfo signing(Set<Signature> signers) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(signers.toArray(new Signature[0]));
        return signing;
    }

    /** The signers of every entry outside META-INF, read through and verified; none if any entry differs or fails. */
    private static Set<Signature> signers(String path) {
        Set<Signature> found = null;
        try (JarFile jar = new JarFile(new File(path), true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.transferTo(OutputStream.nullOutputStream()); }
                Set<Signature> signers = new HashSet<>();
                if (entry.getCodeSigners() != null) for (CodeSigner signer : entry.getCodeSigners())
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                if (signers.isEmpty() || found != null && !found.equals(signers)) return Set.of();
                found = signers;
            }
        } catch (Exception error) { return Set.of(); }
        return found == null ? Set.of() : found;
    }
}
