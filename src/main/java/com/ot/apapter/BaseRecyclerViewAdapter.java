/*
 * Routes taps and long presses on RecyclerView rows to listener interfaces by storing the adapter
 * position, and optionally a row type, as tags on the bound views. Subclasses call one of the
 * onBindViewHolder overloads while binding, and onClick and onLongClick later read those tags
 * back.
 */
package com.ot.apapter;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Key for the row-type tag. The position sits in the view's plain tag, so the two tags never
     * overwrite each other.
     */
    public static final int TAG_KEY = -9;
    public static final int TYPE_HEAD = 0;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CONTENT = 1;
    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onItemLongClickListener;

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    /**
     * Registers only the button, so taps on the rest of the row and long presses are not routed
     * here.
     */
    public void onBindViewHolder(@NonNull VH holder, Button button, int position) {
        holder.itemView.setTag(position);
        button.setTag(position);
        button.setOnClickListener(this);

    }

    /**
     * Use this overload for lists with headers or footers, passing one of the TYPE_ constants so
     * onClick can pick the callback.
     */
    public void onBindViewHolder(@NonNull VH holder, int type, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setTag(TAG_KEY, type);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);

    }


    @Override
    public void onClick(View v) {
        Integer position = (Integer) v.getTag();
        if (onItemClickListener != null) {
            // A view with no keyed type, such as a button from the Button overload, falls through
            // to onItemClick. For example, type 0 calls onHeaderClick, type 2 calls onFooterClick,
            // and type 1 calls onItemClick with the stored position.
            if (v.getTag(TAG_KEY) != null) {
                int type = (int) v.getTag(TAG_KEY);
                if (type == TYPE_HEAD) {
                    onItemClickListener.onHeaderClick(v);
                    return;
                } else if (type == TYPE_FOOTER) {
                    onItemClickListener.onFooterClick(v);
                    return;
                }
                onItemClickListener.onItemClick(position);
            } else {
                onItemClickListener.onItemClick(position);
            }

        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (onItemLongClickListener != null) {
            int position = (Integer) v.getTag();
            return onItemLongClickListener.onLongClick(position);
        }
        // Returning false tells the view the long press was not consumed.
        return false;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }


    public interface OnItemClickListener {

        void onItemClick(int position);

        void onHeaderClick(View v);

        void onFooterClick(View v);

    }

    public interface OnItemLongClickListener {
        boolean onLongClick(int position);
    }
}
