/*
 * Builds an ad entry from a JSON object. The "texts" and "image_urls" arrays are copied element by
 * element into the two lists, and the app identifier and link URL are read as plain strings.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AdItem {
    public final List<String> texts = new ArrayList<>();
    public final List<String> imageUrls = new ArrayList<>();
    public String androidAppIdentifier;
    public String linkUrl;

    public AdItem(JSONObject jsonObject) {
        JSONArray textsJsonArray = (JSONArray) jsonObject.get("texts");
        // A missing array leaves its list empty rather than null, so callers can iterate without a
        // check. Each element is cast to String as it is added.
        if (textsJsonArray != null) {
            for (String text : (List<String>) textsJsonArray) {
                texts.add(text);
            }
        }

        JSONArray imageUrlsJsonArray = (JSONArray) jsonObject.get("image_urls");
        if (imageUrlsJsonArray != null) {
            for (String imageUrl : (List<String>) imageUrlsJsonArray) {
                imageUrls.add(imageUrl);
            }
        }

        androidAppIdentifier = (String) jsonObject.get("android_app_identifier");
        linkUrl = (String) jsonObject.get("link_url");
    }
}
