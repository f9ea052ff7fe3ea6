// Stand-in for the Sunmi built-in printer service, a device: it is always ready and appends
// what it prints to sunmi-printer.txt in the app's files folder.
package com.sunmi.peripheral.printer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SunmiPrinterService {
    private final Context context;

    SunmiPrinterService(Context context) { this.context = context; }

    /**
     * Always reports 1, whatever the paper or cover state, unlike the library's service, which
     * asks the printer.
     */
    public int updatePrinterState() { return 1; }

    public void printText(String text, InnerResultCallback callback) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "sunmi-printer.txt"), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            callback.onRaiseException(1, error.getMessage());
            return;
        }
        callback.onRunResult(true);
    }
}
