/*
 * Drives the shop settings screen's update check against a local TmsServer and checks each
 * outcome. A newer version code opens UpdateAppActivity, which downloads App.apk under
 * AppStoragePaths.BASE_PATH and offers it to the installer through a content URI. An equal version
 * code shows the up-to-date dialog. A refusal code shows the TMS error text. setUp prepares the
 * device, terminal and status row, and tearDown closes the opened screens and stops the server.
 */
package ir.co.meldavo.pos.view.base;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.setting.ShopSettingActivity;
import model.ItemModel;
import pos.message.PaymentCodes;
import standin.TmsServer;
import storage.AppStoragePaths;

/**
 * The shop menu's update check against the TMS, and the update screen that downloads the package.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppActivityTest {

    /** The shop menu's "check for update" item. */
    private static final int CHECK_UPDATE = 22020;

    /**
     * Built fresh in setUp from the default data; each test edits getData() before checkUpdate
     * starts it, so the server answers with that version or refusal code.
     */
    private TmsServer tms;

    @Before
    public void setUp() throws Exception {
        deviceReady();
        terminalConfigured(1);
        statusSeeded();
        tms = new TmsServer(TmsServer.loadDefaultData());
    }

    @After
    public void tearDown() {
        closeAll();
        tms.stop();
    }

    private ShopSettingActivity checkUpdate() throws Exception {
        // Started first so getPort returns the port it listens on, which is then stored as the TMS
        // port before the check item is clicked.
        tms.start(0, 0);
        AppPreferences.getInstance().setTmsIpPort(tms.getPort());
        ShopSettingActivity shop = open(ShopSettingActivity.class, new Intent(app(), ShopSettingActivity.class).putExtra("KEY_SETING_TYPE", 4001));
        shop.onItemClick(new ItemModel(CHECK_UPDATE, CHECK_UPDATE));
        return shop;
    }

    @Test
    public void newerVersionOpensTheUpdateScreenWhichDownloadsAndInstallsTheApk() throws Exception {
        // Seven is above the installed version, which sameVersionSaysTheAppIsUpToDate shows to be
        // 1, so the check offers an update.
        tms.getData().versionCode = 7;
        // the app fixes its storage folder when it first reads it; the shared storage of this test is to hold it
        ShadowEnvironment.setExternalStorageDirectory(new File(AppStoragePaths.BASE_PATH).getParentFile().toPath());
        checkUpdate();

        Intent update = awaitStarted(UpdateAppActivity.class, 5000);
        assertNotNull("the update screen opens", update);
        assertEquals(6001, update.getIntExtra("UPDATE_TYPE", 0));
        UpdateAppActivity screen = open(UpdateAppActivity.class, update);
        screen.findViewById(R.id.b_update_do).performClick();

        File apk = new File(AppStoragePaths.BASE_PATH, "App.apk");
        Intent[] install = new Intent[1];
        // Started intents other than ACTION_VIEW are drained and ignored; the one-element array
        // carries the installer intent out of the lambda, which can only capture effectively final
        // variables.
        assertTrue("the package is handed to the installer", waitUntil(5000, () -> {
            Intent next = nextStarted();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        }));
        // The installer gets a content URI rather than a file path, and querying it must report
        // the same name and size as the file on disk.
        assertEquals("the installer gets a content address", "content", install[0].getData().getScheme());
        try (Cursor file = app().getContentResolver().query(install[0].getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("App.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The download matches the server's package byte for byte, and the version code 7 is
        // stored as the downloaded version.
        assertArrayEquals(tms.updatePackage(), Files.readAllBytes(apk.toPath()));
        assertEquals(7, AppPreferences.getInstance().getDownloadedAppVersion());
    }

    @Test
    public void sameVersionSaysTheAppIsUpToDate() throws Exception {
        tms.getData().versionCode = 1;
        ShopSettingActivity shop = checkUpdate();
        assertTrue(waitUntil(5000, () -> textOf(shownDialog()).contains(shop.getString(R.string.your_version_is_updated))));
    }

    @Test
    public void refusingTmsShowsTheMessageOfItsCode() throws Exception {
        tms.getData().refuseCode = "05";
        ShopSettingActivity shop = checkUpdate();
        // The expected text is the connection error, a newline, the TMS message for code 05, then
        // a dash and the code.
        String expected = shop.getString(R.string.connect_to_tms_error) + "\n" + PaymentCodes.getTmsErrorMessage("05") + "-05";
        assertTrue(waitUntil(5000, () -> textOf(shownDialog()).contains(expected)));
    }
}
