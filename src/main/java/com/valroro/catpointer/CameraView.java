/*
 * A SurfaceView that shows a live camera preview, switches the torch, swaps between back and front
 * cameras, and can turn one preview frame into a Bitmap. Camera opening happens in onResume,
 * resumeCamera and toggleCamera. The last two rerun surfaceCreated, which attaches the preview,
 * reapplies the torch, sizes the view and starts the preview. onPause releases the camera. The
 * fields mCam, currentCameraId and flashEnabled are shared by all of these. As a result, a torch
 * state set through enableFlash while no camera is open is applied at the next setup. shot() sets
 * a flag that the next onPreviewFrame uses once and clears.
 */
package com.valroro.catpointer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * w and h hold the pixel size last given to the layout params and the surface holder in
     * surfaceCreated.
     */
    private int w;
    private int h;
    private static final String TAG ="CameraView";
    private SurfaceHolder mCamSH;
    /**
     * Null before onResume, after any release, and whenever Camera.open throws; every method
     * checks it before use.
     */
    private Camera mCam = null;
    private Context context;
    /**
     * Starts at 0. The same value is compared with the CameraInfo facing constants and is also
     * passed to Camera.open as the camera id.
     */
    private  int currentCameraId=0;

    /**
     * Reused for every shot; onPreviewFrame sets RGB_565 on it before each decode.
     */
    private BitmapFactory.Options options = new BitmapFactory.Options();

    public CameraView(Context context) {
        super(context);
        init(context,null,0);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context,attrs,0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context,attrs,defStyleAttr);
    }

    /**
     * All three constructors end here. Registering this view as the holder callback makes the
     * system call surfaceCreated when the surface appears.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr){

        this.context = context;
        mCamSH = getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setKeepScreenOn(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Runs both as the system callback and through the private overload. When mCam is null, for
     * example after Camera.open failed, nothing happens.
     */
    public void surfaceCreated(SurfaceHolder holder) {

        // The display and the preview callback are attached before startPreview, so frames reach
        // onPreviewFrame. An IOException is only printed, and setup continues.
        try {
            if(mCam!=null){
                mCam.setPreviewDisplay(mCamSH);
                mCam.setPreviewCallback(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(mCam!=null) {
            Camera.Parameters cparams = mCam.getParameters();
            Camera.Size size = cparams.getPreviewSize();
            // Aspect of the camera's preview size; 1280x720 gives about 1.777.
            float aspect = (float) size.width / size.height;

            // The torch state is reapplied because each reopened camera starts from its own
            // parameters.
            if (checkFlash()) {
                Camera.Parameters params = mCam.getParameters();
                if (flashEnabled){
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCam.setParameters(params);
                }else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCam.setParameters(params);
                }
            }

            int previewSurfaceWidth = getWidth();
            int previewSurfaceHeight = getHeight();


            // In portrait the display is rotated 90 and the view keeps its current size. In
            // landscape the width is kept and the height comes from the aspect: a 1080 px width at
            // 1.777 gives 607.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mCam.setDisplayOrientation(90);
                h = previewSurfaceHeight;
                w = previewSurfaceWidth;
            } else {
                mCam.setDisplayOrientation(0);
                w = previewSurfaceWidth;
                h = (int) (previewSurfaceWidth / aspect);
            }

            // The new params are RelativeLayout params, so the parent is expected to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.topMargin = 0;
            getHolder().setFixedSize(w, h);
            this.setLayoutParams(params);
            Log.d("eee", "set size " + w + "x" + h);


            mCam.startPreview();
        }
    }

    /**
     * Checks only the device-wide flash feature, not the camera that is currently open.
     */
    public boolean checkFlash()
   {
      return context.getPackageManager().
         hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
   }

    /**
     * flashEnabled is stored even with no open camera, so the next surfaceCreated applies it. Any
     * exception from setParameters is swallowed.
     */
    public void enableFlash(boolean enable){
        try {
            flashEnabled=enable;
            if(checkFlash()&&mCam!=null){
                Camera.Parameters params = mCam.getParameters();
                if (flashEnabled){
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCam.setParameters(params);
                }else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCam.setParameters(params);
                }
            }
        }catch (Exception ex){

        }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Lets the open, toggle and resume paths rerun setup with this view's own holder.
     */
    private void surfaceCreated(){
        surfaceCreated(mCamSH);
    }

    /**
     * Holds the last converted frame and is replaced on each shot.
     */
    public Bitmap cam_bmp = null;
    /**
     * Receives each captured frame after rotation and scaling.
     */
    public interface CameraViewCallback{
        void OnShot(Bitmap b);
    }

    private CameraViewCallback callback = null;
    /**
     * Set by shot() and cleared by the next preview frame, so each call converts exactly one
     * frame.
     */
    private boolean screenshot=false;

    /**
     * When true the torch is set to FLASH_MODE_TORCH; when false it is switched off.
     */
    private boolean flashEnabled=false;
    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public void shot(){
        screenshot=true;
    }
    /**
     * The preview callback is cleared before stopping and releasing, so no frame arrives for a
     * released camera. The id then flips between back and front and the camera is reopened. If
     * open fails, mCam stays null and setup does nothing.
     */
    public void toggleCamera() {


        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();

            mCam.release();
            mCam = null;
        }
        if(currentCameraId==Camera.CameraInfo.CAMERA_FACING_BACK){
            currentCameraId=Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        else
            currentCameraId=Camera.CameraInfo.CAMERA_FACING_BACK;

        try{
            mCam = Camera.open(currentCameraId);
        }catch(Exception e){

        }

        surfaceCreated();


    }


    /**
     * Same release-and-reopen cycle, but a back id stays back and any other value becomes front,
     * so the facing normally stays the same.
     */
    public void resumeCamera() {
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();

            mCam.release();
            mCam = null;
        }
            if(currentCameraId==Camera.CameraInfo.CAMERA_FACING_BACK){
                currentCameraId=Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            else
                currentCameraId=Camera.CameraInfo.CAMERA_FACING_FRONT;

        try {
            mCam = Camera.open(currentCameraId);
        }catch(Exception e){

        }
        surfaceCreated();
    }

    /**
     * Frames are ignored unless armed. NV21 preview bytes go to a JPEG at quality 100 and are
     * decoded as RGB_565. The image is then rotated 90, and front-camera frames are also mirrored.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(screenshot) {
            screenshot=false;

            // The preview size is read from the camera's current parameters and must match the
            // layout of data.
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuvimage.compressToJpeg(rect, 100, outstr);



            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if(currentCameraId==Camera.CameraInfo.CAMERA_FACING_BACK){
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(),0, outstr.size(),options),90,false);
            }
            else
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(),0, outstr.size(),options),90,true);

            // Scaling is skipped while the view is unmeasured (width or height 0). When scaling
            // happens, it stretches to the view size without keeping the aspect ratio.
            if(getWidth()>0&&getHeight()>0){
                cam_bmp= Bitmap.createScaledBitmap(cam_bmp,getWidth(),getHeight(),false);
            }

            if(callback!=null&&cam_bmp!=null)
                callback.OnShot(cam_bmp);

        }


    }

    /**
     * The mirror is applied first through preScale(-1,1), then the rotation. At 90 degrees the
     * sides swap, so 640x480 becomes 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();
        if(flip)
            matrix.preScale(-1.0f, 1.0f);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Releases the camera but keeps currentCameraId and flashEnabled, so later opens restore the
     * facing and torch state.
     */
    public void onPause(){
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

    }

    /**
     * Only opens the camera. The preview starts later, when surfaceCreated runs from the system,
     * open() or resumeCamera. A failed open leaves mCam null.
     */
    public void onResume(){
        try{
            mCam = Camera.open(currentCameraId);
        }catch(Exception e){}

    }

    /**
     * Public entry to the setup. It has no effect until a camera has been opened.
     */
    public void open() {
        surfaceCreated();
    }

    /**
     * Chooses front only when there is more than one camera. The choice takes effect at the next
     * open.
     */
    public void setFrontCamera(){
        if(Camera.getNumberOfCameras()>1)
            currentCameraId=Camera.CameraInfo.CAMERA_FACING_FRONT;

    }
}
