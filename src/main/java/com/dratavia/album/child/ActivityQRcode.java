/*
 * Activity that renders the invitation link from its intent as a QR code, beside the current
 * baby's icon and a prompt naming the relation. doInitData reads the extras, fills the prompt and
 * icon, then turns share_url into a bitmap through createQRCode. createQRCode encodes with the
 * ZXing QR writer and paints each module black or white. With no extras nothing is filled, with no
 * share_url the code image stays empty, and an encoding failure is only printed.
 */
package com.dratavia.album.child;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;

import java.util.HashMap;

/**
 * Shows the invitation link ("share_url") as a QR code for the relative named by "relation" to
 * scan.
 */
public class ActivityQRcode extends BaseActivity {

    /**
     * Requested width and height in pixels of the QR bitmap; the writer scales the module grid up
     * to fill it.
     */
    private static final int QR_CODE_SIZE = 480;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_qr_code;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("二维码邀请");
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
    }

    @Override
    public void doInitData() {
        Bundle bundle = getIntent().getExtras();
        // Without extras the screen keeps its layout defaults, since neither a relation nor a link
        // is available.
        if (bundle == null) return;
        // Defaults to an empty string, so a missing relation leaves a gap in the prompt instead of
        // the text "null".
        String relation = bundle.getString("relation", "");
        String share_url = bundle.getString("share_url");

        TextView desc_tv = queryViewById(R.id.desc_tv);
        desc_tv.setText("请" + relation + "打开宝宝相册,用\"扫一扫\"扫描上面的二维码,即可关注" + BabyInfoUtil.getCurBabyName());
        ImageLoader.getInstance().displayImage(BabyInfoUtil.getCurBabyIconUrl(),
                (ImageView) queryViewById(R.id.baby_icon), BitmapHelper.getImageLoaderOptions(true, null));
        if (share_url != null) {
            try {
                ((ImageView) queryViewById(R.id.image_qr_code)).setImageBitmap(createQRCode(share_url));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap createQRCode(String content) throws WriterException {
        HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // The relationship in the link may be Chinese and unencoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of one module instead of the writer's default quiet zone leaves more of the
        // square to the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // One ARGB value per pixel in row-major order: the pixel at (x, y) sits at index y * width
        // + x, so in a 480-wide matrix the pixel (3, 2) lands at 963.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Width and height come from the matrix rather than QR_CODE_SIZE, because the writer
        // returns a larger matrix when the code cannot fit the requested size.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
