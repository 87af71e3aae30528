// Stand-in for the payment SDK's repackaged androidx LocalBroadcastManager, which no registry here
// serves. It keeps the called members only and delivers each broadcast to this app's own
// receivers alone, by restricting it to the app's package.
package tds.androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class LocalBroadcastManager {

    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        // Returns a new manager on every call, where androidx keeps one instance per process.
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        // Goes through a system broadcast restricted to this package, so receivers registered on a
        // Context receive it. androidx delivers only to receivers registered with the manager and
        // returns whether any matched.
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }
}
