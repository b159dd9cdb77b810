// Stand-in for the KakaoLink SDK (not served by any registry): a feed message made of one
// ContentObject, built with FeedTemplate.newBuilder(content).build().
package com.kakao.message.template;

public class FeedTemplate extends TemplateParams {
    private final ContentObject content;

    private FeedTemplate(ContentObject content) {
        this.content = content;
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    public ContentObject getContentObject() {
        return content;
    }

    public static class Builder {
        private final ContentObject content;

        Builder(ContentObject content) {
            this.content = content;
        }

        public FeedTemplate build() {
            return new FeedTemplate(content);
        }
    }
}
