/*
 * Binds a list of measuring devices to a RecyclerView as content rows plus one trailing footer
 * row, whose add button is inflated hidden. getItemViewType picks the layout, onCreateViewHolder
 * inflates it and caches its child views in a holder, and onBindViewHolder fills a row from the
 * device model and the shared reading bean for its MAC. Binding reads global state in BaseUtil
 * (the collection mode and the offline timeout). It chooses among an offline state, a low-battery
 * state and a live state with measuring, ready, save and signal indicators. It also clears
 * one-shot flags on the shared bean, so each flag plays its animation once.
 */
package com.ot.wired.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.DeviceTypeEnum;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtil;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TempUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.ilet.rs.R;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Shows one row per DeviceModel followed by a single footer row. Each row's readings come from
 * BaseUtils.usbDeviceDataMap, keyed by the device MAC.
 */
public class DeviceAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder> {
    /**
     * Static, so one map is shared by every adapter instance; Hashtable makes each individual get
     * or put synchronized.
     */
    public static Map<String, Long> updateUIMap = new Hashtable<>();

    private Context context;
    private List<DeviceModel> deviceList;

    /**
     * Zero header rows, so an adapter position maps directly to a list index (index = position -
     * HEAD_COUNT).
     */
    private final int HEAD_COUNT = 0;//定义头布局个数
    /**
     * One footer row is appended after the content: with 3 devices getItemCount returns 4 and
     * position 3 is the footer.
     */
    private final int FOOT_COUNT = 1;//定义尾布局个数

    public int getContentSize() {
        return deviceList.size();
    }

    /**
     * No header rows exist, so no position is a header.
     */
    public boolean isHead(int position) {
        return false;
    }

    /**
     * True only for the position just past the last content row, e.g. position 3 when the list
     * holds 3 devices.
     */
    public boolean isFoot(int position) {
        return position == getContentSize() + HEAD_COUNT;
    }


