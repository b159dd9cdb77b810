/*
 * Writes a value to a Parcel as a 1/0 null flag, followed by the value itself when it is a String,
 * Integer, Double, Parcelable or int[]; any other non-null type writes only the flag. A reader
 * must take the values back in this same order.
 */
package kr.co.pelsanex.utility;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel 과 관련한 유틸리티 클래스
 */
public class ParcelUtil {
    /**
     * {@link Parcel} 에 객체를 입력한다.
     *
     * @param dest    타겟
     * @param subject 객체
     */
    public static void writeObject(Parcel dest, Object subject) {
        dest.writeInt((subject == null) ? 0 : 1);

        if (subject != null) {
            if (subject instanceof String) {
                dest.writeString((String) subject);
            } else if (subject instanceof Integer) {
                dest.writeInt((Integer) subject);
            } else if (subject instanceof Double) {
                dest.writeDouble((Double) subject);
            } else if (subject instanceof Parcelable) {
                dest.writeParcelable((Parcelable) subject, 0);
            } else if (subject instanceof int[]) {
                int[] temp = (int[]) subject;

                // The length is written here, and writeIntArray also writes its own length, so a
                // reader must take it twice.
                dest.writeInt(temp.length);

                dest.writeIntArray(temp);
            }
        }
    }
}
