/*
 * Stand-in for media3's shared AudioManager holder (AndroidX media3, not served here): plain, the
 * field WorkerTask sets.
 */
package audio;

import android.media.AudioManager;

public final class AudioManagers {
    public static AudioManager audioManager;
}
