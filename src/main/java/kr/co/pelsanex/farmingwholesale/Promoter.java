/*
 * Decides on each call whether to ask the user to send a Kakao invite or to review the app in a
 * store, using counters and limits kept in shared preferences under S.TAG. The static
 * checkPromotion runs the invite check and then the review check. Each check adds one to its
 * stored count and, once the count reaches its limit, shows a non-cancelable dialog. The dialog's
 * buttons reset the count to zero and record whether the action was taken. Both dialogs can appear
 * from the same call.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;

import org.apache.commons.lang3.StringUtils;

public class Promoter {
	private Context context;

	/**
	 * Dialogs are built on this context, so for checkPromotion it must be one that can host a
	 * dialog, such as an Activity.
	 */
	public Promoter(Context context) {
		this.context = context;
	}

	public static Promoter checkPromotion(Context context) {
		Promoter promoter = new Promoter(context);
		promoter.checkPromotion();
		return promoter;
	}

	private void checkPromotion() {
		checkInviteKakaoRequired();
		checkReviewRequired();
	}

	/**
	 * Builds a feed message from values stored in preferences. The web link is set only when it is
	 * non-empty, and the image size only when an image URL is present and both sides are positive;
	 * otherwise the size is left unset.
	 */
	public void sendKakaoInvite() {
		SharedPreferences preferences = context.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
		String webUrl = preferences.getString(S.PREF_KEY_WEB_URL, null);
		String kakaoAdImage = preferences.getString(S.PREF_KEY_KAKAO_AD_IMAGE_URL, null);
		int kakaoAdImageWidth = preferences.getInt(S.PREF_KEY_KAKAO_AD_IMAGE_WIDTH, 0);
		int kakaoAdImageHeight = preferences.getInt(S.PREF_KEY_KAKAO_AD_IMAGE_HEIGHT, 0);

		LinkObject.Builder link = LinkObject.newBuilder();
		if (StringUtils.isNotEmpty(webUrl)) {
			link.setWebUrl(webUrl).setMobileWebUrl(webUrl);
		}

		ContentObject.Builder content = ContentObject.newBuilder(context.getString(R.string.app_name), kakaoAdImage, link.build());
		if (StringUtils.isNotEmpty(kakaoAdImage) && kakaoAdImageWidth > 0 && kakaoAdImageHeight > 0) {
			content.setImageWidth(kakaoAdImageWidth).setImageHeight(kakaoAdImageHeight);
		}
		content.setDescrption(context.getString(R.string.try_farming_wholesale_text));

		FeedTemplate params = FeedTemplate.newBuilder(content.build()).build();
		KakaoLinkService.getInstance().sendDefault(context, params, null, null);
	}

	/**
	 * Example: with limit 3 and stored count 2, the count becomes 3, and 3 >= 3 shows the dialog;
	 * the count is not written, because the button handler resets it to 0. With stored count 1,
	 * the new count 2 is saved and no dialog appears. After the user invites, the separate
	 * executed limit governs later prompts.
	 */
	private void checkInviteKakaoRequired() {
		boolean showDialog = false;
		SharedPreferences sp = context.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
		int checkCount = sp.getInt(S.PREF_KEY_INVITE_KAKAO_CHECK_COUNT, 0);
		int checkCountLimit = sp.getInt(S.PREF_KEY_INVITE_KAKAO_CHECK_COUNT_LIMIT, -1);
		int executedCheckCountLimit = sp.getInt(S.PREF_KEY_INVITE_KAKAO_EXECUTED_CHECK_COUNT_LIMIT, -1);
		checkCount++;
		boolean inviteExecuted = sp.getBoolean(S.PREF_KEY_INVITE_KAKAO_EXECUTED, false);
		if (inviteExecuted) {
			showDialog = (checkCount >= executedCheckCountLimit);
			// An unset limit reads as -1, and any count is >= -1, so only this check keeps a
			// missing limit from prompting on every call.
			if (executedCheckCountLimit < 0) {
				showDialog = false;
			}
		} else {
			showDialog = (checkCount >= checkCountLimit);
			if (checkCountLimit < 0) {
				showDialog = false;
			}
		}
		if (showDialog) {
			showInviteKakaoDialog();
		} else {
			sp.edit().putInt(S.PREF_KEY_INVITE_KAKAO_CHECK_COUNT, checkCount).apply();
		}
	}

	private void showInviteKakaoDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = context.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt(S.PREF_KEY_INVITE_KAKAO_CHECK_COUNT, 0);
				if (which == DialogInterface.BUTTON_POSITIVE) {
					edit.putBoolean(S.PREF_KEY_INVITE_KAKAO_EXECUTED, true);
					sendKakaoInvite();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					edit.putBoolean(S.PREF_KEY_INVITE_KAKAO_EXECUTED, false);
				}
				edit.apply();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(R.string.invite_kakao_message);
		builder.setPositiveButton(R.string.invite_kakao_invite, listener);
		builder.setNegativeButton(R.string.invite_kakao_later, listener);
		builder.show();
	}

	private void checkReviewRequired() {
		boolean showDialog = false;
		SharedPreferences sp = context.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
		int checkCount = sp.getInt(S.PREF_KEY_REVIEW_CHECK_COUNT, 0);
		int checkCountLimit = sp.getInt(S.PREF_KEY_REVIEW_CHECK_COUNT_LIMIT, -1);
		checkCount++;
		boolean reviewExecuted = sp.getBoolean(S.PREF_KEY_REVIEW_EXECUTED, false);
		// Once a review has started, the dialog never returns, but the count still grows and is
		// saved on every call.
		if (!reviewExecuted) {
			showDialog = (checkCount >= checkCountLimit);
			if (checkCountLimit < 0) {
				showDialog = false;
			}
		}
		if (showDialog) {
			showReviewDialog();
		} else {
			sp.edit().putInt(S.PREF_KEY_REVIEW_CHECK_COUNT, checkCount).apply();
		}
	}

	private void showReviewDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = context.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt(S.PREF_KEY_REVIEW_CHECK_COUNT, 0);
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Counts as started only when an app store opened the page.
					edit.putBoolean(S.PREF_KEY_REVIEW_EXECUTED, startReviewActivity());
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					edit.putBoolean(S.PREF_KEY_REVIEW_EXECUTED, false);
				}
				edit.apply();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(R.string.review_required_message);
		builder.setPositiveButton(R.string.review_required_review, listener);
		builder.setNegativeButton(R.string.review_required_later, listener);
		builder.show();
	}

	/**
	 * Opens the app's store page through the market: scheme, and returns false when no installed
	 * app handles that URI.
	 */
	private boolean startReviewActivity() {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
