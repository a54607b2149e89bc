/*
 * Binds a list of AccountInfo to list rows, one inflated row per entry, and forwards taps on a row
 * to a DropdownListCallback. The adapter keeps the caller's list by reference, so the owner must
 * remove a deleted entry and call notifyDataSetChanged before the row goes away. setCallback must
 * run before any tap, because both click listeners call mCallback without a null check.
 */
package garmevik.jedigames.platform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the saved-accounts dropdown: a tap on the account chooses it, its delete button
 * removes it.
 */
public class DropdownAdapter extends BaseAdapter {
    private Context mContext;
    private List<AccountInfo> mList;
    private DropdownListCallback mCallback;

    public DropdownAdapter(Context context, List<AccountInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setCallback(DropdownListCallback callback) {
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list view offers one; only a fresh row is inflated,
        // with the layout found by name at run time.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    GarmeVikRESFinder.getId(mContext, "layout", "garmevik_dropdown_item"), parent, false);
        }
        final AccountInfo info = mList.get(position);
        TextView account = convertView.findViewById(GarmeVikRESFinder.getId(mContext, "id", "garmevik_dropdown_account"));
        account.setText(info.account);
        // Listeners are set again on every bind, so a recycled row reports the entry now at this
        // position and not the one it showed before.
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.chooseCallback(info.account, info.pwd);
            }
        });
        convertView.findViewById(GarmeVikRESFinder.getId(mContext, "id", "garmevik_dropdown_delete"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is the row's index at bind time, which the callback can use
                        // to remove the entry from the shared list.
                        mCallback.deleteCallback(info.account, position);
                    }
                });
        return convertView;
    }
}
