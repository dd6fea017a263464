/*
 * Activity that loads an image file named by the "imagePath" intent extra, turns it upright using
 * its EXIF orientation, scales it to a pixel width of eight times the paper-width field, and
 * converts it to pure black and white for the preview. sourceBitmap holds the upright full-size
 * image and is the input for every rebuild; processedBitmap holds the scaled black-and-white copy
 * and is recycled and rebuilt through rescaleImage whenever the image or paper width changes.
 * Paper width and copies live in two EditTexts that onCreate restores from SharedPreferences and
 * onPause saves. Activity results and permission results go to activityResultHandler when it is
 * set, and onDestroy recycles both bitmaps.
 */
package com.pelterio.tool.printer.ui.page;

import base.BaseActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;

import com.pelterio.tool.printer.R;

import app.util.ActivityResultHandler;
import app.util.AbstractHelper;

import printer.ui.callback.PrintImageClickListener;
import printer.ui.callback.PrintImageTouchListener;
import printer.ui.callback.PrintImageLongClickListener;
import printer.ui.callback.PrintImageTask;
import printer.ui.callback.RangeTextWatcher;
import printer.ui.callback.RepeatAdjustRunnable;

import layout.PreviewLayoutListener;

public class PrintImageActivity extends BaseActivity {

    public static final int DEFAULT_STATE = 0;

    /**
     * Preferences file read in onCreate and written by savePreferences; both keys below are stored
     * in it.
     */
    private static final String PREFS_NAME = "PrinterToolPrefs";

    private static final String PREF_PAPER_WIDTH = "print_image_paper_width";
    
    private static final String PREF_PRINT_COPIES = "print_image_print_copies";
    
    /**
     * Scaled black-and-white bitmap shown in the preview; it is set to null after recycling, so a
     * null value means it must be rebuilt by rescaleImage.
     */
    public Bitmap processedBitmap;
    
    public Button widthUpButton;

    public Button widthDownButton;

    public Button copiesUpButton;

    public Button copiesDownButton;

    public Button confirmButton;

    public EditText paperWidthInput;

    public EditText copiesInput;

    /**
     * The four repeat runnables are created at the end of onCreate with indices 0 to 3 for width
     * up, width down, copies up and copies down, and stay null until then.
     */
    public RepeatAdjustRunnable widthUpRepeat;

    public RepeatAdjustRunnable widthDownRepeat;

    public RepeatAdjustRunnable copiesUpRepeat;

    public RepeatAdjustRunnable copiesDownRepeat;

    /**
     * Stays null unless assigned elsewhere; both forwarding callbacks check for null first.
     */
    public ActivityResultHandler activityResultHandler;

    
    /**
     * Upright full-size image from loadImage; each successful load recycles the previous one
     * before replacing it.
     */
    public Bitmap sourceBitmap;
    
    public TextView titleText;

    /**
     * Handler on the thread that creates the activity; onDestroy clears everything still queued on
     * it.
     */
    public final Handler uiHandler = new Handler();
    public ImageView previewImage;
    public String imagePath;

    public ImageView pickImageView;



    public PrintImageActivity() {
        super(1);
    }

