/*
 * Static file helpers: reading a text asset into one string, checking and deleting paths,
 * Base64-encoding a file's bytes, listing a folder's files other than the one named for the
 * current date, and taking a file name's extension. The helpers share no state and can be called
 * in any order.
 */
package app.util;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import calendar.CalendarConverter;

public class FileUtils
{
    /**
     * Lines are joined with no separator, so line breaks are dropped; on any failure the stack
     * trace is printed and the text gathered so far is returned, never null.
     */
    public static String readAssetText(Context context, String fileName)
    {
        StringBuilder contentBuilder = new StringBuilder();
        InputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try
        {
            stream = context.getResources().getAssets().open(fileName);
            reader = new InputStreamReader(stream);
            bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null)
                contentBuilder.append(line);
        } catch (Exception e)
        {
            e.getMessage();
            e.printStackTrace();
        } finally
        {
            try
            {
                if (reader != null) reader.close();
                if (stream != null) stream.close();
                if (bufferedReader != null) bufferedReader.close();
            } catch (Exception e)
            {
                e.getMessage();
            }
        }
        return contentBuilder.toString();
    }

    public static boolean fileExists(String path)
    {
        File file = new File(path);
        if (file.exists()) return true;
        else return false;
    }

    public static void deleteFile(String path)
    {
        // The boolean result of delete is ignored, so a missing or undeletable file raises no
        // error.
        new File(path).delete();
    }

    public static String encodeFileBase64(String filePath)
            throws IOException
    {
        File file = new File(filePath);
        InputStream inputStream = new FileInputStream(file.getAbsolutePath());
        try
        {
            byte[] buffer = new byte[10240];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The file is read in 10 KB chunks through a Base64 stream with DEFAULT flags, which
            // breaks the output into lines.
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
                output64.write(buffer, 0, bytesRead);
            // Closing flushes the last partial group and its padding, so it has to come before the
            // text is taken from the underlying buffer.
            output64.close();
            return output.toString();
        } finally
        {
            inputStream.close();
        }
    }

    public static ArrayList<File> listFilesExceptToday(Context context, String path)
    {
        File dir = new File(path);
        ArrayList<File> result = new ArrayList<>();
        if (!dir.exists()) return result;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // The skipped file is named after today's date as CalendarConverter formats it for this
        // context, plus ".txt"; the name is compared ignoring case.
        String todayFileName = CalendarConverter.convert(context, now).getDateString() + ".txt";
        File[] files = dir.listFiles();
        // A missing folder or a listing that returns null both yield an empty list, and
        // subdirectories are never included.
        if (files == null) return result;
        for (int i = 0; i < files.length; i++)
            if (files[i].isFile())
                if (!files[i].getName().equalsIgnoreCase(todayFileName))
                    result.add(files[i]);
        return result;
    }

    public static String getFileExtension(File file)
    {
        String fileName = file.getAbsolutePath();
        // The result keeps the dot and is taken from the full path, e.g. "/data/log.txt" gives
        // ".txt".
        return fileName.substring(fileName.lastIndexOf("."));
    }
}
