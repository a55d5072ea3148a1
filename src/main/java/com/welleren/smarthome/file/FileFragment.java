/*
 * Shows the photos and videos found in an app-named folder on external storage as a three-column
 * grid, grouped under one header row per modification day, and loads 18 files per page. Scans run
 * on a single-thread executor. The executor fills the shared state (sections, sectionsByDir,
 * headersByDir, selectedPositions, files, pageIndex), and FileHandler hands each page to the
 * adapter on the main thread. Clearing, select-all updates, deletion and retriever release are
 * queued on the same executor, so they run in order with the scans. Selection counts go out as
 * ConfigEntry events on EventBus, and WindowInfo requests from the viewer are answered with the
 * on-screen bounds of the matching thumbnail. initData shows the dialog built in initViews, and
 * the first loadFiles call creates the executor that the later calls need.
 */
package com.welleren.smarthome.file;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.ConfigEntry;
import com.welleren.smarthome.model.WindowInfo;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseFragment;
import com.welleren.smarthome.bean.LocalFile;
import com.welleren.smarthome.bean.LocalFileSection;
import com.welleren.smarthome.file.activity.FileActivity;
import com.welleren.smarthome.file.activity.mode.BrowseInfo;
import com.welleren.smarthome.file.adapter.FileAdapter;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 文件
 */
public class FileFragment extends BaseFragment {

    @BindView(R.id.file_list)
    RecyclerView            mFileRecyclerView;
    @BindView(R.id.file_no_data)
    TextView                mFileNoData;

    private FileAdapter     adapter;
    /**
     * Every file row loaded so far, in load order, and never the header rows; selectedPositions
     * holds indexes into this list, not adapter positions.
     */
    private List<LocalFileSection> sections         = new ArrayList<>();
    private ArrayList<Integer>
                            selectedPositions       = new ArrayList<>();
    /**
     * Keyed by the yyyy-MM-dd date of each file's lastModified, holding that day's file rows; it
     * feeds the viewer and shows when a day has become empty after a delete.
     */
    private Map<String, List<LocalFileSection>>
                            sectionsByDir           = new HashMap<>();
    /**
     * One header row per date key, kept so it can be taken out of the adapter once its last file
     * is deleted.
     */
    private Map<String, LocalFileSection>
                            headersByDir            = new HashMap<>();
    /**
     * Sorted snapshot of the folder listing that later pages reuse; null makes the next scan list
     * the folder again.
     */
    private File[]          files;
    /**
     * Date key of the group last opened in the viewer, used to answer WindowInfo requests.
     */
    private String          currentDirName;

    private ProgressDialog  progressDialog;
    /**
     * Created lazily on the executor thread and reused for every video; it is released in
     * release().
     */
    private MediaMetadataRetriever
                            retriever;

    /**
     * Next page to scan: page n covers files[n*18] up to files[n*18+17], so page 2 is indexes 36
     * to 53.
     */
    private int             pageIndex               = 0;
    private int             pageSize                = 18;

    /**
     * Receives the scan results and the delete completion from the executor thread.
     */
    private Handler         handler                 = new FileHandler(this);
    private static final int LOAD                   = 0;
    private static final int LOAD_FAILED            = 1;
    private static final int DELETE                 = 2;