    /**
     * Draws the input through one combined color matrix into a new ARGB_8888 bitmap of the same
     * size, leaving the input untouched; any exception returns null, so callers must check the
     * result.
     */
    public static Bitmap applyHighContrastGray(Bitmap bitmap) {
        try {
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
         


            // Luminance weights set R, G and B to the same gray value, 0.299R + 0.587G + 0.114B,
            // so the threshold step below acts on one number per pixel.
            colorMatrix.set(new float[]{
                0.299f, 0.587f, 0.114f, 0, 0,   // R
                0.299f, 0.587f, 0.114f, 0, 0,   // G
                0.299f, 0.587f, 0.114f, 0, 0,   // B
                0,      0,      0,      1, 0    // Alpha
        });

        // 创建阈值矩阵 (contrast = 255.0)
        // 新颜色 = (旧颜色 - 128) * contrast, 即以 128 为界变为黑白
        float contrast = 255.0f;
        float contrastOffset = -128.0f * contrast;

        ColorMatrix contrastMatrix = new ColorMatrix();

        contrastMatrix.set(new float[]{
                contrast, 0, 0, 0, contrastOffset,  // R
                0, contrast, 0, 0, contrastOffset,  // G
                0, 0, contrast, 0, contrastOffset,  // B
                0, 0, 0, 1, 0                     // Alpha
        });
         // postConcat runs the threshold after the gray step, and channel results are clamped to
         // 0..255: gray 130 gives 130*255 - 32640 = 510, which is white, while gray 128 gives 0
         // and gray 127 gives -255, which are black. Alpha passes through unchanged.
         colorMatrix.postConcat(contrastMatrix); 



            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
            return result;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Rotates about the origin, and createBitmap with a matrix sizes the output to the rotated
     * bounds, so 90 or 270 degrees swap width and height; filtering is on for smoother edges.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float f) {
        Matrix matrix = new Matrix();
        matrix.postRotate(f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Sizes the preview from the current orientation: a fixed pixel box in landscape, and full
     * width with a 4:3 ratio in portrait.
     */
    public final void updateLayoutForOrientation() {
        int i = getResources().getConfiguration().orientation;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The toolbar width is 0 before the first layout pass, so it then falls back to the screen
        // width minus 32 pixels.
        int width2 = ((ConstraintLayout) findViewById(R.id.toolbarSection)).getWidth();
        if (width2 == 0) {
            width2 = width - 32;
        }
        // These layout params are cast to ConstraintLayout.LayoutParams. This only works while
        // previewImage sits in a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) previewImage.getLayoutParams();
        // Orientation 2 is landscape. Example: height 1080 gives a box 648 tall and 864 wide; if
        // the available width is 800, the box becomes 800 by 600 instead.
        if (i == 2) {
            // Landscape: fit a 4:3 box into 60% of the screen height and the available width
            int height2 = (int) (height * 0.6d);
            int width3 = height2 * 4 / 3;
            if (width3 > width2) {
                height2 = width2 * 3 / 4;
            } else {
                width2 = width3;
            }
            layoutParams.width = width2;
            layoutParams.height = height2;
            // The ratio is cleared so the explicit size applies, and constraining left and right
            // to the parent (id 0) centres the box horizontally.
            layoutParams.dimensionRatio = null;
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
        } else {
            // -1 is MATCH_PARENT and height 0 is match-constraint, so the 4:3 ratio derives the
            // height from the full width.
            layoutParams.width = -1;
            layoutParams.height = 0;
            layoutParams.dimensionRatio = "4:3";
        }
        previewImage.setLayoutParams(layoutParams);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Returns 40 when the text is empty or not a number; there is no range check here, and
     * rescaleImage multiplies the value by 8.
     */
    public final int getPaperWidth() {
        try {
            return Integer.parseInt(paperWidthInput.getText().toString());
        } catch (NumberFormatException e) {
            return 40;
        }
    }

    /**
     * Returns 1 when the text cannot be parsed.
     */
    public final int getCopies() {
        try {
            return Integer.parseInt(copiesInput.getText().toString());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Checks the file exists, decodes it, rotates it by its EXIF orientation, swaps it into
     * sourceBitmap, drops processedBitmap and rebuilds the preview. A missing file, an undecodable
     * file and a thrown exception each show a different toast.
     */
    public final void loadImage(String str) {
        try {
            String string;

            File file = new File(str);
            if (file.exists()) {
                Bitmap loadedBitmap = null;
                try {
                    Bitmap decodedBitmap = BitmapFactory.decodeFile(str);
                    if (decodedBitmap == null) {
                        loadedBitmap = null;
                    } else {
                        loadedBitmap = decodedBitmap;
                        ExifInterface exifInterface = new ExifInterface(str);
                        // EXIF values 3, 6 and 8 mean 180, 90 and 270 degree clockwise rotations;
                        // any other value, including the default 0, keeps the bitmap as decoded.
                        int attributeInt = exifInterface.getAttributeInt("Orientation", 0);
                        if (attributeInt != 3) {
                            if (attributeInt != 6) {
                                if (attributeInt == 8) {
                                    decodedBitmap = rotateBitmap(decodedBitmap, 270.0f);
                                }
                            } else {
                                decodedBitmap = rotateBitmap(decodedBitmap, 90.0f);
                            }
                        } else {
                            decodedBitmap = rotateBitmap(decodedBitmap, 180.0f);
                        }
                        // The unrotated decode is recycled only when rotation produced a different
                        // object, so a bitmap still in use is never recycled.
                        if (decodedBitmap != loadedBitmap) {
                            loadedBitmap.recycle();
                        }

                    }
                    loadedBitmap = decodedBitmap;
                } catch (Exception e) {
                    e.getMessage();
                    e.printStackTrace();
                    // If the EXIF step throws, the file is decoded again with no rotation.
                    loadedBitmap = BitmapFactory.decodeFile(str);
                }            
            
                if (loadedBitmap != null) {
                    // Old bitmaps are released before replacement; processedBitmap is nulled so
                    // rescaleImage starts fresh.
                    Bitmap bitmap = this.sourceBitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        this.sourceBitmap.recycle();
                    }
                    this.sourceBitmap = loadedBitmap;
                    Bitmap bitmap2 = this.processedBitmap;
                    if (bitmap2 != null && !bitmap2.isRecycled()) {
                        this.processedBitmap.recycle();
                        this.processedBitmap = null;
                    }
                    rescaleImage();
                    return;
                }
                // Reached when decoding gives null, even after the retry.
                string = getString(R.string.loadImageError, str);
            } else {
                string = getString(R.string.loadImageErrorFileNotFind, str);
            }
            AbstractHelper.showToast(this, string);
        } catch (Exception e2) {
            AbstractHelper.showToast(this, getString(R.string.loadImageAccessError, e2.getMessage()));
            e2.printStackTrace();
        }
    }

    /**
     * Saves the parsed values, so an empty or invalid field is stored as its default (40 or 1).
     */
    public final void savePreferences() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putInt(PREF_PAPER_WIDTH, getPaperWidth());
        editor.putInt(PREF_PRINT_COPIES, getCopies());
        editor.apply();
    }

    /**
     * Null becomes empty text, and the cursor is moved to the end so typing continues after the
     * value.
     */
    public final void setCopiesText(String str) {
        if (str == null) {
            str = "";
        }
        this.copiesInput.setText(str);
        this.copiesInput.setSelection(str.length());
    }

    /**
     * Always updates the text, but drops processedBitmap and rebuilds the preview only when z is
     * true and an image is loaded.
     */
    public final void setPaperWidthAndRefresh(int i, boolean z) {
        setPaperWidthText(String.valueOf(i));
        if (z && this.sourceBitmap != null) {
            Bitmap bitmap = this.processedBitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                this.processedBitmap.recycle();
                this.processedBitmap = null;
            }
            rescaleImage();
        }
    }

    public final void setPaperWidthText(String str) {
        if (str == null) {
            str = "";
        }
        this.paperWidthInput.setText(str);
        this.paperWidthInput.setSelection(str.length());
    }

    /**
     * Target width is paper width × 8 pixels, with height scaled by the same factor: paper width
     * 40 on a 1000×750 image gives 320 × (int)(750 × 0.32) = 320×240.
     */
    public final void rescaleImage() {
        Bitmap scaledBitmap;
        Bitmap bitmap = this.sourceBitmap;
        if (bitmap == null) {
            return;
        }
        int paperWidth = getPaperWidth() * 8;
        if (bitmap == null) {
            scaledBitmap = null;
        } else {
            int width = bitmap.getWidth();
            // createScaledBitmap needs a positive width and height, so the paper width must be at
            // least 1.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, paperWidth, (int) (bitmap.getHeight() * ((float) paperWidth / width)), true);
        }
        if (scaledBitmap == null) {
            return;
        }
        try {
            Bitmap grayBitmap = applyHighContrastGray(scaledBitmap);
            this.processedBitmap = grayBitmap;
            if (grayBitmap != null) {
                this.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.previewImage.setImageBitmap(this.processedBitmap);
            }
            // The scaled intermediate is recycled once the black-and-white copy exists; the
            // identity checks keep it when createScaledBitmap returned the source itself or when
            // it became processedBitmap.
            if (scaledBitmap != this.sourceBitmap && scaledBitmap != this.processedBitmap) {
                scaledBitmap.recycle();
            }
        } catch (Exception e) {
            // If thresholding throws, the scaled color image is shown and kept as processedBitmap
            // instead.
            e.getMessage();
            this.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.previewImage.setImageBitmap(scaledBitmap);
            this.processedBitmap = scaledBitmap;
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        ActivityResultHandler handler = this.activityResultHandler;
        if (handler != null) {
            handler.handleActivityResult(i, i2, intent);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateLayoutForOrientation();
        if (this.sourceBitmap != null) {

            new Handler().postDelayed(new PrintImageTask(this,0), 100L);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pending callbacks on uiHandler are dropped before the bitmaps are recycled and nulled.
        this.uiHandler.removeCallbacksAndMessages(null);
        if (this.sourceBitmap != null && !this.sourceBitmap.isRecycled()) {
            this.sourceBitmap.recycle();
            this.sourceBitmap = null;
        }
        if (this.processedBitmap != null && !this.processedBitmap.isRecycled()) {
            this.processedBitmap.recycle();
            this.processedBitmap = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saving on every pause keeps the values even if the process is later killed without
        // onDestroy.
        savePreferences();
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // The handler receives the grant results first and the request code second.
        super.onRequestPermissionsResult(i, strArr, iArr);
        ActivityResultHandler handler = this.activityResultHandler;
        if (handler != null) {
            handler.handlePermissionResult(iArr, i);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Views must be found before preferences fill the inputs and listeners are attached, and
        // loadImage must come after previewImage is set, because rescaleImage draws into it.
        super.onCreate(bundle);
        setContentView(R.layout.activity_print_image);
        previewImage = (ImageView) findViewById(R.id.imagePreview);
        titleText = (TextView) findViewById(R.id.titleText);
        pickImageView = (ImageView) findViewById(R.id.pickImageView);
        paperWidthInput = (EditText) findViewById(R.id.paperWidthInput);
        copiesInput = (EditText) findViewById(R.id.copiesInput);
        widthUpButton = (Button) findViewById(R.id.widthUpButton);
        widthDownButton = (Button) findViewById(R.id.widthDownButton);
        copiesUpButton = (Button) findViewById(R.id.copiesUpButton);
        copiesDownButton = (Button) findViewById(R.id.copiesDownButton);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        this.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // post queues this task on the view, so it runs after onCreate returns.
        this.previewImage.post(new PrintImageTask(this,1));
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        // The defaults 40 and 1 match the fallbacks in getPaperWidth and getCopies.
        int i = sharedPreferences.getInt(PREF_PAPER_WIDTH, 40);
        int i2 = sharedPreferences.getInt(PREF_PRINT_COPIES, 1);
        setPaperWidthText(String.valueOf(i));
        setCopiesText(String.valueOf(i2));
        // Each listener class is shared across views, and the integer passed with this picks the
        // action for that view.
        this.pickImageView.setOnClickListener(new PrintImageClickListener(this,0));
        this.titleText.setOnClickListener(new PrintImageClickListener(this,5));
        this.widthUpButton.setOnClickListener(new PrintImageClickListener(this,6));
        this.widthUpButton.setOnLongClickListener(new PrintImageLongClickListener(this,3));
        this.widthUpButton.setOnTouchListener(new PrintImageTouchListener(0,this));
        this.widthDownButton.setOnClickListener(new PrintImageClickListener(this,1));
        this.widthDownButton.setOnLongClickListener(new PrintImageLongClickListener(this,0));
        this.widthDownButton.setOnTouchListener(new PrintImageTouchListener(1,this));
        this.copiesUpButton.setOnClickListener(new PrintImageClickListener(this,2));
        this.copiesUpButton.setOnLongClickListener(new PrintImageLongClickListener(this,1));
        this.copiesUpButton.setOnTouchListener(new PrintImageTouchListener(2,this));
        this.copiesDownButton.setOnClickListener(new PrintImageClickListener(this,3));
        this.copiesDownButton.setOnLongClickListener(new PrintImageLongClickListener(this,2));
        this.copiesDownButton.setOnTouchListener(new PrintImageTouchListener(3,this));
        // The watchers are added after the saved values are written, so restoring preferences does
        // not trigger them.
        this.paperWidthInput.addTextChangedListener(new RangeTextWatcher(this,0));
        this.copiesInput.addTextChangedListener(new RangeTextWatcher(this,1));
        this.confirmButton.setOnClickListener(new PrintImageClickListener(this,4));
        this.previewImage.setOnTouchListener(new PrintImageTouchListener(4,this));
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is stored even when null; loading runs only for a non-empty path.
            String stringExtra = intent.getStringExtra("imagePath");
            this.imagePath = stringExtra;
            if (stringExtra == null) {
                stringExtra = "";
            }
            if (!stringExtra.isEmpty()) {
                loadImage(this.imagePath);
            }
        }
        this.widthUpRepeat=new RepeatAdjustRunnable(this,0);
        this.widthDownRepeat=new RepeatAdjustRunnable(this,1);
        this.copiesUpRepeat=new RepeatAdjustRunnable(this,2);
        this.copiesDownRepeat=new RepeatAdjustRunnable(this,3);
        // A global layout listener on the preview, built with index 4 and this activity.
        this.previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(4,this));
    }
}
