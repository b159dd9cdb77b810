// Stand-in for the KakaoLink SDK (not served by any registry): sendDefault hands a feed message on
// as a plain-text ACTION_SEND intent (title, description and web URL, one per line) instead of
// sending it through the KakaoTalk app.
package com.kakao.kakaolink.v2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.TemplateParams;

import java.util.Map;

public class KakaoLinkService {
    private static final String TAG = "KakaoLinkService";
    private static final KakaoLinkService INSTANCE = new KakaoLinkService();

    private KakaoLinkService() {
    }

    public static KakaoLinkService getInstance() {
        return INSTANCE;
    }

    /**
     * The server callback arguments and the callback are ignored.
     */
    public void sendDefault(Context context, TemplateParams params, Map<String, String> serverCallbackArgs, Object callback) {
        // The library also sends list, location, commerce and text templates. Here anything but a
        // feed with content is only logged and dropped.
        if (!(params instanceof FeedTemplate) || ((FeedTemplate) params).getContentObject() == null) {
            Log.w(TAG, "Only feed templates with content can be sent");
            return;
        }
        ContentObject content = ((FeedTemplate) params).getContentObject();
        StringBuilder text = new StringBuilder();
        appendLine(text, content.getTitle());
        appendLine(text, content.getDescription());
        if (content.getLink() != null) {
            appendLine(text, content.getLink().getWebUrl());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        if (!TextUtils.isEmpty(content.getImageUrl())) {
            intent.putExtra("image_url", content.getImageUrl());
            if (content.getImageWidth() > 0) {
                intent.putExtra("image_width", content.getImageWidth());
            }
            if (content.getImageHeight() > 0) {
                intent.putExtra("image_height", content.getImageHeight());
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Where the library would report a failure through the callback, this stub only logs
            // it.
            Log.w(TAG, "No activity can send the message", e);
        }
    }

    private static void appendLine(StringBuilder text, String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }
}
