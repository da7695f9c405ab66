/*
 * Feeds a list of reward-video entries into list rows and handles taps on them. updateData
 * replaces the rows and then calls the attached fragment's updateEmptyView. Each bound
 * EarnIntegralDataInfo row logs a view event, and a tap logs a click event before calling the
 * fragment's refreshAds. On a connected non-wifi network that call waits behind a confirmation
 * dialog from showNotWifiDialog, whose buttons reach the dialog through the shared dialog field.
 * Without setFragment, rows still log and redraw but nothing reaches a fragment, and release
 * removes the activity that rows and dialogs are inflated from.
 */
package com.ixneren.reader.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.ui.EarnIntegralActivity;
import com.ixneren.reader.ui.EarnIntegralVideoFragment;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.entity.LogItem;
import com.ixneren.readerapi.network.NetworkStatus;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EarnIntegralVideoAdapter extends BaseAdapter {

    /**
     * Private copy of the rows; it holds any Object, but getView binds only EarnIntegralDataInfo
     * entries.
     */
    private List<Object> items;
    private DataCache cache;
    private View parent;
    private EarnIntegralActivity activity;
    private EarnIntegralVideoFragment videoFragment;
    /**
     * Latest dialog built by showNotWifiDialog; the yes and no listeners read this field when
     * clicked, so they dismiss whichever dialog was created last.
     */
    private Dialog dialog = null;
    /**
     * Supplies the model type for the pfp log field; when it is null, both logs use type 1.
     */
    private EarnIntegralData data;

    private static final String AD_SOURCE = "BAIDU";

    /**
     * Keeps a row's child views in the row's tag, so a recycled row is rebound without calling
     * findViewById again.
     */
    private final class ViewHolder {
        private RelativeLayout videoLayout;
        private BoardImageView mainImage;
        private ImageView cornerMark;
        private TextView descText;

    }

    /**
     * Copies the given references into a new list, so later changes to the caller's list do not
     * alter the rows; a null or empty list gives an empty adapter.
     */
    public EarnIntegralVideoAdapter(EarnIntegralActivity context,
                                    List<Object> recommends, EarnIntegralData data) {
        this.activity = context;
        items = new ArrayList<Object>();
        if (recommends != null && !recommends.isEmpty()) {
            items.addAll(recommends);
        }

        this.cache = DataCache.get(activity);
        this.data = data;
    }

    /**
     * A null or empty recommends clears every row; the fragment is called only after the list
     * holds the new rows and the view has been notified.
     */
    public void updateData(List<Object> recommends, EarnIntegralData data) {
        items.clear();
        if (recommends != null && !recommends.isEmpty()) {
            items.addAll(recommends);
        }
        this.data = data;
        notifyDataSetChanged();
        if (videoFragment != null) {
            videoFragment.updateEmptyView();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    public void setFragment(EarnIntegralVideoFragment videoFragment) {
        this.videoFragment = videoFragment;
    }

    /**
     * After this, getView and showNotWifiDialog have no activity to inflate from, so neither may
     * run again on this instance.
     */
    public void release() {
        items.clear();
        activity = null;
        videoFragment = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger.debug(this, "EarnIntegralVideoAdatper  getView method");
        if (this.parent == null) {
            this.parent = parent;
        }
        ViewHolder holder;
        // A null convertView means a fresh row: inflate it and store a new holder in its tag;
        // otherwise reuse the holder saved on the recycled row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.earn_list_video_view, null);
            holder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.earn_video_view);
            holder.mainImage = (BoardImageView) convertView.findViewById(R.id.earn_video_main_image);
            holder.cornerMark = (ImageView) convertView.findViewById(R.id.earn_video_corner_mark);
            holder.descText = (TextView) convertView.findViewById(R.id.earn_video_desc_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows of any other type are returned as inflated or recycled, with no binding and no
        // click listener.
        Object obj = getItem(position);
        if (obj instanceof EarnIntegralDataInfo) {
            EarnIntegralDataInfo info = (EarnIntegralDataInfo) obj;
            holder.cornerMark.setVisibility(View.GONE);
            holder.mainImage.setTag(info.getLogoUrl());
            holder.mainImage.setRoundCorner(true, BoardImageView.Corner.TOP);

            if (!TextUtils.isEmpty(info.getLogoUrl())) {
                ImageLoader.getInstance().displayImage(info.getLogoUrl(), holder.mainImage, GlobalApp.getInstance().getCustomRoundedOptions());
            }

            // The integral value, as a string, and getBak fill the two format arguments of the
            // resource string.
            holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_video_string, String.valueOf(info.getIntegral()), info.getBak()));
            //view 埋点
            LogItem item = new LogItem();
            // Logged on every bind, so a row scrolled back into view is logged again; did is the
            // row position and pfp is "2-" plus the model type, for example "2-3" when
            // getModelType gives 3.
            item.setDid(position + "");
            item.setPft("2700");
            if (data != null) {
                item.setPfp("2-" + data.getModelType());
            } else {
                item.setPfp("2-1");
            }

            item.setMsg("sdk_ayang_video");
            StatisticsManager.getInstance().addLog(item);

            // Each bind replaces the listener, so a recycled row always reports the position it
            // was last bound to.
            holder.videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击埋点
                    LogItem item = new LogItem();
                    // The click log matches the view log except that pfp starts with "1-" instead
                    // of "2-".
                    item.setDid(position + "");
                    item.setPft("2700");
                    if (data != null) {
                        item.setPfp("1-" + data.getModelType());
                    } else {
                        item.setPfp("1-1");
                    }

                    item.setMsg("sdk_ayang_video");
                    StatisticsManager.getInstance().addLog(item);
                    // Only a connected non-wifi network asks first; with wifi, or with no network
                    // at all, refreshAds runs at once.
                    if (AppUtils.isNetworkAvailable()
                            && !NetworkStatus.isWifi()) {
                        //弹出非wifi网络提示框；
                        showNotWifiDialog(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // dialog is the field that showNotWifiDialog set before this
                                // button could be clicked.
                                dialog.dismiss();

                                if (videoFragment != null) {
                                    videoFragment.refreshAds();
                                }
                            }
                        }, GlobalApp.getInstance().getString(R.string.txt_video));
                        // The toast is shown together with the dialog, not after the user answers
                        // it.
                        ToastUtil.show(R.string.txt_network_notwifi);
                    } else {
                        if (videoFragment != null) {
                            videoFragment.refreshAds();
                        }
                    }

                }
            });
        }

        return convertView;
    }

    /**
     * Builds a new dialog on each call and stores it in the dialog field; an empty msg selects the
     * message without an argument, otherwise msg fills the formatted message.
     */
    private void showNotWifiDialog(View.OnClickListener listener, String msg) {

        int width = GlobalApp.getInstance().getScreenWidth();
        int height = GlobalApp.getInstance().getScreenHeight();

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.integral_videoplay_dialog, null);

        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(root);
        LinearLayout yesButton = (LinearLayout) root.findViewById(R.id.btn_yes);
        LinearLayout noButton = (LinearLayout) root.findViewById(R.id.btn_no);

        if (TextUtils.isEmpty(msg)) {
            TextView textView = (TextView) root.findViewById(R.id.tv_open_info1);
            textView.setText(GlobalApp.getInstance().getString(R.string.txt_notwifi_ispaly_msg));
        } else {
            TextView textView = (TextView) root.findViewById(R.id.tv_open_info1);
            textView.setText(GlobalApp.getInstance().getString(R.string.txt_notwifi_ispaly_msg_string, msg));
        }
        yesButton.setOnClickListener(listener);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The no button only closes the dialog, so refreshAds is not called on this path.
                dialog.dismiss();
            }
        });
        dialog.show();

        // The size is applied after show(); on a 1080 by 1920 screen the window becomes 972 by 614
        // pixels, since 1920 times 0.32 is 614.4 and the int cast truncates it.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (width * 0.9f);
        params.height = (int) (height * 0.32f);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setAttributes(params);

    }
}
