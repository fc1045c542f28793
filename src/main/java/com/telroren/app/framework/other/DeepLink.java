/*
 * Detects VIEW intents that carry a URI and splits a URI string into its path and query
 * parameters. HasDeepLinkAction gates GetDeepLinkString, which returns the URI text or "".
 * GetDeepLinkData parses such text into a map, with no URL decoding.
 */
package com.telroren.app.framework.other;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeepLink {
    /**
     * Map key under which GetDeepLinkData stores the part before the first '?'.
     */
    public static final String DeepLink_Path = "DeepLink_Path";

    public static Boolean HasDeepLinkAction(Intent newIntent) {
        if (newIntent != null) {
            String action = newIntent.getAction();
            Uri data = newIntent.getData();

            if (Intent.ACTION_VIEW.equalsIgnoreCase(action) && data != null)
                return true;
        }

        return false;
    }

    public static String GetDeepLinkString(Intent newIntent) {
        if (HasDeepLinkAction(newIntent)) {
            Uri data = newIntent.getData();
            if (data != null)
                return data.toString();
        }

        return "";
    }




    public static Map<String, String> GetDeepLinkData(String uri) {
        Map<String, String> data = new HashMap();
        String[] uriSplitMain = uri.split("\\?");
        // Input made only of '?' characters, such as "?", splits to an empty array because
        // trailing empty strings are dropped, so the map stays empty.
        if(uriSplitMain.length == 0)
            return data;

        String path = uriSplitMain[0];
        data.put(DeepLink_Path, path);
        if(uriSplitMain.length >= 2) {
            if(uriSplitMain.length > 2) {
                // Rejoin everything after the first '?' into a single query part
                List<String> tmpArr = new ArrayList();
                tmpArr.add(uriSplitMain[0]);

                List<String> tmpArr2 = new ArrayList(Arrays.asList(uriSplitMain));
                tmpArr2.remove(0);
                String newObj = TextUtils.join("?", tmpArr2.toArray());
                tmpArr.add(newObj);

                uriSplitMain = (String[])tmpArr.toArray(new String[tmpArr.size()]);
            }

            String tmpStr = uriSplitMain[1];
            String[] data1 = tmpStr.split("&");
            String[] pairs = data1;
            int pairCount = data1.length;

            for(int i = 0; i < pairCount; ++i) {
                String str = pairs[i];
                String[] data2 = str.split("=");
                // A pair with no value, such as "a" or "a=", splits to one part and is skipped; a
                // repeated key keeps its last value.
                if(data2.length == 2) {
                    data.put(data2[0], data2[1]);
                } else if(data2.length > 2) {
                    List<String> tmpArr3 = new ArrayList(Arrays.asList(data2));
                    tmpArr3.remove(0);
                    String value = TextUtils.join("=", tmpArr3.toArray());
                    data.put(data2[0], value);
                }
            }
        }

        return data;
    }
}
