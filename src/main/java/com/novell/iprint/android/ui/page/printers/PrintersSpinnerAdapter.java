/*
 * Spinner adapter for printer filter names whose first entry is the localized "all" option. It
 * keeps its own list, and getCount, getItem, add and clear use that list in place of
 * ArrayAdapter's storage. clear puts the "all" entry back, so position 0 holds it after every
 * clear.
 */
package com.novell.iprint.android.ui.page.printers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.novell.iprint.android.R;

import java.util.ArrayList;
import java.util.List;

class PrintersSpinnerAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> data;

    PrintersSpinnerAdapter(Context context) {
        super(context, R.layout.spinner_item_printers);
        this.context = context;
        data = new ArrayList<>();
        data.add(context.getString(R.string.all));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given. Its TextView is stored as the
        // tag, so reused rows skip findViewById.
        if (convertView == null) {
            //Getting view for first time
            convertView = View.inflate(context, R.layout.spinner_item_printers, null);
            TextView filterTextView = convertView.findViewById(R.id.filterName);
            convertView.setTag(new ViewTitleHolder(filterTextView));
        }
        ViewTitleHolder viewTitleHolder = (ViewTitleHolder) convertView.getTag();
        viewTitleHolder.textView.setText(data.get(position));
        return convertView;
    }

    @Override
    public void add(String object) {
        data.add(object);
    }

    @Override
    public void clear() {
        data.clear();
        data.add(context.getString(R.string.all));
    }

    private static class ViewTitleHolder {
        TextView textView;

        ViewTitleHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
