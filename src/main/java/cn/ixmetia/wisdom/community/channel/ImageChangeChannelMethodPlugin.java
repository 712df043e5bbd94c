/*
 * Fixes photo orientation for Dart over a method channel: every call, whatever its method name,
 * passes the path argument to getImageInfo. That method reads the EXIF orientation and, for a 90,
 * 180 or 270 degree tag, decodes the file, draws it upright through rotateBitmap and overwrites
 * the same path with saveBitmapFile before replying with the path. Registration and activity
 * lifecycle follow the same static-field pattern as ChannelMethodPlugin, and the image path never
 * reads activity.
 */
package cn.ixmetia.wisdom.community.channel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * 描述:处理 关于 图片问题处理
 * <p>
 */
public class ImageChangeChannelMethodPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "ImageChangeChannelMethodPlugin";
    public static final String CHANNEL_METHOD_IMAGE_CHANGE = "cn.ixmetia.wisdom.community.channel/CHANNEL_METHOD_IMAGE_CHANGE";

    private Activity activity;
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    public static MethodChannel methodChannel;

    //注册通道
    public static void registerWith(BinaryMessenger messenger, Activity activity) {
        methodChannel = new MethodChannel(messenger, CHANNEL_METHOD_IMAGE_CHANGE);
        ImageChangeChannelMethodPlugin instance = new ImageChangeChannelMethodPlugin(activity);
        methodChannel.setMethodCallHandler(instance);
    }

    /**
     * A null activity leaves the field null, which the image handling does not read.
     */
    public ImageChangeChannelMethodPlugin(Activity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding;
        // The DartExecutor serves as the BinaryMessenger for this channel.
        methodChannel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), CHANNEL_METHOD_IMAGE_CHANGE);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        methodChannel.setMethodCallHandler(null);

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
        this.flutterPluginBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Null when the call carries no path argument.
        String path = call.argument("path");
        Log.i(TAG, "onMethodCall:" + call.method);
        // 所有调用都按图片方向修正处理
        getImageInfo(path, result);

    }

    /**
     * Reads the EXIF orientation. For the three pure rotations it rewrites the file in place with
     * upright pixels. Other tags, mirrored ones included, leave the file untouched. It replies
     * with the same path either way, or with an error when the file cannot be read or rewritten.
     */
    private void getImageInfo(String path, MethodChannel.Result result) {

        try {
            ExifInterface exif = new ExifInterface(path);
            // An image with no orientation tag yields ORIENTATION_NORMAL, so rotationAngle stays 0
            // and the file is left alone.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
            }
            if (rotationAngle != 0) {
                // The whole image is decoded at full size, rotated into a new bitmap and written
                // back to the same path, replacing the original bytes.
                saveBitmapFile(rotateBitmap(BitmapFactory.decodeFile(path), rotationAngle), path);
            }

            // The reply is the unchanged path string, whether or not the file was rewritten.
            result.success(path);
        } catch (IOException e) {
            e.printStackTrace();
            // Failures from reading EXIF or writing the file reach Dart as error code IOException
            // with the exception message.
            result.error("IOException", e.getMessage(), null);
        }
    }

    // 处理旋转后的图片
    private Bitmap rotatingImageView(int angle, Bitmap bitmap) {
        // 旋转图片 动作
        Matrix matrix = new Matrix();
        // Rotates about the centre; createBitmap with a matrix sizes the result to the rotated
        // bounds, so a 400x300 source at 90 degrees gives 300x400.
        matrix.setRotate(angle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // 创建新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    /**
     * Creating the FileOutputStream truncates the file at path before compressing. A write failure
     * is logged and rethrown so getImageInfo replies with an error; flush and close run in
     * finally, and errors there are only logged.
     */
    private void saveBitmapFile(Bitmap bitmap, String path) throws IOException {
        BufferedOutputStream bos = null;
        try {
            File file = new File(path);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Encodes JPEG at quality 100, the top of the 0 to 100 scale, whatever the original
            // format was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        }
    }

    // 按角度旋转图片, 并平移使旋转后的图片落在新画布内
    private static Bitmap rotateBitmap(Bitmap origin, int degrees) {
        // Adds 360 once, so -90 becomes 270; anything below -360 stays negative and falls to the
        // final else, returning origin.
        if (degrees < 0) {
            degrees += 360;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float) width / 2, (float) height / 2);
        float x = 0;
        float y = 0;
        // Zero needs no new bitmap, so origin itself is returned.
        if (degrees == 0) {
            return origin;
        } else if (degrees == 90) {
            x = height;
            y = 0;
            // Quarter turns swap the canvas sides: a 400x300 source gets a 300x400 canvas.
            int temp = width;
            width = height;
            height = temp;
        } else if (degrees == 180) {
            x = width;
            y = height;
        } else if (degrees == 270) {
            x = 0;
            y = width;
            int temp = width;
            width = height;
            height = temp;
        } else {
            // Any other angle, such as 45, returns origin unrotated.
            return origin;
        }

        // x and y hold the translation the final matrix should have; subtracting the rotation's
        // own translation (f[2], f[5]) makes postTranslate land on them. For 400x300 at 90 degrees
        // about (200,150), f[2]=350 and f[5]=-50, so postTranslate(-50, 50) gives a total shift of
        // (300, 0), mapping (0,0) to (300,0) and (400,300) to (0,400) inside the 300x400 canvas.
        float[] f = new float[9];
        matrix.getValues(f);
        x -= f[2];
        y -= f[5];
        matrix.postTranslate(x, y);
        // The new ARGB_8888 bitmap starts transparent and receives origin drawn through the
        // combined matrix.
        Bitmap newBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(newBM);
        canvas.drawBitmap(origin, matrix, paint);
        return newBM;
    }
}
