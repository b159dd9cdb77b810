// Stand-in for the KakaoLink SDK (not served by any registry): the common base of the message
// templates that KakaoLinkService.sendDefault accepts.
package com.kakao.message.template;

public abstract class TemplateParams {
}
