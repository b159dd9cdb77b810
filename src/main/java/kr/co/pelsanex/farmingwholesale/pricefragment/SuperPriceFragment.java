/*
 * Base for the price fragments. It holds the selected species and an initialized flag, and it lets
 * a context be injected through setContext, which getContext then returns in place of the
 * fragment's own.
 */
package kr.co.pelsanex.farmingwholesale.pricefragment;

import android.content.Context;

import kr.co.pelsanex.farmingwholesale.AdFragment;
import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;

public abstract class SuperPriceFragment extends AdFragment {
    /** 작물 객체 */
    public Spcies spcies;

    /** 초기화 여부 */
    protected boolean initialized;

    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        if(mContext != null) {
            return mContext;
        }
        return super.getContext();
    }
}
