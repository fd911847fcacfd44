package dialer.data.app.video;

import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * Whether this device can make video calls: it needs a camera. DialerService sets enabled on
 * every start; without video a call asked for as video goes as voice.
 */
public class VideoSupport {
    public static volatile boolean enabled;

    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * The user's choice, stored under "video_enabled", can turn video off on a device that has it.
     */
    public static void init(SharedPreferences preferences) {
        enabled = enabled && preferences.getBoolean("video_enabled", true);
    }
}
