/*
 * Runs the editor screen. onCreate reads the config and the source and destination paths from the
 * intent. It loads the image turned by its EXIF orientation, or finishes with a toast when the
 * image cannot be decoded. It then wires up the IMGView, the colour and shape groups and the
 * buttons. Tool buttons in image_modes are tagged with IMGMode names; tapping one switches the
 * view's mode and shows the pickers that mode uses. As the view's touch delegate, the activity
 * hides both bars while a gesture runs. Done renders the edited bitmap and writes it to the
 * destination path.
 */
package me.alnerix.imaging;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.util.ExifInterfaceCompat;
import me.alnerix.imaging.view.IMGShapeGroup;
import me.alnerix.imaging.view.IMGView;
import timber.log.Timber;

/**
 * The image editor that IMGEditIntent starts: the tools EditConfig allows, undo, cancel and done.
 * Done writes the image to the dest path and returns it as "result".
 */
public class IMGEditActivity extends AppCompatActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, IMGView.OnTouchDelegate {

    private EditConfig mConfig;
    private String mDestPath;
    private IMGView mImgView;
    private View mTopBar, mBottomBar;
    private RadioGroup mColorGroup;
    private IMGShapeGroup mShapeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra falls back to a default EditConfig, so later calls on mConfig need no
        // null check.
        mConfig = intent.getParcelableExtra(IMGEditIntent.EXTRA_EDIT_CONFIG);
        if (mConfig == null) {
            mConfig = new EditConfig();
        }
        mDestPath = intent.getStringExtra(IMGEditIntent.EXTRA_DEST_PATH);
        Bitmap image = loadImage(intent.getStringExtra(IMGEditIntent.EXTRA_SRC_PATH));
        // Null when the file cannot be decoded; the activity finishes before any layout is set.
        if (image == null) {
            Toast.makeText(this, R.string.image_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.image_edit_activity);
        mImgView = findViewById(R.id.image_canvas);
        mTopBar = findViewById(R.id.image_top_bar);
        mBottomBar = findViewById(R.id.image_bottom_bar);
        mColorGroup = findViewById(R.id.image_colors);
        mShapeGroup = findViewById(R.id.image_shapes);
        // The view may not have a size yet; IMGView fits the image again once onSizeChanged gives
        // it one.
        mImgView.setImageBitmap(image);
        mImgView.setCropRatio(mConfig.convertCropRatio());
        mImgView.setOnTouchDelegate(this);
        mColorGroup.setOnCheckedChangeListener(this);
        mShapeGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.image_cancel).setOnClickListener(this);
        findViewById(R.id.image_undo).setOnClickListener(this);
        findViewById(R.id.image_done).setOnClickListener(this);

        // Tools are offered as the limits name them (all when there are none); autoSelected opens one.
        List<String> limits = new ArrayList<>();
        for (String limit : mConfig.getLimits()) {
            // Limits are upper-cased so they match the tags in any case; the tags themselves must
            // be upper case to match.
            limits.add(limit.toUpperCase());
        }
        RadioGroup modes = findViewById(R.id.image_modes);
        View selected = null;
        for (int i = 0; i < modes.getChildCount(); i++) {
            View tool = modes.getChildAt(i);
            String name = (String) tool.getTag();
            // Example: limits ["doodle", "crop"] leave only the DOODLE and CROP buttons visible;
            // an empty list shows every button.
            boolean offered = limits.isEmpty() || limits.contains(name);
            tool.setVisibility(offered ? View.VISIBLE : View.GONE);
            tool.setOnClickListener(this);
            // autoSelected is compared as given, not upper-cased, so it must match the tag's case
            // exactly, and the tool must be offered.
            if (offered && name.equals(mConfig.getAutoSelected())) {
                selected = tool;
            }
        }
        if (selected != null) {
            // performClick runs onClick as a tap would, so the mode, the pickers and the text
            // dialog follow.
            selected.performClick();
        }
    }

    private Bitmap loadImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int degrees = ExifInterfaceCompat.getExifOrientation(path);
        if (bitmap != null && degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Builds a new bitmap through the rotation matrix, with filtering; a 90 or 270 degree
            // turn swaps width and height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_cancel) {
            onBackPressed();
        } else if (id == R.id.image_undo) {
            mImgView.undo();
        } else if (id == R.id.image_done) {
            save();
        } else {
            // Any other clicked view is a tool button, whose tag must be an exact IMGMode name, or
            // valueOf throws IllegalArgumentException.
            IMGMode mode = IMGMode.valueOf((String) v.getTag());
            mImgView.setMode(mode);
            // The colour picker serves the doodle, text and shape tools; the shape picker serves
            // only the shape tool.
            mColorGroup.setVisibility(mode == IMGMode.DOODLE || mode == IMGMode.TEXT || mode == IMGMode.SHAPE
                    ? View.VISIBLE : View.GONE);
            mShapeGroup.setVisibility(mode == IMGMode.SHAPE ? View.VISIBLE : View.GONE);
            if (mode == IMGMode.TEXT) {
                // Each tap on the text tool opens a new dialog.
                showTextDialog();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mShapeGroup) {
            mImgView.setShape(mShapeGroup.getCheckedShape());
        } else {
            // Colour buttons carry their colour as a ColorDrawable background, and the checked
            // button's colour becomes the pen colour.
            mImgView.setPenColor(((ColorDrawable) findViewById(checkedId).getBackground()).getColor());
        }
    }

    private void showTextDialog() {
        EditText input = new EditText(this);
        input.setHint(R.string.image_text_hint);
        new AlertDialog.Builder(this)
                .setView(input)
                .setNegativeButton(R.string.image_cancel, null)
                .setPositiveButton(R.string.image_done, (dialog, which) -> {
                    // Empty input adds no sticker.
                    if (!TextUtils.isEmpty(input.getText())) {
                        mImgView.addText(input.getText().toString());
                    }
                })
                .show();
    }

    private void save() {
        // highQuality chooses the image's own resolution over the on-screen size.
        Bitmap bitmap = mImgView.saveBitmap(mConfig.isHighQuality());
        // The extension test ignores case; any path not ending in .png is written as JPEG.
        Bitmap.CompressFormat format = mDestPath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(mDestPath)) {
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Timber.e(e);
            Toast.makeText(this, R.string.image_save_failed, Toast.LENGTH_SHORT).show();
            // The screen stays open after a failed write, with no result set.
            return;
        }
        // The caller gets the destination path under "result".
        setResult(RESULT_OK, new Intent().putExtra("result", mDestPath));
        finish();
    }

    @Override
    public void onBegin() {
        // INVISIBLE rather than GONE keeps the bars' space in the layout while a gesture runs.
        mTopBar.setVisibility(View.INVISIBLE);
        mBottomBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDone() {
        mTopBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
    }
}
