package kr.co.pelsanex.utility;

import android.app.ProgressDialog;
import android.content.Context;

import kr.co.pelsanex.farmingwholesale.R;

import net.velrotor.java.StringUtil;

/**
 * One dialog shared by all callers and reference-counted. Each show needs one matching dismiss,
 * and the dialog closes only when the count reaches zero.
 */
public class ProgressDialogUtil {
    private static int progressCount;

    public static ProgressDialog progressDialog;

    /**
     * ProgressDialog 를 표시한다.
     * cancelable = true 로 설정
     */
    public static void showProgress(Context context) {
        showProgress(context, null, true);
    }

    /**
     * ProgressDialog 를 표시한다.
     */
    public static void showProgress(Context context, String message, boolean cancelable) {
        showProgress(context, message, cancelable, false);
    }

    /**
     * ProgressDialog를 표시한다.
     * @param forceShow true 면 카운트 0으로 만들고, 다시 표시한다.
     */
    public static void showProgress(Context context, String message, boolean cancelable, boolean forceShow) {
        if(forceShow) {
            // One is left for dismissProgress to take, so the count ends at zero whether a dialog
            // was open or not.
            progressCount = 1;
            dismissProgress();
        }
        // 프로그레스 다이얼로그가 이미 열려있는 상태일때
        if(progressCount > 0) {
            progressCount++;
            return;
        }

        String progressMessage = (StringUtil.isEmpty(message)) ? context.getString(R.string.loading) : message;

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(progressMessage);
        progressDialog.setCancelable(cancelable);

        // If show() throws, no dialog is kept and the count is not raised.
        try {
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
            return;
        }

        progressCount++;
    }

    /**
     * ProgressDialog 를 닫는다.
     */
    public static void dismissProgress() {
        progressCount--;

        // The count is set back to zero only when an open dialog is closed here.
        if(progressCount <= 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;

            progressCount = 0;
        }
    }
}
