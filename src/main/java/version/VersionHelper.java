package version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.model.Application;
import logging.AppLogger;

/**
 * The installed app's version, its locale, installing a downloaded update package, and the
 * printer roll count that a successful print after a paper change brings up to date.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    /** The version code of the installed package, -1 when it can't be read. */
    public static int getVersionCode() {
        PackageInfo info = packageInfo(Application.getContext());
        if (info == null)
            return -1;
        return (int) (Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
    }

    /** The version name of the installed package, "" when it can't be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        if (context == null)
            return null;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(VersionHelper.class, "package info: " + e.getMessage());
            return null;
        }
    }

    /** Sets the language of the context's resources, e.g. "en" keeps Latin digits in formats. */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Hands the package at apkPath to the system installer. The file lies on the shared storage
     * and is passed by a content address of the app's file provider, which the installer is
     * allowed to read.
     */
    public static void installApk(Context context, String apkPath) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            AppLogger.error(VersionHelper.class, "no update package at " + apkPath);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AppLogger.info(VersionHelper.class, "install " + apkPath);
        context.startActivity(intent);
    }

    /**
     * Called after a receipt printed: when the printer had run out of paper before, the paper was
     * changed, so the roll count goes up by one and the out-of-paper marker is cleared.
     */
    public static void onPrintSuccess() {
        AppPreferences preferences = AppPreferences.getInstance();
        if (preferences.isPrinterNoPaper()) {
            preferences.setRollCount(preferences.getRollCount() + 1);
            preferences.setPrinterNoPaper(false);
        }
    }
}
