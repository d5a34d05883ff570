/*
 * Builds and creates the directory paths the app stores files in, for the root, per-user,
 * download, media, document, temp, cache and log folders. ROOT_PATH is shared static state:
 * initDirectoryPath points it at the external root when DeviceUtil reports an SD card and at the
 * internal files dir otherwise, and getRootPath re-runs that setup whenever the root is missing.
 * The getters built on getRootPath follow that choice, but cache and log always sit under the
 * internal dir and temp always sits under the external root. initUserDirectory adds a per-account
 * folder under ROOT_PATH, and cutInternalDataToExternal moves internal folders to the external
 * root.
 */
package com.sellelor.uc.base.common;

import android.content.Context;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;

import java.io.File;

public class Configuration
{
    private static final String TAG = Configuration.class.getSimpleName();

    /**
     * Holds only a starting value; the first getRootPath call that finds it missing replaces it,
     * and every root-based getter reads whatever it holds at that moment.
     */
    private static String ROOT_PATH = "/mnt/sdcard/G-Net/uc/";
    /**
     * Empty until initUserDirectory runs with a non-empty account; nothing in this class reads it
     * back.
     */
    private static String USER_PATH = "";

    public static String getRootPath()
    {
        // The check runs on every call, so if the root directory disappears the next call picks a
        // root again and may return a different path. If setup fails, the current ROOT_PATH is
        // still returned.
        if (!FileUtil.fileExists(ROOT_PATH))
        {
            initDirectoryPath();
        }
        return ROOT_PATH;
    }

