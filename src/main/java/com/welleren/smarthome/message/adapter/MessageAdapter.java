/*
 * Binds a list of push messages to a RecyclerView and adds one footer row after the last message.
 * From this list the user can check messages for deletion or open a cloud video for one. Each
 * row's icon, label and video type come from matching the message's pushType against fixed labels
 * in several languages. Edit mode is set through the public flags and replaces the play controls
 * with checkboxes. Clicks record positions in selectedPositions and post a selection count over
 * EventBus, and removeSelected then deletes those positions from the list and the database and
 * rebinds every row.
 */
package com.welleren.smarthome.message.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.model.ConfigEntry;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.cloud.CloudVideoActivity;
import com.welleren.smarthome.util.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Stored as passed, so the removals in removeSelected act on the same list object the caller
     * handed in.
     */
    private List<PushMessage> pushMessages;
    private Activity activity;

    /**
     * Read on every bind, so rows already on screen change only after they are rebound.
     */
    public boolean isEditMode = false;
    public boolean isSelectAll = false;
    /**
     * When true, every row bound in edit mode shows its checkbox ticked even if its own
     * isDeleteCheck is false; unticking any row clears it.
     */
    public boolean isAllChecked = false;
    /**
     * Controls only whether the footer is visible; the footer row itself exists whenever the list
     * has at least one message.
     */
    public boolean showFooter = false;

    /**
     * Built on the first call to removeSelected and reused after that.
     */
    private Comparator<Integer> ascendingComparator;
    /**
     * Adapter positions of checked rows in click order, unsorted until removeSelected sorts them.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();

    public MessageAdapter(Activity activity, List<PushMessage> pushMessages) {
        this.pushMessages = pushMessages;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 0 only for the last row, so 1 means a message row and anything
        // else means the footer.
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.recycleview_message_item, parent, false);
            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.recycleview_item_foot, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The footer holder skips all message binding; only its visibility is set, from
        // showFooter.
        if (holder instanceof ItemViewHolder) {
            PushMessage pushMessage = pushMessages.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (isEditMode) {
                itemHolder.checkBox.setVisibility(View.VISIBLE);
                itemHolder.checkBox.setChecked(isAllChecked || pushMessage.isDeleteCheck);
                itemHolder.videoPlayButton.setVisibility(View.GONE);
                itemHolder.videoPlayIcon.setVisibility(View.GONE);
                itemHolder.videoPlayText.setVisibility(View.GONE);
            } else {
                // Rebinding a row outside edit mode clears its check flag, so a later edit session
                // starts with that row unticked.
                pushMessage.isDeleteCheck = false;
                itemHolder.checkBox.setVisibility(View.GONE);
                itemHolder.videoPlayButton.setVisibility(View.VISIBLE);
                itemHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                itemHolder.videoPlayText.setVisibility(View.VISIBLE);
            }
            itemHolder.devNameText.setText(pushMessage.getDevice().devNickName);
            // Both stay null if pushType matches none of the groups below. Setting null then
            // clears a recycled row's old icon and type text instead of keeping the previous
            // message's.
            String pushType = null;
            Drawable imgType = null;
            // Each block tests one event kind against its label in several languages and, on a
            // match, takes the localized label and drawable from the app resources; only the
            // equalsIgnoreCase tests accept a different letter case.
            if (pushMessage.pushType.equals("设备上线") || pushMessage.pushType.equalsIgnoreCase("DEVICE START")
                    || pushMessage.pushType.equals("온라인") || pushMessage.pushType.equalsIgnoreCase("Online")
                    || pushMessage.pushType.equalsIgnoreCase("En ligne") || pushMessage.pushType.equals("設備上線")
                    || pushMessage.pushType.equals("オンライン") || pushMessage.pushType.equals("Online")
                    || pushMessage.pushType.equals("En línea") || pushMessage.pushType.equals("Online")
                    || pushMessage.pushType.equals("Online")) {
                pushType = activity.getResources().getString(R.string.push_type_0);
                imgType = activity.getResources().getDrawable(R.drawable.push_type_0);
            }
            if (pushMessage.pushType.equals("未接来电") || pushMessage.pushType.equalsIgnoreCase("MISSED CALL")
                    || pushMessage.pushType.equals("미확인 도어벨") || pushMessage.pushType.equalsIgnoreCase("Anrufe in Abwesenheit")
                    || pushMessage.pushType.equalsIgnoreCase("Appel manqué") || pushMessage.pushType.equals("未接來電")
                    || pushMessage.pushType.equals("不在着信") || pushMessage.pushType.equals("Cevapsız Çağrı")
                    || pushMessage.pushType.equals("Llamada perdida") || pushMessage.pushType.equals("Zmeškaná událost/volání")
                    || pushMessage.pushType.equals("Chiamata Persa")) {
                pushType = activity.getResources().getString(R.string.push_type_1);
                imgType = activity.getResources().getDrawable(R.drawable.push_type_1);
            }
            if (pushMessage.pushType.equals("移动侦测") || pushMessage.pushType.equalsIgnoreCase("MOTION DETECTION")
                    || pushMessage.pushType.equals("동작 감지") || pushMessage.pushType.equalsIgnoreCase("Bewegungserkennung")
                    || pushMessage.pushType.equalsIgnoreCase("Détection de mouvement") || pushMessage.pushType.equals("移動偵測")
                    || pushMessage.pushType.equals("動作検出") || pushMessage.pushType.equals("Hareket Algılandı")
                    || pushMessage.pushType.equals("Detección de movimiento") || pushMessage.pushType.equals("Detekce pohybu")
                    || pushMessage.pushType.equals("Rilevamento di movimento")) {
                pushType = activity.getResources().getString(R.string.push_type_2);
                imgType = activity.getResources().getDrawable(R.drawable.push_type_2);
            }
            if (pushMessage.pushType.equals("已接来电") || pushMessage.pushType.equalsIgnoreCase("ANSWERED CALL") || pushMessage.pushType.equals("확인한 도어벨")
                    || pushMessage.pushType.equalsIgnoreCase("Angenommene Anrufe") || pushMessage.pushType.equalsIgnoreCase("Appel répondu")
                    || pushMessage.pushType.equals("已接來電") || pushMessage.pushType.equals("応答された通話") || pushMessage.pushType.equals("Cevaplanan Çağrı")
                    || pushMessage.pushType.equals("Llamada respondida") || pushMessage.pushType.equals("Uskutečněný hovor")
                    || pushMessage.pushType.equals("Chiamata Risposta")) {
                pushType = activity.getResources().getString(R.string.push_type_3);
                imgType = activity.getResources().getDrawable(R.drawable.push_type_3);
            }
            if (pushMessage.pushType.equals("防盗报警!") || pushMessage.pushType.equalsIgnoreCase("Device Alarm!")
                    || pushMessage.pushType.equals("경계 알람") || pushMessage.pushType.equalsIgnoreCase("Alarmanlage!")
                    || pushMessage.pushType.equalsIgnoreCase("Alarme anti-effraction!") || pushMessage.pushType.equals("防盜報警!")
                    || pushMessage.pushType.equals("盗難警報!") || pushMessage.pushType.equals("Hırsız alarmı!")
                    || pushMessage.pushType.equals("Dispositivo de alarma!") || pushMessage.pushType.equals("Poplach zařízení!")
                    || pushMessage.pushType.equals("Allarme Dispositivo!")) {
                pushType = activity.getResources().getString(R.string.device_Alarm);
                imgType = activity.getResources().getDrawable(R.drawable.device_alarm);
            }
            itemHolder.typeIcon.setBackground(imgType);
            itemHolder.typeText.setText(pushType);
            // pushTs is cut at fixed offsets, so "YYYYMMDDhhmmss" becomes "YYYY-MM-DD hh:mm:ss";
            // the last part takes everything from offset 12 on.
            StringBuilder time = new StringBuilder();
            try {
                time.append(pushMessage.pushTs.substring(0, 4))
                        .append("-").append(pushMessage.pushTs.substring(4, 6))
                        .append("-").append(pushMessage.pushTs.substring(6, 8))
                        .append(" ").append(pushMessage.pushTs.substring(8, 10))
                        .append(":").append(pushMessage.pushTs.substring(10, 12))
                        .append(":").append(pushMessage.pushTs.substring(12));
            } catch (Exception e) {
                // A stamp that is too short throws inside substring, and the builder keeps
                // whatever was appended before the throw. The row then shows a partial time, or an
                // empty one if pushTs is null.
                e.printStackTrace();
            }
            itemHolder.dateText.setText(time.toString());
            // Both click targets use the adapter as listener and carry their position in the tag,
            // because one onClick serves every row and finds the message only through that tag.
            itemHolder.checkBox.setOnClickListener(this);
            itemHolder.checkBox.setTag(position);
            // Outside edit mode the play controls are decided again. A message whose pushTime is
            // empty or equals the all-zero string gets no play controls and no click listener.
            if (!isEditMode) {
                if (pushMessage.pushTime.equals("") || pushMessage.pushTime.equals("00000000000000")) {
                    itemHolder.videoPlayButton.setVisibility(View.GONE);
                    itemHolder.videoPlayIcon.setVisibility(View.GONE);
                    itemHolder.videoPlayText.setVisibility(View.GONE);
                } else {
                    itemHolder.videoPlayButton.setVisibility(View.VISIBLE);
                    itemHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                    itemHolder.videoPlayText.setVisibility(View.VISIBLE);
                    itemHolder.videoPlayButton.setOnClickListener(this);
                    itemHolder.videoPlayButton.setTag(position);
                }
            }
        } else {
            if (showFooter) {
                holder.itemView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {//此处的点击事件位置随缓存的View切换，故传pos对应数据
        // The tag holds the position written at bind time; removeSelected rebinds all rows
        // afterwards so the tags match the shortened list.
        int pos = (int) v.getTag();
        PushMessage pushMessage = pushMessages.get(pos);
        switch (v.getId()) {
            case R.id.message_check:
                // Flips the message's own flag, and checked holds the new value.
                boolean checked = pushMessage.isDeleteCheck = !pushMessage.isDeleteCheck;
                if (checked) {//选中
                    selectedPositions.add(pos);
                } else {
                    // The cast makes this remove(Object), which drops the value rather than an
                    // index. With selectedPositions [5, 3] and pos 3, it removes the 3, where
                    // remove(int) would fail on index 3.
                    selectedPositions.remove((Integer) pos);
                    // Clearing the select-all state lets the other rows show their own flags the
                    // next time they are bound.
                    isAllChecked = false;
                }
                ConfigEntry chooseCount = new ConfigEntry(2);
                // The posted value is the choose_count text followed by the current selection
                // size, so two ticked rows give that text plus "2".
                chooseCount.setValue(String.format(Locale.getDefault(), "%s%d", activity.getString(R.string.choose_count), selectedPositions.size()));
                EventBus.getDefault().post(chooseCount);
                break;
            case R.id.message_video_play:
                // Stays -1 if pushType matches no group. Missed and answered calls both map to 1
                // here, while the row icons keep them apart.
                int type = -1;
                if (pushMessage.pushType.equals("设备上线") || pushMessage.pushType.equalsIgnoreCase("DEVICE START")
                        || pushMessage.pushType.equals("온라인") || pushMessage.pushType.equalsIgnoreCase("Online")
                        || pushMessage.pushType.equalsIgnoreCase("En ligne") || pushMessage.pushType.equals("設備上線")
                        || pushMessage.pushType.equals("オンライン") || pushMessage.pushType.equals("Online")
                        || pushMessage.pushType.equals("En línea") || pushMessage.pushType.equals("Online")
                        || pushMessage.pushType.equals("Online")) {
                    type = 0;
                }
                if (pushMessage.pushType.equals("未接来电") || pushMessage.pushType.equalsIgnoreCase("MISSED CALL")
                        || pushMessage.pushType.equals("미확인 도어벨") || pushMessage.pushType.equalsIgnoreCase("Anrufe in Abwesenheit")
                        || pushMessage.pushType.equalsIgnoreCase("Appel manqué") || pushMessage.pushType.equals("未接來電")
                        || pushMessage.pushType.equals("不在着信") || pushMessage.pushType.equals("Cevapsız Çağrı")
                        || pushMessage.pushType.equals("Llamada perdida") || pushMessage.pushType.equals("Zmeškaná událost/volání")
                        || pushMessage.pushType.equals("Chiamata Persa")
                        || pushMessage.pushType.equals("已接来电") || pushMessage.pushType.equalsIgnoreCase("ANSWERED CALL")
                        || pushMessage.pushType.equals("확인한 도어벨") || pushMessage.pushType.equalsIgnoreCase("Angenommene Anrufe")
                        || pushMessage.pushType.equalsIgnoreCase("Appel répondu") || pushMessage.pushType.equals("已接來電")
                        || pushMessage.pushType.equals("応答された通話") || pushMessage.pushType.equals("Cevaplanan Çağrı")
                        || pushMessage.pushType.equals("Llamada respondida") || pushMessage.pushType.equals("Uskutečněný hovor")
                        || pushMessage.pushType.equals("Chiamata Risposta")) {
                    type = 1;
                }
                if (pushMessage.pushType.equals("移动侦测") || pushMessage.pushType.equalsIgnoreCase("MOTION DETECTION")
                        || pushMessage.pushType.equals("동작 감지") || pushMessage.pushType.equalsIgnoreCase("Bewegungserkennung")
                        || pushMessage.pushType.equalsIgnoreCase("Détection de mouvement") || pushMessage.pushType.equals("移動偵測")
                        || pushMessage.pushType.equals("動作検出") || pushMessage.pushType.equals("Hareket Algılandı")
                        || pushMessage.pushType.equals("Detección de movimiento") || pushMessage.pushType.equals("Detekce pohybu")
                        || pushMessage.pushType.equals("Rilevamento di movimento")) {
                    type = 2;
                }
                if (pushMessage.pushType.equals("防盗报警!") || pushMessage.pushType.equalsIgnoreCase("Device Alarm!")
                        || pushMessage.pushType.equals("경계 알람") || pushMessage.pushType.equalsIgnoreCase("Alarmanlage!")
                        || pushMessage.pushType.equalsIgnoreCase("Alarme anti-effraction!") || pushMessage.pushType.equals("防盜報警!")
                        || pushMessage.pushType.equals("盗難警報!") || pushMessage.pushType.equals("Hırsız alarmı!")
                        || pushMessage.pushType.equals("Dispositivo de alarma!") || pushMessage.pushType.equals("Poplach zařízení!")
                        || pushMessage.pushType.equals("Allarme Dispositivo!")) {
                    type = 3;
                }
                // The video screen receives the device, the message's pushTime under
                // "PUSHMESSAGE", the type, and a flag marking that it was opened from the message
                // list.
                Intent intent = new Intent(activity, CloudVideoActivity.class);
                intent.putExtra("DEVICE", pushMessage.getDevice());
                intent.putExtra("PUSHMESSAGE", pushMessage.pushTime);
                intent.putExtra("TYPE", type);
                intent.putExtra("ISFROMMESSAGE", true);
                activity.startActivity(intent);
                // Slides the new screen in from the right while the current one holds still.
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Three messages give four rows, with the footer at position 3. An empty list gives 0, so
        // no footer is shown either.
        return pushMessages.size() == 0 ? 0 : pushMessages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer. With three messages, position 3 returns 0 and
        // positions 0 to 2 return 1.
        if (position + 1 == getItemCount()) {
            return 0;
        }
        return 1;
    }

    /**
     * Looks up the row's views once so binding only sets their state.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView typeIcon, videoPlayButton, videoPlayIcon;
        private CheckBox checkBox;
        private TextView devNameText, typeText, dateText, videoPlayText;

        private ItemViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.message_check);
            devNameText = itemView.findViewById(R.id.message_dev_name);
            typeText = itemView.findViewById(R.id.message_type);
            dateText = itemView.findViewById(R.id.message_date);
            videoPlayText = itemView.findViewById(R.id.message_video_play_text);
            videoPlayIcon = itemView.findViewById(R.id.message_video_play_icon);
            videoPlayButton = itemView.findViewById(R.id.message_video_play);
            typeIcon = itemView.findViewById(R.id.img_message_type);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Always leaves edit mode. Returns -1 when nothing is selected, otherwise the number of
     * messages left after each selected message is removed from the list and deleted from the
     * device database.
     */
    public int removeSelected() {
        isEditMode = false;
        //删除数据
        if (selectedPositions.size() == 0) {
            return -1;
        }

        if (ascendingComparator == null) {
            // Orders smaller positions first, so each removal only shifts positions not yet
            // processed.
            ascendingComparator = (first, second) -> {
                if (second.intValue() < first.intValue()) {
                    return 1;
                } else if (second.intValue() > first.intValue()) {
                    return -1;
                } else {
                    return 0;
                }
            };
        }
        Collections.sort(selectedPositions, ascendingComparator);
        int removedCount = 0;// shifts later positions by the number of items already removed
        for (Integer i : selectedPositions) {
            // For example, selections [5, 2] sort to [2, 5]. Position 2 is removed first, then 5 -
            // 1 = 4 is where the original item 5 now sits.
            int pos = i - removedCount;
            LogUtil.logError("MessageAdapter", "delete pos : " + i + ", removeCount : " + removedCount + ", mPushMessages.size : " + pushMessages.size(), false);
            if (pos < 0) continue;
            PushMessage pushMessage = pushMessages.get(pos);
            notifyItemRemoved(pos);
            pushMessages.remove(pushMessage);
            // Each removed message is also deleted from the stored messages through
            // DeviceDbManager, not just from the list.
            DeviceDbManager.getInstance().deletePushMessage(pushMessage);
            removedCount++;
        }
        // With no message left, getItemCount drops the footer too, so its row goes as well.
        if (pushMessages.size() == 0) {
            notifyItemRemoved(0);
        }
        // getItemCount is read after the removals and includes the footer, so every remaining row
        // is rebound with its new position in its tags.
        notifyItemRangeChanged(0, getItemCount());
        // Emptied so the next selection starts with no positions.
        selectedPositions.clear();
        return pushMessages.size();
    }
}
