/*
 * Checks runtime permissions and starts an ActivityCompat request for those not granted. The
 * user's answer arrives later in the activity's onRequestPermissionsResult with the request code
 * passed here; these methods only start the request.
 */
package com.veldavel.meritcabsdriver.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static void requestLocationAndStorage(Activity activity){
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        List<String> permissionsList = new ArrayList<>();
        for(String permission:permissions){
            int perm = ActivityCompat.checkSelfPermission(activity, permission);
            if(perm != PackageManager.PERMISSION_GRANTED)permissionsList.add(permission);
        }
        // When any of the four permissions is missing, the whole array, not just permissionsList,
        // is requested with code 10, the same value as Constants.permissionRequestCode.
        if(!permissionsList.isEmpty()){
            ActivityCompat.requestPermissions(activity,permissions, 10);
        }
    }

    /**
     * Returns true only when every permission for the code is already granted. Otherwise it
     * requests the missing ones and returns false. Code 11, equal to Constants.smsPermissionCode,
     * checks both SMS permissions, and code 12 checks both location permissions; both ignore the
     * permission argument. Any other code checks only that argument.
     */
    public static boolean requestPermission(String permission,Activity activity,int requestCode){
        String [] permissions = null;
        List<String> permissionsList = new ArrayList<>();
        switch(requestCode){
            case 11:
                permissions = new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS

                };break;
            case 12:
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};

                break;
            default:
                permissions = new String[]{permission};
        }
        for(String perm:permissions){
            int perm1 = ActivityCompat.checkSelfPermission(activity, perm);
            if(perm1 != PackageManager.PERMISSION_GRANTED)permissionsList.add(perm);
        }
        if(permissionsList.size()>0){
            // Only the missing permissions are requested, under the caller's request code.
            permissions = permissionsList.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity,permissions, requestCode);
            return false;
        }
        return true;
    }
}
