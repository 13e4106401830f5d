/*
 * Static helpers about apps: the current package name, whether a package can be launched, and the
 * version shown on an app's store page.
 */
package com.peltetor.android.sso.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DeviceInfoUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isAppExist(Context context, String packageName) {
        try {
            // True only for a non-empty name that has a launch intent; a missing package or any
            // exception gives false.
            if (!TextUtils.isEmpty(packageName) && context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }
    
    public static String getStoreVersion(String packageName) {
        String returnString = "1.0";
        try {
            // Fetches the store details page over the network on the calling thread.
            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName).get();
            Elements divs = document.select(".htlgb ");
            Element element = null;
            int divsSize = divs.size();
            for (int divsIndex = 0; divsIndex < divsSize; divsIndex++) {
                element = divs.get(divsIndex);
                String text = element.text();
                // Returns the first element whose whole text is dot-separated numbers, such as
                // 2.10.3; a single number such as 12 does not match. If nothing matches or any
                // step fails, the result stays 1.0.
                if (Pattern.matches("^[0-9]+(\\.[0-9]+)+$", text)) {
                    return text;
                }
            }
        } catch (Exception exception) {
        }

        return returnString;
    }
}
