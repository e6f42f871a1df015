/*
 * Shows wired (USB) measuring devices in a RecyclerView: one row per DeviceModel in the supplied
 * list, plus a trailing footer row with an add button that starts hidden. Row views are looked up
 * once, when a holder is created, and cached in ContentHolder. Each bind reads the device's latest
 * reading from BaseUtils.usbDeviceDataMap by MAC and picks one of three states: offline, no
 * battery, or live. Global settings in BaseUtils (single or continuous collection) and
 * TemperatureUtils (unit) are read at bind time, so rows must be rebound after those change.
 * Binding also writes to the shared readings: it resets stale ones and clears their one-shot save
 * and signal flags.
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

import com.ot.R;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.DeviceTypeEnum;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * description : 有线
 */
public class WiredDeviceAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * Static, so one map is shared by every adapter instance; Hashtable synchronizes each call and
     * rejects null keys and values.
     */
    public static Map<String, Long> updateUIMap = new Hashtable<>();
    private final int HEAD_COUNT = 0;
    private final int FOOT_COUNT = 1;
    /**
     * Held by reference, not copied: changes the caller makes to this list show on the next notify
     * and bind, and its size drives getItemCount.
     */
    private List<DeviceModel> deviceList;
    private Context context;

    public WiredDeviceAdapter(Context context, List<DeviceModel> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    /**
     * Counts device rows only; the footer is excluded, so this value is also the footer's
     * position.
     */
    public int getContentSize() {
        return deviceList.size();
    }

    public boolean isHead(int position) {
        return false;
    }

    /**
     * With N devices, positions 0 to N-1 are devices and position N is the footer; for example, 3
     * devices put the footer at 3.
     */
    public boolean isFoot(int position) {
        return position == getContentSize();
    }

    @Override
    public int getItemViewType(int position) {
        // the position after the last device is the footer
        if (position == getContentSize()) {
            return 2;
        }

        return 1;
    }

    /**
     * Builds a footer holder for type 2 and a device-row holder otherwise. Every child view is
     * looked up here once, so binding only sets values.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        Log.i("tag_main_adapter", "onCreateViewHolder position=" + viewType);
        View view;
        ContentHolder contentHolder;
        FootHolder footHolder;
        if (viewType == HEAD_COUNT) {
            return null;
        } else if (viewType == 2) {
            view = LayoutInflater.from(context).inflate(R.layout.item_device_footer, parent, false);
            footHolder = new FootHolder(view);
            footHolder.addImageButton = view.findViewById(R.id.ib_add);
            footHolder.addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the tap to the listener held by the base adapter.
                    onItemClickListener.onFooterClick(v);
                }
            });

            // The footer is created hidden, so the add button neither shows nor takes space unless
            // other code makes it visible.
            view.setVisibility(View.GONE);
            return footHolder;
        }

        contentHolder = new ContentHolder(LayoutInflater.from(context).inflate(R.layout.item_device_wire, parent, false));
        view = contentHolder.itemView;
        contentHolder.nameText = view.findViewById(com.ot.wired.R.id.tv_name);
        contentHolder.mainDataText = view.findViewById(com.ot.wired.R.id.tv_main_data);
        contentHolder.noneDataText = view.findViewById(com.ot.wired.R.id.tv_none_data);
        contentHolder.dataUnitText = view.findViewById(com.ot.wired.R.id.tv_data_unit);
        contentHolder.noneBattleText = view.findViewById(com.ot.wired.R.id.tv_none_battle);
        contentHolder.tempText = view.findViewById(com.ot.wired.R.id.tv_temp);
        contentHolder.noneTempText = view.findViewById(com.ot.wired.R.id.tv_none_temp);
        contentHolder.typeImageView = view.findViewById(com.ot.wired.R.id.iv_type);
        contentHolder.bluetoothImageView = view.findViewById(com.ot.wired.R.id.iv_bluetooth);
        contentHolder.checkImageView = view.findViewById(com.ot.wired.R.id.iv_check);
        contentHolder.readyImageView = view.findViewById(com.ot.wired.R.id.iv_ready);
        contentHolder.singleImageView = view.findViewById(com.ot.wired.R.id.iv_single);
        contentHolder.countImageView = view.findViewById(com.ot.wired.R.id.iv_count);
        contentHolder.holdImageView = view.findViewById(com.ot.wired.R.id.iv_hold);
        contentHolder.tempImageView = view.findViewById(com.ot.wired.R.id.iv_temp);
        contentHolder.tempUnitImageView = view.findViewById(com.ot.wired.R.id.iv_temp_unit);
        contentHolder.tempModeImageView = view.findViewById(com.ot.wired.R.id.iv_temp_mode);
        contentHolder.saveImageView = view.findViewById(com.ot.wired.R.id.iv_save);
        return contentHolder;
    }

    /**
     * Fills one device row from its model (name, type icon, unit, temperature mode) and from its
     * latest reading. Each view's visibility is set explicitly because recycled holders keep
     * whatever a previous device left.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int index) {
        // Footer rows carry no device data, so binding stops before indexing deviceList, where an
        // index equal to its size would be out of range.
        if (holder instanceof HeadHolder) {
            return;
        } else if (holder instanceof FootHolder) {
            return;
        }
        super.onBindViewHolder(holder, index);
        Log.i("tag_main_adapter", "onBindViewHolder position=" + index + "----" + holder.itemView);
        DeviceModel device = deviceList.get(index);
        final ContentHolder contentHolder = (ContentHolder) holder;
        Log.i("tag_main", "contentHolder.nameText=" + contentHolder.nameText);
        Log.i("tag_main", "device=" + device);
        contentHolder.nameText.setText(device.getName());
        contentHolder.typeImageView.setBackgroundResource(TypeUtils.getType(device.getType()).getResId());
        contentHolder.dataUnitText.setText(TypeUtils.getType(device.getType()).getUnit());
        // Conductivity overrides the type's unit: a K of 2 selects mS/cm and any other K selects
        // uS/cm. The same K later chooses the formatting in getType6Data.
        if (device.getType() == DeviceTypeEnum.COND) {
            if (device.getK() == 2) {
                contentHolder.dataUnitText.setText("mS/cm");
            } else {
                contentHolder.dataUnitText.setText("uS/cm");
            }
        }

        // Null until a reading has been stored for this device's MAC; each later branch allows for
        // that.
        DeviceDataBean deviceBean = BaseUtils.usbDeviceDataMap.get(device.getMac());
        // A temperature mode of 1 shows the automatic icon; any other value shows the manual one.
        if (device.getTempMode() == 1) {
            contentHolder.tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_auto);
        } else {
            contentHolder.tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_manual);
        }

        // Single mode shows only the single icon. Continuous mode shows the count icon and adds
        // the hold icon only when a reading exists and its hold flag is 1.
        if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
            contentHolder.singleImageView.setVisibility(View.VISIBLE);
            contentHolder.countImageView.setVisibility(View.GONE);
            contentHolder.holdImageView.setVisibility(View.GONE);
        } else {
            contentHolder.countImageView.setVisibility(View.VISIBLE);
            contentHolder.singleImageView.setVisibility(View.GONE);
            if (deviceBean != null && deviceBean.getHold() == 1) {
                contentHolder.holdImageView.setVisibility(View.VISIBLE);
            } else {
                contentHolder.holdImageView.setVisibility(View.GONE);
            }
        }


        contentHolder.tempUnitImageView.setBackgroundResource(TemperatureUtils.getTempBg());
        // Set before the state check: the live path writes it again below, and the offline path
        // hides the text.
        if (deviceBean != null) {
            contentHolder.tempText.setText(TemperatureUtils.getTemp((float) deviceBean.getTemperature()) + "");
        }
        // no data, data older than 10 s or a disconnected device shows the "none" state
        if (deviceBean == null || deviceBean.getUpdateTime() == 0 || System.currentTimeMillis() - deviceBean.getUpdateTime() > BaseUtils.OUTLINE_TIME ||
                deviceBean.getStatus() == 0) {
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
            contentHolder.bluetoothImageView.setBackgroundResource(R.mipmap.usb_outline);
            contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer);

            // The reading object is reset in place inside the shared map rather than replaced, so
            // any other code holding the same object sees the reset too.
            if (deviceBean != null) {
                deviceBean.reset();
            }
        } else {
            // A battery value of 0 hides the reading and shows the no-battery text. The value and
            // temperature steps below still run and fill the hidden text views.
            if (deviceBean.getBattle() == 0) {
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
                // The checking animation plays while not ready and measuring: in single mode once
                // start is 1, in continuous mode while hold is 0. For example, continuous with
                // ready 0 and hold 0 plays it; ready 1 shows the ready icon; continuous with ready
                // 0 and hold 1 falls to the last branch and hides both.
                if ((deviceBean.getReady() == 0 && ((BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceBean.getStart() == 1)
                        || (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && deviceBean.getHold() == 0)))) {
                    // The cast needs the check view's background, set in its layout, to be an
                    // AnimationDrawable; otherwise it throws ClassCastException.
                    AnimationDrawable readyDrawable = (AnimationDrawable) contentHolder.checkImageView.getBackground();
                    if (contentHolder.readyImageView.getVisibility() == View.VISIBLE) {
                        contentHolder.readyImageView.setVisibility(View.INVISIBLE);
                    }
                    // Starting only on the change from hidden to visible keeps repeated binds from
                    // restarting the animation each time.
                    if (contentHolder.checkImageView.getVisibility() != View.VISIBLE) {
                        contentHolder.checkImageView.setVisibility(View.VISIBLE);
                        readyDrawable.start();
                    }

                } else if (deviceBean.getReady() == 1) {
                    contentHolder.readyImageView.setVisibility(View.VISIBLE);
                    contentHolder.checkImageView.setVisibility(View.GONE);
                } else {
                    contentHolder.readyImageView.setVisibility(View.INVISIBLE);
                    contentHolder.checkImageView.setVisibility(View.GONE);
                }
                // The save flag is one-shot: it is cleared here, so only the bind that sees it
                // plays the save animation, and the next bind hides the icon.
                if (deviceBean.getSaveTag() == 1) {
                    deviceBean.setSaveTag((byte) 0);
                    if (contentHolder.saveImageView.getVisibility() != View.VISIBLE) {
                        contentHolder.saveImageView.setVisibility(View.VISIBLE);
                    }
                    AnimationDrawable saveAnimationDrawable = (AnimationDrawable) contentHolder.saveImageView.getBackground();
                    // AnimationDrawable.start does nothing while the animation is already running,
                    // so stopping first makes each save replay from the first frame.
                    saveAnimationDrawable.stop();
                    saveAnimationDrawable.start();

                } else {
                    contentHolder.saveImageView.setVisibility(View.GONE);
                }

            }

            // In single mode before a measurement starts, the row shows the type's default value
            // and 25 degrees in the current temperature unit instead of live data.
            if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceBean.getStart() == 0) {
                contentHolder.mainDataText.setText(TypeUtils.getType(device.getType()).getDefaultData() + "");
                contentHolder.tempText.setText(TemperatureUtils.getTemp(25f) + "");
            } else {
                if (device.getType() == DeviceTypeEnum.COND) {
                    contentHolder.mainDataText.setText(BaseUtils.getType6Data(deviceBean.getData(), device.getK()));
                } else {
                    contentHolder.mainDataText.setText(BaseUtils.getFormatData(deviceBean.getData(), deviceBean.getDecimalCount()));
                }
                contentHolder.tempText.setText(TemperatureUtils.getTemp((float) deviceBean.getTemperature()) + "");
            }


            // The signal flag is consumed like the save flag, so each new data signal blinks the
            // connection icon once.
            if (deviceBean.getSignalTag() == 1) {
                deviceBean.setSignalTag((byte) 0);
                if (contentHolder.bluetoothImageView.getVisibility() != View.VISIBLE) {
                    contentHolder.bluetoothImageView.setVisibility(View.VISIBLE);
                }
                // The offline branch swaps in the static usb_outline image, so the animated
                // background has to be restored before it can be cast and played.
                if (!(contentHolder.bluetoothImageView.getBackground() instanceof AnimationDrawable)) {
                    contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_usb);
                }

                if (deviceBean.getDataType() == 0) {
                    contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_usb);
                } else {
                    contentHolder.bluetoothImageView.setBackgroundResource(R.drawable.animation_usb);
                }
                AnimationDrawable dataAnimationDrawable = (AnimationDrawable) contentHolder.bluetoothImageView.getBackground();
                // Restarts from the first frame on each signal, for the same reason as the save
                // animation.
                dataAnimationDrawable.stop();
                dataAnimationDrawable.start();

            }

            // The warning thermometer shows only when the temperature status is 0 and the
            // temperature is on screen, so the no-battery state keeps the plain icon.
            if (deviceBean.getTempStatus() == 0 && contentHolder.tempText.getVisibility() == View.VISIBLE) {
                contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer_warn);
            } else {
                contentHolder.tempImageView.setBackgroundResource(R.mipmap.ic_thermometer);
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra item for the footer, so an empty device list still yields one item.
        return deviceList.size() + 1;
    }

    /**
     * Caches the row's child views; they are filled once in onCreateViewHolder and reused on every
     * bind of the recycled row.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView mainDataText;
        private TextView noneDataText;
        private TextView dataUnitText;
        private TextView noneBattleText;
        private ImageView typeImageView;
        private ImageView bluetoothImageView;
        private ImageView checkImageView;
        private ImageView readyImageView;
        private ImageView singleImageView;
        private ImageView countImageView;
        private ImageView holdImageView;
        private TextView tempText;
        private TextView noneTempText;
        private ImageView tempImageView;
        private ImageView tempUnitImageView;
        private ImageView tempModeImageView;
        private ImageView saveImageView;

        public ContentHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Holds the add button, whose click handler is set in onCreateViewHolder.
     */
    private class FootHolder extends RecyclerView.ViewHolder {
        private ImageButton addImageButton;

        public FootHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        public HeadHolder(View itemView) {
            super(itemView);
        }
    }


}
