/*
 * Static helpers for Android views: reading numbers typed into text views, showing and hiding the
 * soft keyboard, turning a decoded bitmap upright from its EXIF orientation code, measuring a
 * view's offset inside an ancestor, converting between dp, px and sp, and limiting an EditText to
 * decimal input. The methods share no state. The nested input filter is built by
 * setEditTextDecimalPlaces and installed as the field's only filter.
 */
package net.velrotor.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velrotor.java.StringUtil;

public class ViewUtil {

    /**
     * Returns null when StringUtil reports the text empty. Otherwise Integer.valueOf parses the
     * whole string, so text such as "12.5" or " 3" throws NumberFormatException.
     */
    public static Integer getInteger(TextView textView) {

        String value = textView.getText().toString();

        if (StringUtil.isNotEmpty(value)) {
            return Integer.valueOf(value);
        }
        else {
            return null;
        }
    }

    /**
     * Follows the same rule as getInteger, but Double.valueOf also accepts forms such as "12.5" or
     * "1e3".
     */
    public static Double getDouble(TextView textView) {

        String value = textView.getText().toString();

        if (StringUtil.isNotEmpty(value)) {
            return Double.valueOf(value);
        }
        else {
            return null;
        }
    }

    public static void hideKeyboard(final Activity activity) {

        if (activity == null) {
            return;
        }

        // The keyboard belongs to the focused view's window. With nothing focused there is no
        // window token to pass, so the call does nothing.
        View view = activity.getCurrentFocus();

        if (view == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 디바이스에서 축소된 비트맵 이미지를 원래의 방향으로 변환시킨다.
     */
    public static Bitmap rotateBySourceOrientation(Bitmap sourceBitmap, int orientation) {

        // Stays null if createBitmap runs out of memory, so in that case the caller gets null and
        // the source bitmap is left unrecycled.
        Bitmap returnedBitmap = null;
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                /* none of flipping and rotating required. */
                return sourceBitmap;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.setScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setRotate(90);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.setRotate(180);
                break;
            }
            // A vertical flip is built as a 180 degree turn followed by a horizontal mirror.
            // TRANSPOSE and TRANSVERSE below likewise mirror after a 90 or -90 degree turn.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setRotate(-90);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            }
            default: {
                // Unknown codes, such as ExifInterface.ORIENTATION_UNDEFINED, hand back the same
                // bitmap unchanged.
                return sourceBitmap;
            }
        }

        try {

            returnedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            // The source is recycled once the new bitmap exists, so callers must switch to the
            // returned bitmap. For NORMAL and unknown codes the returned object is the source
            // itself and is not recycled.
            sourceBitmap.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return returnedBitmap;
    }

    /**
     * Adds each view's top offset while climbing parents until parentView is reached. For example,
     * a view at top 10 inside a container at top 40 inside parentView gives 50. If a null parent
     * comes first, the sum collected so far is returned.
     */
    public static int getTopFromParent(View view, View parentView) {

        int top = 0;

        while (view != parentView) {

            top += view.getTop();
            view = (View) view.getParent();

            if (view == null) {
                break;
            }
        }

        return top;
    }

    /**
     * Multiplies by the screen density, so 5 dp at density 2.0 gives 10 px.
     */
    public static float dipToPixels(Context context, float dipValue) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, so 30 px at 3.0 gives 10 sp.
     */
    public static float pixelsToSp(Context context, float px) {

        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        return px / scaledDensity;
    }

    public static void setFocus(AppCompatActivity activity, final EditText editText) {

        if (editText == null) {
            return;
        }

        boolean selected = editText.requestFocus();

        // The keyboard is requested only if the field actually took focus. SHOW_IMPLICIT marks the
        // request as one the user did not ask for directly.
        if (selected == false) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static class DecimalDigitsInputFilter implements InputFilter {

        /**
         * Compiled once per filter from the two digit limits given to the constructor.
         */
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeInPutDecimalPoint, int digitsAfterInputDecimalPoint) {

            // With 30 and 1 the quantifiers are {0,30} and {0,1}.
            String s = "[0-9]{0," + digitsBeforeInPutDecimalPoint + "}+((\\.[0-9]{0," + digitsAfterInputDecimalPoint + "})?)||(\\.)?";

            mPattern = Pattern.compile(s);
        }

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {

            // The match runs on the text the change would leave in the field. Returning "" drops
            // the incoming change, and null accepts it as typed.
            Matcher matcher = mPattern.matcher(spanned.subSequence(0, dstart) + charSequence.subSequence(start, end).toString() + spanned.subSequence(dend, spanned.length()));

            // With limits 30 and 1, typing "5" after "12.3" forms "12.35", which fails and is
            // dropped. "12." and "." still match, so a number can be typed one key at a time.
            // Empty text also matches, so the field can be cleared.
            if(!matcher.matches()) {
                return "";
            }

            return null;
        }
    }

    public static void setEditTextDecimalPlaces(EditText editText, int digitsBeforeInPutDecimalPoint, int digitsAfterInputDecimalPoint) {

        DecimalDigitsInputFilter numberInputFilter = new DecimalDigitsInputFilter(digitsBeforeInPutDecimalPoint, digitsAfterInputDecimalPoint);

        // setFilters replaces any filters the field already had, such as a length limit.
        editText.setFilters(new InputFilter[] { numberInputFilter });
    }

    public static void setEditTextDefaultDecimalPlaces(EditText editText) {

        // Allows up to 30 digits before the point and one digit after it.
        setEditTextDecimalPlaces(editText, 30, 1);
    }
}
