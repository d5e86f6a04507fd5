/*
 * Adds a bottom toolbar to an image page that lets the user replace the shown image with a camera
 * shot or an album pick. A tap on the change button opens a dialog built from the global toolbar
 * options. The chosen source starts at once, or after a runtime permission request whose result
 * starts it. The result comes back through onActivityResult, which turns the image upright by its
 * EXIF orientation, saves it, shows it and broadcasts the old and new paths locally. Failures go
 * to the fragment listener or to a local error broadcast.
 */
package com.zalrevio.plugin.imagebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolbarImageFragment extends ImageFragment {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, where they
     * tell a camera result from an album result.
     */
    private int REQUEST_PIC = 1;//相册选取
    private int REQUEST_CAMERA = 2;//手机相机返回
    /**
     * 工具栏布局
     */
    private View mToolbarRela;
    private TextView mChangeImg;//切换图片
    /**
     * Target file for the camera output. It is chosen in startCamera before the camera app starts
     * and read back in onActivityResult, and it always holds the most recent one set.
     */
    private File cameraFile;//相机文件

    // 储存权限
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 相机权限
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };

    /**
     * Builds the page arguments from the shared bundle and adds the save-on-long-press flag, read
     * from the global params at the moment this page is created.
     */
    public static ToolbarImageFragment create(MImageBrowser.MediaObj mediaObj, int position, int total) {
        ToolbarImageFragment fragment = new ToolbarImageFragment();
        Bundle bundle = BaseLoadImageFragment.getBundle(mediaObj, position, total);
        bundle.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onAttachView(LayoutInflater inflater, RelativeLayout content, Bundle savedInstanceState) {
        L.i(TAG, "onAttachView() called with: inflater = [" + inflater + "], savedInstanceState = [" + savedInstanceState + "]");
        // Inflating with a null parent drops the root's layout attributes, which is why explicit
        // layout params are set on the toolbar below.
        mToolbarRela = inflater.inflate(ResourceUtils.layout("imagebrowser_item_toolbar"), null);
        mChangeImg = mToolbarRela.findViewById(ResourceUtils.id("tv_change_pic"));
        TextView tv_description = mToolbarRela.findViewById(ResourceUtils.id("tv_description"));
        if (!TextUtils.isEmpty(mMediaObj.getDescription())) {
            tv_description.setText(mMediaObj.getDescription());
        }
        // The change button hides only when toolbar params exist and turn it off; with no params
        // it stays visible, but onChangePictureClick then returns without showing anything.
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null && !GlobalImageBrowserParams.getInstance().getToolbarParams().showChange()) {
            mChangeImg.setVisibility(View.GONE);
        }
        //显示描述文字后，不显示修改图片按钮!
        if (!TextUtils.isEmpty(mMediaObj.getDescription())) {
            // This check runs after the toolbar-params check, so a description hides the change
            // button even when the params enable it.
            tv_description.setVisibility(View.VISIBLE);
            mChangeImg.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the toolbar to the bottom edge of the content layout across its full width.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mToolbarRela.setLayoutParams(params);
        content.addView(mToolbarRela);
        // Must run after mChangeImg is found above, since it attaches the click listener to that
        // view.
        registerEvent();
    }

    private void registerEvent() {
        mChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePictureClick();
            }
        });
    }

    /**
     * 点击切图 从相册或拍照
     */
    private void onChangePictureClick() {
        // With no host activity there is nothing to show the dialog on, so the tap is ignored.
        if (mActivity == null) {
            return;
        }

        GlobalImageBrowserParams.ToolbarParams toolbarParams = GlobalImageBrowserParams.getInstance().getToolbarParams();
        if (toolbarParams == null) {
            return;
        }

        // Code 1 becomes a camera entry and code 2 an album entry, and the dialog index `which` is
        // read back into this same array; e.g. options {2, 1} list album then camera, and tapping
        // the first entry runs case 2.
        final int[] changeOption = toolbarParams.getSavePhotoOptions();
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < changeOption.length; i++) {
            //拍照
            if (changeOption[i] == 1) {
                items.add("拍照");
            } else if (changeOption[i] == 2) {//选相册
                items.add("相册选取");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (changeOption[which]) {
                    case 1://拍照
                        // Before API 23 permissions are granted at install, so the check runs only
                        // on M and later; if the permission is missing, the camera starts from
                        // onRequestPermissionsResult instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int camera = mActivity.checkSelfPermission(Manifest.permission.CAMERA);
                            if (camera != PackageManager.PERMISSION_GRANTED) {
                                // The fragment's own requestPermissions sends the answer to this
                                // fragment's onRequestPermissionsResult under code 101.
                                requestPermissions(PERMISSIONS_CAMERA, 101);
                                return;
                            }
                        }
                        startCamera();
                        break;
                    case 2://相册
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The album is gated on the storage write permission; if it is
                            // missing, the picker is resumed under code 102.
                            int storage = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (storage != PackageManager.PERMISSION_GRANTED) {
                                // 没有储存权限，请求
                                requestPermissions(PERMISSIONS_STORAGE, 102);
                                return;
                            }
                        }
                        startSelectPic();
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside closes the dialog without a choice, so neither source starts.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.i(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // A cancelled camera or picker returns RESULT_CANCELED and changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            String localPath = "";
            int changeMode = -1;//1:相机 2：相册
            // The camera writes into cameraFile through EXTRA_OUTPUT, so only that file's path is
            // used here, not the returned intent data.
            if (requestCode == REQUEST_CAMERA) {//相机完成回调
                changeMode = 1;
                // cameraFile is set only by startCamera, so a camera result without it leaves
                // localPath empty and the steps below run on an empty path.
                if (cameraFile != null) {
                    localPath = cameraFile.getAbsolutePath();
                }
            } else if (requestCode == REQUEST_PIC) {//相册选取
                changeMode = 2;
                // An album pick returns a content URI that is resolved to a file path through the
                // media store; if no file exists at that path, an error is reported and nothing is
                // decoded.
                localPath = uriToFilePath(data.getData());
                if (!FileUtils.isExistFile(localPath)) {
                    if (mOnFragmentInteractionListener != null) {
                        mOnFragmentInteractionListener.onError(-10103, "更换图片失败");
                    }
                    return;
                }
            }
            try {
                // Any exception from reading the orientation, decoding, rotating or saving lands
                // in the catch below and is reported the same way as a missing album file.
                int orientation = ExifHelper.getOrientation(localPath);
                Bitmap decodeFile = MBitmapUtils.decodeFile(localPath);
                Bitmap rotateBitmap = MBitmapUtils.rotateBitmap(orientation, decodeFile);
                // The upright bitmap at quality 100 overwrites the camera's own file; an album photo
                // stays as it is and the upright copy goes to the app's images folder. Either way
                // the broadcast path points at the corrected image.
                if (changeMode == 2) {
                    // Example: picking /storage/emulated/0/DCIM/a.jpg saves the upright copy as
                    // a.jpg in the app's images directory, keeping only the file name.
                    localPath = new File(StorageUtils.getImagesDir(mActivity), new File(localPath).getName()).getAbsolutePath();
                }
                MBitmapUtils.bitmapSaveToFile(rotateBitmap, localPath, 100);

                //替换完成,广播原图片路径、新路径和替换方式
                Intent replaceFinishIntent = new Intent();
                // The old URL is read before it is reassigned below, so listeners receive the path
                // they knew for this page.
                replaceFinishIntent.putExtra("imagePath", mMediaObj.getImgUrl());
                replaceFinishIntent.putExtra("exchangePath", localPath);
                replaceFinishIntent.putExtra("changeMode", changeMode);
                replaceFinishIntent.setAction(MImageBrowser.IMAGE_EXCHANGE_ACTION);
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext())
                        .sendBroadcast(replaceFinishIntent);

                // Shows the rotated bitmap already in memory rather than reloading it from disk.
                mPhotoView.setImageBitmap(rotateBitmap);
                if (!localPath.startsWith("file://")) {
                    mMediaObj.setImgUrl("file://" + localPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mOnFragmentInteractionListener != null) {
                    mOnFragmentInteractionListener.onError(-10103, "更换图片失败");
                }
            }
        }
    }


    /**
     * 将uri转化成绝对路径文件
     */
    private String uriToFilePath(Uri uri) {
        if (uri == null || mActivity == null) {
            L.d(TAG, "uriToFilePath uri=null");
            return null;
        }

        String[] proj = {MediaStore.Images.Media.DATA};
        // Reads only the DATA column; a null cursor, a provider without that column or an empty
        // result yields null or "" and the caller reports an error.
        Cursor cursor = mActivity.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            String path = "";
            if (columnIndex >= 0 && cursor.moveToFirst())
                path = cursor.getString(columnIndex);
            cursor.close();
            return path;
        } else {
            return null;
        }
    }


    /**
     * 启动相机
     */
    private void startCamera() {
        try {
            Intent cameraIntent = new Intent();
            // A millisecond timestamp names each shot, so successive captures get different files
            // in the images directory.
            String filename = System.currentTimeMillis() + ".png";
            cameraFile = new File(StorageUtils.getImagesDir(mActivity), filename);
            Uri imageUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".FileProvider", cameraFile);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                imageUri = Uri.fromFile(cameraFile);
            }
            cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Starting from the fragment routes the result to this fragment's onActivityResult
            // under REQUEST_CAMERA.
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } catch (Exception e) {
            // Failures here, such as no matching provider or no camera app, are sent as a local
            // error broadcast with code -1 and the exception message.
            sendErrorReceiver(-1, "启动系统相机失败:" + e.getMessage());
            L.d(TAG, "启动相机失败:" + e.getMessage());//启动系统相机失败
        }
    }

    /**
     * 启动相册
     */
    private void startSelectPic() {
        // ACTION_PICK on the external images collection opens a gallery picker, whose result is
        // handled as REQUEST_PIC.
        Intent intentPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intentPic, REQUEST_PIC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 101 and 102 match the requests made from the change dialog; a grant resumes the
        // chosen source, while a denial or an empty result broadcasts error 1100 or 1200.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                sendErrorReceiver(1100, "相机权限被拒");
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSelectPic();
            } else {
                sendErrorReceiver(1200, "存储权限被拒");
            }
        }
    }

    /**
     * Errors go out through the local broadcast manager under ERROR_ACTION with errorCode and
     * errorMsg extras, so only receivers inside this app get them.
     */
    private void sendErrorReceiver(int code, String msg) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorMsg", msg);
        intent.setAction(MImageBrowser.ERROR_ACTION);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
