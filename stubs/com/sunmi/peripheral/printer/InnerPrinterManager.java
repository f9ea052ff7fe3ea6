// Stand-in for the Sunmi printer library's InnerPrinterManager, which no registry serves: it
// connects to a local stand-in service where the Sunmi printer service is installed.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() { return INSTANCE; }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        try {
            context.getPackageManager().getPackageInfo("woyou.aidlservice.jiuiv5", 0);
        } catch (PackageManager.NameNotFoundException absent) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(new SunmiPrinterService(context)));
        return true;
    }

    /**
     * Only calls onDisconnected at once and unbinds no Android service, unlike the library, which
     * does unbind it.
     */
    public void unBindService(Context context, InnerPrinterCallback callback) { callback.onDisconnected(); }
}
