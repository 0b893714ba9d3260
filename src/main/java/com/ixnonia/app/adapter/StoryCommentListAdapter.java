/*
 * Shows a story's comments in a list, one row per CommentInfo, and lets the user open a
 * commenter's profile, reply to a comment, or like or dislike it. getView binds each row through a
 * ViewHolder and asks the hosting DetailStoryActivity for the next page as the list nears its end.
 * It routes like and dislike taps to PostLikeCommentRequest. That method sends at most one vote
 * per comment id while this adapter lives, posts a JSON request through HttpUtil and raises the
 * shown count right away. Several paths cast the context to DetailStoryActivity, so the adapter
 * must be hosted by one.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluejamesbond.text.DocumentView;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.DetailStoryActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryCommentListAdapter extends BaseAdapter {

    static String TAG = "DateListViewAdapter";

    Context mContext = null;

    ArrayList<CommentInfo> mAllList = null;
    DisplayImageOptions options = null;
    ViewHolder0 holder = null;
    StoryListViewAdapter.StoryItem mStoryItem;
    /**
     * Holds the comment ids already voted on. Likes and dislikes share this set, so a comment
     * takes one vote of either kind until the adapter is replaced.
     */
    private HashSet<Integer> postLikeSet = new HashSet<Integer>();

    public StoryCommentListAdapter(Context context, ArrayList<CommentInfo> allList) {
        this.mContext = context;
        this.mAllList = allList;
        getImageOption();
    }

    /**
     * Builds the options once and caches them in the field. The photo drawable covers loading, an
     * empty address and a failed load, and images are cached in memory and on disk.
     */
    private DisplayImageOptions getImageOption() {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.photo)                //  预览
                    .showImageForEmptyUri(R.drawable.photo)               // 资源文件
                    .showImageOnFail(R.drawable.photo)                    //错误显示
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }
        return options;
    }

    /**
     * Replaces the backing list by reference and asks the list view to redraw.
     */
    public void setDateList(ArrayList<CommentInfo> allList) {
        mAllList = allList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no rows until a list is set.
        return mAllList == null ? 0 : mAllList.size();
    }

    @Override
    public Object getItem(int i) {
        return mAllList != null ? mAllList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    public void setStoryItem(StoryListViewAdapter.StoryItem item) {
        this.mStoryItem = item;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Asks for the next page while either of the last two rows is bound. With 10 comments,
        // position 8 gives 7 >= 7 and triggers it, and position 9 does too. This happens on every
        // bind of those rows, not once.
        if (position - 1 >= mAllList.size() - 3) {
            ((DetailStoryActivity) mContext).loadNextPage();
        }

        // A recycled view that carries no tag is treated like a fresh one and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_comment_list_item_layout, null);
            holder = new ViewHolder();
            holder.userIcon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.username = (TextView) convertView.findViewById(R.id.user_name);
            holder.user_create_time = (TextView) convertView.findViewById(R.id.create_time);
            holder.likeView = (TextView) convertView.findViewById(R.id.like_nums);

            holder.details = (TextView) convertView.findViewById(R.id.details);
            holder.replay_to = (ImageButton) convertView.findViewById(R.id.replay_to);
            holder.dislikeView = (TextView) convertView.findViewById(R.id.dislike_nums);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CommentInfo comment = (CommentInfo) getItem(position);

        holder.username.setText(comment.realname);

        holder.user_create_time.setText(comment.create_time);

        // parse Details
        holder.details.setText(comment.content);

        // Counts are stored as strings and shown as they are. PostLikeCommentRequest later parses
        // the shown text to raise it.
        holder.likeView.setText(comment.love_nums);
        holder.dislikeView.setText(comment.dislike_nums);

        // The comment id rides on the tags and is read at click time, so a recycled row always
        // votes for the comment it currently shows.
        holder.likeView.setTag(comment.id);
        final TextView textlikeView = holder.likeView;
        final View likeView = convertView.findViewById(R.id.like_nums_view);
        likeView.setTag(comment.id);
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = (Integer) v.getTag();
                // The captured TextView lets the handler raise the count on this row.
                PostLikeCommentRequest(textlikeView, true, value);
            }
        });

        // Reply hands the row position, not the comment id, to the activity.
        holder.replay_to.setTag(position);
        holder.replay_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (Integer) view.getTag();
                ((DetailStoryActivity) mContext).replayUser(pos);
            }
        });

        holder.dislikeView.setTag(comment.id);
        final View dislikeView = convertView.findViewById(R.id.dislike_nums_view);
        dislikeView.setTag(comment.id);
        final TextView textdislikeView = holder.dislikeView;
        dislikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = (Integer) v.getTag();
                PostLikeCommentRequest(textdislikeView, false, value);
            }
        });

        holder.username.setTag(position);
        // Name and icon both open the commenter's profile. The uid is looked up from the position
        // stored on the tag at click time.
        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                CommentInfo comment = (CommentInfo) getItem(position);

                PersonalActivity.launch(mContext, comment.uid);
            }
        });

        holder.userIcon.setTag(position);
        holder.userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                CommentInfo comment = (CommentInfo) getItem(position);

                PersonalActivity.launch(mContext, comment.uid);
            }
        });

        // Without userImageUrl the placeholder replaces what a recycled view showed.
        if (comment.userImageUrl != null) {
            ImageLoader.getInstance().displayImage(comment.userImageUrl + "?imageView2/1/w/160/h/160", holder.userIcon, getImageOption());
        } else {
            ImageLoader.getInstance().displayImage(null, holder.userIcon, getImageOption());
        }

        return convertView;
    }

    /*
     * 喜欢&不喜欢
     */
    private void PostLikeCommentRequest(final TextView view, boolean islike, int cid) {
        // Ids 0 and -1 are dropped with no request and no feedback.
        if (cid == -1 || cid == 0) {
            return;
        }
        // The branches amount to add-if-absent: the first vote for an id is recorded and sent,
        // while a repeat shows a toast and stops.
        if (postLikeSet.isEmpty()) {
            postLikeSet.add(cid);
        } else {
            if (postLikeSet.contains(cid)) {
                Toast.makeText(mContext, "已经点过了哦", Toast.LENGTH_SHORT).show();
                return;
            } else {
                postLikeSet.add(cid);
            }
        }
        String jsonString;
        JSONObject rootObject = new JSONObject();
        try {
            // Sends 1009 for a like and 1010 for a dislike, with the comment id under data.cid.
            if (islike) {
                rootObject.put("request_code", 1009);
            } else {
                rootObject.put("request_code", 1010);
            }

            JSONObject dataObject = new JSONObject();
            dataObject.put("cid", cid);
            rootObject.put("data", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "PostRequest message error.");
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
                // A non-200 success code is only logged, and the response body is never read.
                if (statusCode != 200) {
                    MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                    ProgressDiaglog.stopProgressDialog();
                    return;
                }
            }
        });

        // The count is raised as soon as the request is queued, without waiting for the response,
        // so "12" becomes "13". The text must parse as an integer; empty text is left as it is.
        if (view.getText() != null && view.getText().toString().length() > 0) {
            int like = Integer.valueOf(view.getText().toString());
            view.setText(String.valueOf(like + 1));
        }
    }

    public static class ViewHolder0 {
        public ImageView userIcon;

        public TextView username;

        public TextView userOld;
        public TextView userTall;
        public TextView user_family_address;
        public TextView create_time;

        public DocumentView details;

        public TextView likeView;

        public TextView commentView;

        public TextView dislikeView;

        public View groupView;

        public ImageView timelineImage;

        public View clickLikeView;
        public View clickDislikeView;

    }

    /**
     * Row view references kept on the row's tag. getView fills only the icon, name, time, details,
     * the two counts and the reply button.
     */
    public static class ViewHolder {
        public ImageView userIcon;

        public TextView username;

        public TextView userOld;
        public TextView userTall;
        public TextView user_family_address;
        public TextView date_type;
        public TextView date_time;
        public TextView date_pay_type;
        public TextView date_address;

        public TextView user_create_time;

        public TextView details;

        public TextView likeView;

        public TextView commentView;

        public TextView dislikeView;

        public ImageButton replay_to;

    }

    /**
     * One comment as bound into a row. Counts and times stay strings as displayed, id is the value
     * sent in votes, and uid opens the profile.
     */
    public static class CommentInfo implements Serializable {

        private static final long serialVersionUID = 8209062330276872007L;
        public int id;
        public int t_id;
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
