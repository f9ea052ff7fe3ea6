/*
 * Holds pure checks for app updates: whether update metadata is well formed, whether a downloaded
 * archive may replace the installed app, and when to check again. verify throws an
 * IllegalArgumentException with a user message at the first step that fails.
 */
package eu.minovo.orderterminal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class UpdatePolicy {
    /**
     * versionCode must lie in 1..Integer.MAX_VALUE, and sha256 must be exactly 64 hex digits in
     * either case.
     */
    static boolean metadata(long versionCode, String sha256) {
        return versionCode > 0 && versionCode <= Integer.MAX_VALUE
                && sha256 != null && sha256.matches("[0-9a-fA-F]{64}");
    }

    /**
     * The checks run in order: the metadata is valid and its hash equals expectedSha256 ignoring
     * case; the package matches and the archive version equals the declared one and is strictly
     * newer; the signer sets match. Signers are compared as sets with equal counts, so [a,b]
     * matches [b,a], and an empty current list always fails.
     */
    static void verify(long declaredVersion, String declaredSha256, String expectedSha256,
                       String packageName, long currentVersion, byte[][] currentSigners,
                       String archivePackage, long archiveVersion, byte[][] archiveSigners) {
        if (!metadata(declaredVersion, declaredSha256)
                || !declaredSha256.equalsIgnoreCase(expectedSha256)) {
            throw new IllegalArgumentException("Update-Prüfsumme stimmt nicht. Es wurde nichts installiert. Bitte später erneut versuchen.");
        }
        if (!packageName.equals(archivePackage) || archiveVersion != declaredVersion
                || archiveVersion <= currentVersion) {
            throw new IllegalArgumentException("Update-Paket oder Version passt nicht zu dieser App. Es wurde nichts installiert.");
        }
        if (currentSigners == null || archiveSigners == null || currentSigners.length == 0
                || currentSigners.length != archiveSigners.length
                || !signers(currentSigners).equals(signers(archiveSigners))) {
            throw new IllegalArgumentException("Update-Signatur passt nicht zu dieser App. Es wurde nichts installiert.");
        }
    }

    /**
     * Null or empty entries throw. Each entry is keyed by Arrays.toString because arrays in a
     * HashSet compare by identity.
     */
    private static Set<String> signers(byte[][] value) {
        Set<String> result = new HashSet<>();
        for (byte[] signer : value) {
            if (signer == null || signer.length == 0) {
                throw new IllegalArgumentException("Update-Signatur fehlt.");
            }
            result.add(Arrays.toString(signer));
        }
        return result;
    }

    /**
     * A negative lastCheck means no check has been done yet, so -1 always returns true.
     */
    static boolean shouldCheck(long lastCheck, long now) {
        return lastCheck < 0 || now - lastCheck >= AppUpdates.DAY;
    }
}
