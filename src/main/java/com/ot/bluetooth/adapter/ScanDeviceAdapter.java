/*
 * Lists scanned devices from a DeviceBean list, one row per entry, with no header or footer. Each
 * row shows the name, the MAC upper-cased after an "SN:" prefix, and the type icon. A status of 1
 * greys the row, disables it and shows the status text.
 */
package com.ot.bluetooth.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.R;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.common.bean.DeviceBean;
import com.ot.common.utils.TypeUtils;

import java.util.List;

/**
 * Rows are recycled, so binding sets the enabled state, the background and the status visibility
 * in both branches; otherwise a reused view could keep the previous row's greyed, disabled look.
 */
public class ScanDeviceAdapter extends BaseRecyclerViewAdapter<ScanDeviceAdapter.ViewHolder> {


    private Context context;
    private List<DeviceBean> deviceList;


    public ScanDeviceAdapter(Context context, List<DeviceBean> deviceList) {

        super();
        this.context = context;
        this.deviceList = deviceList;
    }


    @Override
    public ScanDeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_scan_device, parent, false);
        ScanDeviceAdapter.ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.nameText = view.findViewById(R.id.tv_name);
        viewHolder.snText = view.findViewById(R.id.tv_sn);
        viewHolder.typeImageView = view.findViewById(R.id.iv_type);
        viewHolder.statusText = view.findViewById(R.id.tv_status);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ScanDeviceAdapter.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        DeviceBean deviceBean = deviceList.get(position);
        viewHolder.nameText.setText(deviceBean.getName());
        // The MAC must be non-null; "a1:b2" is shown as "SN:A1:B2", upper-cased with the default
        // locale.
        viewHolder.snText.setText("SN:" + deviceBean.getMac().toUpperCase());
        viewHolder.typeImageView.setBackgroundResource(TypeUtils.getType(deviceBean.getType()).getResId());

        // Status 1 disables the row, turning off its click feedback, and shows the status label;
        // any other status gives a white, enabled row.
        if (deviceBean.getStatus() == 1) {
            viewHolder.itemView.setEnabled(false);//设置点击无效果
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#BBBBBB"));
            viewHolder.statusText.setVisibility(View.VISIBLE);
        } else {

            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setBackgroundColor(Color.WHITE);
            viewHolder.statusText.setVisibility(View.INVISIBLE);

        }
    }


    @Override
    public int getItemCount() {
        // One row per scanned device; an empty list shows nothing.
        return deviceList.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView typeImageView;        //类型
        private TextView nameText;            //名字
        private TextView snText;            //序列号
        private TextView statusText;         //状态

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
