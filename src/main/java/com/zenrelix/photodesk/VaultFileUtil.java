/*
 * Moves media files into app folders and back out to the shared Pictures and Movies directories,
 * and keeps working copies in the app cache. importMedia picks the path by media type. Images are
 * read whole, have two byte ranges exchanged by swapBytes, and are written under a free name from
 * checkFileName. Videos are renamed or copied with an ".idx" suffix added. unhideMedia moves items
 * into a "Public" subfolder of the shared directories and registers them with MediaStore. The
 * cache methods get their context through MainActivity.instance, so it must be set before they are
 * called.
 */
package com.zenrelix.photodesk;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import app.util2.DebugFlags;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.VaultApp;

import storage.AppCacheDirs;
import storage.ImportResult;

import io.PathInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VaultFileUtil {

    /**
     * swapBytes reads these fields on each call. The file must have at least swapOffset+swapLength
     * bytes, which is 12 with these values. If swapLength were greater than swapOffset, the two
     * ranges would overlap and the bytes would not simply trade places.
     */
    public static int swapOffset = 10;
    public static int swapLength = 2;

    /**
     * Returns null if the copy fails. For images (type 0), the file is read through
     * PathInputStream and written under its full name. For other types, the last extension is
     * dropped and the bytes are copied raw, so "clip.mp4.idx" becomes "clip.mp4". That branch
     * needs a dot in the name.
     */
    static File createCacheFile(MediaItem mediaItem)
    {
        File cacheDir = AppCacheDirs.getCacheDir(MainActivity.instance.getApplicationContext());
        if(mediaItem.getMediaType() == 0 ) {
            File cacheFile = new File(cacheDir.getAbsolutePath()+"/"+mediaItem.getName());

            try (FileOutputStream fos = new FileOutputStream(cacheFile);
                 InputStream inputStream = new PathInputStream(mediaItem.getPath())) {
                int read;
                byte[] buffer = new byte[16184];
                // The loop stops at the first read that returns 0 or less, which is end of stream.
                while ((read = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }

                fos.flush();
            } catch (Exception e) {
                Log.e("VaultFileUtil", "CreateCacheFile err", e);
                CrashLogger.recordException(e);
                return null;
            }

            return cacheFile;
        } else {
            String fullName = mediaItem.getName();
            String nameNoExtension = fullName.substring(0,fullName.lastIndexOf("."));
            File cacheFile = new File(cacheDir.getAbsolutePath()+"/"+nameNoExtension);

            try {
                copyFile(new File(mediaItem.getPath()), cacheFile);
            } catch (IOException e) {
                CrashLogger.recordException(e);
                return null;
            }
            return cacheFile;
        }
    }

    /**
     * Returns the path unchanged if nothing exists there. Otherwise it inserts a three-digit
     * counter before the extension, for example "/d/pic.jpg" becomes "/d/pic001.jpg". The counter
     * is added to the name from the previous pass, so the next try is "/d/pic001002.jpg". With
     * doubleExtension, the counter goes before both suffixes, so "clip.mp4.idx" becomes
     * "clip001.mp4.idx".
     */
    static String checkFileName(String path, boolean doubleExtension) {
        String newName = path;
        try {
            File file = new File(newName);
            int i = 1;

            while (file.exists()) {
                if (doubleExtension) {
                    int lastDotIndex = newName.lastIndexOf(".");
                    String fileExtension = newName.substring(lastDotIndex, newName.length());
                    newName = newName.substring(0, lastDotIndex);
                    lastDotIndex = newName.lastIndexOf(".");
                    String innerExtension = newName.substring(lastDotIndex, newName.length());
                    newName = newName.substring(0, lastDotIndex);
                    newName += String.format("%03d", i) + innerExtension + fileExtension;
                }
                else
                {
                    int lastDotIndex = newName.lastIndexOf(".");
                    String fileExtension = newName.substring(lastDotIndex, newName.length());
                    newName = newName.substring(0, lastDotIndex);
                    newName += String.format("%03d", i) + fileExtension;

                }

                file = new File(newName);
                i++;
            }

        } catch (Exception e) {
            Log.e("VaultFileUtil", "checkFileName err", e);
            CrashLogger.recordException(e);
        }
        return newName;
    }

    /**
     * Lets import and unhide set the noSpace flag on a full disk, so that case is not recorded as
     * a crash.
     */
    private static boolean isOutOfSpace(IOException e) {
        if (e != null && e.getCause() instanceof ErrnoException) {
            ErrnoException errno = (ErrnoException) e.getCause();
            return errno.errno == OsConstants.ENOSPC;
        }
        return false;
    }

    private static void cleanCache()
    {
        File cacheDir = AppCacheDirs.getCacheDir(MainActivity.instance.getApplicationContext());
        File[] files = cacheDir.listFiles();
        if ((files != null) && (files.length != 0)) {
            // Only direct entries are removed. File.delete does not remove a directory that still
            // has files in it.
            for(File f : files) {
                f.delete();
            }
        }

        if(DebugFlags.traceEnabled) {
            Log.d("VaultFileUtil", "Cache cleaned");
        }
    }

    public static void trimCache() {
        long cacheSize = getCacheSize();
        // The limit is 5 MiB, which is 5,242,880 bytes. getCacheSize counts only regular files
        // directly in the cache directory.
        if (cacheSize > (5 * 1024 * 1024)) {
            cleanCache();
        }
    }

    /**
     * Overwrites dst. The nested finally blocks close both streams even when a write fails, and
     * close the input even when opening dst fails.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The "Public" folder is created on demand. The result of mkdirs is not checked, so a later
     * write reports any failure.
     */
    static File getPublicPicturesDir()
    {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File unhiderDir = new File(picturesDir, "Public");
        if (!unhiderDir.exists()) {
            unhiderDir.mkdirs();
        }
        return unhiderDir;
    }

    static File getPublicMoviesDir()
    {
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File unhiderDir = new File(moviesDir, "Public");
        if (!unhiderDir.exists()) {
            unhiderDir.mkdirs();
        }
        return unhiderDir;
    }


    private static long getCacheSize()
    {
        long size=0;

        File cacheDir = AppCacheDirs.getCacheDir(MainActivity.instance.getApplicationContext());
        File[] files = cacheDir.listFiles();
        if ((files != null) && (files.length != 0)) {

            for(File f : files) {
                if(f.isFile()) {
                    size += f.length();
                }
            }
        }
        if(DebugFlags.traceEnabled) {
            Log.d("VaultFileUtil", "Cache size: "+size);
        }

        return size;
    }


    /**
     * Reads the whole file into memory, with its length cast to int. An OutOfMemoryError there is
     * caught and leaves an unsuccessful result.
     */
    private static ImportResult importImage(com.zenrelix.photodeskimport.data.MediaItem mediaItem, FolderItem folderItem) throws FileNotFoundException {

        ImportResult result = new ImportResult( false, null, false);

        try {
            File file = new File(mediaItem.getPath());
            byte[] bytes = new byte[(int) file.length()];

            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);

                // If the file is shorter than swapOffset+swapLength, swapBytes throws an index
                // exception. That is not an IOException, so it goes to the outer catch and yields
                // an unsuccessful result.
                bytes = swapBytes(bytes);
            } catch(IOException e) {
                Log.e("VaultFileUtil", "importImage err1", e);
                CrashLogger.recordException(e);
                return result;
            } finally {
                in.close();
            }

            // No separator is added here, unlike importVideo, so folderItem's path must already
            // end with one.
            String newFilePath = folderItem.getPath()+mediaItem.getName();
            newFilePath = checkFileName(newFilePath, false);
            File newFile = new File(newFilePath);
            FileOutputStream out = new FileOutputStream(newFile);

            ByteArrayOutputStream bas = new ByteArrayOutputStream(bytes.length);

            bas.write(bytes, 0, bytes.length);
            try {
                 bas.writeTo(out);
                 out.close();
                 bas.flush();
                 bas.close();
                // On API 30 and above, the source is not deleted here. It is added to
                // VaultOperationTask.pendingItems, and older versions delete it directly.
                if (Build.VERSION.SDK_INT >= 30) {
                    VaultOperationTask.pendingItems.add(mediaItem);
                } else {
                    file.delete();
                }

                // This scans the source path, not the new file, so the media index picks up the
                // removed or pending original.
                scanMedia(file.getAbsolutePath());

                result.setSuccess(true);
                result.setPath(newFilePath);

            } catch (IOException e) {
                Log.e("VaultFileUtil", "importImage err2", e);
                if (isOutOfSpace(e)) {
                    result.setNoSpace(true);
                } else {
                    CrashLogger.recordException(e);
                }

            }

        } catch (OutOfMemoryError e) {
            CrashLogger.recordException(e);
        } catch (FileNotFoundException e) {
            Log.e("VaultFileUtil", "importImage err3", e);
        } catch (Exception e) {
            Log.e("VaultFileUtil", "importImage err4", e);
            CrashLogger.recordException(e);
        }

        return result;
    }

    /**
     * Type 0 means image, and every other type is handled as video.
     */
    static ImportResult importMedia(com.zenrelix.photodeskimport.data.MediaItem mediaItem, FolderItem folderItem) throws FileNotFoundException {

        if(mediaItem.getMediaType() == 0 ) {
            return importImage(mediaItem, folderItem);
        } else {
            return importVideo(mediaItem, folderItem);
        }
    }

    private static ImportResult importVideo(com.zenrelix.photodeskimport.data.MediaItem mediaItem, FolderItem folderItem) throws FileNotFoundException {

        ImportResult result = new ImportResult( false, null, false);
        try {
            File file = new File(mediaItem.getPath());

            // Videos are not byte-swapped. They keep their content and get an ".idx" suffix, and
            // checkFileName runs in double-extension mode so the counter goes before both
            // suffixes.
            String newFilePath = folderItem.getPath()+"/"+ mediaItem.getName()+".idx";
            newFilePath = checkFileName(newFilePath, true);
            File newFile = new File(newFilePath);

            if (Build.VERSION.SDK_INT >= 30) {
                copyFile(file, newFile);
                VaultOperationTask.pendingItems.add(mediaItem);
            } else if (!file.renameTo(newFile)) {
                return result;
            }

            scanMedia(file.getAbsolutePath());
            result.setSuccess(true);
            result.setPath(newFilePath);
        } catch (OutOfMemoryError e) {
            CrashLogger.recordException(e);
        }  catch (IOException e) {
            Log.e("VaultFileUtil", "importVideo err1", e);
            if (isOutOfSpace(e)) {
                result.setNoSpace(true);
            } else {
                CrashLogger.recordException(e);
            }
        } catch (Exception e) {
            Log.e("VaultFileUtil", "importVideo err2", e);
            CrashLogger.recordException(e);
        }

        return result;
    }

    /**
     * Exchanges source[i] with source[swapOffset+i] in place for each i below swapLength, and
     * returns the same array. For example, bytes A,B at 0 and 1 and K,L at 10 and 11 become K,L
     * and A,B. Running it twice restores the input.
     */
    private static byte[] swapBytes(byte[] source)
    {
        byte[] temp = new byte[swapLength];
        for(int i=0;i<swapLength;i++)
        {
            temp[i] = source[i];
            source[i] = source[swapOffset+i];
            source[swapOffset+i] = temp[i];
        }
        return source;
    }

    /**
     * Adds a MediaStore row with the file path and rotation. Nothing is inserted when no Activity
     * is given.
     */
    private static void notifyGallery(String fullPath, Activity a, int orientation)
    {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, fullPath);
        image.put(MediaStore.Images.Media.ORIENTATION, orientation);
        if(a != null) {
            try {
                a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            } catch(Exception e)
            {
                Log.e("VaultFileUtil", "notifygallery err", e);
                CrashLogger.recordException(e);
            }
        }
    }

    /**
     * Unlike notifyGallery, this has no null check. Any failure, including a null activity, ends
     * in the catch below.
     */
    private static void notifyGalleryVideo(String fullPath, Activity a)
    {
        try {
            ContentValues video = new ContentValues();
            video.put(MediaStore.Video.Media.DATA, fullPath);
            a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        } catch (Exception e) {
            Log.e("VaultFileUtil", "notifygalleryVideo err", e);
            CrashLogger.recordException(e);
        }
    }

    /**
     * The scan runs asynchronously and the callback only logs, so callers go on before it
     * finishes.
     */
    private static void scanMedia(String newFilePath) {
        if(DebugFlags.traceEnabled) {
            Log.d("VaultFileUtil", "About to scan " + newFilePath);
        }
        MediaScannerConnection.scanFile(VaultApp.getInstance(), new String[]{ newFilePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted( String s, Uri uri ) {
                if(DebugFlags.traceEnabled) {
                    Log.d("VaultFileUtil", "Scanned " + s);
                }
            }

        });

    }


    /**
     * Orientation defaults to 0 when EXIF cannot be read, and the copy still counts as a success.
     * The vault file is deleted only after the copy and the gallery insert. Its delete result is
     * ignored.
     */
    private static ImportResult unhideImage(MediaItem item, Activity a)
    {
        int orientation = 0;
        ImportResult result = new ImportResult(false, null, false);

        File unhiderDir = getPublicPicturesDir();

        try {
            // copy
            String filename = checkFileName(unhiderDir.getAbsolutePath() + '/' + item.getName(), false);
            // The content is read through PathInputStream rather than FileInputStream.
            try (FileOutputStream fos = new FileOutputStream(filename);
                 InputStream inputStream = new PathInputStream(item.getPath())) {
                int read;
                byte[] buffer = new byte[16184];
                while ((read = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            }

            // check EXIF
            try {
                // read orientation
                ExifInterface exif = new ExifInterface(filename);
                String orientAttr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // The EXIF tag string is turned into degrees for the MediaStore ORIENTATION
                // column.
                orientation = ExifOrientation.toDegrees(orientAttr);
            } catch (IOException e) {
                Log.e("VaultFileUtil", "unhideImage err1", e);
                CrashLogger.recordException(e);
            }


            notifyGallery(filename, a, orientation);

            // delete
            File file = new File(item.getPath());
            file.delete();
            result.setSuccess(true);
        } catch (FileNotFoundException e) {
            Log.e("VaultFileUtil", "unhideImage err2", e);
        } catch (IOException e) {
            Log.e("VaultFileUtil", "unhideImage err3", e);
            if (isOutOfSpace(e)) {
                result.setNoSpace(true);
            } else {
                CrashLogger.recordException(e);
            }
        }

        return result;
    }

    /**
     * Type 0 means image. Anything else goes to the video path, which mirrors importMedia.
     */
    static ImportResult unhideMedia(MediaItem item, Activity a)
    {
        if(item.getMediaType() == 0 ) {
            return unhideImage(item, a);
        } else {
            return unhideVideo(item, a);
        }
    }

    private static ImportResult unhideVideo(MediaItem item, Activity a)
    {
        ImportResult result = new ImportResult(false, null, false);
        try {
            File unhiderDir = getPublicMoviesDir();
            File file = new File(item.getPath());
            String newFilePath = unhiderDir+"/"+item.getName();
            // Drops the last four characters, so "clip.mp4.idx" becomes "clip.mp4". This assumes
            // the four-character suffix added by importVideo.
            newFilePath = newFilePath.substring(0, newFilePath.length()-4);
            newFilePath = checkFileName(newFilePath, false);

            File newFile = new File(newFilePath);
            // This is a rename, not a copy, so the vault file disappears only when the move
            // succeeds.
            if (!file.renameTo(newFile)) {
                return result;
            }

            notifyGalleryVideo(newFile.getAbsolutePath(), a);
            result.setSuccess(true);
        } catch (Exception e) {
            Log.e("VaultFileUtil", "unhideVideo err", e);
            CrashLogger.recordException(e);
        }
        return result;
    }


}
