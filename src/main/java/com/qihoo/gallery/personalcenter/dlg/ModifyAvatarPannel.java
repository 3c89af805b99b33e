/*
 * Lets the user replace their account avatar from a settings row. A click on the row opens a
 * source dialog. Choosing camera or gallery starts an external activity, whose result is passed to
 * a crop activity asked for a 150 by 150 square, and the cropped file is uploaded with the stored
 * login token. Results arrive in the hosting Activity and are handled here only when it forwards
 * them to onActivityResult, which tells them apart by the three request codes. The upload callback
 * closes the progress dialog and posts to the handler, which redraws the avatar and shows a toast.
 * The context is cast to Activity for the camera, gallery and crop steps.
 */
package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo360.accounts.login.LoginPreferences;

import com.qihoo360.accounts.session.AccountSessionManager;

import com.qihoo360.accounts.api.auth.AvatarUploader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norretro.ripple.RippleView;
import com.qihoo.gallery.R;
import com.qihoo.gallery.image.ImageDisplayHelper;
import com.qihoo.utils.Logger;
import com.qihoo.utils.net.NetUtils;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 修改头像Pannel
 *
 */
public class ModifyAvatarPannel extends RippleView implements View.OnClickListener {

    static final String TAG = "ModifyAvatarPannel";

    /**
     * Shared with AvatarHandler and AvatarUploadCallback; the handler reads it as "redraw the
     * avatar and toast msg.obj".
     */
    static final int MSG_UPDATE_AVATAR = 2;

    /**
     * The three request codes let onActivityResult tell camera, gallery and crop results apart.
     */
    private static final int REQUEST_ID_OPEN_CAMERA = 111;

    private static final int REQUEST_ID_PICKUP_IMAGE = 112;

    private static final int REQUEST_ID_CROP_IMAGE = 113;

    private ProgressDialog progressDialog;

    private ImageView avatarView;

    /**
     * captureFile is where the camera is told to write its photo, and croppedFile is where the
     * crop activity writes its output; each keeps its value until replaced.
     */
    private File captureFile, croppedFile;

    /**
     * Built with Handler's no-argument constructor, so it is bound to the looper of the thread
     * that constructs the panel.
     */
    final Handler handler = new AvatarHandler(this);

    /**
     * Set only in onFinishInflate, so it stays null for a panel built in code until inflation
     * finishes; several methods return early while it is null.
     */
    Context context;

    /**
     * Every file in this directory is deleted before each crop.
     */
    private final File cropDir = new File(Environment.getExternalStorageDirectory().getPath() + "/360Download/avatar/crop");

    private final File avatarDir = new File(Environment.getExternalStorageDirectory().getPath() + "/360Download/avatar");

    public ModifyAvatarPannel(Context context) {
        super(context);
    }

