/*
 * Shares an image file by starting an ACTION_SEND activity. The target index selects a package
 * from pkgNames. checkShareTarget reports whether any activity in that package accepts an
 * image/png send. shareImage builds a content or file URI, then an intent suited to the target,
 * starts it, and sends a result to native code through the queue. Both methods need setActivity
 * first and return early once the activity has been collected.
 */
package kr.co.sysavan.anicommon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class ShareHelper {
    private static CommonGLQueueMessage mQueueMessage = null;
    static Handler gHandler = new Handler(Looper.getMainLooper());
    static WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    /**
     * Indexed by the SHARE_TARGET_ constants below, so the order of entries must match them.
     */
    final static String pkgNames[] = {
            "com.facebook.katana",
            "com.twitter.android",
            "com.instagram.android",
            "com.kakao.story",
            "com.google.android.apps.plus",
            "com.sina.weibo",
            "",
    };
    final static int SHARE_TARGET_FACEBOOK     	= 0;
    final static int SHARE_TARGET_TWITTER      	= 1;
    final static int SHARE_TARGET_INSTAGRAM    	= 2;
    final static int SHARE_TARGET_KAKAOSTORY   	= 3;
    final static int SHARE_TARGET_GOOGLEPLUS   	= 4;
    final static int SHARE_TARGET_WEIBO        	= 5;
    final static int SHARE_TARGET_SELECT		= 6;

    public static void setQueueMessage(CommonGLQueueMessage value) {
        mQueueMessage = value;
    }

    public static void setActivity(Activity value)
    {
        mActivity = new WeakReference<Activity>(value);
    }

    public static void onResume(Activity value)
    {

    }

    static public boolean checkShareTarget(int target)
    {
        // target must be from 0 to 6; anything else throws ArrayIndexOutOfBoundsException before
        // any check.
        String pkgName = pkgNames[target];

        Activity activity = mActivity.get();
        if(activity == null) {
            return false;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(pkgName);
        shareIntent.setType("image/png");

        // Flags 0 asks for every matching activity; an empty result means the package is missing
        // or cannot take the intent.
        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if(resInfos == null || resInfos.isEmpty()){
            return false;
        }
        return true;
    }

    static public void shareImage(int target, String filePath, String description)
    {
        String pkgName = pkgNames[target];

        Activity activity = mActivity.get();
        if(activity == null) {
            return;
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final String AUTH_NAME = "kr.co.sysavan.peppapig.s2_android_googlemarket.provider";
            uri = FileProvider.getUriForFile(activity, AUTH_NAME, new File(filePath));
        } else {
            uri = Uri.fromFile(new File(filePath));
        }
        try {
            Intent shareIntent;

            // Target 4 is built with ShareCompat as text/plain with the image attached as a
            // stream.
            if(target == SHARE_TARGET_GOOGLEPLUS) {
                ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(activity);
                shareBuilder.setType("text/plain");
                shareBuilder.setText(description);

                shareBuilder.setStream(uri);
                shareIntent = shareBuilder.getIntent();
                shareIntent.setPackage(pkgName);
            } else if (target == SHARE_TARGET_SELECT) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/png");
                // The chooser lets the user pick any app, so no package is set on this path.
                shareIntent = Intent.createChooser(shareIntent, "Share image using");
            } else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage(pkgName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/png");
                // setFlags replaces all flags, then addFlags adds read permission so the target
                // package can open the content URI.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(shareIntent);
        } catch (Exception ex) {
            Log.e("ShareHelper", "", ex);
        }

        // Sends result 0 right after startActivity returns or fails, not when the share finishes.
        // It is skipped only when the activity was gone.
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                nativeOnShareImageResult(0);
            }
        });
    }
    // native method to call back c++ instance.
    static native void nativeOnShareImageResult(int target);

}
