/*
 * Stand-in for the POS terminal's thermal printer SDK (com.pos.sdk.printer.POIPrinterManager),
 * which no registry serves. Instead of paper, the lines of every job started with beginPrint are
 * laid one below the other on white, and the paper is cut into one PNG when the printer has no
 * more work: a job started from the listener of the job before it (a receipt's second part, its
 * footer) lands on the same PNG, so one receipt gives one PNG. The PNGs go to the folder that the
 * system property pos.printer.dir names (default: the "receipts" folder under the app's files
 * folder), named receipt-<yyyyMMdd-HHmmss>-<running number>.png; getLastReceipt() names the
 * latest. The
 * printer's state comes from the system property pos.printer.state, read on every call:
 * 0 ok, 1 busy, 2 too hot, 3 out of paper, 4 no printer. A job started while the state is not 0
 * prints nothing and ends in onError with that state. Jobs run one after another on a printer
 * thread, like the device's own service, and the listener is called on that thread.
 * A job's bitmaps are copied before onFinish, so the caller may recycle them there.
 */
package com.pos.sdk.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.pos.sdk.printer.models.BitmapPrintLine;
import com.pos.sdk.printer.models.PrintLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class POIPrinterManager {

    public static final String PROPERTY_DIR = "pos.printer.dir";
    public static final String PROPERTY_STATE = "pos.printer.state";

    public static final int STATE_OK = 0;
    public static final int STATE_BUSY = 1;
    public static final int STATE_HOT = 2;
    public static final int STATE_NO_PAPER = 3;
    public static final int STATE_NO_PRINTER = 4;

    private static final String TAG = "POIPrinterManager";
    /** One printer, so one queue for every manager in the process. */
    private static final ExecutorService PRINTER_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "printer");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger JOB_NUMBER = new AtomicInteger();
    /** Jobs begun and not yet printed. */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /** Lines printed since the last cut; touched on the printer thread only. */
    private static final List<Bitmap> PAPER = new ArrayList<>();
    private static volatile File lastReceipt;

    public interface IPrinterListener {
        void onStart();

        void onFinish();

        void onError(int code, String message);
    }

    private final File defaultDir;
    private final List<PrintLine> lines = new ArrayList<>();
    private volatile boolean opened;

    public POIPrinterManager(Context context) {
        File base = context != null ? context.getFilesDir() : new File("target");
        defaultDir = new File(base, "receipts");
    }

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public int getPrinterState() {
        String value = System.getProperty(PROPERTY_STATE, "0").trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return STATE_NO_PRINTER;
        }
    }

    public void addPrintLine(PrintLine line) {
        synchronized (lines) {
            lines.add(line);
        }
    }

    /**
     * Takes the lines queued so far as one job and prints it on the printer thread. Lines queued
     * after this call belong to the next job.
     */
    public void beginPrint(IPrinterListener listener) {
        final List<PrintLine> job;
        synchronized (lines) {
            job = new ArrayList<>(lines);
            lines.clear();
        }
        PENDING.incrementAndGet();
        final File dir = getOutputDir();
        PRINTER_THREAD.execute(() -> {
            try {
                print(job, listener);
            } finally {
                if (PENDING.decrementAndGet() == 0) {
                    cut(dir);
                }
            }
        });
    }

    /** The PNG of the last receipt cut, or null before the first one. */
    public static File getLastReceipt() {
        return lastReceipt;
    }

    /** The folder the receipts go to. */
    public File getOutputDir() {
        String dir = System.getProperty(PROPERTY_DIR);
        return dir != null && !dir.isEmpty() ? new File(dir) : defaultDir;
    }

    private void print(List<PrintLine> job, IPrinterListener listener) {
        int state = getPrinterState();
        if (state != STATE_OK) {
            if (listener != null) listener.onError(state, stateMessage(state));
            return;
        }
        if (listener != null) listener.onStart();
        // Copied now: the caller may recycle its bitmaps as soon as the job finishes.
        for (PrintLine line : job) {
            Bitmap b = bitmapOf(line);
            if (b != null) PAPER.add(b.copy(Bitmap.Config.ARGB_8888, false));
        }
        if (listener != null) listener.onFinish();
    }

    /** Writes the paper printed since the last cut as one PNG. */
    private static void cut(File dir) {
        if (PAPER.isEmpty()) return;
        int width = 1;
        int height = 0;
        for (Bitmap b : PAPER) {
            width = Math.max(width, b.getWidth());
            height += b.getHeight();
        }
        Bitmap paper = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        paper.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(paper);
        int y = 0;
        for (Bitmap b : PAPER) {
            canvas.drawBitmap(b, 0, y, null);
            y += b.getHeight();
            b.recycle();
        }
        PAPER.clear();
        String name = String.format(Locale.US, "receipt-%s-%03d.png",
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()),
                JOB_NUMBER.incrementAndGet());
        File file = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't make " + dir);
            }
            // written beside it first, so that a reader never sees half a receipt
            File part = new File(dir, name + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                paper.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (!part.renameTo(file)) {
                throw new IOException("can't name " + file);
            }
            lastReceipt = file;
            Log.i(TAG, "printed " + file);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + file, e);
        } finally {
            paper.recycle();
        }
    }

    private static Bitmap bitmapOf(PrintLine line) {
        if (!(line instanceof BitmapPrintLine)) return null;
        Bitmap b = ((BitmapPrintLine) line).getBitmap();
        return b == null || b.isRecycled() ? null : b;
    }

    private static String stateMessage(int state) {
        switch (state) {
            case STATE_BUSY:
                return "printer busy";
            case STATE_HOT:
                return "printer too hot";
            case STATE_NO_PAPER:
                return "out of paper";
            case STATE_NO_PRINTER:
                return "no printer";
            default:
                return "printer error " + state;
        }
    }
}
