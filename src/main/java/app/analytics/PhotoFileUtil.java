/*
 * Turns a content uri into a rotated, downscaled JPEG in the app cache directory. The source bytes
 * are first copied to a temporary cache file so ExifInterface can read the orientation from a
 * path, while the pixels are decoded separately through a file descriptor on the uri. The
 * temporary copy is deleted on every exit path.
 */
package app.analytics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.telvono.utilities.GlobalAppClass;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import streams.StreamUtil;

public abstract class PhotoFileUtil {
	
	/**
	 * Copies the image behind the uri to the cache dir, rotates it by its EXIF orientation,
	 * scales it to a width of 600 px and saves it there as a JPEG.
	 * Returns the new file, or null if any step fails.
	 */
	public static File copyToCacheAndRotate(Uri uri) {
		boolean success = true;
        String genfn = UUID.randomUUID().toString();
        String shortfn = genfn.substring(0,5);
		File cacheDir = GlobalAppClass.getAppContext().getCacheDir();
		File tempCopy = null;
		File rotateImg = null;

		String fn = null;
		try {
			// The last segment of the uri path becomes the file name; a null path throws here, and
			// the method returns null.
			String[] split = uri.getPath().split("/");
			fn = split[split.length - 1];
			tempCopy = new File(cacheDir, fn);
			InputStream input = GlobalAppClass.getAppContext().getContentResolver().openInputStream(uri);
			byte[] data = StreamUtil.readBytes(input);
			try (FileOutputStream fs = new FileOutputStream(tempCopy)) {
				fs.write(data);
			}
		}
		catch(Exception e) {
			if (tempCopy != null) tempCopy.delete();
			return null;
		}
				
		try {
			Bitmap img = decodeBitmap(uri);
			int degrees = 0;
			ExifInterface ei = new ExifInterface(tempCopy.getPath());
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Only the three plain rotations are mapped; mirrored or transposed orientations fall
			// through with 0 degrees.
			switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
			}

			Matrix m = new Matrix();
			m.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);				
            int TARGET_WIDTH = 600;
            rotated = scaleToWidth(rotated, TARGET_WIDTH);

			// The output reuses the source name with an r prefix, so a later call whose uri ends
			// in the same segment overwrites it; the JPEG is written at quality 50.
			rotateImg = new File(cacheDir, "r" + fn);
			FileOutputStream fs = new FileOutputStream(rotateImg);
			rotated.compress(Bitmap.CompressFormat.JPEG, 50, fs);
			fs.flush();
			fs.close();
            success = true;
		}
		catch(Exception e) {
			success = false;
			e.toString();
		}
		finally {
			if(tempCopy.exists()) {
				tempCopy.delete();
			}
		}

		if(success) {
			return rotateImg;
		}
		else {			
			return null;
		}
	}


    /**
     * If the source cannot be decoded, the null bitmap makes getWidth throw in the caller, and its
     * catch turns that into a null result.
     */
    private static Bitmap decodeBitmap(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                GlobalAppClass.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap img = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return img;
    }


    private static Bitmap scaleToWidth(Bitmap img, int newWidth) {
        // Height follows the aspect ratio: a 4000 by 3000 image gives 1.333, so 600 wide becomes
        // 450 high; narrower images are scaled up to 600.
        float bmpAR = img.getWidth() / ((float)img.getHeight());
        int w = newWidth;
        int h = Math.round(w / bmpAR);
        return Bitmap.createScaledBitmap(img, w, h, false);
    }
}
