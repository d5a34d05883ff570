// Stands in for the Baidu map SDK's route launcher (com.baidu.mapapi.utils.route): hands the
// destination to whatever map app the device has; throws when there is none.
package com.baidu.mapapi.utils.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapRoutePlan {

    public static boolean openBaiduMapDrivingRoute(RouteParaOption option, Context context) {
        if (option == null || option.endPoint == null) {
            throw new IllegalArgumentException("route end point missing");
        }
        Uri uri = Uri.parse("geo:" + option.endPoint.latitude + "," + option.endPoint.longitude
                + "?q=" + option.endPoint.latitude + "," + option.endPoint.longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
