package ir.co.meldavo.pos.view.qabz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import app.settings.AppPreferences;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedKeyInfo;
import pos.message.HexUtil;
import standin.PaymentSwitch;
import statusstore.StatusTable;

/**
 * Test help for the payment screens: the switch stand-in on the app's own ports with its cards and
 * its bill (BillCheckDigitTest's), the app pointed at it, receipts printed into a fresh folder;
 * waits while the main looper runs and the switch answers.
 */
public final class PaymentRig {

    public static final String TRACK2 = "6037991234567893=29121010000000000";
    public static final String PIN = "1234";

    public final PaymentSwitch paymentSwitch;
    public final File printerDir;

    private PaymentRig(PaymentSwitch paymentSwitch, File printerDir) {
        this.paymentSwitch = paymentSwitch;
        this.printerDir = printerDir;
    }

    /** The status row the start screen seeds on a first run. */
    public static void firstRun() {
        if (StatusTable.countRows(RuntimeEnvironment.getApplication()) == 0)
            StatusTable.insert(RuntimeEnvironment.getApplication(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
    }

    /** switchType 0 derives a bill's amount from its payment ID, 1 asks the switch. */
    public static PaymentRig start(int switchType) throws IOException {
        firstRun();
        PaymentSwitch.Data data = PaymentSwitch.loadDefaultData();
        PaymentSwitch paymentSwitch = new PaymentSwitch(data);
        paymentSwitch.start(PaymentSwitch.APP_PORTS);

        AppPreferences preferences = AppPreferences.getInstance();
        // the switch address is kept per switch type
        preferences.setSwitchType(switchType);
        preferences.setIpAddress("127.0.0.1");
        preferences.setIpPort(ir.co.meldavo.pos.StartSupport.switchPort(switchType));
        preferences.setTerminalId(data.terminals.get(0).terminalId);
        preferences.setMerchantId(data.terminals.get(0).merchantId);
        // the shop's name and phone, as the merchant configuration gives them
        preferences.setStoryName(data.terminals.get(0).shopName);
        preferences.setStoryPhone(data.terminals.get(0).phone);

        // the PIN key that logon loads from this switch, under both switch types' indexes
        byte[] pinKey = HexUtil.decodeHexBytes(data.terminals.get(0).pinKey);
        for (int index = 1; index <= 2; index++)
            POIHsmManage.getDefault().PedWriteKey(new PedKeyInfo(POIHsmManage.KEY_TYPE_NONE, 0,
                    POIHsmManage.KEY_TYPE_PIN, index, 0, pinKey.length, pinKey), null);

        File printerDir = Files.createTempDirectory("receipts").toFile();
        System.setProperty("pos.printer.dir", printerDir.getAbsolutePath());
        System.setProperty("pos.printer.state", "0");
        return new PaymentRig(paymentSwitch, printerDir);
    }

    public PaymentSwitch.Bill bill() {
        for (PaymentSwitch.Bill b : paymentSwitch.getData().bills)
            if (b.billId.equals(BillCheckDigitTest.BILL_ID))
                return b;
        throw new AssertionError("no test bill");
    }

    public File[] receipts() {
        File[] files = printerDir.listFiles((dir, name) -> name.endsWith(".png"));
        return files == null ? new File[0] : files;
    }

    /** Runs the main looper (its clock moving on) until the value is there; 30 s at most. */
    public static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the screen started next, once there is one. */
    public static Intent nextStarted(Activity activity) {
        return until(() -> Shadows.shadowOf(activity).peekNextStartedActivity());
    }

    /** All texts shown in a dialog. */
    public static String text(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    public void stop() {
        paymentSwitch.stop();
    }
}
