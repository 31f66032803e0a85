/*
 * Backs a RecyclerView with one shared Cursor: RecyclerView asks for the count and binds rows by
 * position, and each bind first moves the cursor to that row, then hands it to the subclass.
 * Because one cursor object serves every row, a subclass must read its values during the bind and
 * not keep the cursor. swapCursor replaces the data and redraws the whole list.
 */
package com.novell.iprint.android.ui.adapter;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. The cursor belongs to its loader, which closes it; this
 * adapter only moves it. Subclasses bind a row from the cursor moved to that row.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;

    public CursorRecyclerViewAdapter() {
    }

    /**
     * @param cursor the adapter's cursor, already moved to position
     */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Cursor item = getItem(position);
        // Null means the row is gone or the cursor closed between counting and binding; throwing
        // stops a wrong row from being shown silently.
        if (item == null) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, item, position);
    }

    /**
     * A missing or closed cursor counts as no rows.
     */
    @Override
    public int getItemCount() {
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        return cursor.getCount();
    }

    /**
     * Returns the adapter's cursor moved to position, or null when there is no such row.
     */
    public Cursor getItem(int position) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor;
    }

    /**
     * Shows newCursor (null clears the list). The previous cursor is not closed.
     */
    public void swapCursor(Cursor newCursor) {
        // Receiving the same cursor again is ignored, so a repeated delivery causes no full
        // redraw.
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }
}
