/*
 * Lists stored push messages page by page from the local database, with pull-to-refresh, load-more
 * on reaching the bottom, and an edit mode for selecting and deleting messages. loadNextPage
 * queries the current page on a single background thread. It then posts the list change and a
 * what-0 message to the main-thread handler, which updates the adapter, the no-data text and the
 * loading flags. page, messages, loading and refreshing are shared across these steps, and loading
 * blocks a second load until the handler clears it. Selection counts and other UI state go out to
 * other components as ConfigEntry events over EventBus, built with codes 1, 2 and 3.
 */
package com.welleren.smarthome.message;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.ConfigEntry;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.base.BaseFragment;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.message.adapter.MessageAdapter;
import com.welleren.smarthome.ui.LineItemDecotation;
import com.welleren.smarthome.ui.WrapContentLinearLayoutManager;
import com.welleren.smarthome.ui.customDialog.MessageDialog;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageFragment extends BaseFragment {
    @BindView(R.id.message_list)
    RecyclerView mMessageList;
    @BindView(R.id.message_no_data)
    TextView mMessageNoData;
    @BindView(R.id.message_swipe)
    SwipeRefreshLayout mMessageSwipe;

    private ProgressDialog progressDialog;
    private ExecutorService executor;

    private MessageAdapter messageAdapter;
    private List<PushMessage> messages = new ArrayList<>();
    /**
     * Number of the next page to query; 0 means start over. It is incremented on the main thread
     * after each page is appended.
     */
    private int page = 0;
    //因为加载的数据是添加到集合后面的，所以从之前的最后一项开始更新，防止全局更新
    private int newItemStart = 0;
    /**
     * True from loadNextPage until the handler delivers the result.
     */
    private boolean loading = false;
    /**
     * True during a pull-to-refresh; while set, touches on the list are swallowed.
     */
    private boolean refreshing = false;
    /**
     * The handler holds the fragment only through a weak reference, so queued messages do not keep
     * a released fragment reachable.
     */
    private Handler handler = new MessageHandler(this);

    private static class MessageHandler extends Handler {
        private final WeakReference<MessageFragment> fragmentRef;

        private MessageHandler(MessageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the fragment has been collected are dropped.
            if (fragmentRef.get() == null) return;
            MessageFragment messageFragment = fragmentRef.get();
            if (msg.what == 0) {
                // The spinner is dismissed on every result, whether or not reloadMessages showed
                // it.
                messageFragment.progressDialog.dismiss();
                // An empty result still notifies an existing adapter, so rows cleared by a refresh
                // disappear, and then the no-data text is shown.
                if (messageFragment.messages.size() == 0) {
                    if (messageFragment.messageAdapter != null) {
                        messageFragment.messageAdapter.notifyDataSetChanged();
                    }
                    messageFragment.mMessageNoData.setVisibility(View.VISIBLE);
                } else {
                    messageFragment.mMessageNoData.setVisibility(View.GONE);
                    // The adapter is created with the first non-empty result and shares the
                    // messages list, so later changes only need to be notified.
                    if (messageFragment.messageAdapter == null) {
                        messageFragment.messageAdapter = new MessageAdapter(messageFragment.activity,
                                messageFragment.messages);
                        messageFragment.mMessageList.setAdapter(messageFragment.messageAdapter);
                    } else {
                        messageFragment.messageAdapter.showFooter = false;
                        if (messageFragment.page == 1) {//第一次加载或者刷新
                            messageFragment.messageAdapter.notifyDataSetChanged();
                        } else {
                            // The new rows go in after the previous last one, ahead of the footer,
                            // which is rebound so that it hides.
                            messageFragment.messageAdapter.notifyItemRangeInserted(
                                    messageFragment.newItemStart + 1,
                                    messageFragment.messages.size() - messageFragment.newItemStart - 1);
                            // Example: with 20 earlier and 20 new messages, newItemStart is 19,
                            // the insert covers positions 20 to 39, and the footer at position 40
                            // is rebound.
                            messageFragment.messageAdapter.notifyItemChanged(messageFragment.messages.size());
                        }
                    }
                }
                // All three flags are cleared on every what-0 result, so the next refresh or load
                // can start.
                messageFragment.mMessageSwipe.setRefreshing(false);
                messageFragment.loading = false;
                messageFragment.refreshing = false;
            }

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initViews() {

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(activity);

        mMessageList.setItemAnimator(new DefaultItemAnimator());
        mMessageList.setLayoutManager(layoutManager);
        mMessageList.addItemDecoration(new LineItemDecotation(activity, LinearLayoutManager.VERTICAL));
        // Scrolling down shows the footer and, once the list reaches the bottom, asks for the next
        // page; an upward or zero scroll hides the footer again.
        mMessageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy <= 0) {
                    messageAdapter.showFooter = false;
                    return;
                }

                messageAdapter.showFooter = true;
                //滚动到底部，加载更多
                if (isAtBottom()) {
                    loadNextPage();
                }
            }
        });

        //当正在刷新时，不能再滑动列表
        mMessageList.setOnTouchListener((v, event) -> refreshing);
    }

    //调整下拉刷新圈的位置
    private void initSwipeRefresh() {
        // The refresh circle travels from 0 to 24 dp, converted to pixels for this display; true
        // lets it scale while being pulled.
        mMessageSwipe.setProgressViewOffset(true, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()));

        mMessageSwipe.setOnRefreshListener(this::refresh);
    }

    private void refresh() {
        //查询数据时不刷新，刷新时不再次查询数据
        if (loading || refreshing) {
            return;
        }
        // Set before the load and cleared by the handler, so touches on the list are ignored until
        // the first page is back.
        refreshing = true;
        // 每次刷新要清除选中的Item position
        page = 0;
        if (messageAdapter != null) {
            messageAdapter.selectedPositions.clear();
        }
        // page is 0 here, so loadMessages clears the list before appending the first page.
        loadNextPage();
    }


    @Override
    protected void initData() {
        // The first load runs without the spinner; initSwipeRefresh only sets up the pull gesture.
        loadNextPage();
        initSwipeRefresh();
    }


    /**
     * loading is set here and cleared only by the handler once the page is delivered, so at most
     * one load runs at a time. ConfigEntry(1) with enabled false is posted to disable the menu
     * during the load. The single executor is reused so loads run in submission order.
     */
    private void loadNextPage() {
        if (loading) {
            return;
        }
        loading = true;
        //每次加载数据，菜单都不可用
        ConfigEntry configEntry = new ConfigEntry(1);
        configEntry.setEnabled(false);//不可用
        EventBus.getDefault().post(configEntry);

        //查询数据
        if (executor == null) {
            // Created once, on first use, and shut down in release.
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(this::loadMessages);
    }

    private void loadMessages() {
        // Sleeps 200 ms on the worker thread before querying, so each load takes at least that
        // long.
        SystemClock.sleep(200);
        //数据库操作
        List<PushMessage> messageList = DeviceDbManager.getInstance().getPushMessages(page);
        // messages is the adapter's own list, so it changes on the main thread, ahead of the
        // handler message sent below.
        handler.post(() -> {
            // page 0 means a first load or a refresh, so earlier rows are replaced rather than
            // appended to.
            if (page == 0) {
                messages.clear();
            }
            // For a non-empty list this is the index of the previous last item. For example, 20
            // existing messages give 19, so the new rows are inserted after row 19.
            if (messages.size() == 0) {
                newItemStart = 0;
            } else {
                newItemStart = messages.size() - 1;
            }
            messages.addAll(messageList);

            // With select-all on, newly appended messages are checked too, here on the main
            // thread before the handler binds their rows.
            if (messageAdapter != null && messageAdapter.isSelectAll) {
                //如果设定了全选，改变ischeck状态
                updateCheckState(messages, true);
            }
            // page is incremented before the handler message is handled, so the handler sees 1
            // after the first page.
            page += 1;
        });
        // Sent after the post above to the same handler queue, so the handler runs only once the
        // list has been appended.
        handler.sendEmptyMessage(0);
        // Runs on the worker thread, so the logged size may be from before the posted task has
        // run.
        LogUtil.logInfo("MessageFragment", "page : " + page + " mPushMessages.size : " + messages.size());
    }


    /**
     * True when the visible extent plus the scroll offset reaches the total range, for example
     * extent 800 plus offset 1200 against a range of 2000. A list too short to scroll also counts
     * as being at the bottom.
     */
    public boolean isAtBottom() {
        //有滚动条之后：rv.computeVerticalScrollExtent()滑块的长度，
        // rv.computeVerticalScrollOffset()当前滚动位置，
        // rv.computeVerticalScrollRange()总长度
        return mMessageList != null && mMessageList.computeVerticalScrollExtent() +
                mMessageList.computeVerticalScrollOffset() >= mMessageList.computeVerticalScrollRange();
    }


    /**
     * Shows the delete check boxes by rebinding every message row; does nothing when no adapter
     * exists yet or the list is empty.
     */
    public void enterEditMode() {
        if (messageAdapter == null || messages.size() == 0) {
            return;
        }
        messageAdapter.isEditMode = true;
        //局部更新item
        messageAdapter.notifyItemRangeChanged(0, messages.size());
    }


    //退出删除模式
    public void exitEditMode() {
        // Clears the select-all flags and redraws the rows, then unchecks every message in a
        // posted task, which also posts the updated count.
        if (messageAdapter == null || messages.size() == 0) {
            return;
        }
        messageAdapter.isSelectAll = false;
        messageAdapter.isEditMode = false;

        messageAdapter.isAllChecked = false;//全选的选择框为未选择
        messageAdapter.notifyItemRangeChanged(0, messages.size());
        updateCheckStateAsync(messages, false);

    }

    /**
     * With nothing to delete, it only posts ConfigEntry(3). On confirm, the selected messages are
     * removed and edit mode is left; when removeSelected returns less than 10, the first page is
     * reloaded 500 ms later with the spinner shown.
     */
    public void showDeleteDialog() {
        if (messageAdapter == null || messages.size() == 0) {
            //没有数据时刷新界面
            ConfigEntry configEntry = new ConfigEntry(3);
            EventBus.getDefault().post(configEntry);
            return;
        }
        new MessageDialog(activity)
                .setTitleText(activity.getString(R.string.remind))
                .setMessage(activity.getString(R.string.delete_msg))
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        messageAdapter.isSelectAll = false;
                        //防止删除后，还显示删除复选框
                        messageAdapter.isEditMode = false;

                        //全选的选择框为未选择
                        messageAdapter.isAllChecked = false;

                        int count = messageAdapter.removeSelected();
                        if (count < 10) {
                            // Posted on the fragment's handler, so release cancels the pending
                            // reload.
                            handler.postDelayed(this::reloadMessages, 500);
                        }
                        //删除后重置view的状态
                        ConfigEntry configEntry = new ConfigEntry(3);
                        EventBus.getDefault().post(configEntry);
                    }

                    @Override
                    public void onCancelClick() {

                    }

                    private void reloadMessages() {
                        progressDialog.show();
                        // page 0 makes loadMessages replace the list, and the spinner shown here
                        // is dismissed by the handler when the page arrives.
                        page = 0;
                        loadNextPage();
                    }
                }).show();
    }


    /**
     * Selects every current message: the flags and rows update now, while the check states and the
     * count event are set in a posted task.
     */
    public void selectAll() {
        if (messageAdapter == null || messages.size() == 0) {
            return;
        }

        messageAdapter.isSelectAll = true;
        messageAdapter.isAllChecked = true;
        //局部更新item
        messageAdapter.notifyItemRangeChanged(0, messages.size());
        updateCheckStateAsync(messages, true);
    }

    //异步更改checkBox的状态
    // Posted to the main thread, which owns the list and the adapter's selection.
    private void updateCheckStateAsync(List<PushMessage> messages, boolean checkState) {
        handler.post(() -> updateCheckState(messages, checkState));
    }

    //设置所有消息的ischeck状态
    private void updateCheckState(List<PushMessage> messages, boolean checkState) {
        // Rebuilds the selection from scratch. With checkState true, every index from 0 to size-1
        // is selected; with false, none is. For 5 messages and true, selectedPositions holds 0 to
        // 4, and the posted text is the choose_count string followed by 5.
        messageAdapter.selectedPositions.clear();
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            if (checkState) {
                messageAdapter.selectedPositions.add(i);
            }
            PushMessage message = messages.get(i);
            message.isDeleteCheck = checkState;
        }

        // ConfigEntry(2) carries the selected-count text to EventBus subscribers.
        ConfigEntry configEntry = new ConfigEntry(2);
        String chooseCount = String.format(Locale.getDefault(), "%s%d",
                getString(R.string.choose_count), messageAdapter.selectedPositions.size());
        configEntry.setValue(chooseCount);
        EventBus.getDefault().post(configEntry);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding resets page and leaves edit mode. Showing again empties the list and loads the
        // next page, which is page 0 after a hide.
        if (hidden) {
            // 每次刷新要清除选中的Item position
            page = 0;
            if (messageAdapter != null) {
                //隐藏时退出编辑状态
                exitEditMode();
            }
        } else {
            //界面再显示出来，生成数据
            if (messages != null) {
                messages.clear();
            }
            //重新加载
            loadNextPage();
        }
    }

    @Override
    protected void release() {
        // Drops pending results and the delayed reload so nothing touches the views after release,
        // and ends the load thread once its current task is done.
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }
}
