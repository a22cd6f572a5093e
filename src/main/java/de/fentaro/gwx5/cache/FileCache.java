/*
 * Maps each cache type to a folder under the app's files root or cache root, creates folders and
 * empty files on demand, and offers size reporting and recursive deletion. Every public entry
 * point goes through getDirectory, which picks the root, appends the type's folder and creates it
 * if absent, so even size queries and existence checks create folders. The cache root is chosen
 * anew on each call from the current external storage state, kept in two static flags, and falls
 * back to the internal cache directory unless external storage is mounted writable. Deletion
 * removes children before parents; the age-based variant prunes only files, then drops directories
 * left empty.
 */
package de.fentaro.gwx5.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.util.Compatibility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

    /**
     * Type codes for the public methods; getDirectory has no case for TYPE_GENERATED_REPORT, so it
     * and any unknown code map to the tmp folder of the cache root.
     */
    public static final int TYPE_TEMP = 0;
    public static final int TYPE_DOCUMENT = 1;
    public static final int TYPE_REPORT = 2;
    public static final int TYPE_GENERATED_REPORT = 3;
    public static final int TYPE_THUMBNAIL = 4;
    public static final int TYPE_EMAIL_ATTACHMENT = 5;

    /**
     * Fixed name in the temp folder, so each call to cacheCompressedThumbnail overwrites this one
     * file.
     */
    public static final String THUMBNAIL_FOR_UPLOAD_NAME = "CompressedContactThumbnail";

    private static final String REPORTS_FOLDER_NAME = "reports";
    private static final String DOCUMENTS_FOLDER_NAME = "documents";
    private static final String THUMBNAILS_FOLDER_NAME = "thumbnails";
    private static final String TEMP_FOLDER_NAME = "tmp";
    private static final String EMAIL_ATTACHMENT_FOLDER_NAME = "emailAttachment";

    /**
     * Rewritten by checkExternalStorage on every getCacheDir call, so they hold only the state
     * seen at the last call.
     */
    private static boolean externalStorageAvailable = false;
    private static boolean externalStorageWriteable = false;

    private FileCache(){}

    /**
     * Documents, reports and email attachments live under the files root; thumbnails and temp
     * files live under the cache root, which can switch between external and internal storage from
     * one call to the next.
     */
    static private File getDirectory(int type) {
        File dir;
        switch(type) {
            case(TYPE_EMAIL_ATTACHMENT):
                dir = new File(getFilesDir(), EMAIL_ATTACHMENT_FOLDER_NAME);
                break;
            case(TYPE_DOCUMENT):
                dir = new File(getFilesDir(), DOCUMENTS_FOLDER_NAME);
                break;
            case(TYPE_REPORT):
                dir = new File(getFilesDir(), REPORTS_FOLDER_NAME);
                break;
            case(TYPE_THUMBNAIL):
                dir = new File(getCacheDir(), THUMBNAILS_FOLDER_NAME);
                break;
            case(TYPE_TEMP):
            default:
                dir = new File(getCacheDir(), TEMP_FOLDER_NAME);
                break;
        }
        makeDirIfNotExist(dir);
        return dir;
    }

    static private File getSubDirectory(int type, String subFolderName) {
        File dir = getDirectory(type);
        dir = new File(dir, subFolderName);
        makeDirIfNotExist(dir);
        return dir;
    }

    /**
     * Returns type/subfolder/fileName after creating both folders and an empty file if needed; a
     * failed file creation is only logged, so the returned file may not exist.
     */
    static public File getFile(int type, String subfolderName, String fileName) {
        File dir = getSubDirectory(type, subfolderName);
        File file = new File(dir, fileName);
        makeFileIfNotExist(file);
        return file;
    }

    static public File getFile(int type, String fileName) {
        File dir = getDirectory(type);
        File file = new File(dir, fileName);
        makeFileIfNotExist(file);
        return file;
    }

    /**
     * Does not create the file, but getDirectory still creates the type folder.
     */
    static public boolean isFileExist(int type, String fileName) {
        File dir = getDirectory(type);
        File file = new File(dir, fileName);
        return file.exists();
    }

    /**
     * Compresses to JPEG at quality 90 in memory, then writes the bytes to the temp file; I/O
     * errors are printed and swallowed, so the caller cannot tell whether the write happened.
     */
    static public void cacheCompressedThumbnail(Bitmap resized) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File outputFile = FileCache.getFile(FileCache.TYPE_TEMP, THUMBNAIL_FOR_UPLOAD_NAME);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            byte[] bytearray = bytes.toByteArray();
            outputStream.write(bytearray);
            bytes.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the type folder itself along with its contents; the next getDirectory call for that
     * type recreates it empty.
     */
    static public void clear(int type) {
        File directory = FileCache.getDirectory(type);
        deleteRecursive(directory);
    }

    /**
     * Example: days 7 gives a cutoff 604,800,000 ms before now; older files are deleted and
     * emptied folders removed, which can include the type folder itself.
     */
    static public void clearOld(int type, int days) {
        File directory = FileCache.getDirectory(type);
        deleteRecursiveOlderThanNdays(directory, days);
    }

    /**
     * Sums the whole files root and the whole cache root, including folders not tied to any type;
     * which cache root is measured depends on the storage state at the moment of the call.
     */
    static public long getAllCacheSize() {
        File filesDir = FileCache.getFilesDir();
        long size = getSize(filesDir);
        File cacheDir = FileCache.getCacheDir();
        long tempSize = getSize(cacheDir);
        size += tempSize;
        return size;
    }

    static public long getCacheSize(int type) {
        File directory = FileCache.getDirectory(type);
        long size = getSize(directory);
        return size;
    }

    static public void logCaches() {
        // Integer division by 1024 truncates, so 1500 bytes logs as 1 kilobyte and anything under
        // 1024 bytes as 0.
        XrmLogger.logger().i("Document cache size is " + getCacheSize(TYPE_DOCUMENT) / 1024 + " kilobytes.");
        XrmLogger.logger().i("Report cache size is " + getCacheSize(TYPE_REPORT) / 1024 + " kilobytes.");
        XrmLogger.logger().i("Participant cache size is " + getCacheSize(TYPE_THUMBNAIL) / 1024 + " kilobytes.");
        XrmLogger.logger().i("Temp file cache size is " + getCacheSize(TYPE_TEMP) / 1024 + " kilobytes.");
        XrmLogger.logger().i("Email attachment cache size is " + getCacheSize(TYPE_EMAIL_ATTACHMENT) / 1024 + " kilobytes.");
        XrmLogger.logger().i("====================================");
        XrmLogger.logger().i("TOTAL: " + getAllCacheSize() / 1024 + " kilobytes.");
    }

    private static File getFilesDir() {
        Context context = XRMApplication.getAppContext();
        return Compatibility.getExternalFilesDir(context);
    }

    /**
     * A read-only mount counts as unusable, because the external directory is picked only when
     * both flags are true.
     */
    private static File getCacheDir() {
        File cacheDir;
        Context context = XRMApplication.getAppContext();
        checkExternalStorage();
        if(externalStorageAvailable && externalStorageWriteable){
            cacheDir = getExternalCacheDir(context);
        }else{
            cacheDir = getInternalCacheDir(context);
        }
        return cacheDir;
    }

    private static File getExternalCacheDir(Context context) {
        return Compatibility.getExternalCacheDir(context);
    }

    private static File getInternalCacheDir(Context context) {
        return context.getCacheDir();
    }

    private static void checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
    }

    /**
     * mkdirs also creates missing parents; the result is false only when creation was attempted
     * and failed.
     */
    private static boolean makeDirIfNotExist(File file) {
        boolean ok = true;
        if (!file.exists()) {
            ok = file.mkdirs();
        }
        return ok;
    }

    /**
     * Returns true when the path already exists, even as a directory; a failed createNewFile is
     * logged as a warning, not thrown.
     */
    private static boolean makeFileIfNotExist(File file) {
        boolean ok = true;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ok = false;
                XrmLogger.logger().w("Unable to create file: " + file);
            }
        }
        return ok;
    }

    /**
     * Children are handled first because a directory can be deleted only when empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            // If the first delete fails and the entry is writable, it is renamed to its path with
            // the current milliseconds appended, e.g. a/b becoming a/b123456, and deleted again;
            // only a failure of that second delete is logged.
            if (!fileOrDirectory.delete()) {
                // Retry by renaming to a unique name before deleting again
                String absolutePath = fileOrDirectory.getAbsolutePath();
                absolutePath += System.currentTimeMillis();
                File file = new File(absolutePath);
                if (fileOrDirectory.canWrite()) {
                    fileOrDirectory.renameTo(file);
                    if (!file.delete()) {
                        XrmLogger.logger().w("Unable to delete file: " + fileOrDirectory);
                    }
                }
            }
        }
    }

    private static void deleteRecursiveOlderThanNdays(File fileOrDirectory, int days) {
        long now = System.currentTimeMillis();
        // 24L forces long arithmetic; in int math, 30 days would be 2,592,000,000 ms and overflow.
        long purgedDate = now - days * 24L * 60 * 60 * 1000;
        deleteRecursiveOlderThan(fileOrDirectory, purgedDate);
    }

    private static void deleteRecursiveOlderThan(File fileOrDirectory, long purgeDate) {
        if (fileOrDirectory.exists()) {
            // Only plain files are compared with the cutoff; a directory's own timestamp is
            // ignored.
            if (fileOrDirectory.isFile() && fileOrDirectory.lastModified() < purgeDate) {
                if (!fileOrDirectory.delete()) {
                    XrmLogger.logger().w("Unable to delete file: " + fileOrDirectory);
                }
            } else if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursiveOlderThan(child, purgeDate);
                }
                // After its children are pruned, a directory is removed when it has no entries
                // left, whatever its age.
                if (fileOrDirectory.list() == null || fileOrDirectory.list().length == 0) {
                    if (!fileOrDirectory.delete()) {
                        XrmLogger.logger().w("Unable to delete directory: " + fileOrDirectory);
                    }
                }
            }
        }
    }

    /**
     * Missing paths count as 0; directories sum their files recursively, so folder entries add no
     * size of their own.
     */
    private static long getSize(File fileOrDirectory) {
        long size = 0;
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                size = fileOrDirectory.length();
            } else if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    size += getSize(child);
                }
            }
        }
        return size;
    }
}
