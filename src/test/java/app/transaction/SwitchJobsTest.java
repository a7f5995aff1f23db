/*
 * Starts a PaymentSwitch server, points the preferences at it and sends the app's request classes
 * to it. Each request is sent by its constructor alone, with host, port and callback. An Outcome
 * takes the callback and lets the test wait for it. The switch type stored in preferences selects
 * the message format. Results are checked in preferences, in the PIN key store of POIHsmManage, in
 * TashimRepository and in the log. The error tests use a closed port and the server's
 * setCorruptReplies and setAnswering settings.
 */
package app.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pos.sdk.security.POIHsmManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.db.TashimRepository;
import app.pos.transaction.TransactionChecks;
import app.settings.AppPreferences;
import callback.ResultCallback;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import pos.message.BillInfo;
import pos.message.ConfigItem;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import pos.message.ResultList;
import standin.PaymentSwitch;

/**
 * Logon and merchant configuration (JOBS 19) for both switch types against the switch stand-in,
 * and the error rules every switch request rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentSwitch paymentSwitch;

    /** What a request delivered to its callback. */
    private static class Outcome implements ResultCallback {
        /**
         * Counted down once, by either onResult or onError, so await returns after the first
         * answer.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the callback thread writes these fields and the test thread reads them.
         */
        volatile PaymentMessage message;
        volatile Exception error;
        /** Work the app's callback does on the reply, run before the test looks. */
        Runnable onReply;

        @Override
        public void onResult(PaymentMessage message) {
            // The message is stored before onReply runs, so the hook can read outcome.message. The
            // latch is counted down after the hook, so the test sees what the hook saved.
            this.message = message;
            if (onReply != null)
                onReply.run();
            done.countDown();
        }

        @Override
        public void onError(Exception exception, String text) {
            // The error text is dropped; the tests check only the exception's class.
            error = exception;
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            // Returning this lets a test wait and read a field in one expression, as in
            // roll.await().error.
            assertTrue("no answer from the request", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void startSwitch() throws Exception {
        // loadDefaultData supplies the terminal data, such as terminal 0's PIN key, that the
        // assertions compare with.
        paymentSwitch = new PaymentSwitch(PaymentSwitch.loadDefaultData());
        paymentSwitch.start(PaymentSwitch.APP_PORTS);
    }

    @After
    public void stopSwitch() {
        // Stopping the server frees its ports for the next test's start.
        paymentSwitch.stop();
    }

    /**
     * Both the payment address and the configuration address point at the same local server.
     */
    private void useSwitchType(int type) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setSwitchType(type);
        prefs.setIpAddress("127.0.0.1");
        prefs.setIpPort(paymentSwitch.getPort());
        prefs.setConfigurationIpAddress("127.0.0.1");
        prefs.setConfigurationIpPort(paymentSwitch.getPort());
        prefs.setNii("0003");
    }

    @Test
    public void logOnOnSwitchType0LoadsThePinKey() throws Exception {
        useSwitchType(0);
        Outcome outcome = new Outcome();

        // Nothing else is called: creating the request sends it.
        new LogOnRequest("127.0.0.1", paymentSwitch.getPort(), outcome);

        outcome.await();
        assertEquals("00", outcome.message.getProcessCode());
        // On switch type 0 the reply's expiry-date field carries terminal 0's PIN key, which then
        // sits in PIN key slot 1. On type 1 it sits in slot 2.
        assertEquals(paymentSwitch.getData().terminals.get(0).pinKey, outcome.message.getExpiryDate());
        assertTrue(POIHsmManage.getDefault().PedKeyIsExist(POIHsmManage.KEY_TYPE_PIN, 1));
        assertKeysNotLogged();
    }

    /**
     * Scans every captured log line for the PIN key, ignoring case, so the key written in either
     * letter case fails the test.
     */
    private void assertKeysNotLogged() {
        String pinKey = paymentSwitch.getData().terminals.get(0).pinKey;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse("the PIN key is written to the log: " + item.msg, item.msg.toUpperCase().contains(pinKey.toUpperCase()));
    }

    @Test
    public void logOnOnSwitchType1StoresTerminalAndPinKey() throws Exception {
        useSwitchType(1);
        Outcome outcome = new Outcome();

        new LogOnTransaction("127.0.0.1", paymentSwitch.getPort(), outcome);

        outcome.await();
        assertEquals("00", outcome.message.getProcessCode());
        assertEquals("12345678", AppPreferences.getInstance().getTerminalId(-1));
        assertTrue(POIHsmManage.getDefault().PedKeyIsExist(POIHsmManage.KEY_TYPE_PIN, 2));
        assertKeysNotLogged();
    }

    @Test
    public void configurationOnSwitchType0SavesShopAndSplitAccounts() throws Exception {
        useSwitchType(0);
        Outcome outcome = new Outcome();
        // as ShopSettingActivity.getConfiguration does with a type 0 reply
        outcome.onReply = () -> {
            AppPreferences.getInstance().setMerchantId(outcome.message.getReversalFlag());
            AppPreferences.getInstance().setTerminalId(outcome.message.getStatusCode());
            try {
                TransactionChecks.parseResponse(outcome.message.getBranchCode());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };

        new ConfigClient("127.0.0.1", paymentSwitch.getPort(), outcome);

        outcome.await();
        AppPreferences prefs = AppPreferences.getInstance();
        // Merchant and terminal ids are compared trimmed.
        assertEquals("000000123456789", prefs.getMerchantId(0).trim());
        assertEquals("12345678", prefs.getTerminalId(0).trim());
        assertEquals("Sample shop", prefs.getStoryName(0));
        assertEquals("1234567890", prefs.getPostalCode(0));
        assertTrue(prefs.isTashimEnabled(0));
        // The account is found by its idx together with the switch type 0.
        assertEquals("IR120170000000111111111111", TashimRepository.getShebaByIdxAndExtra2(context, "1", 0));
    }

    @Test
    public void configurationOnSwitchType1GivesShopDataAndSplitAccounts() throws Exception {
        useSwitchType(1);
        Outcome outcome = new Outcome();
        // as ShopSettingActivity.getConfiguration does with a type 1 reply
        outcome.onReply = () -> {
            // On switch type 1 the shop data come in the encrypted-PIN field and the accounts in
            // the account-number field, each parsed by IsoMessageBuilder2.
            BillInfo shop = IsoMessageBuilder2.parseBillInfo(outcome.message.getEncryptedPin());
            AppPreferences.getInstance().setStoryName(shop.storyName);
            AppPreferences.getInstance().setPostalCode(shop.postalCode);
            ResultList accounts = IsoMessageBuilder2.parseTagList(outcome.message.getAccountNumber());
            for (ConfigItem x : accounts.getItems())
                TashimRepository.insertFullTashim(context, x.getIdx(), x.getSheba(), x.getCaption(), x.getHolderName(), x.getBankName(), "1");
        };

        new ConfigClient("127.0.0.1", paymentSwitch.getPort(), outcome);

        outcome.await();
        assertEquals("00", outcome.message.getProcessCode());
        assertEquals("12345678", outcome.message.getStatusCode());
        assertEquals("000000123456789", outcome.message.getReversalFlag());
        assertEquals("Sample shop", AppPreferences.getInstance().getStoryName(1));
        assertEquals("1234567890", AppPreferences.getInstance().getPostalCode(1));
        assertEquals("IR450560000000222222222222", TashimRepository.getShebaByIdxAndExtra2(context, "2", 1));
    }

    @Test
    public void rollAndDestructionOnSwitchType0AnswerAnErrorAtOnce() throws Exception {
        // switch type 0 has no message for either request
        useSwitchType(0);
        Outcome roll = new Outcome();
        Outcome destruction = new Outcome();

        new RollRequest("127.0.0.1", paymentSwitch.getPort(), roll);
        new DestructionRequest("127.0.0.1", paymentSwitch.getPort(), destruction);

        // The test only needs some error delivered to each callback; which exception it is isn't
        // checked.
        assertNotNull(roll.await().error);
        assertNotNull(destruction.await().error);
    }

    @Test
    public void replyThatFailsVerificationGivesInvalidMessageException() throws Exception {
        useSwitchType(1);
        // The server now sends replies that fail the app's verification.
        paymentSwitch.setCorruptReplies(true);
        Outcome outcome = new Outcome();

        new BalanceRequest("127.0.0.1", paymentSwitch.getPort(), "0000000000000000", "6037991234567893=28121010000000000000", outcome);

        assertTrue(outcome.await().error instanceof InvalidMessageException);
    }

    @Test
    public void closedPortGivesNoConnectionException() throws Exception {
        useSwitchType(0);
        int closedPort;
        // Port 0 lets the system pick a free port, which the try block closes again. Nothing
        // listens there, so the connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Outcome outcome = new Outcome();

        new ConfigClient("127.0.0.1", closedPort, outcome);

        assertTrue(outcome.await().error instanceof NoConnectionException);
    }

    @Test
    public void noReplyGivesTimeoutException() throws Exception {
        useSwitchType(0);
        // The server still receives requests but never answers them.
        paymentSwitch.setAnswering(false);
        Outcome outcome = new Outcome();

        new ConfigClient("127.0.0.1", paymentSwitch.getPort(), outcome);
        // Waits up to 200 × 50 ms = 10 s until the server has the request, then checks that
        // exactly one arrived.
        for (int i = 0; i < 200 && paymentSwitch.getReceived().isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(1, paymentSwitch.getReceived().size());
        // The timeout runs on the main looper's clock, so idling it by the configured timeout plus
        // 1 s makes the timeout fire without a real wait.
        ShadowLooper.idleMainLooper(AppPreferences.getInstance().getTimeOut() + 1000, TimeUnit.MILLISECONDS);

        assertNotNull(outcome.await().error);
        assertTrue(outcome.error instanceof TimeoutException);
    }
}