    public ModifyAvatarPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModifyAvatarPannel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The row's child views can be looked up only after inflation has added them.
        this.context = getContext();
        avatarView = (ImageView) findViewById(R.id.userinfo_item_right_img);
        View view = findViewById(R.id.userinfo_item_area);
        view.setOnClickListener(this);
        super.onFinishInflate();
    }

    public void setAvatar(UserLoginInfo loginInfo) {
        // A null login info passes a null URL to the display helper.
        String imgUrl = (loginInfo == null ? null : loginInfo.avatar);
        ImageDisplayHelper.displayAvatar(avatarView, imgUrl, context);
    }

    @Override
    public void onClick(View v) {
        // Only a click on a direct child of the panel, which is the registered item area, opens
        // the dialog.
        if (v.getParent() == ModifyAvatarPannel.this)
            showPickerDialog();
    }

    private void showPickerDialog() {
        UserIconEditDialog dialog = new UserIconEditDialog(context);
        dialog.setListener(new AvatarPickerListener(this));
        dialog.show();
    }

    void openCamera() {
        if (!isSdCardMounted()) {
            Toast.makeText(getContext(),
                    R.string.no_sdcard, Toast.LENGTH_LONG).show();
        } else {
            try {
                // The millisecond timestamp gives each capture its own file name.
                captureFile = new File(avatarDir, "360head_from_carema_" + System.currentTimeMillis() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File captureDir = captureFile.getParentFile();
                // The camera app writes to EXTRA_OUTPUT, so the directory has to exist before it
                // starts.
                if (!captureDir.exists())
                    captureDir.mkdirs();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                ((Activity) context).startActivityForResult(intent, REQUEST_ID_OPEN_CAMERA);
            } catch (Exception e) {
            }
        }
    }

    void openGallery() {
        if (!isSdCardMounted()) {
            Toast.makeText(getContext(),
                    R.string.no_sdcard, Toast.LENGTH_LONG).show();
        } else {
            try {
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    ((Activity) context).startActivityForResult(intent, REQUEST_ID_PICKUP_IMAGE);
                }
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app can pick images.
                Toast.makeText(getContext(),
                        R.string.sorry_no_gallery, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 判断是否有sd卡
     *
     * @return 是否有sd卡
     */
    private boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Starts the crop activity on the picked or captured image, asking for a 1:1 crop scaled to
     * 150 by 150 pixels and written to croppedFile.
     */
    private void startCrop(Uri uri) {
        try {
            prepareCropFile();
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            // For models whose name starts with "me860", the cropped bitmap is also requested back
            // in the result intent, and extractCroppedPath writes it to croppedFile.
            if (!supportsCropReturnData()) {
                intent.putExtra("return-data", true);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(croppedFile));
            ((Activity) context).startActivityForResult(intent, REQUEST_ID_CROP_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getContext(),
                    R.string.sorry_no_gallery, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the crop directory or empties it, then picks a fresh timestamped name. If anything
     * here throws, croppedFile keeps its previous value, which may be null.
     */
    private void prepareCropFile() {
        try {
            if (!cropDir.exists())
                cropDir.mkdirs();
            else {
                File[] files = cropDir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
            croppedFile = new File(cropDir, "avatar_" + System.currentTimeMillis() + ".jpg");
        } catch (Exception e) {
        }
    }

    /**
     * Returns the path of the cropped image to upload. Normally the crop activity has already
     * written croppedFile, so its path is returned only if the file exists, and null otherwise. On
     * "me860" models the bitmap in the result's "data" extra is compressed into croppedFile as a
     * JPEG at quality 100. With no prepared file the result is an empty string.
     */
    private String extractCroppedPath(Intent data) {
        String filePath = null;

        if (croppedFile == null) {
            filePath = "";
        } else if (supportsCropReturnData()) {
            if (croppedFile.exists()) {
                filePath = croppedFile.getAbsolutePath();
            }
        } else {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(croppedFile);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    filePath = croppedFile.getAbsolutePath();
                }

                catch (FileNotFoundException e) {
                    // If the output file cannot be opened, the error is logged and the path stays
                    // null.
                    Logger.e(TAG, "onActivityResult REQUEST_ID_CROP_IMAGE error " + e);
                }

                finally {
                    // Flush and close run whether or not compression succeeded.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return filePath;
    }

    private boolean supportsCropReturnData() {
        // The model is compared in lower case, so "ME860" and "me860x" both count.
        return !Build.MODEL.toLowerCase().startsWith("me860");
    }

    public File getCroppedFile() {
        return croppedFile;
    }

    /**
     * 上传头像
     */
    public void uploadAvatar(String filePath) {
        // Without a network connection only a toast is shown and nothing is uploaded.
        if (!NetUtils.isNetworkConnected()) {
            Toast.makeText(getContext(), R.string.no_net_wait, Toast.LENGTH_SHORT).show();
            return;
        } else if (context == null)
            return;

        if (Logger.isDebug()) Logger.debug(TAG, "settingHeadShot headType = q, fileName = " + filePath);

        progressDialog = ProgressDialog.show(context, getContext().getString(R.string.tip),
                context.getString(R.string.changing_avatar));
        // The user can cancel the dialog with Back; cancelling does not call into the uploader.
        progressDialog.setCancelable(true);

        UserLoginManager.getInstance().getAccountManager();
        // The callback is given this panel, so its results reach dismissProgress and the handler
        // here; the uploader is passed the main looper.
        AvatarUploader uploader = new AvatarUploader(
                getContext().getApplicationContext(), AccountSessionManager.buildAuthConfig(), Looper.getMainLooper(),
                new AvatarUploadCallback(this));

        try {
            // The stored "qt" token is split into its q and t parts, and the upload runs only when
            // exactly two parts come back, sending the file as a JPEG stream.
            String qt = LoginPreferences.getPreference(getContext(), "qt");
            if (!TextUtils.isEmpty(qt)) {
                String[] qts = UserLoginManager.getInstance().getAccountManager().parseToken(qt);
                if (qts != null && qts.length == 2) {
                    String q = qts[0];
                    String t = qts[1];
                    FileInputStream fis = new FileInputStream(filePath);
                    DataInputStream dis = new DataInputStream(fis);
                    uploader.upload(q, t, "q", dis, "jpeg");
                }
            }
        } catch (Exception e) {
            // Any failure here, such as an unreadable file, is only logged, and only in debug
            // builds.
            if (Logger.isDebug()) Logger.debug(TAG, "settingHeadShot failed.", e);
        }
    }

    /**
     * Progress dialog置为消失
     */
    final void dismissProgress() {
        // Nothing is done while the hosting Activity is finishing, so the dialog is not touched
        // while its window is being torn down.
        if (context == null ||
                (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()))
            return;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes a second call do nothing.
            progressDialog = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_ID_PICKUP_IMAGE:
                    if (data != null)
                        startCrop(data.getData());
                    break;
                case REQUEST_ID_OPEN_CAMERA:
                    // The photo is read from the file the camera was told to write, not from data.
                    if (captureFile != null)
                        startCrop(Uri.fromFile(captureFile));
                    break;
                case REQUEST_ID_CROP_IMAGE:
                    // The camera photo, if any, is no longer needed once cropping ends.
                    deleteCaptureFile();
                    String filePath = null;
                    if (data != null)
                        filePath = extractCroppedPath(data);
                    // Only a null path skips the upload; an empty string from extractCroppedPath
                    // still reaches uploadAvatar.
                    if (filePath != null)
                        uploadAvatar(filePath);
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                // A cancelled or failed crop also discards the camera photo; files from other
                // cancelled requests are left alone.
                case REQUEST_ID_CROP_IMAGE:
                    deleteCaptureFile();
                    break;
                default:
                    break;
            }
        }
    }

    private void deleteCaptureFile() {
        // These checks keep delete from running on a missing path or on a directory.
        if (captureFile != null && captureFile.exists() && captureFile.isFile())
            captureFile.delete();
    }

}
