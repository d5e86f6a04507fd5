/*
 * Shows one still image in a zoomable PhotoView as a pager page, on top of the base fragment's
 * loading and title logic. A tap closes the host activity. A long press opens the save/share menu
 * when the global long-press flag was on at creation time. Saving runs on a background thread: it
 * copies the displayed bitmap, draws the global watermark if one is set, writes a JPEG under
 * external storage and asks the media scanner to index it. It then broadcasts IMAGE_SAVE_ACTION
 * and, on the UI thread, either shows a toast or opens a share chooser.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends BaseLoadImageFragment {
    public static final String TAG = "ImageFragment";

    public static final String PARAM_SAVE_ON_LONG_PRESS = "saveOnlongPress";

    /**
     * The long-press flag is read from the global params now and frozen in the arguments, so later
     * Builder.build calls do not change existing pages.
     */
    public static ImageFragment create(MImageBrowser.MediaObj mediaObj, int position, int total) {
        ImageFragment instance = new ImageFragment();
        Bundle args = getBundle(mediaObj, position, total);
        args.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
        instance.setArguments(args);
        return instance;
    }

    private boolean saveOnLongPress;
    protected PhotoView mPhotoView;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs after the base onAttach has read the shared arguments; a missing extra means no
        // long-press menu.
        saveOnLongPress = getArguments().getBoolean(PARAM_SAVE_ON_LONG_PRESS, false);
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are looked up by name; mProgressBar must be set here because the
        // base onCreateView calls getProgressBar right after this returns.
        View imageLayout = inflater.inflate(ResourceUtils.layout(getActivity(), "item_pager_image"), container, false);
        mPhotoView = imageLayout.findViewById(ResourceUtils.id(getActivity(), "image"));
        mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (mActivity != null) mActivity.finish();
            }
        });

        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (saveOnLongPress)
                    showMenuDialog();
                // Returns true in both cases, so the long press is consumed even when no menu is
                // shown.
                return true;
            }
        });
        mProgressBar = imageLayout.findViewById(ResourceUtils.id(getActivity(), "loading"));
        L.i(TAG, "onCreateView() called with: imageLayout = [" + imageLayout + "]");
        // onAttachView is an empty hook that subclasses can override to add views, and it is only
        // called when the inflated root is a RelativeLayout.
        if (imageLayout instanceof RelativeLayout) {
            onAttachView(inflater, (RelativeLayout) imageLayout, savedInstanceState);
        }
        return imageLayout;
    }

    @Override
    public ImageView getImageView() {
        return mPhotoView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj, boolean share) {
        saveImg(share);
    }

    protected void saveImg(final boolean share) {
        if (mActivity == null || mPhotoView == null) return;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The bitmap saved is whatever PhotoView currently displays; a missing or
                    // non-bitmap drawable throws here and goes to the catch block below.
                    Bitmap originBitmap = ((BitmapDrawable) mPhotoView.getDrawable()).getBitmap();
                    // The watermark is drawn onto a new bitmap of the same size and config, so the
                    // bitmap PhotoView is showing is never changed; only this copy is recycled
                    // after writing.
                    Bitmap bitmap = copy(originBitmap, Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig()));
                    WaterPhotoOptions options = GlobalImageBrowserParams.getInstance().getWaterPhotoOptions();
                    if (options != null)
                        DrawWaterMarkUtils.draw(options.text, options.textVerticalOrient, options.textColor,
                                options.textHorizontalOrient, options.textBackground, bitmap);
                    final File file = insertImg(bitmap);
                    // The media-scanner broadcast makes the written file appear in the system
                    // gallery.
                    mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    MBitmapUtils.recycle(bitmap);
                    // Sent for both save and share, before the UI-thread step runs.
                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(MImageBrowser.IMAGE_SAVE_ACTION));

                    // Toast and startActivity must run on the UI thread, not on this worker
                    // thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (share) {
                                // The file is null when insertImg returned early.
                                if (file == null || !file.exists()) {
                                    Toast.makeText(mActivity, "文件分享失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(mActivity, file));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("image/*");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mActivity.startActivity(Intent.createChooser(intent, "分享文件"));
                            } else
                                Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Any failure (cast, I/O or storage) is logged and passed to the host with
                    // code -1; no toast is shown in that case.
                    L.e(TAG, "" + e);
                    if (mOnFragmentInteractionListener != null)
                        mOnFragmentInteractionListener.onError(-1, "save fail :" + e.getMessage());
                }
            }
        }.start();
    }

    private Bitmap copy(Bitmap src, Bitmap dest) {
        // Drawing with an identity matrix and no paint copies the source pixel for pixel into
        // dest.
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, new Matrix(), null);
        return dest;
    }

    /**
     * 将图片存入mysoft/package/app的文件夹下
     *
     * @param bitmap 要存的bitmap
     */
    private File insertImg(Bitmap bitmap) throws Exception {
        // The file path is external storage root, then mysoft, the package name, the app label,
        // and the current millis plus .jpg; for example, package com.example.app with label Demo
        // at millis 12345 gives .../mysoft/com.example.app/Demo/12345.jpg. The JPEG is written at
        // quality 75.
        if (bitmap == null || mActivity == null) return null;
        ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
        String appName = (String) mActivity.getPackageManager().getApplicationLabel(applicationInfo);
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mysoft" + File.separator + mActivity.getPackageName() + File.separator + appName;
        File folder = new File(folderPath);
        if (!folder.exists()) folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        out.flush();
        out.close();
        return file;
    }

    protected void onAttachView(LayoutInflater inflater, RelativeLayout viewGroup, Bundle savedInstanceState) {

    }
}
