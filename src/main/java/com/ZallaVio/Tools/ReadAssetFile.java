/*
 * Reads files bundled with the app, either from the APK assets folder or from an expansion zip,
 * and returns their bytes. IsExist lists the asset root once and caches the names, so later calls
 * only search the cached list. Load and LoadFromObb likewise create their AssetManager or
 * ZipResourceFile on first use and reuse it. Both loaders size their buffer from available(), keep
 * only what was actually read, and return an empty array instead of null when the file is missing,
 * empty or fails to read.
 */
package com.ZallaVio.Tools;

import android.content.res.AssetManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ReadAssetFile {
    final String TAG = "ReadAssetFile";
    String[] filelist = null;
    ZipResourceFile zip = null;
    List<String> fileArrayList = null;
    AssetManager assetManager = null;
    /**
     * Checks whether a file exists at the root of the APK assets.
     */
    boolean IsExist(String fileName)
    {
        boolean bRet = false;
        try {
            if (filelist == null) {
                // list("") returns only root entries, so names inside subfolders are never found;
                // if it throws, filelist stays null and the next call tries again.
                filelist = UnityPlayer.currentActivity.getAssets().list("");
                fileArrayList = Arrays.asList(filelist);
            }
            bRet = fileArrayList.contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }
    byte[] LoadFromObb(String mainFileVer, String filename)
    {
        byte[] ret = null;
        try
        {
            if (zip == null)
            {
                // The zip is opened from the first path given and then reused, so later calls with
                // another path still read from that first file.
                zip = new ZipResourceFile(mainFileVer);
            }
            // Entries are looked up under the assets/ prefix, so filename is relative to that
            // folder inside the zip.
            InputStream is = zip.getInputStream("assets/" + filename);
            if (is != null)
            {
                // available() sets the buffer size: a zero result leaves ret null, which becomes
                // an empty array below, and reading stops once that many bytes are in.
                int availableLen = is.available();
                if (availableLen != 0)
                {
                    ret = new byte[availableLen];
                    // read may return fewer bytes than asked, so it is called until the array is full.
                    int len = 0, n;
                    while (len < ret.length && (n = is.read(ret, len, ret.length - len)) > 0)
                        len += n;
                    // Trims the array when the stream ends early; for example, 100 bytes reported
                    // but 80 read gives an 80-byte result.
                    ret = Arrays.copyOf(ret, len);
                }
                is.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException -> " + e.getMessage());
        }
        // Whenever the method returns normally the caller gets a non-null array, so an empty one
        // covers a missing entry, zero length and an I/O error alike.
        if (ret == null)
            ret = new byte[0];

        return ret;
    }

    byte[] Load(String fileName)
    {
        byte [] ret = null;
        try {
            if (assetManager == null) {
                assetManager = UnityPlayer.currentActivity.getAssets();
            }
            // open throws an IOException for a missing asset, which the catch below turns into an
            // empty result.
            InputStream is = assetManager.open(fileName);
            if (is != null) {
                int availableLen = is.available();
                if (availableLen != 0) {
                    ret = new byte[availableLen];
                    int len = 0, n;
                    while (len < ret.length && (n = is.read(ret, len, ret.length - len)) > 0)
                        len += n;
                    ret = Arrays.copyOf(ret, len);
                }
                is.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ret == null)
            ret = new byte[0];
        return ret ;
    }
}
