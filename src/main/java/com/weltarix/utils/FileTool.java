/*
 * Mirrors the app's asset tree onto disk: copyAssetFiles starts a recursive walk in copyAssetDir,
 * which hands each file to copyAssetFile. I/O failures during the walk are logged rather than
 * passed to the caller.
 */
package com.weltarix.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTool {

    private static final String TAG = "FileTool";

    /**
     * Copies every file of the app's assets, those in asset folders too, to path + "/assets/"
     * under its asset name.
     */
    public static void copyAssetFiles(Context context, String path) {
        copyAssetDir(context.getAssets(), "", new File(path, "assets"));
    }

    private static void copyAssetDir(AssetManager assets, String dir, File target) {
        try {
            for (String name : assets.list(dir)) {
                // Root entries come back as bare names, so only deeper ones are joined with a
                // slash. The joined name is also the file's place under target.
                String asset = dir.isEmpty() ? name : dir + "/" + name;
                String[] children = assets.list(asset);
                if (children != null && children.length > 0) {
                    // target is passed on unchanged because asset already carries the folder path.
                    copyAssetDir(assets, asset, target);
                } else {
                    copyAssetFile(assets, asset, new File(target, asset));
                }
            }
        } catch (IOException e) {
            // A failure ends only this folder's walk; the parent's loop goes on with its next
            // entry.
            Log.e(TAG, "copy assets of '" + dir + "' failed", e);
        }
    }

    private static void copyAssetFile(AssetManager assets, String asset, File file) throws IOException {
        // FileOutputStream does not create missing folders.
        file.getParentFile().mkdirs();
        try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns path when that file exists, else "".
     */
    public static String TestFileExist(String path) {
        return new File(path).exists() ? path : "";
    }
}
