/*
 * Base for adapters whose row actions are info and export rather than header and footer taps.
 * Bind-time tagging and long-press routing follow the same scheme as the other base adapter. Row
 * taps bound here reach onClick, which ignores them, so subclasses deliver item actions through
 * their own button listeners.
 */
package com.ot.apapter;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Same tagging scheme as the base adapter, but its click interface carries info and export
 * callbacks instead of header and footer ones.
 */
public abstract class DataRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener, View.OnLongClickListener {

    public static final int TAG_KEY = -9;
    /**
     * Protected so that subclasses can call it from their own button listeners.
     */
    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onItemLongClickListener;

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    public void onBindViewHolder(@NonNull VH holder, Button button, int position) {
        holder.itemView.setTag(position);
        button.setTag(position);
        button.setOnClickListener(this);

    }

    public void onBindViewHolder(@NonNull VH holder, int type, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setTag(TAG_KEY, type);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);

    }


    /**
     * Row taps registered by the bind overloads end here and are dropped; this class never calls
     * onItemClick.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        if (onItemLongClickListener != null) {
            // The cast assumes the view was tagged by a bind overload, and the listener's return
            // value decides whether the press is consumed.
            int position = (Integer) v.getTag();
            return onItemLongClickListener.onLongClick(position);
        }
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

        void onInfoClick(int position);

        void onExportClick(int position);

    }

    public interface OnItemLongClickListener {
        boolean onLongClick(int position);
    }
}