    private ExecutorService executor;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file;
    }

    @Override
    protected void initViews() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mFileRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFileRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        mFileRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Glide requests are paused only while a fling settles. At idle the adapter also
                // captures the bitmap that onItemClick later sends as the "bitmap" extra.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(UiUtil.getContext()).resumeRequests();
                        if (adapter != null) {
                            adapter.captureBitmap();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(UiUtil.getContext()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(UiUtil.getContext()).pauseRequests();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // With null data the adapter starts empty, and each load-more request queues the next page
        // scan.
        adapter = new FileAdapter(activity, R.layout.recyclerview_item_file, R.layout.recyclerview_item_file_head, null);
        adapter.setOnLoadMoreListener(this::loadMore, mFileRecyclerView);
        adapter.openLoadAnimation(1);
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            onItemClick(baseQuickAdapter, view, position);
        });
        adapter.setOnItemChildClickListener((adapter, view, position) -> {
            onItemChildClick(adapter, view, position);
        });
        mFileRecyclerView.setAdapter(adapter);
    }

    /**
     * Queued on the same executor as every other scan, so pages arrive in order.
     */
    private void loadMore() {
        loadFiles();
    }

    private void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // Out-of-range positions and header rows do nothing.
        if (position < adapter.getData().size() && position >= 0) {
            LocalFileSection item = (LocalFileSection) adapter.getData().get(position);
            if (item.isHeader) {
                return;
            }

            Rect rect = getItemRect((ImageView) adapter.getViewByPosition(position, R.id.file_img));
            // Stored so that later WindowInfo lookups use the same day list that is passed to the
            // viewer here.
            currentDirName = item.dirName;
            List<LocalFileSection> daySections = sectionsByDir.get(item.dirName);
            // The index is the item's place within its day list, not its adapter position.
            BrowseInfo browseInfo = BrowseInfo.create(daySections, rect, daySections.indexOf(item));

            Intent intent = new Intent(activity, FileActivity.class);
            // If no bitmap has been captured yet (no scroll has gone idle), one is captured now.
            if (adapter.getImageBytes() == null) {
                adapter.captureBitmap();
            }
            intent.putExtra("bitmap", adapter.getImageBytes());
            intent.putExtra("PHOTOINFO", browseInfo);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        LocalFileSection section = (LocalFileSection) this.adapter.getData().get(position);
        if (section.isHeader) {
            return;
        }

        section.isDeleteCheck = !section.isDeleteCheck;
        // Boxed so that remove(Object) below removes this value instead of treating it as a list
        // index.
        Integer sectionIndex = new Integer(sections.indexOf(section));
        if (section.isDeleteCheck) {
            selectedPositions.add(sectionIndex);
        } else {
            selectedPositions.remove(sectionIndex);
            // Unchecking any single item clears the adapter's checked flag.
            this.adapter.setChecked(false);
        }

        // Posts the choose_count label followed by the count, e.g. the label then 3 when three
        // files are checked.
        ConfigEntry entry = new ConfigEntry(2);
        entry.setValue(String.format(Locale.getDefault(), "%s%d",
                activity.getString(R.string.choose_count),
                selectedPositions.size()));
        EventBus.getDefault().post(entry);

        // When the tap came from the image rather than the checkbox, the checkbox is set to match
        // the new state.
        if (!(view instanceof CheckBox) && view instanceof ImageView) {
            ((CheckBox)this.adapter.getViewByPosition(position, R.id.file_check)).setChecked(section.isDeleteCheck);
        }
        ImageView imageView = (ImageView) this.adapter.getViewByPosition(position, R.id.file_mask);
        // The mask turns dark while an item is checked and transparent otherwise.
        if (section.isDeleteCheck) {
            imageView.setBackground(getResources().getDrawable(R.color.black_overlay));
        } else {
            imageView.setBackground(getResources().getDrawable(R.color.transparent));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileEvent(WindowInfo info) {
        // Window id 1 is a request. A reply with id 2 is always posted, and its bounds stay null
        // unless the row is in the adapter, has a view and has a drawable.
        if (info.getWindowId() == 1) {
            WindowInfo reply = new WindowInfo(2);
            reply.setBounds(null);
            if (currentDirName != null) {
                int index = info.getDisplayIndex();
                List<LocalFileSection> list = sectionsByDir.get(currentDirName);
                // The display index is looked up in the day list chosen in onItemClick.
                LocalFileSection file = list.get(index);
                int idx = adapter.getData().indexOf(file);
                if (idx != -1) {
                    ImageView imgView = (ImageView) adapter.getViewByPosition(idx, R.id.file_img);
                    if (imgView != null) {
                        Rect rect = getItemRect(imgView);
                        if (rect != null) {
                            reply.setBounds(rect);
                        }
                    }
                }
            }
            EventBus.getDefault().post(reply);
        }
    }

    private Rect getItemRect(ImageView imageView) {
        // Starts from the view's global visible rect, shifts it by the matrix translation and
        // sizes it from the drawable bounds times the matrix scale. Example: view left 100,
        // translate x 20, drawable width 200, scale 0.5 gives left 120 and right 220. Returns null
        // when there is no drawable.
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            Rect rect = new Rect();
            imageView.getGlobalVisibleRect(rect);
            Rect bounds = drawable.getBounds();

            Matrix imageMatrix = imageView.getImageMatrix();
            float[] values = new float[9];
            // With a null matrix the values stay zero, so there is no offset and the scale below
            // falls back to 1.
            if (imageMatrix != null) {
                imageMatrix.getValues(values);
            }

            // offset of the drawn image inside the view
            int cutXOffset = (int) values[2];
            int cutYOffset = (int) values[5];

            // scale of the drawn image
            float widthScale = values[0] == 0 ? 1 : values[0];
            float heightScale = values[4] == 0 ? 1 : values[4];

            rect.left += cutXOffset;
            rect.top += cutYOffset;
            rect.right = (int) (rect.left + (float) bounds.width() * widthScale);
            rect.bottom = (int) (rect.top + (float) bounds.height() * heightScale);
            return rect;
        }
        return null;
    }

    @Override
    protected void initData() {
        // The spinner is shown before the first scan, and FileHandler dismisses it when the result
        // arrives.
        progressDialog.show();
        loadFiles();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding frees Glide memory, leaves edit and select modes and clears the loaded data;
        // showing again rescans from page 0.
        if (hidden) {
            Glide.get(activity).clearMemory();
            pageIndex = 0;
            if (adapter != null) {
                adapter.setSelectAll(false);
                adapter.setEditMode(false);
                adapter.setChecked(false);
                clearData();
            }
        } else {
            progressDialog.show();
            loadFiles();
        }
    }

    private void clearData() {
        // files is set to null so the next scan re-lists the folder instead of paging an old
        // snapshot. What the scans fill is cleared on the executor, after any scan already
        // queued, so no scan sees it cleared halfway or leaves pageIndex past 0.
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
        // Needs the executor created by the first loadFiles call.
        executor.execute(() -> {
            pageIndex = 0;
            sections.clear();
            selectedPositions.clear();
            sectionsByDir.clear();
            headersByDir.clear();
            files = null;
        });
    }

    public void loadFiles() {
        // A single thread keeps scans, resets, selection updates and deletes from ever
        // overlapping.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(this::scanFiles);
    }

    // Loads the next page of files, grouped by modification date, and posts the result to the handler.
    private void scanFiles() {
        Message message = Message.obtain();
        // arg1 0 means append; only the first page sets it to 1.
        message.arg1 = 0;
        // When storage is not mounted, a toast is shown and LOAD_FAILED is sent.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            message.what = LOAD_FAILED;
            UiUtil.runOnUiThread(FileFragment::showNoSdCardToast);
        } else {
            File rootPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator
                    + UiUtil.getContext().getString(R.string.app_name));
            if (rootPath.exists()) {
                // The folder is listed and sorted once per snapshot, and later pages page through
                // it.
                if (files == null) {
                    files = rootPath.listFiles(fileFilter);
                    // A null listing and an empty folder both report LOAD_FAILED and return early.
                    if (files == null) {
                        handler.sendEmptyMessage(LOAD_FAILED);
                        return;
                    }
                    if (files.length <= 0) {
                        handler.sendEmptyMessage(LOAD_FAILED);
                        return;
                    }
                    Arrays.sort(files, fileComparator);
                }
                ArrayList<LocalFileSection> pageItems = new ArrayList<>();
                message.what = LOAD;
                message.obj = pageItems;

                // Example with 40 files: page 2 covers 36 to 39 (end clamped from 54 to 40). Page
                // 3 starts at 54, so it sends an empty LOAD, and pageIndex stays.
                int startIndex = pageIndex * pageSize;
                if (startIndex < files.length) {
                    int endIndex = (pageIndex + 1) * pageSize;
                    if (endIndex > files.length) {
                        endIndex = files.length;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String parent = null;
                    // parent is the previous file's date on this page. A header is made only when
                    // the date has no list yet, so a day that spans two pages gets one header.
                    for (int i = startIndex; i < endIndex; i++) {
                        File file = files[i];
                        // Files removed since the listing was taken are skipped.
                        if (file.exists()) {
                            String current = sdf.format(new Date(file.lastModified()));
                            if (parent == null || !parent.equals(current)) {
                                List<LocalFileSection> list = sectionsByDir.get(current);
                                if (list == null) {
                                    LocalFileSection sectionHead = new LocalFileSection(true, current);
                                    pageItems.add(sectionHead);
                                    List<LocalFileSection> sectionList = new ArrayList<>();
                                    sectionsByDir.put(current, sectionList);
                                    headersByDir.put(current, sectionHead);
                                }
                                parent = current;
                            }

                            if (file.isDirectory()) continue;
                            String filename = file.getName();
                            LocalFile info = new LocalFile();
                            info.filePath = file.getAbsolutePath();
                            LocalFileSection fileSection = new LocalFileSection(info);
                            fileSection.dirName = parent;

                            // Any name containing "png" counts as a photo; everything else is
                            // probed as a video.
                            if (filename.contains("png")) {
                                info.isPhoto = true;
                            } else {
                                if (retriever == null) {
                                    retriever = new MediaMetadataRetriever();
                                }
                                String duration = "";
                                try {
                                    retriever.setDataSource(file.getAbsolutePath());
                                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                } catch (Exception e) {
                                    // Unreadable, e.g. a recording still being written: kept on
                                    // storage and left out of this list.
                                    continue;
                                }

                                // videos without a duration or shorter than 3 seconds are deleted
                                if (duration == null || duration.equals("") || Integer.parseInt(duration) < 3000) {
                                    // E.g. a duration of "2999" ms is deleted and "3000" is kept.
                                    file.delete();
                                    continue;
                                }
                                info.duration = formatDuration(duration);
                                info.isPhoto = false;
                            }

                            // Each row goes into sections for selection indexes, into the page
                            // list for the adapter, and into its day list for the viewer.
                            sections.add(fileSection);
                            pageItems.add(fileSection);
                            sectionsByDir.get(parent).add(fileSection);
                        }
                    }
                    // While select-all is on, files from the new page must also be marked and
                    // counted. The scan already runs on the executor, so the update runs here
                    // directly.
                    if (adapter.isSelectAll()) {
                        setAllSelected(true);
                    }
                    // Only the first page is marked fresh, so the handler replaces the data
                    // instead of appending to it.
                    if (startIndex == 0) {
                        message.arg1 = 1;
                    }
                    // Advances only when the page had files to cover.
                    pageIndex++;
                }
            } else {
                message.what = LOAD_FAILED;
                LogUtil.logError("FileFragment", rootPath + "rootPath not exist!", false);
            }
        }
        // The message goes to the main thread, whose handler applies the result.
        handler.sendMessage(message);
    }

    private static void showNoSdCardToast() {
        UiUtil.showToast(UiUtil.getContext().getString(R.string.mobile_no_sdCard), false);
    }

    private String formatDuration(String durationMs) {
        // Adding 1000 before integer division gives "65400" → 66 s → "01:06" and "3000" → 4 s →
        // "00:04". Minutes are not capped, so "3725000" gives "62:06".
        int duration = (Integer.parseInt(durationMs) + 1000) / 1000;
        int minute = duration / 60;
        int second = duration - minute * 60;
        return String.format("%s:%s",
                minute < 10 ? String.format(Locale.getDefault(), "0%d", minute) : String
                        .format(Locale.getDefault(), "%d", minute),
                second < 10 ? String.format(Locale.getDefault(), "0%d", second ) : String
                        .format(Locale.getDefault(), "%d", second));
    }

    /**
     * Accepts any non-directory whose name contains "png" or "mp4" anywhere.
     */
    private static boolean isMediaFile(File file) {
        String filename = file.getName();
        return !file.isDirectory() && (filename.contains("png") || filename.contains("mp4"));
    }

    /**
     * Directories sort after files, then newer lastModified comes first; equal times compare as 0.
     */
    private static int compareByModified(File f1, File f2) {
        if (f2.isDirectory()) {
            return -1;
        } else if (f1.isDirectory()) {
            return 1;
        } else if (f2.lastModified() > f1.lastModified()) {
            return 1;
        } else if (f2.lastModified() < f1.lastModified()) {
            return -1;
        }
        return 0;
    }

    public void enterSelectMode() {
        // Does nothing when the list is empty.
        if (adapter.getData().size() == 0) {
            return;
        }
        // Only turns on edit mode; selectAll is the call that checks every item.
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter flags reset at once; the row flags and selectedPositions are cleared on the
     * executor, which then posts a count of 0.
     */
    public void cancelSelect() {
        if (adapter.getData().size() == 0) {
            return;
        }
        adapter.setSelectAll(false);
        adapter.setEditMode(false);
        adapter.setChecked(false);
        adapter.notifyDataSetChanged();
        updateSelectionAsync(false);
    }

    public void confirmDelete() {
        // With nothing loaded, ConfigEntry(3) is posted at once and no dialog is shown.
        if (adapter.getData().size() == 0) {
            ConfigEntry entry = new ConfigEntry(3);
            EventBus.getDefault().post(entry);
            return;
        }
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleText(activity.getString(R.string.remind))
                .setMessage(activity.getString(R.string.delete_msg))
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        progressDialog.show();
                        // Queued behind any pending scan, so the delete sees every loaded row.
                        executor.execute(this::doDelete);
                    }

                    // The adapter flags are reset on the UI thread and the files are deleted on
                    // the executor. Then DELETE makes the handler clear and rescan, and
                    // ConfigEntry(3) is posted.
                    private void doDelete() {
                        UiUtil.runOnUiThread(() -> {
                            adapter.setSelectAll(false);
                            adapter.setEditMode(false);
                            adapter.setChecked(false);
                        });
                        deleteSelectedFiles();
                        handler.sendEmptyMessage(DELETE);
                        ConfigEntry entry = new ConfigEntry(3);
                        EventBus.getDefault().post(entry);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                }).show();
    }

    /**
     * Runs on the executor. For each selected index it removes the row from its day list, removes
     * the MediaStore entry whose _data matches the file path (Images or Video by isPhoto), then
     * deletes the file.
     */
    public void deleteSelectedFiles() {
        if (selectedPositions.size() == 0) {
            return;
        }
        int size = selectedPositions.size();
        for (int i = 0; i < size; i++) {
            int idx = selectedPositions.get(i);
            LocalFileSection section = sections.get(idx);
            List<LocalFileSection> sectionList = sectionsByDir.get(section.dirName);
            sectionList.remove(section);
            // When a date has no files left, its header row is removed from the adapter as well,
            // on the main thread.
            if (sectionList.size() == 0) {
                sectionsByDir.remove(section.dirName);
                LocalFileSection head = headersByDir.get(section.dirName);
                UiUtil.runOnUiThread(() -> adapter.getData().remove(head));
            }
            File file = new File(section.t.filePath);
            Uri uri;
            String where;
            if (section.t.isPhoto) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                where = "_data=?";
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                where = "_data=?";
            }

            Context context = UiUtil.getContext().getApplicationContext();
            context.getContentResolver().delete(uri, where, new String[]{section.t.filePath});
            deleteFile(file);
        }
        selectedPositions.clear();
    }

    /**
     * A failed delete is tried once more; the result is not checked further.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            if (!file.delete()) {
                file.delete();
            }
        }
    }

    /**
     * The adapter flags are set at once; the rows are marked and counted on the executor.
     */
    public void selectAll() {
        if (adapter.getData().size() == 0) {
            return;
        }
        adapter.setSelectAll(true);
        adapter.setChecked(true);
        adapter.notifyDataSetChanged();
        updateSelectionAsync(true);
    }

    private void updateSelectionAsync(boolean isDeleteCheck) {
        // Runs on the executor so it comes after pending scans and covers the rows they add.
        executor.execute(() -> setAllSelected(isDeleteCheck));
    }

    private void setAllSelected(boolean isDeleteCheck) {
        // Rebuilt from scratch, so calling it twice never duplicates indexes; with 20 file rows it
        // posts the label followed by 20.
        selectedPositions.clear();
        for (int i = 0, size = sections.size(); i < size; i++) {
            if (sections.get(i).isHeader) {
                continue;
            }
            if (isDeleteCheck) {
                selectedPositions.add(i);
            }
            sections.get(i).isDeleteCheck = isDeleteCheck;
        }
        ConfigEntry entry = new ConfigEntry(2);
        entry.setValue(String.format(Locale.getDefault(), "%s%d",
                getString(R.string.choose_count),
                selectedPositions.size()));
        EventBus.getDefault().post(entry);
    }

    @Override
    protected void release() {
        EventBus.getDefault().unregister(this);
        // No queued reload may reach the executor once it is shut down.
        handler.removeCallbacksAndMessages(null);
        // The retriever belongs to the scans, so it is released on their thread after the last
        // one, and the thread then ends.
        executor.execute(() -> {
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (Exception e) {}
        });
        // shutdown still runs the tasks already queued, including the retriever release above.
        executor.shutdown();
    }

    private FileFilter fileFilter = file ->
            isMediaFile(file);

    private Comparator<File> fileComparator = (file, file1) ->
            compareByModified(file, file1);

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive;
     * a message that arrives after the fragment is gone is ignored.
     */
    private static class FileHandler extends Handler {
        private final WeakReference<FileFragment> fragmentRef;
        public FileHandler(FileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef.get() == null) return;
            final FileFragment fragment = fragmentRef.get();
            switch (msg.what) {
                case LOAD:
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    ArrayList<LocalFileSection> sections = (ArrayList<LocalFileSection>) msg.obj;
                    fragment.mFileNoData.setVisibility(View.GONE);
                    // arg1 == 1 marks the first page
                    boolean isFresh = msg.arg1 == 1;
                    if (isFresh) {
                        fragment.adapter.setNewData(sections);
                    } else {
                        if (sections.size() != 0) {
                            fragment.adapter.addData(sections);
                        }
                        fragment.adapter.loadMoreComplete();
                    }
                    // Called after every page, fresh or appended.
                    fragment.adapter.disableLoadMoreIfNotFullPage();
                    break;
                case LOAD_FAILED:
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    if (fragment.adapter != null) {
                        fragment.adapter.notifyDataSetChanged();
                    }
                    // Shows the no-data text.
                    fragment.mFileNoData.setVisibility(View.VISIBLE);
                    break;
                case DELETE:
                    fragment.pageIndex = 0;
                    // clearData queues its reset ahead of the new scan on the same executor, so
                    // the rescan starts from empty state at page 0.
                    fragment.clearData();
                    fragment.loadFiles();
                    break;
            }
        }
    }
}
