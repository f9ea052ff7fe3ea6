// Stand-in for the Sunmi printer library's result callback, which no registry serves.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean success);

    public abstract void onReturnString(String value);

    public abstract void onRaiseException(int code, String message);

    public abstract void onPrintResult(int code, String message);
}
