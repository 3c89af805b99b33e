/*
 * Full-screen front-camera capture screen. When the surface is created it opens the first
 * front-facing camera, picks a preview size no wider than 1280, and sizes the preview view and
 * bottom bar to the screen; surfaceDestroyed releases the camera so the next surfaceCreated
 * reopens it. A tap on the bottom bar goes through CameraClickListener and AutoFocusCallbackImpl,
 * which read camera, previewSize and pictureCallback from here, and PictureSaver stores the file
 * path in savedPath and finishes the activity.
 */
package com.qihoo.gallery.Camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.qihoo.gallery.R;
import com.qihoo.utils.DensityUtils;
import com.qihoo.utils.ScreenUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MyCameraActivity extends Activity implements
        SurfaceHolder.Callback, TextureView.SurfaceTextureListener{

	/** 相机对象 **/
    Camera camera;
	/** 相机预览显示控件 **/
	private SurfaceView surfaceView;
	/** 相机的拍照控制按钮 **/
	private View shutterButton;
	/** 绘制预览图像的图层 **/
	private SurfaceHolder surfaceHolder;
	/** 图片保存的绝对路径 **/
	String savedPath = "";
	/** 单击事件监听器，主要用于点击拍照和点击对焦 **/
	View.OnClickListener clickListener = new CameraClickListener(this);
	/**
	 * Chosen in surfaceCreated and reused as the picture size; stays null unless a front camera
	 * was opened with more than one supported preview size.
	 */
	Camera.Size previewSize;
	/** 预览的尺寸  **/
	int previewWidth = 0, previewHeight = 0;
	/** 图片保存回调接口 **/
	Camera.PictureCallback pictureCallback = new PictureSaver(this);
	private TextureView textureView;
	private View bottomLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 获取ContentView
		setContentView(R.layout.activity_camera);

		// 拍照预览
		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		shutterButton = (View) findViewById(R.id.camera_shutter);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		bottomLayout = findViewById(R.id.bottom_layout);
		bottomLayout.setOnClickListener(clickListener);

		textureView = new TextureView(this);
		textureView.setSurfaceTextureListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A camera that is still held is not reopened; the field is cleared only in
		// surfaceDestroyed.
		if (camera == null) {
			surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
			previewWidth = 0;
			previewHeight = 0;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();// 初始化相机相关信息对象
			int numberOfCameras = Camera.getNumberOfCameras();// 得到手机上相机总数
			for (int i = 0; i < numberOfCameras; i++) {// 循环查找前置摄像头
				Camera.getCameraInfo(i, cameraInfo);// 根据序号获得当前的摄像信息，存放于cameraInfo实例中
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 若要获得前置摄像头则用这个
					// Only the first front-facing camera is opened; with none, camera stays null
					// and no preview starts.
					camera = Camera.open(i);
					try {
						// The 90-degree rotation is why the view's width and height are swapped
						// further down.
						camera.setDisplayOrientation(90);
						camera.setPreviewDisplay(holder);// 将预览SurfaceHolder设置到刚开启的相机中
						Camera.Parameters parameters = camera.getParameters();
						List<Camera.Size> sizeses = camera.getParameters()
								.getSupportedPreviewSizes();
						// 首个预览尺寸的高度不超过1280时重新排序
						if (sizeses.get(0).height <= 1280) {
							// Sorts widest first, then tallest, so the loop below meets the
							// largest sizes first; when the first height exceeds 1280 the camera's
							// own order is kept.
							Collections.sort(sizeses,new PreviewSizeComparator(this));
						}
						if (sizeses.size() > 1) {
							for (Camera.Size size : sizeses) {
								// previewWidth and previewHeight are 0 here, so the test reduces
								// to width at most 1280: for 1920x1080, 1280x720, 640x480 it stops
								// at 1280x720. With no match previewSize ends as the last entry.
								previewSize = size;
								// 取第一个宽高都更大且宽度不超过1280的尺寸
								if(size.width > previewWidth && size.height > previewHeight&& size.width <= 1280){
									previewWidth = size.width;
									previewHeight = size.height;
									break;
								}
							}
							// Zero means no size matched, so the camera keeps its default preview
							// size and the layout is untouched.
							if (previewWidth != 0 && previewHeight != 0) {
								// 这里根据所设定预览图片尺寸，重新处理preview
								// surface
								parameters.setPreviewSize(previewWidth, previewHeight);

								// 得到手机屏幕宽高
								int screenWidth = ScreenUtils.getScreenWidth(this);
								int screenHeight = ScreenUtils.getScreenHeight(this);
								// 预览高度小于屏幕宽度时按比例放大
								if (previewHeight < screenWidth) {
									// Example: a 1280x720 preview on a 1080-wide screen gives
									// scale 1.5, so the on-screen preview becomes 1080 wide and
									// 1920 tall.
									float scale = (float) screenWidth / previewHeight;

									previewHeight = screenWidth;
									previewWidth = (int) (previewWidth * scale);

								}

								int minButtonHeight = DensityUtils.dpToPx(100.0F);
								bottomLayout.setMinimumHeight(minButtonHeight);

								int height = minButtonHeight;
								// The bar takes the height left below the rotated preview, but
								// never less than 100 dp: a 2160-pixel screen under a 1920-pixel
								// preview leaves 240 pixels, used only if that exceeds the
								// converted 100 dp.
								if (screenHeight - previewWidth > minButtonHeight) {
									height = screenHeight - previewWidth;
								}

								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
								layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
								layoutParams.height = height;
								bottomLayout.setLayoutParams(layoutParams);

								surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
										previewHeight, previewWidth));
							}
						}
						camera.setParameters(parameters);// 相机初始化结束
					} catch (IOException e) {
						e.printStackTrace();
					}
					camera.startPreview();// 开启相机预览，将画面显示出来
					break;
				}
			}

		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {


	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here lets surfaceCreated open the camera again when the surface returns.
		if (camera != null) {
			camera.stopPreview();// 停止相机预览
			camera.release();// 释放相机
			camera = null;// 将相机置空为回收做准备
		}
		surfaceView = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1,
			int paramInt2, int paramInt3) {
	}
}
