package ir.co.meldavo.pos.controller.receiver;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.MainActivity;
import standin.PaymentSwitch;
import standin.TmsServer;
import statusstore.AdviceFlags;

/**
 * The background receivers as the system delivers them: the alarms that the start schedules, and
 * the boot broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Set only by the tests that start them; tearDown stops each one that is not null.
     */
    private TmsServer tms;
    private PaymentSwitch paymentSwitch;

    @Before
    public void setUp() throws Exception {
        // deviceReady forgets the AppPreferences singleton before terminalConfigured writes to a
        // fresh instance. statusSeeded adds the status row only when the table is empty.
        deviceReady();
        terminalConfigured(1);
        statusSeeded();
    }

    @After
    public void tearDown() {
        closeAll();
        if (tms != null) {
            tms.stop();
        }
        if (paymentSwitch != null) {
            paymentSwitch.stop();
        }
    }

    /** The start schedules the alarms; fired by the AlarmManager, each reaches its receiver and the TMS. */
    @Test
    public void alarmsThatTheStartSchedulesReachTheTms() throws Exception {
        // Opening MainActivity is what schedules the four alarms counted below. The TMS starts
        // afterwards, and its port goes into the preferences that a fired alarm reads.
        open(MainActivity.class, new Intent(app(), MainActivity.class));
        tms = new TmsServer(TmsServer.loadDefaultData());
        tms.getData().versionCode = 7;
        // the TMS gives its window in Persian dates: 1404/01/01 (2025-03-21) to 1478/12/29
        tms.getData().windowBeginDate = "14040101";
        tms.getData().windowEndDate = "14781229";
        tms.start(0, 0);
        AppPreferences.getInstance().setTmsIpPort(tms.getPort());
        AppPreferences.getInstance().setTransactionCount(5);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals("3-minute check and three daily status alarms", 4, alarms.getScheduledAlarms().size());

        // Fires the alarm repeating every 180000 ms (3 minutes). The TMS must then have seen
        // exactly one request, with processing code 000312.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> a.getIntervalMs() == 180000).findFirst().get());
        assertTrue("the 3-minute alarm checks for an update", waitUntil(5000, () -> tms.getProcessingCodes().equals(List.of("000312"))));
        // Fires the first of the alarms that repeat daily.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> a.getIntervalMs() == AlarmManager.INTERVAL_DAY).findFirst().get());

        // Passes once a download link is stored and the end time is no longer -1.
        assertTrue("the status alarm stores the download window", waitUntil(5000,
                () -> AppPreferences.getInstance().getAppDownloadLink() != null && AppPreferences.getInstance().getAppDownloadEndTime() != -1));
        assertTrue(tms.getProcessingCodes().toString(), tms.getProcessingCodes().contains("000330"));
        // The first status report must carry the count of 5 set above.
        Map<String, String> counters = tms.getStatusCounters().get(0);
        assertEquals("5", counters.get("TransactionCount"));
        assertEquals("http://127.0.0.1:" + tms.getHttpPort() + "/App.apk", AppPreferences.getInstance().getAppDownloadLink());
        long now = System.currentTimeMillis();
        // The window from 1404/01/01 to 1478/12/29 must contain the current time.
        assertTrue(AppPreferences.getInstance().getAppDownloadBeginTime() < now && now < AppPreferences.getInstance().getAppDownloadEndTime());
        assertEquals(7, AppPreferences.getInstance().getLastAppVersion());
    }

    @Test
    public void bootBroadcastLogsOnRecordsThePowerOnAndStartsTheApp() throws Exception {
        paymentSwitch = new PaymentSwitch(PaymentSwitch.loadDefaultData());
        paymentSwitch.start(PaymentSwitch.APP_PORTS);
        // PIN/MAC is cleared so only a logon after boot can make isPinMac true. The power-off date
        // of 1000 must come back as the first power record's start time.
        AppPreferences.getInstance().setPinMac(false);
        AppPreferences.getInstance().setBeforeTurnOffDeviceDate(1000L);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue("the logon loads the PIN and MAC keys", waitUntil(5000, () -> AppPreferences.getInstance().isPinMac(-1)));
        assertFalse(paymentSwitch.getReceived().isEmpty());
        assertEquals(1000L, AppPreferences.getInstance().getTurnDevices().get(0).getStartTime());
        // awaitStarted drains started-activity intents for up to 1000 ms, looking for
        // MainActivity.
        assertNotNull("the app is started", awaitStarted(MainActivity.class, 1000));
    }

    @Test
    public void bootBeforeAndroidQSendsThePendingReversal() throws Exception {
        paymentSwitch = new PaymentSwitch(PaymentSwitch.loadDefaultData());
        paymentSwitch.start(PaymentSwitch.APP_PORTS);
        // a purchase that got no answer, as the purchase request stores it
        AppPreferences.getInstance().setLastTransactionInfo("{\"ProcessCode\":\"000000\",\"Amount\":\"000000010000\",\"STAN\":\"000042\",\"Date\":\"1217\",\"Time\":\"120000\"}");
        AdviceFlags.setNeedReversal(true);
        System.setProperty("pos.host", "127.0.0.1");
        // SDK_INT is saved and forced to P so the receiver takes its pre-Q path. The finally block
        // restores it and clears pos.host so later tests see neither change.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

            // Passes once the switch's answer clears the reversal flag.
            assertTrue("the switch takes the reversal", waitUntil(5000, () -> !AdviceFlags.isNeedReversal()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            System.clearProperty("pos.host");
        }
    }
}
