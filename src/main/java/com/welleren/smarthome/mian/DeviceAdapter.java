/*
 * Binds a flat list of Device entries to four row layouts chosen by each item's view type: 0 a
 * relay row with an expand arrow, 1 a standalone device card, 2 a sub-device card that the
 * fragment places in a half-width grid cell, and 3 a text-only row. Every item is cast to Device,
 * so the list may hold only Device instances. Clicks on child views are only registered here and
 * are handled by whatever OnItemChildClickListener is set, which is DeviceFragment.
 */
package com.welleren.smarthome.mian;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.util.UiUtil;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class DeviceAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    public DeviceAdapter(List<MultiItemEntity> data) {
        super(data);
        // The type each item reports picks its layout, so a type outside 0–3 has no layout
        // registered here.
        addItemType(0, R.layout.recyclerview_item_relay);
        addItemType(1, R.layout.recyclerview_item_device);
        addItemType(2, R.layout.recyclerview_item_sub_device);
        addItemType(3, R.layout.recyclerview_item_sub_device_none);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // Any other MultiItemEntity in the list would throw ClassCastException here.
        Device device = (Device) item;

        switch (helper.getItemViewType()) {
            case 0:
                helper.setText(R.id.relay_text, device.devNickName);
                // Every bind hides the spinner. A spinner the fragment showed while a relay was
                // connecting is therefore cleared whenever the row is rebound after an expand or a
                // collapse.
                helper.setVisible(R.id.relay_progressBar, false);
                helper.addOnClickListener(R.id.relay_set);
                helper.addOnClickListener(R.id.relay_text);
                helper.addOnClickListener(R.id.relay_delete);
                helper.addOnClickListener(R.id.relay_arrow);
                helper.setVisible(R.id.relay_arrow, true);
                helper.setImageResource(R.id.relay_arrow, device.isExpanded() ? R.drawable.arrow_b : R.drawable.arrow_r);
                break;
            case 1:
                ImageView deviceImage = helper.getView(R.id.device_image);
                ImageView deviceTypeIv = helper.getView(R.id.device_type_img);
                ImageView deviceModeIv = helper.getView(R.id.device_mode_img);
                // Visibility is reset because rows are recycled, and an earlier bind for devType
                // -1 may have set the type icon to GONE.
                deviceImage.setVisibility(View.VISIBLE);
                deviceTypeIv.setVisibility(View.VISIBLE);
                UiUtil.setImageFromFile(deviceImage, device.devCode);
                if (device.devType == 0 || device.devType == 1)
                    deviceTypeIv.setImageResource(R.drawable.icon_doorbell);
                else if (device.devType == 2 || device.devType == 4)
                    deviceTypeIv.setImageResource(R.drawable.icon_camera);
                else if (device.devType == -1)
                    deviceTypeIv.setVisibility(View.GONE);

                if (device.deviceMode == 1)
                    deviceModeIv.setVisibility(View.VISIBLE);
                else if (device.deviceMode == 0)
                    deviceModeIv.setVisibility(View.GONE);
                // A true tag arms the image for one click. The fragment's click handler ignores
                // taps while the tag is false and sets it to false when it opens the player, so
                // rebinding re-arms it.
                deviceImage.setTag(true);
                helper.setText(R.id.device_text, device.devNickName);
                helper.addOnClickListener(R.id.device_image);
                helper.addOnClickListener(R.id.device_delete);
                helper.addOnClickListener(R.id.device_re_watch);
                helper.addOnClickListener(R.id.device_text);
                break;
            case 2:
                CardView cardView = helper.getView(R.id.sub_device_card);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) cardView.getLayoutParams();
                // All margins are zeroed first so that a recycled card keeps no margins from
                // another index. For example, subIndex 3 ends with right 25 and bottom 2, and an
                // index outside 0–3 ends with no margins.
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
                // margins depend on the sub device's position in the 2x2 grid
                if (device.subIndex == 0)
                    params.leftMargin = 25;
                else if (device.subIndex == 1) {
                    params.rightMargin = 25;
                } else if (device.subIndex == 2) {
                    params.leftMargin = 25;
                    params.bottomMargin = 2;
                } else if (device.subIndex == 3) {
                    params.rightMargin = 25;
                    params.bottomMargin = 2;
                }
                // The values are raw pixel counts, because layout-param margins are in pixels.
                cardView.setLayoutParams(params);

                ImageView subDeviceImage = helper.getView(R.id.sub_device_image);
                ImageView subDeviceTypeIv = helper.getView(R.id.sub_device_type_img);

                subDeviceImage.setVisibility(View.VISIBLE);
                subDeviceTypeIv.setVisibility(View.VISIBLE);
                UiUtil.setImageFromFile(subDeviceImage, device.devCode);
                if (device.devType == 0 || device.devType == 1)
                    subDeviceTypeIv.setImageResource(R.drawable.icon_doorbell);
                else if (device.devType == 2 || device.devType == 4)
                    subDeviceTypeIv.setImageResource(R.drawable.icon_camera);
                else if (device.devType == -1)
                    subDeviceTypeIv.setVisibility(View.GONE);
                // Same one-click guard as the device card, checked by the fragment before it opens
                // the player.
                subDeviceImage.setTag(true);
                helper.setText(R.id.sub_device_text, device.devNickName);
                helper.addOnClickListener(R.id.sub_device_image);
                helper.addOnClickListener(R.id.sub_device_text);
                break;
            case 3:
                // The text shown is whatever the item carries as its nickname.
                // DeviceFragment.showMessage puts its status or error message there.
                helper.setText(R.id.main_no_data, device.devNickName);
                break;
            default:
                break;
        }
    }
}
