/*
 * Kinds of filter and sort order for price listings; only the ORDER_ types map to the server's
 * order field names.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.Context;

public enum FilterType {
    AUCNG_DE,
    MRKT,
    GRAD,
    SANJI,
    KG,
    ORDER_MUMM_AMT_UNIT, ORDER_AVRG_AMT_UNIT, ORDER_MXMM_AMT_UNIT, ORDER_KGPRICE;


    /**
     * Returns the server field name for a sort type and null for the filter types; the context
     * argument is not needed for the mapping.
     */
    public String getOrderTypeName(Context context) {
        if (this == ORDER_MUMM_AMT_UNIT)
            return "mumm_amt_unit";
        if (this == ORDER_AVRG_AMT_UNIT)
            return "avrg_amt_unit";
        if (this == ORDER_MXMM_AMT_UNIT)
            return "mxmm_amt_unit";
        if (this == ORDER_KGPRICE)
            return "kgprice";
        return null;
    }
}
