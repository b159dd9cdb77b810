/*
 * Maps the app's numeric error codes to string resource ids for messages shown to the user. The
 * leading digit separates server codes such as 1001 from client codes such as 5001, matching the
 * two prefix constants.
 */
package kr.co.pelsanex.farmingwholesale;

public class Error {
    public static final int ERROR_CODE_PREFIX_SERVER_SIDE = 1;
    public static final int ERROR_CODE_PREFIX_CLIENT_SIDE = 5;

    public static final int ERROR_CODE_DUPLICATED = 1009;
    public static final int ERROR_CODE_USER_NOT_EXISTS = 1001;
    public static final int ERROR_CODE_NOT_LOGIN = 1002;
    public static final int ERROR_CODE_RELOGIN_FAILED = 5001;
    public static final int ERROR_CODE_RELOGIN_FAILED_ACCESS_TOKEN_NOT_FOUND = 5002;
    public static final int ERROR_CODE_HTTP_POST_FAILED = 5003;
    public static final int ERROR_CODE_UPDATE_REQUIRED = 1016;

    /**
     * Returns 0 for any code not listed, so callers must treat 0 as "no message resource".
     */
    public static int getErrorMessageResIds(int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_DUPLICATED: return R.string.error_duplicated;
            case ERROR_CODE_USER_NOT_EXISTS: return R.string.error_user_not_exists;
            case ERROR_CODE_NOT_LOGIN: return R.string.error_not_login;
            case ERROR_CODE_RELOGIN_FAILED: return R.string.error_relogin_failed;
            case ERROR_CODE_RELOGIN_FAILED_ACCESS_TOKEN_NOT_FOUND: return R.string.error_relogin_failed_access_token_not_found;
            case ERROR_CODE_HTTP_POST_FAILED: return R.string.error_http_post_failed;
            case ERROR_CODE_UPDATE_REQUIRED: return R.string.error_update_required;
            default: return 0;
        }
    }
}
