/*
 * Shows a feed of stories, one row per StoryItem, with the author's icon, name, age, height and
 * city, the text, an optional marker title, counts, time and an optional image. getView binds rows
 * through a ViewHolder kept on each row's tag. Near the end of the list it requests the next page,
 * either from a DateActivity host or from an optional PageLoader. Like and dislike taps go to
 * PostLikeTopicRequest, which records each story id in postLikeSet so a story gets one vote per
 * adapter instance. That method then posts a JSON request through HttpUtil and raises the shown
 * count immediately.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.DateActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryListViewAdapter extends BaseAdapter {
    Context mContext = null;

    ArrayList<StoryItem> mAllList = null;

    /**
     * Only consulted when the context is not a DateActivity; when it is null, paging is skipped
     * there.
     */
    HomeListViewAdapter.PageLoader mPageLoader;
    DisplayImageOptions options = null;

    public StoryListViewAdapter(Context context, ArrayList<StoryItem> allList) {
        this.mContext = context;
        this.mAllList = allList;
        getImageOption();
    }

    public StoryListViewAdapter(Context context, ArrayList<StoryItem> allList, HomeListViewAdapter.PageLoader pageLoader) {
        this.mContext = context;
        this.mAllList = allList;
        this.mPageLoader = pageLoader;
        getImageOption();
    }

    /**
     * Swaps the list without calling notifyDataSetChanged, so the caller must trigger the redraw.
     */
    public void setData(ArrayList<StoryItem> allList) {
        this.mAllList = allList;
    }

    private DisplayImageOptions getImageOption() {
        if (options == null) {
            // Built once and reused. The photo drawable stands in for an empty address or a failed
            // load, and caching covers memory and disk.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.photo)  // 资源文件
                    .showImageOnFail(R.drawable.photo)   //错误显示
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }
        return options;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mAllList == null ? 0 : mAllList.size();
    }

    @Override
    public Object getItem(int i) {
        return mAllList != null ? mAllList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Only a null convertView is inflated. Any recycled view is expected to carry the
        // ViewHolder this method set on its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_story_list_item_layout, null);
            ViewHolder holder = new ViewHolder();
            holder.userIcon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.username = (TextView) convertView.findViewById(R.id.user_name);
            holder.userOld = (TextView) convertView.findViewById(R.id.user_old);
            holder.userTall = (TextView) convertView.findViewById(R.id.user_tall);
            holder.user_family_address = (TextView) convertView.findViewById(R.id.user_family_address);
            holder.likeView = (TextView) convertView.findViewById(R.id.like_nums);
            holder.commentView = (TextView) convertView.findViewById(R.id.comment_nums);
            holder.dislikeView = (TextView) convertView.findViewById(R.id.dislike_nums);

            holder.timelineImage = (ImageView) convertView.findViewById(R.id.timelineImage);
            holder.details = (TextView) convertView.findViewById(R.id.details);
            holder.marker_title = (TextView) convertView.findViewById(R.id.marker_title);
            holder.create_time = (TextView) convertView.findViewById(R.id.create_time);

            convertView.setTag(holder);
        }

        // Triggers while any of the last three rows is bound. With 20 stories, positions 17, 18
        // and 19 each call the loader, on every bind and before the row is filled.
        if (position >= (mAllList.size() - 3)) {
            // A DateActivity host loads through its own method. Any other host goes through
            // mPageLoader with argument 0, or loads nothing if no loader was given.
            if (mContext instanceof DateActivity) {
                ((DateActivity) mContext).loadStoryNextPage();
            } else {
                if (mPageLoader != null) {
                    mPageLoader.loadNextPage(0);
                }
            }

        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        final StoryItem item = (StoryItem) getItem(position);
        // A null item leaves the row showing whatever it was last bound to.
        if (item != null) {
            holder.userIcon.setTag(position);
            holder.userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reads the position at click time, so a recycled icon opens the profile for
                    // the story it now shows.
                    int position = (Integer) v.getTag();
                    StoryItem item = (StoryItem) getItem(position);

                    PersonalActivity.launch(mContext, item.uid);
                }
            });

            if (item.userImageUrl != null) {
                ImageLoader.getInstance().displayImage(item.userImageUrl + "?imageView2/1/w/160/h/160", holder.userIcon, getImageOption());
            } else {
                // No address: the placeholder replaces what a recycled view showed.
                ImageLoader.getInstance().displayImage(null, holder.userIcon, getImageOption());
            }

            holder.username.setText(item.realname);
            // The age comes from UserBasicInfo.getOld applied to the birthday string, followed by
            // the 岁 suffix.
            String old = String.valueOf(UserBasicInfo.getOld(item.birthday)) + "岁";

            holder.userOld.setText(old);
            // Height counts as missing when it is null or the literal text "null". Otherwise it
            // gets a cm suffix, so "175" shows as "175cm".
            if (item.userTall != null && !item.userTall.equals("null")) {
                holder.userTall.setText(item.userTall + "cm");
            } else {
                holder.userTall.setText("");
            }
            holder.user_family_address.setText(item.userLiveCity);

            // Empty content clears text left over from a recycled row.
            if (null != item.content && item.content.length() != 0) {
                holder.details.setText(item.content);
            } else {
                holder.details.setText("");
            }
            // A non-empty marker is shown wrapped in ##, so "travel" becomes "##travel##".
            // Otherwise the title is hidden.
            if (null != item.marker && item.marker.length() > 0) {
                holder.marker_title.setVisibility(View.VISIBLE);
                holder.marker_title.setText("##" + item.marker + "##");
            } else {
                holder.marker_title.setVisibility(View.GONE);
            }

            holder.likeView.setText(item.love_nums);
            holder.dislikeView.setText(item.dislike_nums);
            holder.commentView.setText(item.comment_nums);
            final TextView textlikeView = holder.likeView;
            final View likeView = convertView.findViewById(R.id.like_nums_view);
            // The story id rides on the clickable area's tag and is read when the area is tapped.
            likeView.setTag(item.id);
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = (Integer) v.getTag();
                    PostLikeTopicRequest(textlikeView, value, true);
                }
            });

            final TextView textdislikeView = holder.dislikeView;
            final View dislikeView = convertView.findViewById(R.id.dislike_nums_view);
            dislikeView.setTag(item.id);
            dislikeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = (Integer) v.getTag();
                    PostLikeTopicRequest(textdislikeView, value, false);
                }
            });

            MyLog.v("PersonalTimeline", item.create_time);
            // The raw create_time is logged first, then converted by Utils.getTime and formatted
            // by Utils.getStandardDate.
            holder.create_time.setText(Utils.getStandardDate(Utils.getTime(item.create_time)));
            // The image is shown only when image_0 is non-empty and hidden otherwise, so a
            // recycled row doesn't keep an old picture visible.
            if (item.image_0 != null && item.image_0.length() != 0) {
                holder.timelineImage.setVisibility(View.VISIBLE);
                holder.timelineImage.setId(R.drawable.photo);

                ImageLoader.getInstance().displayImage(item.image_0 + "?imageView2/1/w/640/h/480", holder.timelineImage, getImageOption());

            } else {
                holder.timelineImage.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    class ViewHolder {
        public ImageView userIcon;

        public TextView username;

        public TextView userOld;
        public TextView userTall;
        public TextView user_family_address;

        public TextView create_time;

        public TextView details;
        public TextView marker_title;

        public TextView likeView;

        public TextView commentView;

        public TextView dislikeView;

        public ImageView timelineImage;

    }

    /**
     * Holds the story ids already voted on. Likes and dislikes share this set, so a story takes
     * one vote of either kind while this adapter lives.
     */
    private HashSet<Integer> postLikeSet = new HashSet<Integer>();

    //like to story
    private void PostLikeTopicRequest(final TextView view, int tid, boolean islike) {
        // Add-if-absent: a new id is recorded and sent, while a repeat shows a toast and stops.
        // Unlike the comment version, no id value is filtered out first.
        if (postLikeSet.isEmpty()) {
            postLikeSet.add(tid);
        } else if (postLikeSet.contains(tid)) {
            Toast.makeText(mContext, "已经点过了哦", 2000).show();
            return;
        } else {
            postLikeSet.add(tid);
        }

        String jsonString;
        JSONObject rootObject = new JSONObject();

        try {
            // Sends 1003 for a like and 1008 for a dislike, with the story id under data.tid.
            if (islike) {
                rootObject.put("request_code", 1003);
            } else {
                rootObject.put("request_code", 1008);
            }
            JSONObject dataObject = new JSONObject();
            dataObject.put("tid", tid);
            rootObject.put("data", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v("err", "PostRequest message error.");
            return;
        }
        jsonString = rootObject.toString();

        // The dialog opened here is closed by either callback.
        ProgressDiaglog.startProgressDialog(mContext);
        HttpUtil.doUserStoryRequest(jsonString, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ProgressDiaglog.stopProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ProgressDiaglog.stopProgressDialog();

                // A non-200 success code is only logged, and the body is never read.
                if (statusCode != 200) {
                    MyLog.v("err", "[analyticJson] statusCode=" + statusCode);
                    return;
                }
            }
        });
        // The count is raised locally as soon as the request is queued, whatever the outcome, so
        // "7" becomes "8". The text must parse as an integer; empty text is left alone.
        if (view.getText() != null && view.getText().length() > 0) {
            int like = Integer.valueOf(view.getText().toString());
            view.setText(String.valueOf(like + 1));
        }
    }

    /**
     * One story as bound into a row. Counts, birthday, height and time stay strings, id is the
     * value sent in votes, and uid opens the profile.
     */
    public static class StoryItem implements Serializable {
        private static final long serialVersionUID = 8209062330276872007L;
        public int id;
        public String uid;
        public String username;
        public String content;
        public String realname;
        public String birthday;
        public String userLiveCity;
        public String marker;
        public String comment_nums;
        public String love_nums;
        public String dislike_nums;
        public String click_nums;

        public String create_time;
        public String image_0;
        public String userImageUrl;
        public String userTall;

        public String subject;
    }
}
