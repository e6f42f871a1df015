/*
 * Binds a list of device data records to rows showing a name, a yyyy-MM-dd date taken from the
 * record's add time, and info and export buttons. Each bind first runs the parent's tagging and
 * then wires both buttons to the parent's click listener with the row position. Because of this,
 * setOnItemClickListener must be called before any button is tapped.
 */
package com.ot.apapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.date.DateUtils;
import com.ot.R;
import com.ot.common.db.model.DeviceDataModel;

import java.util.Date;
import java.util.List;

/**
 * Shows the given DeviceDataModel list as rows of name, date, export button and info button. The
 * list is kept as passed, not copied.
 */
public class DataRecordAdapter extends DataRecyclerViewAdapter<DataRecordAdapter.ViewHolder> {

    private Context context;
    private List<DeviceDataModel> dataList;

    public DataRecordAdapter(Context context, List<DeviceDataModel> dailyModels) {
        super();
        this.context = context;
        this.dataList = dailyModels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to RecyclerView.
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_date, parent, false);
        ViewHolder viewHolder = new ViewHolder(contentView);

        // Child views are looked up once per holder here instead of on every bind.
        viewHolder.nameText = contentView.findViewById(R.id.tv_name);
        viewHolder.dateText = contentView.findViewById(R.id.tv_date);
        viewHolder.exportButton = contentView.findViewById(R.id.bt_export);
        viewHolder.infoButton = contentView.findViewById(R.id.bt_info);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Tags the row with its position and registers the parent's row click and long-click
        // handlers.
        super.onBindViewHolder(holder, position);
        DeviceDataModel model = dataList.get(position);
        // The Date constructor reads getAddTime as epoch milliseconds.
        String dataTimeStr = DateUtils.date2String(new Date(model.getAddTime()), "yyyy-MM-dd");
        holder.dateText.setText(dataTimeStr);
        holder.nameText.setText(model.getName());
        // Holders are recycled, so both listeners are replaced on every bind. Each one captures
        // the position current at bind time.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onInfoClick(position);
            }
        });
        holder.exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onExportClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the list's live size, so whoever changes the list must notify the adapter.
        return dataList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private Button infoButton;
        private Button exportButton;

        private TextView dateText;
        private TextView nameText;

        public ViewHolder(View contentView) {
            super(contentView);

        }
    }
}