    /**
     * Same test as isFoot; the codes returned here (2 for the footer, 1 for content) must match
     * the branches in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // 2: footer, 1: content
        if (position == getContentSize() + HEAD_COUNT) {
            return 2;
        }
        return 1;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show up in
     * getItemCount and binding once the adapter is notified.
     */
    public DeviceAdapter(Context context, List<DeviceModel> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("tag_main_adapter", "onCreateViewHolder position=" + viewType);
        if (viewType == 0) {//头布局
            return null;
        } else if (viewType == 2) {

            // Inflated against the parent without attaching it, as RecyclerView requires, so the
            // layout params come from the parent.
            View view = LayoutInflater.from(context).inflate(R.layout.item_device_footer, parent, false);
            FootHolder holder = new FootHolder(view);
            holder.addImageButton = view.findViewById(R.id.ib_add);
            holder.addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onItemClickListener is inherited from the base adapter and must be set
                    // before the footer button can be clicked.
                    onItemClickListener.onFooterClick(view);
                }
            });
            // GONE makes the footer take no space while it still counts in getItemCount.
            view.setVisibility(View.GONE);//隐藏添加按钮
            return holder;
        } else {
            // All child views are looked up once here and kept in the holder, so each rebind only
            // sets values and visibility.
            View view = LayoutInflater.from(context).inflate(R.layout.item_device_wire, parent, false);
            ContentHolder contentHolder = new ContentHolder(view);
            contentHolder.nameText = view.findViewById(R.id.tv_name);
            contentHolder.mainDataText = view.findViewById(R.id.tv_main_data);
            contentHolder.noneDataText = view.findViewById(R.id.tv_none_data);
            contentHolder.dataUnitText = view.findViewById(R.id.tv_data_unit);
            contentHolder.noneBattleText = view.findViewById(R.id.tv_none_battle);
            contentHolder.tempText = view.findViewById(R.id.tv_temp);
            contentHolder.noneTempText = view.findViewById(R.id.tv_none_temp);

            contentHolder.typeImageView = view.findViewById(R.id.iv_type);
            contentHolder.bluetoothImageView = view.findViewById(R.id.iv_bluetooth);
            contentHolder.checkImageView = view.findViewById(R.id.iv_check);
            contentHolder.readyImageView = view.findViewById(R.id.iv_ready);
            contentHolder.singleImageView = view.findViewById(R.id.iv_single);
            contentHolder.countImageView = view.findViewById(R.id.iv_count);
            contentHolder.holdImageView = view.findViewById(R.id.iv_hold);
            contentHolder.tempImageView = view.findViewById(R.id.iv_temp);
            contentHolder.tempUnitImageView = view.findViewById(R.id.iv_temp_unit);
            contentHolder.tempModeImageView = view.findViewById(R.id.iv_temp_mode);
            contentHolder.saveImageView = view.findViewById(R.id.iv_save);
            Log.i("tag_main", "contentHolder.nameText1=" + contentHolder.mainDataText);
            return contentHolder;
        }

    }

    /**
     * Header and footer holders need no data; only content rows are bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeadHolder) {

        } else if (holder instanceof FootHolder) {

        } else {
            int index = position - HEAD_COUNT;
            // The base adapter receives the list index rather than the adapter position.
            super.onBindViewHolder(holder, index);
            Log.i("tag_main_adapter", "onBindViewHolder position=" + position + "----" + holder.itemView);
            DeviceModel model = deviceList.get(index);

            ContentHolder contentHolder = (ContentHolder) holder;
            Log.i("tag_main", "contentHolder.nameText=" + contentHolder.nameText);
            Log.i("tag_main", "device=" + model);
            contentHolder.nameText.setText(model.getName());

            // The type icon and default unit both come from the type descriptor returned by
            // TypeUtils.getType for the model's type.
            contentHolder.typeImageView.setBackgroundResource(TypeUtils.getType(model.getType()).getResId());
            contentHolder.dataUnitText.setText(TypeUtils.getType(model.getType()).getUnit());
            // For conductivity devices, the unit depends on K: K == 2 shows mS/cm, and any other K
            // shows uS/cm.
            if (model.getType() == DeviceTypeEnum.COND) {
                if (model.getK() == 2)
                    contentHolder.dataUnitText.setText("mS/cm");
                else
                    contentHolder.dataUnitText.setText("uS/cm");
            }

            // Null until a reading has arrived for this MAC; every later use either checks for
            // null or sits behind the offline test.
            DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(model.getMac());

            // Temperature mode 1 shows the automatic icon; any other value shows the manual icon.
            if (model.getTempMode() == 1){
                contentHolder.tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_auto);
            }else{
                contentHolder.tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_manual);
            }

            // Single mode shows the single icon and never the hold icon; any other mode shows the
            // count icon, and the hold icon only when a bean exists with hold == 1.
            if (BaseUtil.dataCollecMode == BaseUtil.DATA_COLLECT_MODE_SINGLE) {
                contentHolder.singleImageView.setVisibility(View.VISIBLE);
                contentHolder.countImageView.setVisibility(View.GONE);
                contentHolder.holdImageView.setVisibility(View.GONE);
            } else {
                contentHolder.countImageView.setVisibility(View.VISIBLE);
                contentHolder.singleImageView.setVisibility(View.GONE);

                if (bean != null && bean.getHold() == 1)
                    contentHolder.holdImageView.setVisibility(View.VISIBLE);
                else
                    contentHolder.holdImageView.setVisibility(View.GONE);
            }


            // The temperature text is set before the offline test, so an offline row keeps its
            // last value but hides it.
            contentHolder.tempUnitImageView.setBackgroundResource(TempUtils.getTempBg());
            if (bean != null)
                contentHolder.tempText.setText(TempUtils.getTemp((float) bean.getTemperature()) + "");

            // Conditions are evaluated left to right, so the null check guards the rest. The row
            // is offline when there is no bean, no update time, an update older than
            // BaseUtil.OUTLINE_TIME, or status 0. For example, a bean updated 2 s ago with status
            // 1 passes when OUTLINE_TIME is larger than 2 s.
            if (bean == null || bean.getUpdateTime() == 0
                    || System.currentTimeMillis() - bean.getUpdateTime() > BaseUtil.OUTLINE_TIME
                    || bean.getStatus() == 0) {//没有数据或数据已过期

                contentHolder.mainDataText.setVisibility(View.INVISIBLE);
                contentHolder.tempText.setVisibility(View.INVISIBLE);
                contentHolder.noneBattleText.setVisibility(View.INVISIBLE);

                contentHolder.checkImageView.setVisibility(View.GONE);
                contentHolder.readyImageView.setVisibility(View.GONE);
                contentHolder.saveImageView.setVisibility(View.GONE);

                // Binding has a side effect here: a stale bean shared in BaseUtils.usbDeviceDataMap
                // is reset, so its state is cleared for every later reader, not just this row.
                if (bean != null) {
                    bean.reset();
                }
                // The offline state shows the no-data and no-temperature texts and a static
                // outline icon in place of the signal animation.
                contentHolder.noneDataText.setVisibility(View.VISIBLE);
                contentHolder.noneTempText.setVisibility(View.VISIBLE);
                contentHolder.bluetoothImageView.setVisibility(View.VISIBLE);
                contentHolder.noneTempText.setVisibility(View.VISIBLE);
                contentHolder.bluetoothImageView.setBackgroundResource(R.mipmap.usb_outline);
                contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer);
            } else if (bean.getStatus() != 0) {
                // Battery 0 hides the reading, temperature and all indicators and shows only the
                // low-battery text. The values below are still written into the hidden views.
                if (bean.getBattle() == 0) {//电量不足
                    contentHolder.mainDataText.setVisibility(View.INVISIBLE);
                    contentHolder.tempText.setVisibility(View.INVISIBLE);
                    contentHolder.noneDataText.setVisibility(View.INVISIBLE);

                    contentHolder.checkImageView.setVisibility(View.GONE);
                    contentHolder.readyImageView.setVisibility(View.GONE);
                    contentHolder.saveImageView.setVisibility(View.GONE);

                    contentHolder.noneBattleText.setVisibility(View.VISIBLE);
                } else {
                    contentHolder.noneBattleText.setVisibility(View.INVISIBLE);
                    contentHolder.noneDataText.setVisibility(View.INVISIBLE);
                    contentHolder.noneTempText.setVisibility(View.INVISIBLE);
                    contentHolder.mainDataText.setVisibility(View.VISIBLE);
                    contentHolder.tempText.setVisibility(View.VISIBLE);

                    // The measuring animation runs while the device is not ready and is either
                    // started in single mode or not held in continuous mode. For example,
                    // continuous mode with hold 0 and ready 0 shows it; ready 1 shows the ready
                    // icon instead.
                    if (bean.getReady() == 0 && ((BaseUtil.dataCollecMode == BaseUtil.DATA_COLLECT_MODE_SINGLE && bean.getStart() == 1)
                            || (BaseUtil.dataCollecMode == BaseUtil.DATA_COLLECT_MODE_CONT && bean.getHold() == 0))) {
                        // The check view's background must already be an AnimationDrawable, or
                        // this cast fails.
                        AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.checkImageView.getBackground();

                        if (contentHolder.readyImageView.getVisibility() == View.VISIBLE)
                            contentHolder.readyImageView.setVisibility(View.INVISIBLE);

                        // The animation is started only when the view becomes visible, so frequent
                        // rebinds do not restart it from frame one.
                        if (contentHolder.checkImageView.getVisibility() != View.VISIBLE) {
                            contentHolder.checkImageView.setVisibility(View.VISIBLE);
                            animationDrawable.start();
                        }
                    } else if (bean.getReady() == 1) {
                        contentHolder.readyImageView.setVisibility(View.VISIBLE);
                        contentHolder.checkImageView.setVisibility(View.GONE);
                    } else {
                        contentHolder.readyImageView.setVisibility(View.INVISIBLE);
                        contentHolder.checkImageView.setVisibility(View.GONE);
                    }

                    // The save tag is a one-shot flag: clearing it here means the next bind hides
                    // the save icon. Stopping and then starting replays the animation from its
                    // first frame.
                    if (bean.getSaveTag() == 1) {
                        bean.setSaveTag((byte) 0);
                        if (contentHolder.saveImageView.getVisibility() != View.VISIBLE)
                            contentHolder.saveImageView.setVisibility(View.VISIBLE);
                        AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.saveImageView.getBackground();
                        animationDrawable.stop();
                        animationDrawable.start();
                    } else {
                        contentHolder.saveImageView.setVisibility(View.GONE);
                    }

                }

                // In single mode before a start, the row shows the type's default reading and 25.0
                // °C converted to the current unit, not the bean's values.
                if (BaseUtil.dataCollecMode == BaseUtil.DATA_COLLECT_MODE_SINGLE && bean.getStart() == 0) {
                    contentHolder.mainDataText.setText(TypeUtils.getType(model.getType()).getDefaultData() + "");
                    contentHolder.tempText.setText(TempUtils.getTemp(25.0F) + "");
                } else {
                    // Conductivity readings are formatted with the device's K; other types use the
                    // decimal count reported in the bean.
                    if (model.getType() == DeviceTypeEnum.COND) {
                        contentHolder.mainDataText.setText(BaseUtil.getType6Data(bean.getData(), model.getK()));
                    } else {
                        contentHolder.mainDataText.setText(BaseUtil.getFormatData(bean.getData(), bean.getDecimalCount()));
                    }
                    contentHolder.tempText.setText(TempUtils.getTemp((float) bean.getTemperature()) + "");
                }

                // The signal tag is a one-shot flag like the save tag: it is cleared on bind, and
                // the signal animation is replayed once per flag set.
                if (bean.getSignalTag() == 1) {
                    bean.setSignalTag((byte) 0);
                    if (contentHolder.bluetoothImageView.getVisibility() != View.VISIBLE)
                        contentHolder.bluetoothImageView.setVisibility(View.VISIBLE);
                    if (!(contentHolder.bluetoothImageView.getBackground() instanceof AnimationDrawable)) {
                        contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_usb);
                    }
                    if (bean.getDataType() == 0) {
                        contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_usb);
                    } else {
                        contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_usb);
                    }
                    // This cast relies on the resource just set being an animation list.
                    AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.bluetoothImageView.getBackground();
                    animationDrawable.stop();
                    animationDrawable.start();
                }

                // The warning thermometer shows only when the temperature status is 0 and the
                // temperature text is visible. In the low-battery state the text is hidden, so the
                // normal icon shows.
                if (bean.getTempStatus() == 0 && contentHolder.tempText.getVisibility() == View.VISIBLE) {
                    contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer_warn);
                } else {
                    contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer);
                }
            }

        }
    }


    @Override
    public int getItemCount() {
        Log.i("tag_main", "deviceList.size()=" + deviceList.size());
        // One header count (zero), the devices, and one footer; an empty device list still yields
        // one row, the footer.
        return HEAD_COUNT + deviceList.size() + FOOT_COUNT;
    }


    /**
     * Holds every view of a content row; the fields are filled in onCreateViewHolder, not in this
     * constructor.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        private TextView nameText, mainDataText,
                noneDataText, dataUnitText,
                noneBattleText,
                tempText,
                noneTempText;
        private ImageView typeImageView, bluetoothImageView, checkImageView, readyImageView, singleImageView, countImageView, holdImageView
                , saveImageView, tempUnitImageView, tempImageView, tempModeImageView;

        public ContentHolder(View view) {
            super(view);
        }
    }


    /**
     * The footer row's holder; its button is wired to onFooterClick when the holder is created.
     */
    private class FootHolder extends RecyclerView.ViewHolder {

        private ImageButton addImageButton;

        public FootHolder(View view) {
            super(view);
        }
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        public HeadHolder(View view) {
            super(view);
        }
    }

}
