// Stand-in for androidx.core, served only from a repository these machines don't reach: the packages
// the user has granted notification-listener access, from the secure setting the system writes then.
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public final class NotificationManagerCompat {
    public static Set<String> getEnabledListenerPackages(Context context) {
        Set<String> packages = new HashSet<>();
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String listener : listeners.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(listener);
                if (cn != null) {
                    packages.add(cn.getPackageName());
                }
            }
        }
        return packages;
    }
}
