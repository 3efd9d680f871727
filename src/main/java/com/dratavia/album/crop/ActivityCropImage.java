/*
 * Activity that takes a photo path from its intent, builds an upright, centre-cropped square at
 * most CROP_SIZE pixels across, and previews it. doInitData produces mCropped through
 * cropCenterSquare. It closes the screen with a toast when the path is missing or the photo cannot
 * be decoded. The confirm button writes mCropped into the cache directory and hands the new path
 * to EventBus subscribers before finishing.
 */
package com.dratavia.album.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.DrataViaConstants;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the square centre of the photo in "photo_path". Confirming saves it as a JPEG and posts
 * EVENTBUS_FINISH_PHOTO_SELECT with the new file's "photo_path".
 */
public class ActivityCropImage extends BaseActivity {

    /**
     * Target side in pixels of the saved square; both the decode sampling and the final scale aim
     * at it.
     */
    private static final int CROP_SIZE = 640;

    /**
     * Set once in doInitData. saveAndPost relies on it being non-null, which holds because the
     * screen finishes whenever decoding fails.
     */
    private Bitmap mCropped;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_crop_image;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("裁剪照片");
        Button right_btn = queryViewById(R.id.right_btn, true);
        right_btn.setBackgroundColor(Color.TRANSPARENT);
        right_btn.setText("确定");
    }

    @Override
    public void doInitData() {
        Bundle bundle = getIntent().getExtras();
        String photo_path = bundle == null ? null : bundle.getString("photo_path");
        if (photo_path != null) {
            mCropped = cropCenterSquare(photo_path);
        }
        if (mCropped == null) {
            showToast("无法打开照片");
            finish();
            return;
        }
        ((ImageView) queryViewById(R.id.cropView)).setImageBitmap(mCropped);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_btn:
                saveAndPost();
                break;
        }
    }

    /**
     * Decodes the photo scaled down near CROP_SIZE, turns it upright by its EXIF orientation and
     * cuts out the centred square.
     */
    private Bitmap cropCenterSquare(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass reads the size without allocating pixels, so the sample size can
        // be chosen before the real decode.
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still leaves the short side at least
        // CROP_SIZE. Example: a 3000x4000 photo gives side 3000; 3000/2 = 1500 and 3000/4 = 750
        // pass, and 3000/8 = 375 fails. So inSampleSize ends at 4, and the decoded bitmap is about
        // 750x1000.
        while (side / (options.inSampleSize * 2) >= CROP_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;

        // Measured again from the decoded bitmap, because sampling gives only an approximate size.
        side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        if (side > CROP_SIZE) {
            // Shrinks the square to exactly CROP_SIZE; in the example, 640/750 scales 750 down to
            // 640. Smaller photos are left at their size and not enlarged.
            matrix.postScale((float) CROP_SIZE / side, (float) CROP_SIZE / side);
        }
        // The rotation is applied after the scale within the same createBitmap call, so the square
        // is cut from the stored pixels and then turned upright.
        matrix.postRotate(getExifDegrees(path));
        // The offsets centre the square: a 750x1000 bitmap is cut starting at (0, 125).
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                side, side, matrix, true);
    }

    /**
     * Maps the EXIF orientation tag to degrees of rotation; mirrored orientations, a missing tag
     * and a read error all give 0.
     */
    private static int getExifDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void saveAndPost() {
        // The timestamp gives each save a new file name in the app's cache directory.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            mCropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            showToast("保存失败");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("photo_path", file.getPath());
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_FINISH_PHOTO_SELECT, bundle));
        finish();
    }
}
