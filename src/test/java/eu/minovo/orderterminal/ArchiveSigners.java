/*
 * Installed through @Config(shadows) by UpdatesTest, so update verification sees real signers of
 * the served archives; signedBy is also used there to give the installed app its signer.
 */
package eu.minovo.orderterminal;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric cannot read an archive's signers on the JVM: this reads package and version with
 * the framework's parser and the v1 signers with the JDK's own jar verification.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
	@Implementation @Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		// Flags 0 because the parser supplies only package and version here; the signers come from
		// the jar below.
		PackageInfo info = super.getPackageArchiveInfo(path, 0);
		List<Signature> signers = new ArrayList<>();
		try (JarFile jar = new JarFile(path, true)) {
			JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
			// A JarEntry reports its signers only after its data has been read to the end, so the
			// manifest is read fully first.
			try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
			if (entry.getCodeSigners() != null) for (CodeSigner signer : entry.getCodeSigners())
				signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
		} catch (Exception error) {
			// Any read or verification error fails the test instead of returning an archive
			// without signers.
			throw new IllegalStateException(error);
		}
		if (info != null) info.signingInfo = signedBy(signers.toArray(new Signature[0]));
		return info;
	}

	static SigningInfo signedBy(Signature... signers) {
		SigningInfo info = new SigningInfo();
		Shadows.shadowOf(info).setSignatures(signers);
		return info;
	}
}
