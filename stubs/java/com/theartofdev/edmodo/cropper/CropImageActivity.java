package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Android-Image-Cropper's crop screen (not served). It shows the image with a crop
 * box, which a drag moves; Crop writes the boxed part as a JPEG into the cache folder. The box is
 * the initial rectangle when one is given, else the largest centred box of the aspect ratio.
 */
public class CropImageActivity extends Activity {

    private Bitmap bitmap;
    private Rect box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try (InputStream in = getContentResolver().openInputStream((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalArgumentException("Image can't be read");
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
            return;
        }
        Rect initial = intent.getParcelableExtra(CropImage.EXTRA_RECT);
        box = initial != null ? new Rect(initial) : centredBox(intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
        if (!box.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) box.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(new CropView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(crop);
        setContentView(layout);
    }

    private Rect centredBox(int aspectX, int aspectY) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (width * aspectY > height * aspectX) width = height * aspectX / aspectY;
        else height = width * aspectY / aspectX;
        int left = (bitmap.getWidth() - width) / 2, top = (bitmap.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    private void crop() {
        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height());
            Uri uri = Uri.fromFile(new java.io.File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg"));
            try (OutputStream out = new FileOutputStream(uri.getPath())) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            finishWith(RESULT_OK, uri, null);
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void finishWith(int resultCode, Uri uri, Exception error) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, error)));
        finish();
    }

    /**
     * Draws the image scaled to fit and the box over it; dragging moves the box inside the image.
     */
    private class CropView extends View {
        private final Paint boxPaint = new Paint();
        private final RectF shown = new RectF();
        private float lastX, lastY;

        CropView(Context context) {
            super(context);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4);
            boxPaint.setColor(Color.YELLOW);
        }

        private float scale() {
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = scale();
            float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
            shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
            canvas.drawBitmap(bitmap, null, shown, null);
            canvas.drawRect(left + box.left * scale, top + box.top * scale, left + box.right * scale, top + box.bottom * scale, boxPaint);
        }

        /**
         * Any drag anywhere in the view moves the box in this stub. The box keeps its size, and
         * the drag is only clamped so the box stays inside the image. This differs from
         * Android-Image-Cropper, where the crop window can also be resized from its edges and
         * corners.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE && scale() > 0) {
                int dx = Math.round((event.getX() - lastX) / scale()), dy = Math.round((event.getY() - lastY) / scale());
                dx = Math.max(-box.left, Math.min(bitmap.getWidth() - box.right, dx));
                dy = Math.max(-box.top, Math.min(bitmap.getHeight() - box.bottom, dy));
                box.offset(dx, dy);
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
