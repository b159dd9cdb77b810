/*
 * ArrayAdapter base that keeps its own ordered list of checked items and keeps row checkboxes,
 * list clicks and that list in step. A subclass calls processCheckBox while binding a row. It
 * shows the box only in multiple-choice list modes, restores its state from the list, and attaches
 * a listener that applies the optional cap. Checkbox changes and item clicks both go through
 * processCheckedItems. There a BaseModel whose forDeselect flag is set is exclusive: checking it
 * clears everything else, and checking a normal item removes it. Two empty hooks report refusals
 * at the cap and every processed change.
 */
package kr.co.pelsanex;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.R;
import kr.co.pelsanex.farmingwholesale.dataobject.BaseModel;

public class SuperAdapter<T> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener {
    /**
     * Items in the order they were checked. Lookups use contains and remove, i.e. equals, so equal
     * items share one checked state.
     */
    public final List<T> sequencialCheckedItems = new ArrayList<>();
    public boolean menuItemButtonVisible = false;
    /**
     * A new check is refused once the list size reaches this value. A negative value sets no cap.
     */
    public int maximumCheckedItemCount = -1;

    public SuperAdapter(Context context, List<T> items) {
        super(context, 0, items);
    }

    /**
     * Silently does nothing when the row has no view with the checkBox id.
     */
    protected void processCheckBox(View convertView, View parentView, int position) {
        CheckBox checkBox = convertView.findViewById(R.id.checkBox);
        if (checkBox == null) {
            return;
        }

        // The listener is cleared before setChecked so that restoring state on a recycled row does
        // not fire the previous row's listener and change the list.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setVisibility(getCheckBoxVisibility(parentView));
        checkBox.setChecked(getItemChecked(position));
        checkBox.setOnCheckedChangeListener(getCheckedChangeListener(parentView, position));
    }

    protected int getCheckBoxVisibility(View parentView) {
        if (!(parentView instanceof AbsListView)) {
            return View.GONE;
        }

        final AbsListView listView = (AbsListView) parentView;
        final int choiceMode = listView.getChoiceMode();
        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE || choiceMode == ListView.CHOICE_MODE_MULTIPLE_MODAL) {
            return View.VISIBLE;
        }

        return View.GONE;
    }

    protected boolean getItemChecked(int position) {
        T item = getItem(position);
        return sequencialCheckedItems.contains(item);
    }

    /**
     * For a parent that is not an AbsListView this returns null, leaving the box without a
     * listener.
     */
    protected CompoundButton.OnCheckedChangeListener getCheckedChangeListener(View parentView, final int position) {
        if (!(parentView instanceof AbsListView)) {
            return null;
        }

        final AbsListView listView = (AbsListView) parentView;
        final T itemObject = getItem(position);

        return new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // At the cap a new check is refused. The hook runs and the box is unchecked, which
                // calls this listener again with false; that call takes the else branch and clears
                // the list view's check. The item is not in the list, so nothing is removed.
                if (isChecked && maximumCheckedItemCount >= 0 && sequencialCheckedItems.size() >= maximumCheckedItemCount) {
                    onCheckedItemSizeExceed(position);
                    buttonView.setChecked(false);
                } else {
                    listView.setItemChecked(position, isChecked);
                    processCheckedItems(position, isChecked, itemObject);
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Click positions count header rows, e.g. with 2 headers a click at position 5 maps to
        // item 3; other adapter views use the position unchanged.
        int realPosition = position;
        if (adapterView instanceof ListView) {
            ListView listView = (ListView) adapterView;
            final int headerViewCount = listView.getHeaderViewsCount();
            realPosition = position - headerViewCount;
        }
        final T item = getItem(realPosition);
        boolean checked = sequencialCheckedItems.contains(item);
        // The cap is tested only when adding, so an item can always be unchecked even when the
        // list is full.
        boolean capacityOver = !checked && maximumCheckedItemCount >= 0 && sequencialCheckedItems.size() >= maximumCheckedItemCount;
        if (capacityOver) {
            onCheckedItemSizeExceed(realPosition);
            return;
        }

        checked = !checked;
        processCheckedItems(realPosition, checked, item);
    }

    /**
     * The forDeselect flag is read only from BaseModel items. For example, checking such an item
     * while [A, B] are checked leaves [X]; then checking C removes X and leaves [C].
     */
    private void processCheckedItems(int position, boolean checked, T item) {
        final boolean forDeselect = (item instanceof BaseModel) ? ((BaseModel) item).forDeselect : false;

        if (checked && !sequencialCheckedItems.contains(item)) { // checked
            if (forDeselect) {
                sequencialCheckedItems.clear();
            } else {
                uncheckDeselectItem();
            }

            sequencialCheckedItems.add(item);
        } else if (!checked && sequencialCheckedItems.contains(item)) { // unchecked
            sequencialCheckedItems.remove(item);
        }

        // The refresh and the hook run even when the list did not change, e.g. when unchecking an
        // item that is not in it.
        notifyDataSetChanged();
        onItemCheckedChanged(position, item, checked);
    }

    private void uncheckDeselectItem() {
        // The list is walked backwards so that removing an entry does not shift the indexes still
        // to be visited.
        for (int i = sequencialCheckedItems.size() - 1; i >= 0; i--) {
            T item = sequencialCheckedItems.get(i);
            if (item instanceof BaseModel) {
                final boolean forDeselect = ((BaseModel) item).forDeselect;
                if (forDeselect) {
                    sequencialCheckedItems.remove(i);
                }
            }
        }
    }

    /**
     * Returns a copy in check order with forDeselect items left out, so callers can change it
     * without touching the adapter's list.
     */
    public List<T> getCheckedItems() {
        List<T> checkedItemList = new ArrayList<>(sequencialCheckedItems);
        for (int i = checkedItemList.size() - 1; i >= 0; i--) {
            T item = checkedItemList.get(i);
            if (item instanceof BaseModel) {
                final boolean forDeselect = ((BaseModel) item).forDeselect;
                if (forDeselect) {
                    checkedItemList.remove(i);
                }
            }
        }

        return checkedItemList;
    }

    protected void onCheckedItemSizeExceed(int position) {}

    protected void onItemCheckedChanged(int position, T item, boolean checked) {}
}
