package cn.bmob.v3;

import android.content.Context;

/**
 * Stand-in for the maker's cloud SDK entry point (not the real SDK): it only keeps the
 * application key, which the BmobFile stand-in sends with each upload.
 */
public class Bmob {

    private static String applicationId;

    public static void initialize(Context context, String appKey) {
        applicationId = appKey;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
