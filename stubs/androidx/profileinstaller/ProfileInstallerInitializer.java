/*
 * Stand-in for AndroidX profile installer's initializer, which no registry here serves: plain,
 * WorkerTask only checks it is there.
 */
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