    /**
     * The cache holds the serialized login user, so it always lives under the internal files dir.
     */
    public static String getCacheDirectoryPath()
    {
        String current = getInternalROOTPath() + "cache/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getLogDirectoryPath()
    {
        String current = getInternalROOTPath() + "log/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getBreakpadDirectoryPath()
    {
        // Nests under the log path, so breakpad files stay in internal storage even when ROOT_PATH
        // is external.
        String current = getLogDirectoryPath() + "breakpad/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getCloudConfDirectoryPath()
    {
        String current = getLogDirectoryPath() + "cloudlogs/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getDownloadDirectoryPath()
    {
        // Like the image, video, voice and avatar getters, this goes through getRootPath, so its
        // first call can trigger the whole directory setup.
        String current = getRootPath() + "download/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getTempDirectoryPath()
    {
        // Uses the external root even when initDirectoryPath chose internal storage.
        String current = getExternalROOTPath() + "temp/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getUserImageDirectoryPath()
    {
        String current = getRootPath() + "image/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getUserVideoDirectoryPath()
    {
        String current = getRootPath() + "video/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getUserVoiceDirectoryPath()
    {
        String current = getRootPath() + "voice/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getPortraitDirectoryPath()
    {
        String current = getRootPath() + "avatar/";
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getDocumentDirectoryPath()
    {
        String current;
        // With the storage permission the external root is used; without it getRootPath decides,
        // which can still be external when an SD card is present.
        if (UCPermission.checkStorage())
        {
            current = getExternalROOTPath() + "docs/";
        }
        else
        {
            current = getRootPath() + "docs/";
        }
        FileUtil.mkdirs(current);
        return current;
    }

    public static String getExternalROOTPath()
    {
        // The suffix is joined directly to whatever DeviceUtil.getExternalStorage returns, with no
        // separator added here.
        return DeviceUtil.getExternalStorage() + "G-Net/uc/";
    }

    public static String getInternalROOTPath()
    {
        return DeviceUtil.getInternalFilesDir();
    }

    /**
     * ROOT_PATH is assigned first because every subdirectory getter below builds on it. The method
     * returns early when mkdirs failed, with a toast when the path has no free space; going on would
     * reach getRootPath, which calls this method again while the root is missing.
     */
    public static void initDirectoryPath()
    {
        if (DeviceUtil.hasSDCard())
        {
            LogUtil.d(TAG, "initDirectory->has sdcard, will use external path");
            ROOT_PATH = getExternalROOTPath();
        }
        else
        {
            LogUtil.d(TAG, "initDirectory->not has sdcard, will use internal path");
            ROOT_PATH = getInternalROOTPath();
        }

        File root = new File(ROOT_PATH);

        // Stays true when the root already exists, so an existing root skips the failure branch.
        boolean isSuccess = true;
        if (!root.exists())
        {
            isSuccess = root.mkdirs();
        }

        if (!isSuccess)
        {
            LogUtil.w(TAG, "initDirectory->create root path failure, rootpath = " + ROOT_PATH);

            // Only a lack of free space produces a user-visible toast; any other mkdirs failure is
            // just logged.
            if (!DeviceUtil.isPathHasSpace(ROOT_PATH))
            {
                TimerUtil.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Context context = MyApplication.getInstance();
                        PromptUtil.showToastMessage(context.getString(R.string.common_disk_notenough_msg), context, true);
                    }
                });
            }
            return;
        }
        // Runs only once the root exists, so the .nomedia file has a parent to live in.
        hideDir(root);

        // Each getter has already requested the directory through FileUtil.mkdirs; mkdir here
        // makes only the last level, which works because the getter built the parents.
        File tempFile = new File(getTempDirectoryPath());
        if (!tempFile.exists())
        {
            tempFile.mkdir();
        }

        File cacheFile = new File(getCacheDirectoryPath());
        if (!cacheFile.exists())
        {
            cacheFile.mkdir();
        }

        // log directories are opened up to the owning user only
        File logFile = new File(getLogDirectoryPath());
        if (!logFile.exists())
        {
            logFile.mkdirs();
        }
        // The second argument true limits each permission to the owner rather than granting it to
        // everyone.
        logFile.setReadable(true, true);
        logFile.setWritable(true, true);
        logFile.setExecutable(true, true);

        File breakPadFile = new File(getBreakpadDirectoryPath());
        if (!breakPadFile.exists())
        {
            breakPadFile.mkdir();
        }
        breakPadFile.setReadable(true, true);
        breakPadFile.setWritable(true, true);
        breakPadFile.setExecutable(true, true);

        File cloudConfFile = new File(getCloudConfDirectoryPath());
        if (!cloudConfFile.exists())
        {
            cloudConfFile.mkdir();
        }

        File downloadFile = new File(getDownloadDirectoryPath());
        if (!downloadFile.exists())
        {
            downloadFile.mkdir();
        }

        File imageFile = new File(getUserImageDirectoryPath());
        if (!imageFile.exists())
        {
            imageFile.mkdir();
        }

        File videoFile = new File(getUserVideoDirectoryPath());
        if (!videoFile.exists())
        {
            videoFile.mkdir();
        }

        File voiceFile = new File(getUserVoiceDirectoryPath());
        if (!voiceFile.exists())
        {
            voiceFile.mkdir();
        }

        File avatarFile = new File(getPortraitDirectoryPath());
        if (!avatarFile.exists())
        {
            avatarFile.mkdir();
        }

        // The docs location depends on the storage permission at the moment of this call, so a
        // later grant can move it to the external root.
        File docsFile = new File(getDocumentDirectoryPath());
        if (!docsFile.exists())
        {
            docsFile.mkdir();
        }
    }

    // a .nomedia file keeps the media scanner out of the directory
    private static void hideDir(File file)
    {
        try
        {
            File noMedia = new File(file.getAbsolutePath() + "/.nomedia");
            if (!noMedia.exists())
            {
                // createNewFile returns false without throwing when the file appears in between;
                // only an exception reaches the catch and is logged.
                noMedia.createNewFile();
                LogUtil.i(TAG, " hideDir -> nomedia file create success: %s", noMedia.getAbsolutePath());
            }
        }
        catch (Exception ex)
        {
            LogUtil.w(TAG, " hideDir -> nomedia file create failed", ex);
        }
    }

    public static void initUserDirectory(String userAccount)
    {
        // An empty or null account leaves USER_PATH and the disk unchanged.
        if (TextUtils.isEmpty(userAccount))
        {
            return;
        }
        // The folder is named after the MD5 of the account rather than the account text, so the
        // account never appears in the path.
        String md5Sub = UniqueKeyUtil.generateMD5(userAccount);
        // Built from ROOT_PATH as it is now, so initDirectoryPath should have run first, or the
        // starting value is used.
        USER_PATH = ROOT_PATH + md5Sub + File.separatorChar;

        File userFile = new File(USER_PATH);
        if (!userFile.exists())
        {
            // mkdir creates only the final level, so the user folder is made only when ROOT_PATH
            // already exists.
            userFile.mkdir();
        }
    }

    /**
     * Moves each top-level entry of the internal root to the external root, copying first and
     * deleting after. Any entry whose absolute path contains "/log" is skipped, and so is the cache
     * folder, which holds the serialized login user and stays internal.
     */
    public static void cutInternalDataToExternal()
    {
        File[] subDirs = null;
        String srcRoot = getInternalROOTPath();
        String desRoot = getExternalROOTPath();
        subDirs = FileUtil.listFiles(srcRoot);
        // A null listing ends the move with a warning and touches nothing.
        if (subDirs == null)
        {
            LogUtil.w(TAG, "cutInternalDataToExternal->no subdir exist in internal");
            return;
        }
        for (int i = 0; i < subDirs.length; i++)
        {
            // The contains test matches any path with "/log" in it, so a folder named "logo" or
            // "logs" is skipped too.
            if (subDirs[i].getAbsolutePath().contains("/log") || subDirs[i].getName().equals("cache"))
            {
                continue;
            }
            String splitTag = String.valueOf(File.separatorChar);
            String curDirName = subDirs[i].getAbsolutePath();
            // Keeps only the last path segment, e.g. ".../files/image" becomes desRoot + "image".
            String desDir = desRoot + curDirName.substring(curDirName.lastIndexOf(splitTag) + 1);
            // The copy comes first so the source is still there if the copy fails; deleteDir then
            // removes it unconditionally.
            FileUtil.copyDir(subDirs[i].getAbsolutePath(), desDir, false);
            FileUtil.deleteDir(subDirs[i].getAbsolutePath());
        }
    }

}
