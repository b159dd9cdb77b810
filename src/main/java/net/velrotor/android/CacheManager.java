/*
 * Stores and reads downloaded bytes as files in a given cache directory, one file per URL, named
 * by the URL-encoded URL. getCacheIdentifier turns a URL into the file name and getCacheFilePath
 * joins it to the directory; cacheData, getData and getImage all go through that path. The single
 * instance holds no state, so the static helpers and the instance methods can be mixed freely.
 */
package net.velrotor.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import net.velrotor.java.StringUtil;

import org.apache.commons.io.FileUtils;

public class CacheManager {
    public static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    private CacheManager() { }

    public static String getCacheIdentifier(String urlString) {
        try {
            return URLEncoder.encode(urlString, "utf-8");
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static String getCacheFilePath(String cacheDirectoryPath, final String cacheIdentifier) {
        // Null when the directory is empty, which makes cacheData and getData give up.
        if (StringUtil.isEmpty(cacheDirectoryPath)) return null;

        return cacheDirectoryPath + File.separator + cacheIdentifier;
    }

    public void cacheData(String cacheDirectoryPath, String cacheIdentifier, byte[] bytes) {
        if (bytes == null) return;
        if (bytes.length == 0) return;

        String cacheFilePath = getCacheFilePath(cacheDirectoryPath, cacheIdentifier);
        if (StringUtil.isEmpty(cacheFilePath)) return;

        File cacheFile = new File(cacheFilePath);
        // Any old file is deleted first; if it still exists afterwards the delete failed and the
        // method returns without writing.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        if (cacheFile.exists()) {
            return;
        }

        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
            outputStream.write(bytes);
            outputStream.flush();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        finally {
            // Also catches the NullPointerException raised when the FileOutputStream could not be
            // opened and outputStream is still null.
            try { outputStream.close(); } catch(Exception ignore) { }
        }
    }

    public byte[] getData(String cacheDirectoryPath, String cacheIdentifier) {
        String cacheFilePath = getCacheFilePath(cacheDirectoryPath, cacheIdentifier);
        if (StringUtil.isEmpty(cacheFilePath)) {
            return new byte[0];
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream inputStream = null;

        // Stays empty unless the whole file was read, because toByteArray runs only after the loop
        // ends; any failure therefore returns an empty array rather than partial data.
        byte[] bytes = new byte[0];
        try {
            inputStream = new BufferedInputStream(new FileInputStream(cacheFilePath));

            int readLength = 0;
            byte[] b = new byte[1024 * 4];

            // Copies in 4096-byte chunks until read reports end of stream.
            while ((readLength = inputStream.read(b)) > 0) {
                byteArrayOutputStream.write(b, 0, readLength);
            }

            bytes = byteArrayOutputStream.toByteArray();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try { byteArrayOutputStream.close(); } catch (Exception ignore) { }
            try { inputStream.close(); } catch (Exception ignore) { }
        }

        return bytes;
    }

    public Bitmap getImage(String cacheDirectoryPath, String cacheIdentifier) {
        byte[] bytes = getData(cacheDirectoryPath, cacheIdentifier);
        // BitmapFactory returns null for an empty or undecodable array, so a missing file gives
        // null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public boolean removeAllCache(String cacheDirectoryPath) {
        try {
            // Deletes the directory itself along with its contents; false is returned only when
            // commons-io reports an IOException.
            FileUtils.deleteDirectory(new File(cacheDirectoryPath));
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            return false;
        }

        return true;
    }
}
