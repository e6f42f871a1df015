/*
 * Shows the stored devices as RecyclerView rows followed by one footer row with an add button, and
 * joins each stored DeviceModel to its live reading, found by MAC in TaskService.deviceDataMap.
 * getItemCount adds the footer to the list size, getItemViewType marks the last position as the
 * footer, and onCreateViewHolder inflates either the footer or a device row and caches its views.
 * onBindViewHolder then puts each row in one of three states: connectable, live data, or no data.
 * The choice depends on the reading's data type, status and whether it was updated within 10 000
 * ms, and on the global BaseUtils.dataCollecMode. Binding also writes to the reading: it clears
 * the one-shot signal and save flags after playing their animations, and resets the reading when
 * the row shows no data.
 */
package com.ot.bluetooth.adapter;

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

import com.ot.R;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.BattleUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * Both counts are added to the list size in getItemCount, but isFoot and getItemViewType
     * compare positions with the list size alone, which only matches while HEAD_COUNT stays 0.
     */
    private final int HEAD_COUNT = 0; //头部个数
    private final int FOOT_COUNT = 1; //footer个数

    private Context context;
    private List<DeviceModel> deviceList;
    public static Map<String, Long> updateUIMap = new Hashtable<>();//保存需要更新的


    public DeviceAdapter(Context context, List<DeviceModel> deviceList) {
        super();
        this.context = context;
        this.deviceList = deviceList;

    }

    public int getContentSize() {
        return deviceList.size();
    }

    /**
     * The footer is the slot just past the last device; with 3 devices, positions 0–2 are devices
     * and position 3 is the footer.
     */
    public boolean isFoot(int position) {
        return position == (getContentSize());
    }

    /**
     * Returns false for every position, matching HEAD_COUNT of 0.
     */
    public boolean isHead(int position) {
        return false;
    }

    // 0: 头部, 1: 内容, 2: footer
    @Override
    public int getItemViewType(int position) {
        // With 3 devices getItemCount is 4, so position 3 gets footer type 2 and positions 0–2 get
        // content type 1; type 0 is never returned here.
        if (position == getContentSize()) {
            return 2;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {

            return null;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_device_footer, parent, false);
            FootHolder footHolder = new FootHolder(view);

            footHolder.addImageButton = view.findViewById(R.id.ib_add);
            // The listener comes from the base adapter and is read only when the button is tapped,
            // so it must be set before the footer is clicked.
            footHolder.addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onFooterClick(v);
                }
            });

            return footHolder;
        } else {
            // Every view of a device row is looked up once here and kept in the holder, so binding
            // a recycled row needs no lookups.
            View view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
            ContentHolder contentHolder = new ContentHolder(view);
            contentHolder.nameText = view.findViewById(R.id.tv_name);
            contentHolder.mainDataText = view.findViewById(R.id.tv_main_data);

            contentHolder.noneDataText = view.findViewById(R.id.tv_none_data);
            contentHolder.dataUnitText = view.findViewById(R.id.tv_data_unit);
            contentHolder.noneBattleText = view.findViewById(R.id.tv_none_battle);
            contentHolder.canConnectImageView = view.findViewById(R.id.iv_can_connect);
            contentHolder.tempText = view.findViewById(R.id.tv_temp);
            contentHolder.noneTempText = view.findViewById(R.id.tv_none_temp);


            contentHolder.typeImageView = view.findViewById(R.id.iv_type);
            contentHolder.bluetoothImageView = view.findViewById(R.id.iv_bluetooth);
            contentHolder.battleImageView = view.findViewById(R.id.iv_battle);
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


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows carry no device data, so they need no binding.
        if (holder instanceof HeadHolder) {
        } else if (holder instanceof FootHolder) {
        } else {
            super.onBindViewHolder(holder, position);

            // The position indexes deviceList directly; this works because there is no header row
            // ahead of the devices.
            DeviceModel device = deviceList.get(position);
            ContentHolder contentHolder = (ContentHolder) holder;


            // Live readings are keyed by MAC. When there is none, an empty reading is bound, so
            // the row shows this device's name and placeholders, not what the view last showed.
            DeviceDataBean deviceData = TaskService.deviceDataMap.get(device.getMac());
            if (deviceData == null) {
                deviceData = new DeviceDataBean(device.getMac(), device.getType(), device.getMode(), device.getHold());
            }
            System.out.println("deviceData --- " + deviceData);

            if (deviceData != null) {
                // The stored type, device.getM(), the reading's raw data and its decimal count
                // give the type icon, the unit text and the formatted main value used below.
                TypeUtils.TypeData showMainData = TypeUtils.getShowMainData(device.getType(), device.getM(), deviceData.getData(), deviceData.getDecimalCount());


                contentHolder.nameText.setText(device.getName());
                contentHolder.typeImageView.setBackgroundResource(showMainData.getResId());
                contentHolder.dataUnitText.setText(showMainData.getUnit());

                // A temp mode of 1 shows the auto icon; any other value shows the manual icon.
                if (device.getTempMode() == 1) {
                    contentHolder.tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_auto);
                } else {
                    contentHolder.tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_manual);
                }


                // Single collection mode shows only the single icon. Continuous mode shows the
                // count icon, and shows the hold icon only when the reading's hold is 1.
                if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
                    contentHolder.singleImageView.setVisibility(View.VISIBLE);
                    contentHolder.countImageView.setVisibility(View.GONE);
                    contentHolder.holdImageView.setVisibility(View.GONE);
                } else {
                    contentHolder.countImageView.setVisibility(View.VISIBLE);
                    contentHolder.singleImageView.setVisibility(View.GONE);

                    if (deviceData.getHold() == 1) {
                        contentHolder.holdImageView.setVisibility(View.VISIBLE);

                    } else {
                        contentHolder.holdImageView.setVisibility(View.GONE);
                    }
                }
                contentHolder.tempUnitImageView.setBackgroundResource(TemperatureUtils.getTempBg());


                // A reading of data type 1 that was updated within 10 000 ms puts the row in the
                // connectable state. For example, updateTime = now − 4000 gives 4000 ≤ 10000 and
                // takes this branch, while now − 12000 falls to the else branch, where the same
                // freshness test also fails. A never-updated reading (updateTime 0) gives a gap of
                // the whole clock value and is never fresh.
                if (deviceData.getDataType() == 1
                        && System.currentTimeMillis() - deviceData.getUpdateTime() <= 10000) {


                    // The signal tag is a one-shot flag: clearing it means later rebinds of this
                    // row don't replay the animation until it is set again. stop() comes before
                    // start() because AnimationDrawable.start() does nothing while already
                    // running, so this forces a restart from the first frame.
                    if (deviceData.getSignalTag() == 1) {
                        deviceData.setSignalTag((byte) 0);
                        contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth_connect);
                        AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.bluetoothImageView.getBackground();
                        animationDrawable.stop();
                        animationDrawable.start();
                    }
                    contentHolder.canConnectImageView.setVisibility(View.VISIBLE);
                    contentHolder.mainDataText.setVisibility(View.INVISIBLE);
                    contentHolder.tempText.setVisibility(View.INVISIBLE);

                    contentHolder.noneBattleText.setVisibility(View.INVISIBLE);
                    contentHolder.checkImageView.setVisibility(View.GONE);
                    contentHolder.readyImageView.setVisibility(View.GONE);
                    contentHolder.saveImageView.setVisibility(View.GONE);
                    contentHolder.noneDataText.setVisibility(View.GONE);
                    contentHolder.noneTempText.setVisibility(View.VISIBLE);
                    // The connectable state shows values only as placeholders, and the battery
                    // icon is drawn at level 0.
                    BattleUtils.updateBattleView(contentHolder.battleImageView, 0);
                } else {
                    contentHolder.canConnectImageView.setVisibility(View.GONE);

                    // A live row needs an update time that has been set, that update within the
                    // last 10 000 ms, and a non-zero status; a fresh reading whose status is 0
                    // still shows as no data.
                    if (deviceData != null

                            //10秒内有数据更新
                            && deviceData.getUpdateTime() != 0
                            && System.currentTimeMillis() - deviceData.getUpdateTime() <= 10000
                            && deviceData.getStatus() != 0
                    ) {


                        int battle = deviceData.getBattle();
                        BattleUtils.updateBattleView(contentHolder.battleImageView, battle);
                        // A battery level of 0 hides the value, the temperature and every progress
                        // icon, and shows only the no-battery text.
                        if (deviceData.getBattle() == 0) {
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

                            // The checking animation plays when the reading is not ready and
                            // either single mode has started (start 1) or continuous mode is not
                            // held (hold 0). It is started only when the check view was hidden, so
                            // rebinding while it already runs leaves the animation alone. The
                            // check view's background must be an AnimationDrawable for this cast
                            // to work.
                            if (deviceData.getReady() == 0 && (
                                    (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceData.getStart() == 1)
                                            ||
                                            (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && deviceData.getHold() == 0))) {
                                AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.checkImageView.getBackground();
                                if (contentHolder.readyImageView.getVisibility() == View.VISIBLE) {
                                    contentHolder.readyImageView.setVisibility(View.INVISIBLE);
                                }

                                if (contentHolder.checkImageView.getVisibility() != View.VISIBLE) {
                                    contentHolder.checkImageView.setVisibility(View.VISIBLE);
                                    animationDrawable.start();
                                }


                            } else if (deviceData.getReady() == 1) {

                                contentHolder.readyImageView.setVisibility(View.VISIBLE);
                                contentHolder.checkImageView.setVisibility(View.GONE);
                            } else {

                                contentHolder.readyImageView.setVisibility(View.INVISIBLE);
                                contentHolder.checkImageView.setVisibility(View.GONE);
                            }
                            // The save tag is another one-shot flag: it is cleared here and its
                            // animation restarted with the stop/start pair. A later bind without
                            // the flag hides the save icon again.
                            if (deviceData.getSaveTag() == 1) {
                                deviceData.setSaveTag((byte) 0);
                                if (contentHolder.saveImageView.getVisibility() != View.VISIBLE) {
                                    contentHolder.saveImageView.setVisibility(View.VISIBLE);

                                }
                                AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.saveImageView.getBackground();
                                animationDrawable.stop();
                                animationDrawable.start();
                            } else {

                                contentHolder.saveImageView.setVisibility(View.GONE);

                            }
                        }

                        // In single mode before a measurement starts (start 0), the type's default
                        // value and 25.0 °C, converted by TemperatureUtils, are shown instead of
                        // the live reading. The texts are set even when a zero battery has hidden
                        // them.
                        if ((BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceData.getStart() == 0)) {
                            contentHolder.mainDataText.setText("" + TypeUtils.getType(device.getType()).getDefaultData());
                            contentHolder.tempText.setText("" + TemperatureUtils.getTemp(25.0F));
                        } else {

                            contentHolder.mainDataText.setText("" + showMainData.getMainData());
                            contentHolder.tempText.setText("" + TemperatureUtils.getTemp((float) deviceData.getTemperature()));
                        }

                        //信号
                        if (deviceData.getSignalTag() == 1) {
                            deviceData.setSignalTag((byte) 0);
                            if (contentHolder.bluetoothImageView.getVisibility() != View.VISIBLE) {
                                contentHolder.bluetoothImageView.setVisibility(View.VISIBLE);

                            }
                            if (!(contentHolder.bluetoothImageView.getBackground() instanceof AnimationDrawable)) {
                                contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth);

                            }
                            // Data type 0 plays the plain signal animation and any other type
                            // plays the connect animation; the flag is cleared first so the
                            // animation fires once per set.
                            if (deviceData.getDataType() == 0) {
                                contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth);
                            } else {
                                contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth_connect);
                            }
                            AnimationDrawable animationDrawable = (AnimationDrawable) contentHolder.bluetoothImageView.getBackground();
                            animationDrawable.stop();
                            animationDrawable.start();
                        }

                        // The warning thermometer appears only when temperature status is 0 and
                        // the temperature text is shown. After a zero battery hid the text, the
                        // normal icon is used.
                        if (deviceData.getTempStatus() == 0 && contentHolder.tempText.getVisibility() == View.VISIBLE) {
                            contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer_warn);
                        } else {
                            contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer);
                        }
                    } else {
                        // No data: the values and progress icons are hidden, placeholders are
                        // shown, and the signal icon switches to a static outline. The battery is
                        // drawn at level 0, and the reading object is reset.
                        contentHolder.mainDataText.setVisibility(View.INVISIBLE);
                        contentHolder.tempText.setVisibility(View.INVISIBLE);

                        contentHolder.noneBattleText.setVisibility(View.INVISIBLE);
                        contentHolder.checkImageView.setVisibility(View.GONE);
                        contentHolder.readyImageView.setVisibility(View.GONE);
                        contentHolder.saveImageView.setVisibility(View.GONE);

                        contentHolder.noneDataText.setVisibility(View.VISIBLE);
                        contentHolder.noneTempText.setVisibility(View.VISIBLE);

                        contentHolder.bluetoothImageView.setVisibility(View.VISIBLE);
                        contentHolder.noneTempText.setVisibility(View.VISIBLE);

                        contentHolder.bluetoothImageView.setBackgroundResource(R.mipmap.bluetooth_outline);
                        BattleUtils.updateBattleView(contentHolder.battleImageView, 0);

                        if (deviceData != null) {
                            deviceData.reset();
                        }
                    }
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        Log.i("tag_main", "deviceList.size()=" + deviceList.size());
        // The size is the device count plus HEAD_COUNT (0) plus FOOT_COUNT (1); an empty list
        // still gives 1, the footer alone at position 0.
        return deviceList.size() + HEAD_COUNT + FOOT_COUNT;
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        public HeadHolder(View itemView) {
            super(itemView);
        }


    }

    /**
     * Holds the add button, whose click handler is attached in onCreateViewHolder.
     */
    private class FootHolder extends RecyclerView.ViewHolder {
        public FootHolder(View itemView) {
            super(itemView);
        }

        private ImageButton addImageButton;
    }


    /**
     * Its fields are filled once in onCreateViewHolder and then switched between visible,
     * invisible and gone on each bind.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        private ImageView typeImageView;        //类型
        private TextView nameText;            //名字
        private ImageView canConnectImageView;//未连接可以连接显示，点击连接
        private TextView mainDataText;            //主数据
        private TextView noneDataText;            //无主数据
        private TextView noneBattleText;            //无电量显示
        private TextView noneTempText;            //无温度显示

        private ImageView checkImageView;         //检查中
        private ImageView readyImageView;         //准备就绪
        private ImageView singleImageView;         //单次
        private ImageView countImageView;         //自动
        private ImageView holdImageView;         //保持
        private TextView dataUnitText;        //数据单位
        private TextView canConnectText;         //点击连接
        private ImageView bluetoothImageView;     //信号

        private TextView tempText;           //温度
        private ImageView tempImageView;         //温度图标
        private ImageView tempUnitImageView;         //温度单位
        private ImageView tempModeImageView;         //温度模式
        private ImageView battleImageView;        //电量
        private ImageView saveImageView;        //保存


        public ContentHolder(View itemView) {
            super(itemView);
        }
    }

}
