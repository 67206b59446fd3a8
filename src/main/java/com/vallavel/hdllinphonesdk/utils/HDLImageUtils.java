package com.vallavel.hdllinphonesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HDLImageUtils {

    /**
     * Saves the bitmap as a JPEG in the device's pictures folder and makes it known to the
     * gallery. Returns false for a null bitmap or a failed write.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "lp_" + System.currentTimeMillis() + ".jpg");
        try {
            // The result is ignored; a folder that cannot be made shows up as an IOException from
            // FileOutputStream.
            dir.mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // 100 is the highest JPEG quality. On a false result the finally block still
                // closes the stream.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    return false;
                }
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            HDLLog.E("saveImageToGallery: " + e);
            return false;
        }
        // Reached only after a complete write, so the gallery is never told of a failed file.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }
}
