/*
 * Reports Android runtime permission state back to a Unity object through
 * UnityPlayer.UnitySendMessage, as a pipe-separated message whose first field tells which call
 * produced it. SetRequestCallBack must run first, because it stores the object and method names
 * that OnCheck and OnCall send to. OnCheck only queries the permission, while OnCall also asks the
 * user for it when it is missing. Below API 23 both methods report the permission as granted
 * without querying.
 */
package com.ZallaVio.ExtendUtils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionCheck {
    private static final String TAG = "com.ZallaVio.permissionchecker";
    /**
     * Request code passed to requestPermissions; nothing in this class reads the later answer, so
     * Unity gets only the immediate reply.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Android unity player上使用
     */
    String _caller;
    String _func;

    /**
     * SetRequestCallBack(...)
     * 設定 unity 側接收結果的物件與 Callback.
     * @param caller : unity側物件名稱
     * @param func : unity側 Callback 名稱
     */
    public void SetRequestCallBack(String caller, String func){
        this._caller = caller;
        this._func = func;
        Log.d(TAG, "Set  Object = "+caller+" function = "+func);
        // The immediate reply starts with 0, which tells it apart from OnCheck replies (1) and
        // OnCall replies (2).
        UnityPlayer.UnitySendMessage(_caller,_func, "0|true|RequestCallBack OK");
    }


    /**
     *
     * CallBack 值
     * 1|false :permission 尚未允许
     * 1|true  :permission 已允许
     *
     */
    public  void  OnCheck(String permission) {
        // Before API 23 (M), permissions are granted at install time, so the else branch reports
        // true without querying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,permission);

            if(permissionState != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG,"Check Fail"+permission);
                UnityPlayer.UnitySendMessage(_caller,_func, "1|false");
            }else
            {
                UnityPlayer.UnitySendMessage(_caller,_func, "1|true");
            }

        }
        else
        {
            Log.d(TAG, "checkSelfPermission SDK to old to get requestPermission need upper than 23 ");
            UnityPlayer.UnitySendMessage(_caller,_func, "1|true");
        }
    }


    /**
     *
     * CallBack 值
     * 2|false :permission 尚未允许, 已發出 request
     * 2|true  :permission 已允许
     *
     */
    public  void  OnCall(String permission){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionState = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,permission);

                if(permissionState != PackageManager.PERMISSION_GRANTED){
                    Log.d(TAG,"CallPermission"+permission);
                    // The request is asynchronous, so 2|false is sent before the user answers;
                    // Unity has to call OnCheck afterwards to learn the outcome.
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission},REQUEST_CODE_ASK_PERMISSIONS);
                    UnityPlayer.UnitySendMessage(_caller,_func, "2|false");
                }else
                {
                    Log.d(TAG, "checkSelfPermission"+permission+" granted ");
                    UnityPlayer.UnitySendMessage(_caller,_func, "2|true");
                }

            }
            else
            {
                Log.d(TAG, "checkSelfPermission SDK to old to get requestPermission need upper than 23 ");
                UnityPlayer.UnitySendMessage(_caller,_func, "2|true");
            }
    }

}
