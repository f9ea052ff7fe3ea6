/*
 * Discovers receipt printers and prints plain text either on the built-in Sunmi print service or
 * on bonded Bluetooth devices, returning JSON results to the caller. list() supplies the ids,
 * select() and every successful print store the chosen id in the "printer" shared preferences
 * under "selected", and printReceipt reads it back. Printing routes by id: "sunmi" goes to the
 * bound service, and any other id is resolved to a bonded device whose name BridgePolicy maps to a
 * driver. cancel() sets a flag that stays set until begin() clears it, and it closes whatever
 * socket or port a running print has published.
 */
package eu.minovo.orderterminal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrinterDriver {
    /**
     * Fixed test receipt used by printTest; the trailing blank lines advance the paper after the
     * last text line.
     */
    private static final String RECEIPT = "ORDER TERMINAL\nBON-PROBE\n------------------------\n"
            + "1 x Testbestellung   0.00\nSumme               0.00\n"
            + "------------------------\nKein Verkauf\n\n\n\n";
    private final Context context;
    private final BluetoothAdapter bluetooth;
    /**
     * Set and cleared only by the binding callback below, so it can still be null right after
     * construction or after a disconnect.
     */
    private volatile SunmiPrinterService sunmi;
    private final InnerPrinterCallback sunmiCallback = new InnerPrinterCallback() {
        protected void onConnected(SunmiPrinterService service) { sunmi = service; }
        protected void onDisconnected() { sunmi = null; }
    };
    /**
     * True only if bindService returned true; close() unbinds only in that case.
     */
    private boolean sunmiBound;
    /**
     * Sticky cancel flag: cancel() sets it, only begin() clears it, and checkCancelled() polls it
     * between print steps.
     */
    private volatile boolean cancelled;
    /**
     * The socket and the Star port are published while a print runs so that cancel() can close or
     * release them.
     */
    private volatile BluetoothSocket socket;
    private volatile StarIOPort starPort;

    /**
     * A missing BluetoothManager leaves bluetooth null, which hasBluetooth(), list() and
     * selectedDevice() all treat as no Bluetooth. Binding failures are swallowed, so the Bluetooth
     * printers still work without the Sunmi service.
     */
    PrinterDriver(Context context) {
        this.context = context;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        this.bluetooth = manager == null ? null : manager.getAdapter();
        try { sunmiBound = InnerPrinterManager.getInstance().bindService(context, sunmiCallback); }
        catch (Exception ignored) {}
    }

    boolean hasBluetooth() { return bluetooth != null; }

    /**
     * Builds {"printers", "selectedId", "warning"}: the Sunmi entry comes first when connected,
     * then one entry per bonded device. With Bluetooth off or absent no devices are listed and
     * warning holds the message. A SecurityException from missing permission is rethrown as an
     * IOException.
     */
    JSONObject list() throws Exception {
        try {
            List<BluetoothDevice> bonded = new ArrayList<>();
            boolean enabled = bluetooth != null && bluetooth.isEnabled();
            if (enabled) bonded.addAll(bluetooth.getBondedDevices());
            JSONArray printers = new JSONArray();
            if (sunmi != null) printers.put(printer("sunmi", "Eingebauter Sunmi-Drucker", "sunmi"));
            for (BluetoothDevice device : bonded) {
                String name = device.getName();
                String driver = BridgePolicy.driver(name);
                // Devices mapped to "inner-bt" are hidden while the Sunmi service is connected and
                // are listed only when it is not.
                if ("inner-bt".equals(driver) && sunmi != null) continue;
                printers.put(printer(device.getAddress(),
                        name == null ? "Gerät ohne Namen" : name, driver));
            }
            // selectedId is whatever was stored last, even if that device no longer appears in the
            // list; "" means no selection.
            return new JSONObject().put("printers", printers)
                    .put("selectedId", context.getSharedPreferences("printer", Context.MODE_PRIVATE)
                            .getString("selected", ""))
                    .put("warning", enabled ? "" : "Bluetooth ist ausgeschaltet oder auf diesem Gerät nicht verfügbar.");
        } catch (SecurityException e) { throw new IOException("Bluetooth-Zugriff fehlt. Berechtigung in den Android-Einstellungen erlauben.", e); }
    }

    private JSONObject printer(String id, String name, String driver) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("driver", driver);
    }

    /**
     * A non-empty id is validated before it is stored: "sunmi" needs a connected service, and any
     * other id must be a bonded, supported device. An empty id skips validation and stores "",
     * which clears the selection so that printReceipt refuses to print.
     */
    JSONObject select(String id) throws Exception {
        if (!id.isEmpty()) {
            if ("sunmi".equals(id)) { if (sunmi == null) throw new IOException("Sunmi-Druckdienst nicht verbunden."); }
            else selectedDevice(id);
        }
        context.getSharedPreferences("printer", Context.MODE_PRIVATE).edit().putString("selected", id).apply();
        return new JSONObject().put("selectedId", id);
    }

    /**
     * Resolves a Bluetooth address to a bonded device and fails with a user message if Bluetooth
     * is off, the address is not bonded, or BridgePolicy reports "unsupported". Other driver names
     * pass here, and print() rejects those it has no path for.
     */
    private BluetoothDevice selectedDevice(String id) throws Exception {
        try {
            if (bluetooth == null || !bluetooth.isEnabled()) throw new IOException("Bitte Bluetooth in den Android-Einstellungen einschalten.");
            // Matching is by exact address string, the same value list() returns as the id.
            BluetoothDevice device = bluetooth.getBondedDevices().stream().filter(item -> item.getAddress().equals(id)).findFirst()
                    .orElseThrow(() -> new IOException("Drucker zuerst in den Android-Einstellungen koppeln und Liste aktualisieren."));
            if ("unsupported".equals(BridgePolicy.driver(device.getName()))) throw new IOException("Für dieses Modell gibt es noch keinen Druckertreiber.");
            return device;
        } catch (SecurityException e) { throw new IOException("Bluetooth-Zugriff fehlt. Bitte Berechtigung in Android erlauben.", e); }
    }

    /**
     * Prints to the stored selection and fails before any connection is attempted when nothing is
     * selected.
     */
    JSONObject printReceipt(String text) throws Exception {
        String id = context.getSharedPreferences("printer", Context.MODE_PRIVATE).getString("selected", "");
        if (id.isEmpty()) throw new IOException("Bitte in den Einstellungen einen Android-Drucker auswählen.");
        return print(id, text, false);
    }

    JSONObject printTest(String id) throws Exception {
        return print(id, RECEIPT, true);
    }

    /**
     * Dispatches on id. The test flag only changes the wording of the result: a real print
     * replaces "Bon-Probe" with "Bestellbon". A successful print also stores id as the selection,
     * so a successful test print selects that device.
     */
    private JSONObject print(String id, String text, boolean test) throws Exception {
        try {
            String message;
            if ("sunmi".equals(id)) {
                printSunmi(text);
                message = "Bon-Probe an den Sunmi-Druckdienst übergeben. Bitte Ausdruck prüfen.";
            } else {
                BluetoothDevice device = selectedDevice(id);
                String driver = BridgePolicy.driver(device.getName());
                if ("star".equals(driver)) { printStar(device, text); message = "Star meldet Bon-Probe abgeschlossen. Bitte Ausdruck prüfen."; }
                else if ("epson".equals(driver) || "inner-bt".equals(driver)) { printSerial(device, "epson".equals(driver), text); message = "Bon-Probe übertragen. Dieser Druckweg bestätigt den Papierausdruck nicht. Bitte prüfen."; }
                else throw new IOException("Für dieses Modell gibt es im Prototyp noch keinen Druckertreiber.");
            }
            // A cancel that arrives during the final write still reports failure, even though data
            // may already have reached the printer, which the cancel message warns about.
            checkCancelled();
            context.getSharedPreferences("printer", Context.MODE_PRIVATE).edit().putString("selected", id).apply();
            return new JSONObject().put("message", test ? message : message.replace("Bon-Probe", "Bestellbon"));
        } catch (SecurityException e) { throw new IOException("Bluetooth-Zugriff fehlt. Berechtigung in den Android-Einstellungen erlauben.", e); }
    }

    /**
     * Encodes the text before connecting, so a character outside Windows-1252 fails without
     * opening a socket. It then connects over RFCOMM, writes fixed control bytes, the text and,
     * for Epson only, a trailing command. The finally block clears the shared field and closes the
     * socket whether the print succeeded, failed or was cancelled.
     */
    private void printSerial(BluetoothDevice device, boolean epson, String text) throws Exception {
        byte[] data = ReceiptPolicy.westernBytes(text);
        try {
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            checkCancelled();
            socket.connect();
            checkCancelled();
            OutputStream out = socket.getOutputStream();
            out.write(new byte[] {0x1B, 0x40});
            out.write(new byte[] {0x1B, 0x74, 16});
            out.write(data);
            // Only the Epson path sends this trailing sequence; inner-bt devices receive the text
            // without it.
            if (epson) out.write(new byte[] {0x1D, 0x56, 66, 0});
            out.flush();
        } catch (SecurityException e) { throw new IOException("Bluetooth-Zugriff fehlt. Berechtigung in den Android-Einstellungen erlauben.", e); }
        finally { BluetoothSocket old = socket; socket = null; if (old != null) old.close(); }
    }

    /**
     * Opens a port by device address with a 10000 ms timeout and wraps the write in a checked
     * block whose start and end statuses are both checked. It appends a partial cut with feed, and
     * finally always clears starPort and releases the port.
     */
    private void printStar(BluetoothDevice device, String text) throws Exception {
        byte[] data = ReceiptPolicy.westernBytes(text);
        StarIOPort port = null;
        try {
            port = StarIOPort.getPort("BT:" + device.getAddress(), "", 10000, context);
            starPort = port;
            checkCancelled();
            // Checked before any data is written, so a printer with the cover open, no paper, or
            // offline fails without printing.
            checkStar(port.beginCheckedBlock());
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
            builder.beginDocument();
            builder.appendCodePage(ICommandBuilder.CodePageType.CP1252);
            builder.append(data);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            checkCancelled();
            port.writePort(commands, 0, commands.length);
            port.setEndCheckedBlockTimeoutMillis(10000);
            // The end status is checked after the write, and only then does print() report that
            // the printer finished.
            checkStar(port.endCheckedBlock());
        } finally {
            starPort = null;
            if (port != null) StarIOPort.releasePort(port);
        }
    }

    /**
     * Conditions are checked in a fixed order, so a printer with the cover open and no paper
     * reports the cover first.
     */
    private void checkStar(StarPrinterStatus status) throws IOException {
        if (status.coverOpen) throw new IOException("Druckerdeckel schließen.");
        if (status.receiptPaperEmpty) throw new IOException("Bonpapier einlegen.");
        if (status.offline) throw new IOException("Star-Drucker ist offline.");
    }

    /**
     * Reads the service once into a local, so a disconnect during the print cannot null it between
     * the check and the calls.
     */
    private void printSunmi(String text) throws Exception {
        SunmiPrinterService service = sunmi;
        if (service == null) throw new IOException("Sunmi-Druckdienst nicht verbunden. Liste erneut laden.");
        // Any state other than 1 is rejected, and its number is included in the message.
        int state = service.updatePrinterState();
        if (state != 1) throw new IOException("Sunmi-Drucker nicht bereit (Status " + state + "). Papier und Deckel prüfen.");
        // Whichever callback completes the future first decides the outcome; CompletableFuture
        // ignores later completions.
        CompletableFuture<Void> done = new CompletableFuture<>();
        service.printText(text, new InnerResultCallback() {
            public void onRunResult(boolean success) {
                if (success) done.complete(null);
                else done.completeExceptionally(new IOException("Sunmi-Druckdienst hat die Bon-Probe abgelehnt."));
            }
            public void onReturnString(String value) {}
            public void onRaiseException(int code, String message) { done.completeExceptionally(new IOException("Sunmi-Druckfehler " + code + ": " + message)); }
            public void onPrintResult(int code, String message) {
                if (code != 0) done.completeExceptionally(new IOException("Sunmi-Druckfehler " + code + ": " + message));
            }
        });
        // Waits at most 10 seconds. A timeout propagates as TimeoutException, and a rejection
        // arrives as an ExecutionException that wraps the IOException.
        done.get(10, TimeUnit.SECONDS);
    }

    /**
     * Also honours thread interruption, so a print on an interrupted thread stops at its next
     * checkpoint.
     */
    private void checkCancelled() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new IOException("Druckversuch abgebrochen. Vor Wiederholung prüfen, ob bereits ein Bon gedruckt wurde.");
    }
    /**
     * Must run before a print that follows any cancel(); otherwise every print fails at its first
     * checkpoint.
     */
    void begin() { cancelled = false; }
    /**
     * Sets the flag, then closes the published socket and releases the published port, ignoring
     * any error from doing so.
     */
    void cancel() {
        cancelled = true;
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        try { if (starPort != null) StarIOPort.releasePort(starPort); } catch (Exception ignored) {}
    }
    /**
     * Cancels any running print, unbinds the Sunmi service only if it was bound, and drops the
     * reference so that later Sunmi prints fail as not connected.
     */
    void close() {
        cancel();
        if (sunmiBound) try { InnerPrinterManager.getInstance().unBindService(context, sunmiCallback); } catch (Exception ignored) {}
        sunmi = null;
    }
}
