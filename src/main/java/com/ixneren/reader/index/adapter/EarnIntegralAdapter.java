/*
 * Drives a RecyclerView list of point-earning entries that mixes three kinds of objects:
 * EarnIntegralDataInfo offers, TaskIntegralDataInfo timed tasks and AyangInfoBean ads. updateData
 * syncs the shared EarnIntegralCache, rebuilds a status lookup keyed by pack, then filters and
 * orders the entries. onBindViewHolder draws each kind from its cached status and, for tasks,
 * reconciles the cached status with the server's and reports differences. A click opens, downloads
 * or launches the offer, or reports a task step; the task callbacks write back to the cache and
 * broadcast message 1287 through MessageCenter. updateData must run before rows bind, and an
 * optional header row shifts every data position by one.
 */
package com.ixneren.reader.index.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnIntegralItem;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.index.entity.TaskIntegralDataInfo;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.EarnIntegralHelper;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralCache;
import com.ixneren.reader.util.EarnMoneyUtil.EarnRecordHelper;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskBean;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.network.NetworkStatus;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds to the base ViewHolder type because two holder kinds exist: an anonymous holder for the
 * header row and IntegralViewHolder for data rows.
 */
public class EarnIntegralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned only for position 0 while the header is shown; that row inflates the empty-view
     * layout and binds no data.
     */
    private final static int EMPTY_VIEW_TYPE = 0;
    private final static int ITEM_VIEW_TYPE = 1;
    /**
     * Mixed list of EarnIntegralDataInfo, TaskIntegralDataInfo and AyangInfoBean objects, already
     * filtered and ordered by filterAndSort; updateData locks on it while replacing its contents.
     */
    private final List<Object> items;
    /**
     * Cached items keyed by pack, rebuilt on each updateData; rows look themselves up by unique
     * id, task id as a string, or Ayang icon source, so those values must match the stored packs.
     */
    private Map<String, EarnIntegralItem> itemsByPack = null;
    private LayoutInflater inflater;
    private FrameActivity activity = null;
    /**
     * When true, position 0 is the header and data row n sits at adapter position n + 1.
     */
    private boolean headerVisible;
    private DataCache cache;

    /**
     * The list starts empty until updateData runs; the section data is stored here so the Ayang
     * lookups have config before the first update.
     */
    public EarnIntegralAdapter(FrameActivity activity, EarnIntegralData data) {
        this.activity = activity;
        items = new ArrayList<>();
        itemsByPack = new HashMap<>();
        cache = DataCache.get(this.activity);
        headerVisible = false;
        this.integralData = data;

        inflater = LayoutInflater.from(activity);
    }

    private EarnIntegralData integralData;

    /**
     * Replaces the list in a fixed order: sync the cache from the new data, rebuild the pack map
     * from the synced cache, then filter and sort against that map. The map must be built first,
     * because filterAndSort drops any entry that has no map match.
     */
    public void updateData(List<Object> datas, EarnIntegralData integralData) {
        synchronized (this.items) {
            this.items.clear();

            // Runs before getItems so the lookup below reflects the entries just received.
            EarnIntegralCache.getInstance().syncItems(datas);

            this.itemsByPack.clear();
            List<EarnIntegralItem> itemSets = EarnIntegralCache.getInstance().getItems();
            if(itemSets != null) {
                for(EarnIntegralItem item: itemSets) {
                    // Items with an empty pack are skipped, and for a duplicated pack the first
                    // item in the cache's order is kept.
                    if(!TextUtils.isEmpty(item.getPack())) {
                        if(!this.itemsByPack.containsKey(item.getPack())) {
                            this.itemsByPack.put(item.getPack(), item);
                        }
                    }
                }
            }

            // With null or empty data the list stays empty, but the pack map and integralData are
            // still refreshed and the view is notified.
            if(datas != null && !datas.isEmpty()) {
                this.items.addAll(filterAndSort(datas));
            }
            // Assigned after the sort, so the Ayang order computed above used the integralData
            // held before this call.
            this.integralData = integralData;
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies only on an actual change, so repeated calls do not trigger redundant full rebinds.
     */
    public void showHeader() {
        if (!headerVisible) {
            headerVisible = true;
            notifyDataSetChanged();
        }
    }

    public void hideHeader() {
        if (headerVisible) {
            headerVisible = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Orders entries by ascending idx. An object of none of the three kinds counts as idx 0, and a
     * later instanceof match overrides an earlier one.
     */
    private class ItemComparator implements Comparator<Object> {

        @Override
        public int compare(Object object1, Object object2) {
            int idx1 = 0;
            int idx2 = 0;
            int result = 0;

            if(object1 instanceof EarnIntegralDataInfo) {
                idx1 = ((EarnIntegralDataInfo) object1).getIdx();
            }
            if(object2 instanceof EarnIntegralDataInfo) {
                idx2 = ((EarnIntegralDataInfo) object2).getIdx();
            }

            if (object1 instanceof TaskIntegralDataInfo) {
                idx1 = ((TaskIntegralDataInfo) object1).getIdx();
            }
            if(object2 instanceof TaskIntegralDataInfo) {
                idx2 = ((TaskIntegralDataInfo) object2).getIdx();
            }

            // Ayang beans carry no idx of their own; getAyangIdx takes it from the first AYANG
            // entry in integralData's SDK list, so every Ayang bean gets the same idx.
            if(object1 instanceof AyangInfoBean) {
                idx1 = getAyangIdx(object1);
            }
            if(object2 instanceof AyangInfoBean) {
                idx2 = getAyangIdx(object2);
            }

            // For example, idx1 = 3 and idx2 = 5 gives -1, so the first object is placed earlier.
            if(idx1 < idx2) {
                result = -1;
            } else if(idx1 == idx2) {
                result = 0;
            } else if(idx1 > idx2) {
                result = 1;
            }
            return result;
        }
    }

    /**
     * Splits entries into an active list and a closed list by their cached status, sorts each by
     * idx, and returns active entries followed by closed ones; an input of null or empty gives an
     * empty list.
     */
    private List<Object> filterAndSort(List<Object> objects) {
        List<Object> resultList = new ArrayList<>();

        List<Object> closedEarnList = new ArrayList<>();

        List<Object> earnList = new ArrayList<>();

        if(objects != null && !objects.isEmpty()) {
            int size = objects.size();
            for(int i = 0; i < size; i++) {
                Object object = objects.get(i);
                if(object instanceof EarnIntegralDataInfo) {
                    EarnIntegralDataInfo info = (EarnIntegralDataInfo) object;
                    // An offer with no cached item under its unique id is dropped from the list
                    // entirely.
                    EarnIntegralItem item = this.itemsByPack.get(info.getUnique());
                    if(item != null) {
                        // Skip-ad offers stay in the active group whatever their status, so they
                        // never sink to the bottom.
                        if(EarnIntegralDataInfo.isSkipAd(info.getEarnType())) {
                            earnList.add(object);
                        } else {
                            // A plain offer moves to the closed group when it is either closed or
                            // finished.
                            if(EarnIntegralItem.isClose(item.getStatus()) || EarnIntegralItem.isFinish(item.getStatus())) {
                                closedEarnList.add(object);
                            } else {
                                earnList.add(object);
                            }
                        }
                    }
                } else if(object instanceof TaskIntegralDataInfo) {
                    TaskIntegralDataInfo info = (TaskIntegralDataInfo) object;
                    // Tasks are keyed by their numeric id as a string and move only when closed;
                    // finished tasks stay active so the reward can still be collected.
                    EarnIntegralItem item = this.itemsByPack.get("" + info.getId());
                    if(item != null) {
                        if(EarnIntegralItem.isClose(item.getStatus())) {
                            closedEarnList.add(object);
                        } else {
                            earnList.add(object);
                        }
                    }
                } else if(object instanceof AyangInfoBean) {
                    AyangInfoBean ayangInfoBean = (AyangInfoBean) object;
                    // Ayang entries are keyed by icon source and move only when finished.
                    EarnIntegralItem item = this.itemsByPack.get("" + ayangInfoBean.getIconSrc());
                    if(item != null) {
                        if(EarnIntegralItem.isFinish(item.getStatus())) {
                            closedEarnList.add(object);
                        } else {
                            earnList.add(object);
                        }
                    }
                }
            }
            // Collections.sort is stable, so entries with equal idx keep their input order; an
            // exception during sorting is logged and that group stays in its unsorted order.
            try {
                Collections.sort(closedEarnList, new ItemComparator());
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            try {
                Collections.sort(earnList, new ItemComparator());
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }

        // The closed group is appended after the active group, so for example active idx 2, 7 and
        // closed idx 1 produce 2, 7, 1.
        resultList.addAll(earnList);
        resultList.addAll(closedEarnList);

        earnList.clear();
        closedEarnList.clear();
        return resultList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts are inflated without attaching to the parent; RecyclerView adds the view
        // itself.
        return viewType == EMPTY_VIEW_TYPE ?
                new RecyclerView.ViewHolder(inflater.inflate(R.layout.my_integral_list_empty_view, parent, false)) {
                } :
                new IntegralViewHolder(inflater.inflate(R.layout.my_integral_list_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recycled holders keep old margins, so every bind sets the value explicitly: 37 dp above
        // whichever row sits at position 0, whether header or data, and 0 elsewhere.
        RecyclerView.LayoutParams headerParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (position == 0) {
            headerParams.topMargin = AppUtils.dip2px(37);
        } else {
            headerParams.topMargin = 0;
        }
        if (holder instanceof IntegralViewHolder) {
            IntegralViewHolder viewHolder = (IntegralViewHolder) holder;
            // Maps the adapter position to a list index: with the header shown, position 3 reads
            // items[2]. Position 0 never reaches here in that case, because it is the header type.
            int pos = position;
            if (headerVisible) {
                pos--;
            }
            Object object = items.get(pos);
            // This is "" when no cached item matches, and then none of the status branches below
            // apply.
            String status = getItemStatus(object);
            String tag = "";
            if (object instanceof AyangInfoBean) {
                AyangInfoBean item = (AyangInfoBean) object;
                bindLogoAndTitle(viewHolder, item.getIconSrc(), item.getTitle());
                if (!TextUtils.isEmpty(item.getDescription())) {
                    viewHolder.descriptionText.setVisibility(View.VISIBLE);
                    viewHolder.descriptionText.setText(item.getDescription());
                } else {
                    viewHolder.descriptionText.setVisibility(View.GONE);
                }
                viewHolder.timeTaskLayout.setVisibility(View.GONE);
                // The point count shown comes from the AYANG SDK config; it is an empty string
                // when no such entry exists.
                viewHolder.integralText.setText(activity.getString(R.string.txt_integral_num,getAyangIntegral(object)));

                if (EarnIntegralItem.isFinish(status)) {
                    viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                    styleDoneButton(viewHolder.actionButton);
                } else {
                    viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_click));
                    styleActiveButton(viewHolder.actionButton);
                }
                tag = "AYANG";

                // Records the ad on every bind, including rebinds of the same row during
                // scrolling.
                EarnRecordHelper.recordAyang(item);
            } else if (object instanceof EarnIntegralDataInfo) {
                EarnIntegralDataInfo item = (EarnIntegralDataInfo) object;
                bindLogoAndTitle(viewHolder, item.getLogoUrl(), item.getAppName());
                if (!TextUtils.isEmpty(item.getBak())) {
                    viewHolder.descriptionText.setVisibility(View.VISIBLE);
                    viewHolder.descriptionText.setText(item.getBak());
                } else {
                    viewHolder.descriptionText.setVisibility(View.GONE);
                }
                viewHolder.timeTaskLayout.setVisibility(View.GONE);

                // For download-and-open offers the shown points depend on install state:
                // azIntegral while the app is not installed, integral once it is.
                if (EarnIntegralDataInfo.isDownLoadOpen(item.getEarnType())) {
                    if (!AppUtils.isAppInstalled(item.getPackageName())) {
                        viewHolder.integralText.setText(activity.getString(R.string.txt_integral_num,String.valueOf(item.getAzIntegral())));
                    } else {
                        viewHolder.integralText.setText(activity.getString(R.string.txt_integral_num,String.valueOf(item.getIntegral())));
                    }
                } else {
                    viewHolder.integralText.setText(activity.getString(R.string.txt_integral_num,String.valueOf(item.getIntegral())));
                }


                // The button label and style come from the cached status crossed with the offer
                // type; for example, a finished skip-ad offer still shows an active enter button,
                // because that task can repeat.
                if (EarnIntegralItem.isFinish(status)) {
                    if (EarnIntegralDataInfo.isSkip(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        styleDoneButton(viewHolder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoad(item.getEarnType())
                            && AppUtils.isAppInstalled(item.getPackageName())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        styleDoneButton(viewHolder.actionButton);
                    } else if (EarnIntegralDataInfo.isSkipAd(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_now_enter));
                        styleActiveButton(viewHolder.actionButton);

                    } else if (EarnIntegralDataInfo.isPostComment(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        styleDoneButton(viewHolder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoadOpen(item.getEarnType())) {
                        if (AppUtils.isAppInstalled(item.getPackageName())) {
                            viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_open));
                            styleActiveButton(viewHolder.actionButton);
                        }
                    }
                } else if (EarnIntegralItem.isInit(status)) {
                    if (EarnIntegralDataInfo.isSkip(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_click));
                        styleActiveButton(viewHolder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoad(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_install));
                        styleActiveButton(viewHolder.actionButton);

                    } else if (EarnIntegralDataInfo.isSkipAd(item.getEarnType()) || EarnIntegralDataInfo.isPostComment(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_now_enter));
                        styleActiveButton(viewHolder.actionButton);
                    } else if (EarnIntegralDataInfo.isDownLoadOpen(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_down_install));
                        styleActiveButton(viewHolder.actionButton);
                    }
                } else if (EarnIntegralItem.isClose(status)) {
                    if (EarnIntegralDataInfo.isDownLoadOpen(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_task_finished));
                        styleDoneButton(viewHolder.actionButton);
                    } else if (EarnIntegralDataInfo.isPostComment(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_earned));
                        styleDoneButton(viewHolder.actionButton);
                    }
                } else if (EarnIntegralItem.isGet(status)) {
                    if (EarnIntegralDataInfo.isDownLoadOpen(item.getEarnType())) {
                        viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_open));
                        styleActiveButton(viewHolder.actionButton);
                    }
                }
                tag = item.getAppName();
            } else if (object instanceof TaskIntegralDataInfo) {
                TaskIntegralDataInfo info = (TaskIntegralDataInfo) object;

                bindLogoAndTitle(viewHolder, info.getLogoUrl(), info.getTaskName());
                if (!TextUtils.isEmpty(info.getTaskDisp())) {
                    viewHolder.descriptionText.setVisibility(View.VISIBLE);
                    viewHolder.descriptionText.setText(info.getTaskDisp());
                } else {
                    viewHolder.descriptionText.setVisibility(View.GONE);
                }
                viewHolder.integralText.setText(activity.getString(R.string.txt_integral_num,String.valueOf(info.getRewardIntegral())));

                // Task kind codes passed to EarnRecordHelper: 2 for read tasks, 3 for live tasks,
                // -1 for any other target type.
                int taskType = -1;
                if (TaskIntegralDataInfo.isReadTask(info.getTargetType())) {
                    taskType = 2;
                } else if (TaskIntegralDataInfo.isLiveTask(info.getTargetType())) {
                    taskType = 3;
                }

                int maxTimes = info.getNum();
                int times = EarnRecordHelper.getTaskProgress(taskType);
                // Progress is capped at the target, for example 7 recorded against 5 required
                // shows 5.
                times = times >= maxTimes ? maxTimes : times;

                // Reconciles the locally cached task status with the server's status before
                // drawing the row.
                EarnIntegralItem item = EarnIntegralCache.getInstance().getItem("" + info.getId());
                if (item != null) {
                    // no task id stored yet: take the server status as it is
                    if (TextUtils.isEmpty(item.getMyTaskId()) || "0".equals(item.getMyTaskId())) {
                        status = String.valueOf(info.getStatus());
                        item.setStatus(status);
                        EarnIntegralCache.getInstance().save(item);
                    } else if ("4".equals(item.getStatus()) || String.valueOf(info.getStatus()).equals(item.getStatus())) {
                        status = item.getStatus();
                    } else {
                        // Otherwise the local progress decides: server status not 4 gives "2" when
                        // the target is reached, else "1"; server status 4 is copied as "4".
                        if (info.getStatus() != 4) {
                            item.setStatus(times == maxTimes ? "2" : "1");
                        } else {
                            item.setStatus("4");
                        }
                        EarnIntegralCache.getInstance().save(item);
                        status = item.getStatus();
                    }
                    // Even a status taken from the server is raised from "1" to "2" once local
                    // progress hits the target, for example 5 of 5.
                    if (times == maxTimes && "1".equals(status)) {
                        item.setStatus("2");
                        EarnIntegralCache.getInstance().save(item);
                        status = item.getStatus();
                    }
                    // Whenever the reconciled status ends up different from the server's, it is
                    // sent back using the stored task id.
                    if (!String.valueOf(info.getStatus()).equals(item.getStatus())) {
                        reportTaskStatus(status, Integer.parseInt(item.getMyTaskId()));
                    }
                }
                // A finished task shows a full bar and max/max text, regardless of the recorded
                // progress.
                viewHolder.progressBar.setMax(maxTimes);
                viewHolder.progressBar.setProgress(EarnIntegralItem.isFinish(status) ? maxTimes : times);
                setFractionText("" + (EarnIntegralItem.isFinish(status) ? maxTimes : times), "" + maxTimes, viewHolder.timeText);
                // The progress block is visible only while the task is running or awaiting its
                // reward; a closed task or one not yet taken hides it.
                if (EarnIntegralItem.isFinish(status)) {
                    viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_get_reward));
                    styleActiveButton(viewHolder.actionButton);
                    viewHolder.timeTaskLayout.setVisibility(View.VISIBLE);
                } else if (EarnIntegralItem.isGet(status)) {
                    viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_tasking));
                    styleInProgressButton(viewHolder.actionButton);
                    viewHolder.timeTaskLayout.setVisibility(View.VISIBLE);
                } else if (EarnIntegralItem.isClose(status)) {
                    viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_task_finished));
                    styleDoneButton(viewHolder.actionButton);
                    viewHolder.timeTaskLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.actionButton.setText(GlobalApp.getInstance().getString(R.string.txt_get_task));
                    styleActiveButton(viewHolder.actionButton);
                    viewHolder.timeTaskLayout.setVisibility(View.GONE);
                }
                tag = "" + info.getId();
            }

            // Logs an impression with the section's model type, or 3 when no section data is held;
            // the click logs the same fields with prefix 1 instead of 2.
            trackEvent("2700", "2-" + (integralData != null ? integralData.getModelType() : 3), "" + position, tag);

            // A fresh listener replaces the old one on every bind, so a click always acts on the
            // object and position of this bind.
            setItemClickListener(object, position, viewHolder.itemView, getItemNumericId(object), tag);

        }
    }

    /**
     * Active style: themed solid background with white text, used for any button the user can
     * still act on.
     */
    private void styleActiveButton(TextView button) {
        button.setBackgroundResource(R.drawable.bg_btn_theme_solid);
        button.setTextColor(0xffffffff);
    }

    /**
     * In-progress style: disabled background with orange text, used while a task is running.
     */
    private void styleInProgressButton(TextView button) {
        button.setBackgroundResource(R.drawable.bg_btn_disable);
        button.setTextColor(activity.getResources().getColor(R.color.orange_font));
    }

    /**
     * Done style: disabled background with gray text, used for earned or finished entries.
     */
    private void styleDoneButton(TextView button) {
        button.setBackgroundResource(R.drawable.bg_btn_disable);
        button.setTextColor(activity.getResources().getColor(R.color.gray_999));
    }

    @Override
    public long getItemId(int position) {
        // The id equals the adapter position, so it changes when the header is toggled or the list
        // is refreshed.
        return position;
    }

    @Override
    public int getItemCount() {
        // The count includes the header row, for example 4 entries with the header shown gives 5.
        return items.size() + (headerVisible ? 1 : 0);
    }

    /**
     * Looks only at data entries, so a visible header alone still counts as empty.
     */
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        return headerVisible && (position == 0) ? EMPTY_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    /**
     * Supplies the read-time key used when a collected reward resets the local timers.
     */
    private EarnTaskManager taskTimer = EarnTaskManager.getInstance();


    /**
     * Holds every subview of the entry row; the progress views are shown only for task entries.
     */
    private class IntegralViewHolder extends RecyclerView.ViewHolder {
        private BoardImageView logoImage;
        private TextView titleText;
        private TextView descriptionText;
        private TextView actionButton;
        private TextView integralText;
        private View timeTaskLayout;
        private ProgressBar progressBar;
        private TextView timeText;

        IntegralViewHolder(View itemView) {
            super(itemView);

            logoImage = (BoardImageView) itemView.findViewById(R.id.earn_dl_view_image);
            titleText = (TextView) itemView.findViewById(R.id.earn_dl_view_title);
            descriptionText = (TextView) itemView.findViewById(R.id.earn_dl_view_text);
            actionButton = (TextView) itemView.findViewById(R.id.earn_dl_view_btn);
            integralText = (TextView) itemView.findViewById(R.id.earn_dl_view_btn_desc);

            timeTaskLayout = itemView.findViewById(R.id.ll_time_task_pg);
            progressBar = (ProgressBar) itemView.findViewById(R.id.time_task_progress_bar);
            timeText = (TextView) itemView.findViewById(R.id.txt_time_task_long);
        }

    }

    /**
     * On click, acts according to the object kind, then logs a click event; the actId passed in is
     * the numeric id from getItemNumericId.
     */
    private void setItemClickListener(final Object targetObj, final int position, View itemView, final int
            actId, final String eventTag) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetObj != null) {

                    EarnIntegralItem integralItem = new EarnIntegralItem();
                    if (targetObj instanceof EarnIntegralDataInfo) {
                        EarnIntegralDataInfo infoBean = (EarnIntegralDataInfo) targetObj;

                        String pack = infoBean.getDownUrl();

                        // The item passed to earnIntegralWithItem is built fresh on each click,
                        // and for offers its pack is the download URL.
                        integralItem.setType("ZT");

                        // Skip offers open their URL and are credited at once under the URL as
                        // key.
                        if (EarnIntegralDataInfo.isSkip(infoBean.getEarnType())) {
                            AdClickHandler.openUrl(activity, infoBean.getDownUrl());
                            integralItem.setPack(pack);
                            integralItem.setTime(System.currentTimeMillis());
                            EarnIntegralHelper.earnIntegralWithItem(actId, 0, 8, pack, integralItem);

                        } else if (EarnIntegralDataInfo.isDownLoad(infoBean.getEarnType())) {
                            // A non-WiFi network only shows a warning; the download still
                            // proceeds.
                            if (!NetworkStatus.isWifi()) {
                                ToastUtil.show(R.string.txt_network_notwifi);
                            }
                            // Downloads go through AdvertisementService with the URL in the
                            // Down_App_Action extra; an app that is already installed only
                            // triggers a toast.
                            if (!AppUtils.isAppInstalled(infoBean.getPackageName())) {
                                Intent intent = new Intent(activity, AdvertisementService.class);
                                intent.putExtra("Down_App_Action", infoBean.getDownUrl());
                                activity.startService(intent);
                                ToastUtil.show(R.string.txt_app_downing);
                            } else {
                                ToastUtil.show(R.string.txt_app_installed);
                            }

                        } else if (EarnIntegralDataInfo.isSkipAd(infoBean.getEarnType()) || EarnIntegralDataInfo.isPostComment(infoBean.getEarnType())) {

                            // Opened for a result with request code 256 and the offer id, so the
                            // host activity can act when the user returns.
                            AdClickHandler.openUrlForResult(activity, pack, 256, infoBean.getId());

                        } else if (EarnIntegralDataInfo.isDownLoadOpen(infoBean.getEarnType())) {

                            if (!NetworkStatus.isWifi()) {
                                ToastUtil.show(R.string.txt_network_notwifi);
                            }
                            // If the app is installed it is launched and credited under pack plus
                            // "_open"; otherwise it is downloaded and the download is recorded.
                            if (AppUtils.isAppInstalled(infoBean.getPackageName())) {
                                AppUtils.launchApp(GlobalApp.getInstance(), infoBean.getPackageName());

                                integralItem.setPack(pack);
                                EarnIntegralHelper.earnIntegralWithItem(actId, 2, 4, pack + "_open", integralItem);
                            } else {
                                Intent intent = new Intent(activity, AdvertisementService.class);
                                intent.putExtra("Down_App_Action", infoBean.getDownUrl());
                                activity.startService(intent);
                                ToastUtil.show(R.string.txt_app_downing);

                                EarnRecordHelper.recordDownload(infoBean);
                            }
                        }
                    } else if (targetObj instanceof TaskIntegralDataInfo) {

                        TaskIntegralDataInfo taskInfoBean = (TaskIntegralDataInfo) targetObj;

                        // Task clicks act only when a cached item exists. A task not yet taken
                        // reports step 0, a finished task reports step 2, and any other status
                        // does nothing.
                        EarnIntegralItem item = EarnIntegralCache.getInstance().getItem("" + taskInfoBean.getId());
                        int status = -1;
                        if (item != null) {

                            // 0: take the task, 2: collect the reward
                            if (!EarnIntegralItem.isInit(item.getStatus())) {
                                if (EarnIntegralItem.isFinish(item.getStatus())) {
                                    status = 2;
                                }
                            } else {
                                status = 0;
                            }
                            if (status == 0 || status == 2) {
                                // Both the cached status and the stored task id are parsed as
                                // integers here before the report is sent.
                                reportTask(taskInfoBean.getTaskId(), Integer.parseInt(item.getStatus()), Integer.parseInt(item.getMyTaskId()), status, taskInfoBean.getTargetType(), item);
                            }
                        }

                    } else if (targetObj instanceof AyangInfoBean) {
                        AyangInfoBean infoBean = (AyangInfoBean) targetObj;

                        // Reports the click first, then handles the link by interaction type; an
                        // unknown type or an empty URL opens nothing.
                        String type = infoBean.getInteractionType();
                        if (!TextUtils.isEmpty(type)) {

                            String clickUrl = infoBean.getClickUrl();
                            new AyangAdManager().reportClick(infoBean,null);
                            if (type.equals("DOWNLOAD") && !TextUtils.isEmpty(clickUrl)) {
                                Intent intent = new Intent(activity, AdvertisementService.class);
                                intent.putExtra("Down_App_Action", clickUrl);
                                activity.startService(intent);
                                ToastUtil.show(R.string.txt_app_downing);
                            } else if (type.equals("SURFING") && !TextUtils.isEmpty(clickUrl)) {

                                try {
                                    Uri uri = Uri.parse(clickUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (type.equals("OPTIONAL") && !TextUtils.isEmpty(clickUrl)) {
                                try {

                                    // The ${ACCT_TYPE} placeholder in the URL is filled with 0
                                    // before the URL is opened.
                                    String newurl = clickUrl.replace("${ACCT_TYPE}", "0");
                                    Logger.d("zxing", "newurl>>>>>>>>>====" + newurl);

                                    Uri uri = Uri.parse(newurl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The credit runs after any link handling, even when the type was empty
                        // and nothing was opened.
                        String pack = infoBean.getIconSrc();
                        integralItem.setType("AYANG");
                        integralItem.setPack(pack);
                        EarnIntegralHelper.earnIntegralWithItem(actId, 0, 8, pack, integralItem);
                    }
                    // Logged once per click for every object kind, after the kind-specific action.
                    trackEvent("2700", "1-" + (integralData != null ? integralData.getModelType() : 3), "" + position, eventTag);
                }
            }
        });
    }

    /**
     * Resets the logo before an optional async image load, so recycled rows do not keep another
     * entry's image; an empty title falls back to a default caption.
     */
    private void bindLogoAndTitle(IntegralViewHolder viewHolder, String logoUrl, String title) {
        viewHolder.logoImage.setImageDefault(false);
        if (!TextUtils.isEmpty(logoUrl)) {
            ImageLoader.getInstance().displayImage(logoUrl, viewHolder.logoImage, GlobalApp.getInstance().getDefaultImageOptions(), null);
        }
        if (!TextUtils.isEmpty(title)) {
            viewHolder.titleText.setText(title);
        } else {
            viewHolder.titleText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_and_get_gift));
        }
    }

    /**
     * Looks the object up with the same key filterAndSort uses; a null object, an unknown kind, an
     * empty key or a missing item all give an empty string.
     */
    private String getItemStatus(Object itemObject) {

        String status = "";
        String unique = null;

        if (itemObject != null) {
            if (itemObject instanceof EarnIntegralDataInfo) {
                unique = ((EarnIntegralDataInfo) itemObject).getUnique();
            } else if (itemObject instanceof TaskIntegralDataInfo) {
                unique = "" + ((TaskIntegralDataInfo) itemObject).getId();
            } else if(itemObject instanceof AyangInfoBean) {
                unique = ((AyangInfoBean) itemObject).getIconSrc();
            }
        }
        if(!TextUtils.isEmpty(unique)) {
            if(this.itemsByPack.containsKey(unique)) {
                status = this.itemsByPack.get(unique).getStatus();
            }
        }
        return status;
    }

    /**
     * Returns the integral of the first AYANG entry in the SDK list as text, or an empty string
     * when no data or no such entry exists.
     */
    private String getAyangIntegral(Object object) {
        String integral = "";
        if(object != null && object instanceof AyangInfoBean) {
            EarnIntegralDataInfo ayangObj = null;
            if(this.integralData != null && this.integralData.getListSDK() != null && !this.integralData.getListSDK().isEmpty()) {
                for(EarnIntegralDataInfo info : this.integralData.getListSDK()) {
                    if(info.getAdvId().equals("AYANG")) {
                        ayangObj = info;
                        break;
                    }
                }
            }
            if(ayangObj != null) {
                integral = ayangObj.getIntegral() + "";
            }
        }
        return integral;
    }

    /**
     * Same lookup as getAyangIntegral, but returns that entry's idx, or 0 when nothing matches;
     * the comparator uses it for every Ayang bean.
     */
    private int getAyangIdx(Object object) {
        int idx = 0;
        if(object != null && object instanceof AyangInfoBean) {
            EarnIntegralDataInfo ayangObj = null;
            if(this.integralData != null && this.integralData.getListSDK() != null && !this.integralData.getListSDK().isEmpty()) {
                for(EarnIntegralDataInfo info : this.integralData.getListSDK()) {
                    if(info.getAdvId().equals("AYANG")) {
                        ayangObj = info;
                        break;
                    }
                }
            }
            if(ayangObj != null) {
                idx = ayangObj.getIdx();
            }
        }
        return idx;
    }


    /**
     * Returns 0 when integralData is null, even for offers and tasks that carry their own id;
     * Ayang beans take the id of the AYANG SDK entry.
     */
    private int getItemNumericId(Object object) {

        int numericId = 0;
        if (object != null && integralData != null) {
            if(object instanceof AyangInfoBean) {
                EarnIntegralDataInfo ayangObj = null;
                if(integralData.getListSDK() != null && !integralData.getListSDK().isEmpty()) {
                    for(EarnIntegralDataInfo info : integralData.getListSDK()) {
                        if(info.getAdvId().equals("AYANG")) {
                            ayangObj = info;
                            break;
                        }
                    }
                }
                if(ayangObj != null) {
                    numericId = ayangObj.getId();
                }
            } else if (object instanceof EarnIntegralDataInfo) {
                numericId = ((EarnIntegralDataInfo) object).getId();
            } else if (object instanceof TaskIntegralDataInfo) {
                numericId = ((TaskIntegralDataInfo) object).getId();
            }
        }
        return numericId;
    }


    /**
     * 设置比分
     */
    public void setFractionText(String firstNum, String secondNum, TextView textView) {
        // Builds "first/second" and colors the first number plus the slash; for example "3" and
        // "5" give "3/5" with "3/" highlighted. An empty first number leaves the view unchanged.
        if (!TextUtils.isEmpty(firstNum)) {
            StringBuffer expressionString = new StringBuffer();
            expressionString.append(firstNum).append("/").append(secondNum);
            String totalString = expressionString.toString();
            SpannableStringBuilder style = new SpannableStringBuilder(totalString);
            ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#ffa037"));
            int len = firstNum.length();
            style.setSpan(highlightSpan, 0, len + ("/").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (textView != null) {
                textView.setText(style);
            }
        }
    }

    /**
     * Sends a task step to the server; the callback updates the cached item and the local timers
     * according to which step the server confirms.
     */
    private void reportTask(final int taskId, final int type, final int myTaskId, final int status, final int taskType, final EarnIntegralItem item) {


        RecommendRequest.reportEarnTask(new ResponseCallback<EarnReportTaskBean>() {
            @Override
            public void onResponse(EarnReportTaskBean object, RequestDataException ex) {
                handleResponse(object, ex);
            }

            public void handleResponse(EarnReportTaskBean bean, RequestDataException ex) {
                // A failed request or an empty response is ignored with no message to the user.
                if (ex == null && bean != null) {
                    if (bean.getCode() == 0) {
                        // On a taken task, the server's status and task id are stored so later
                        // binds and clicks use them.
                        if (EarnReportTaskBean.isReceiveTask(bean.getStatus())) {
                            item.setStatus(bean.getStatus() + "");
                            item.setMyTaskId(bean.getMyTaskId() + "");
                            EarnIntegralCache.getInstance().save(item);

                            // Starts local tracking with type 2 or 3, the same codes that
                            // onBindViewHolder passes to getTaskProgress.
                            if (TaskIntegralDataInfo.isReadTask(taskType)) {
                                EarnReadTimeData readTimeData = new EarnReadTimeData();
                                readTimeData.setType(2);
                                readTimeData.setId(taskId);
                                EarnRecordHelper.saveReadTimeData(readTimeData);
                            } else if (TaskIntegralDataInfo.isLiveTask(taskType)) {

                                EarnTaskManager.getInstance().setLiveTaskRunning(true);

                                EarnReadTimeData readTimeData = new EarnReadTimeData();
                                readTimeData.setType(3);
                                readTimeData.setId(taskId);
                                EarnRecordHelper.saveReadTimeData(readTimeData);
                            }
                            ToastUtil.show(R.string.txt_task_get);

                            // Broadcasts 1287 without an object after taking a task; the reward
                            // path sends the same code with the task id attached.
                            Message message = new Message();
                            message.what = 1287;
                            MessageCenter.send(message);

                        } else if (EarnReportTaskBean.isReceiveReward(bean.getStatus())) {
                            // The cached item and the stored task entry are removed only when the
                            // item has a pack.
                            if (!TextUtils.isEmpty(item.getPack())) {
                                EarnIntegralCache.getInstance().removeItem(item.getPack());
                                removeTaskFromCache(taskId);
                            }
                            // Clears the matching timer and progress, so the same task kind starts
                            // again from zero.
                            if(TaskIntegralDataInfo.isReadTask(taskType)) {
                                EarnTaskManager.getInstance().setLocalReadTime(taskTimer.getReadTimeKey(),0);
                                EarnRecordHelper.resetTaskProgress(2);
                            } else if(TaskIntegralDataInfo.isLiveTask((taskType))) {
                                EarnTaskManager.getInstance().setLiveTaskRunning(false);
                                EarnTaskManager.getInstance().setLiveTime(taskTimer.getReadTimeKey(),0);
                                EarnRecordHelper.resetTaskProgress(3);
                            }
                            ToastUtil.show(R.string.txt_earn_integral_success);

                            Message message = new Message();
                            message.what = 1287;
                            message.obj = taskId;
                            MessageCenter.send(message);
                        }
                    } else {
                        // Any nonzero response code only shows a failure toast, and the cached
                        // item is left as it was.
                        ToastUtil.show("领取失败");
                    }
                }
            }
        }, taskId, type, myTaskId, status);
    }

    /**
     * Removes the first task whose task id matches from the first stored section with model type
     * 3, then writes the bean back.
     */
    private void removeTaskFromCache(int taskId) {
        EarnIntegralBean integralBean = (EarnIntegralBean) this.cache.getAsObject("my_integral_data_key");
        if (integralBean != null) {
            List<EarnIntegralData> integralDatas = integralBean.getListObj();
            if (integralDatas != null && !integralDatas.isEmpty()) {
                for (EarnIntegralData data : integralDatas) {
                    // Only the first section with model type 3 is searched; the loop stops there
                    // whether or not a task was removed.
                    if (data.getModelType() == 3) {
                        List<TaskIntegralDataInfo> taskIntegralDatas = data.getListTask();
                        if (taskIntegralDatas != null && !taskIntegralDatas.isEmpty()) {
                            TaskIntegralDataInfo taskObj = null;
                            for (TaskIntegralDataInfo info : taskIntegralDatas) {
                                if (info.getTaskId() == taskId) {
                                    taskObj = info;
                                    break;
                                }
                            }
                            if (taskObj != null) {
                                taskIntegralDatas.remove(taskObj);
                            }
                        }
                        break;
                    }
                }
            }
            // The bean is written back whenever it was loaded, even when nothing was removed.
            this.cache.put("my_integral_data_key", integralBean);
        }
    }


    /**
     * Sends the reconciled status; the reply is only logged, and failures are not handled.
     */
    private void reportTaskStatus(final String status, final int taskId) {


        RecommendRequest.reportTaskStatus(new ResponseCallback<String>() {
            @Override
            public void onResponse(String object, RequestDataException ex) {
                handleStatusResponse(object, ex);
            }


            public void handleStatusResponse(String bean, RequestDataException ex) {
                if (!TextUtils.isEmpty(bean)) {

                    Logger.d("zxing", "reportTaskStatusbean:" + bean);
                }
            }
        }, status, taskId);
    }


    /**
     * Reorders the arguments into the order logEvent takes: position first, then event id, page
     * name and material id.
     */
    private void trackEvent(String eid, String pname,  String pos, String matid) {
        StatisticsManager.getInstance().logEvent(pos, eid,
                pname, matid);
    }

    /**
     * Clears the list and drops the activity and section data; binding reads the activity, so the
     * adapter must not bind rows after this.
     */
    public void release() {

        this.items.clear();

        this.activity = null;

        this.integralData = null;
        // The cache is taken from the application context when it is null, so the removal below
        // can always run.
        if (this.cache == null) {
            this.cache = DataCache.get(GlobalApp.getInstance());
        }
        this.cache.remove("ACACHE_SEARCH_AY");
    }

}
