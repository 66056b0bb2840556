/*
 * Offers static factory methods that each call one Android platform constructor and return the new
 * object; they share no state and can be called in any order.
 */
package androidx.tracing;

import android.graphics.Region;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.session.MediaSessionManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NetworkEvent.Builder newNetworkEventBuilder() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackMetrics.Builder newPlaybackMetricsBuilder() {
        return new PlaybackMetrics.Builder();
    }

    /**
     * Package name, process id and user id go to the constructor in the same order, unchecked
     * here.
     */
    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid,
            int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(
            Map<Region, View> targetMap) {
        // The caller's region-to-view map is handed to the constructor as is, with no checks here.
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }
}
