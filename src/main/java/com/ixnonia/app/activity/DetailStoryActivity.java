/*
 * Shows one story in a header row and, under it, a paged list of comments, with a box for writing
 * a new comment. onCreate reads the story and its id from the "data" bundle extra, builds the
 * views and header, then asks for comment page 1. Each server call goes through
 * HttpUtil.doUserStoryRequest as a JSON message with a request_code and a data object, and shows a
 * progress dialog until the reply arrives. Comment pages are appended to mAllList, the same list
 * the adapter shows, while mCurrentCommentPage and bNoNextPage control paging. Likes, dislikes and
 * sent comments change the screen at once, without waiting for the server's reply.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.sample.helper.ArticleBuilder;
import com.bluejamesbond.text.style.JustifiedSpan;
import com.bluejamesbond.text.style.TextAlignment;
import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.ChatMsgEntity;
import com.ixnonia.app.adapter.PersonalTimeLineListViewAdapter;
import com.ixnonia.app.adapter.StoryCommentListAdapter;
import com.ixnonia.app.adapter.StoryListViewAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailStoryActivity extends BaseActivity implements View.OnClickListener{
    final String TAG = "DetailStoryActivity";

    private ListView mListView;
    private Button mBtnSend;
    private StoryCommentListAdapter mAdapter;
    private EditText mEditTextContent;
    /**
     * Created in initData and handed to the adapter; loadData and send append to it, and
     * replayUser reads from it by position.
     */
    ArrayList<StoryCommentListAdapter.CommentInfo> mAllList = null;
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();

    /**
     * Sent as "tid" when loading and posting comments, while like and dislike requests send
     * mStoryItem.id instead.
     */
    private int tid;	//消息id
    /**
     * Read from the bundle and required; it fills the header row and supplies the id for like and
     * dislike requests.
     */
    StoryListViewAdapter.StoryItem mStoryItem;
    /**
     * Starts at 1 and is raised only by loadNextPage; loadData's reply handler reads it to choose
     * between setDateList and notifyDataSetChanged.
     */
    int mCurrentCommentPage = 1;
    /**
     * Set once a page comes back empty or with fewer than 20 comments; after that, loadNextPage
     * does nothing.
     */
    boolean bNoNextPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView comes first so that the action bar and list views exist before anything
        // looks them up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_comment_send);
        ActionBar actionBar = (ActionBar) this.findViewById(R.id.actionbar);
        actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity.createIntent(this),
                R.drawable.ic_title_home_default));
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle data = getIntent().getBundleExtra("data");
        // Without the bundle there is nothing to show, so the activity closes before any view is
        // filled.
        if (data == null) {
            finish();
            return;
        }
        // Bundle.getInt gives 0 when the key is absent, so a missing tid is not caught here.
        tid = data.getInt("tid");
        mStoryItem = (StoryListViewAdapter.StoryItem) data.getSerializable("story_item");
        // The header and like requests both read mStoryItem, so a missing item also ends the
        // activity.
        if (mStoryItem == null) {
            finish();
            return;
        }
        actionBar.setTitle(mStoryItem.username + getString(R.string.stroy_title));
        // initView must run before initData, because initData sets the adapter on mListView and
        // adds the header to it.
        initView();
        initData();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Page 1 matches the starting value of mCurrentCommentPage, so the reply replaces the
        // adapter's list instead of only notifying it.
        loadData(1);
    }

    public void replayUser(int positon) {
        if(positon > mAllList.size() - 1) return;
        StoryCommentListAdapter.CommentInfo commentInfo = mAllList.get(positon);
        if (commentInfo == null) {
            return;
        }
        String userName = "";
        // The real name is used when it is non-empty; otherwise the username is used.
        if (commentInfo.realname != null && commentInfo.realname.length() > 0) {
            userName = commentInfo.realname;
        } else {
            userName =  commentInfo.username;
        }
        // This is a plain substring test, so a name that already appears anywhere in the text,
        // even inside a longer word, is not added again.
        if (mEditTextContent.getText().length() > 0 && mEditTextContent.getText().toString().contains(userName)) {
            return;
        }
        // A space goes in only when the box already has text; for example, "hi" with username
        // "Ann" becomes "hi @Ann ".
        String text = mEditTextContent.getText().toString() + (mEditTextContent.getText().length()>0? " ":"") + "@" + userName + " ";
        mEditTextContent.setText(text);
        CharSequence charSequence = mEditTextContent.getText();
        // EditText text is normally an Editable, which is Spannable; the cursor is moved to the
        // end, after the trailing space.
        if (charSequence instanceof Spannable) {
            Spannable spanText = (Spannable) charSequence;
            Selection.setSelection(spanText, text.length());
        }
        mEditTextContent.requestFocus();
    }

    /**
     * The page number goes up before the request is sent, so the reply handler sees a value above
     * 1 and only notifies the adapter.
     */
    public void loadNextPage() {
        if (bNoNextPage){
            return;
        }
        mCurrentCommentPage ++;
        loadData(mCurrentCommentPage);
    }

    /**
     * Sends {"request_code":1007,"data":{"tid":tid,"page":"n"}}, with the page number as a string,
     * and appends each returned comment to mAllList.
     */
    private void loadData(int currentPage) {
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("request_code", 1007);
            JSONObject dataObj = new JSONObject();
            dataObj.put("tid", tid);
            dataObj.put("page", String.valueOf(currentPage));
            messageObj.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "loadData message error.");
            return;
        }
        String message = messageObj.toString();
        ProgressDiaglog.startProgressDialog(DetailStoryActivity.this.context);
        HttpUtil.doUserStoryRequest(message, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ProgressDiaglog.stopProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A success callback with a code other than 200 only logs the code and closes the
                // dialog.
                if(statusCode != 200){
                    MyLog.v(TAG, "[analyticJson] statusCode="+statusCode);
                    ProgressDiaglog.stopProgressDialog();
                    return;
                }
                try {
                    MyLog.v(TAG, "[analyticJson] responseString="+responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A non-zero err_code closes the dialog; 10001 shows the token error, 10006
                    // does nothing more, and any other code is logged with err_msg.
                    if (jsonObject.getInt("err_code") != 0) {
                        ProgressDiaglog.stopProgressDialog();
                        if (10006 == jsonObject.getInt("err_code")) {

                            ProgressDiaglog.stopProgressDialog();
                        } else if (10001 == jsonObject.getInt("err_code")) {
                            DetailStoryActivity.this.showError(R.string.token_error, DetailStoryActivity.this.getString(R.string.waiting_from_web));
                        } else {
                            MyLog.v(TAG, "[analyticJson] errorcode:"+jsonObject.getInt("err_code") + ",message:" + jsonObject.getString("err_msg"));
                        }
                    } else {
                        if (!jsonObject.isNull("data")) {
                            JSONArray messages = jsonObject.getJSONArray("data");

                            // content, realname, name and create_time are read only when present.
                            // The remaining fields use getString or getInt, which throw when a key
                            // is missing; the catch block then closes the dialog, leaving items
                            // added earlier in mAllList without notifying the adapter.
                            for(int j = 0; j < messages.length(); j++){
                                StoryCommentListAdapter.CommentInfo info = null;
                                JSONObject curObject = (JSONObject)messages.opt(j);
                                info = new StoryCommentListAdapter.CommentInfo();
                                if(!curObject.isNull("content"))
                                    info.content = curObject.getString("content");
                                if (!curObject.isNull("realname")) {
                                    info.realname = curObject.getString("realname");
                                }
                                if (!curObject.isNull("name")) {
                                    info.username = curObject.getString("name");
                                }
                                if(!curObject.isNull("create_time"))
                                    info.create_time = curObject.getString("create_time");
                                info.uid = curObject.getString("uid");
                                info.id =curObject.getInt("id");
                                info.userImageUrl =curObject.getString("avatar_normal");
                                info.birthday =curObject.getString("birthday");
                                info.userTall = curObject.getString("tall");//身高
                                info.userLiveCity =curObject.getString("live_city");//现在居住地
                                info.love_nums = curObject.getString("love_nums");
                                info.dislike_nums = curObject.getString("dislike_nums");

                                mAllList.add(info);
                            }

                            // A full page of 20 means there may be another; for example, 20
                            // comments leave paging open, while 7 close it.
                            if (messages.length() < 20) {
                                bNoNextPage = true;
                            }
                        } else {
                            // A reply with no data array is also treated as the last page.
                            bNoNextPage = true;
                        }
                        // The first page hands the list to the adapter; later pages have already
                        // added to that same list, so a change notice is enough.
                        if (mCurrentCommentPage == 1) {
                            mAdapter.setDateList(mAllList);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                        ProgressDiaglog.stopProgressDialog();
                    }
                } catch (JSONException e) {
                    ProgressDiaglog.stopProgressDialog();
                    e.printStackTrace();
                }
            }
        });
    }
    private DisplayImageOptions options = null;
    /**
     * Built on first use and then reused for the avatar and the story image; a missing URI or a
     * failed load shows R.drawable.photo, and images are cached in memory and on disk.
     */
    private DisplayImageOptions getImageOption(){
        if(options == null){
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.photo)
                    .showImageOnFail(R.drawable.photo)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .build();
        }
        return options;
    }
    /**
     * Finds the list, send button and comment box, and makes this activity handle send clicks.
     */
    public void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mBtnSend = (Button)findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);

        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        // The post runs after the current main-thread message, once setup has finished. Clearing
        // focus then, with focus on the list and the hidden soft-input mode, keeps the keyboard
        // closed when the screen opens.
        Handler hideHandler = new Handler();
        hideHandler.post(new Runnable() {
            @Override
            public void run() {
                mEditTextContent.clearFocus();
            }
        });

        mListView.requestFocus();
    }

    public void initData() {
        // The list must exist before loadData runs, since its reply handler adds to it directly.
        mAllList = new ArrayList<StoryCommentListAdapter.CommentInfo>();
        mAdapter = new StoryCommentListAdapter(this, mAllList);
        mAdapter.setStoryItem(mStoryItem);
        mListView.setAdapter(mAdapter);
        addHeadView();
    }

    /**
     * Builds the single header row from mStoryItem: author details, the story text, an optional
     * image, and like, dislike and comment counts.
     */
    void addHeadView(){
        StoryCommentListAdapter.ViewHolder0 viewHolder0 = null;
        // viewHolder0 was just set to null, so this branch always runs and inflates a new header.
        if (null == viewHolder0) {
            View groupView = LayoutInflater.from(context).inflate(R.layout.activity_story_list_item_0_layout, null);
            viewHolder0 = new StoryCommentListAdapter.ViewHolder0();
            mListView.addHeaderView(groupView);
            viewHolder0.groupView = groupView;
            viewHolder0.userIcon = (ImageView) groupView.findViewById(R.id.image_icon);
            viewHolder0.username = (TextView) groupView.findViewById(R.id.user_name);
            viewHolder0.userOld = (TextView) groupView.findViewById(R.id.user_old);
            viewHolder0.userTall = (TextView) groupView.findViewById(R.id.user_tall);
            viewHolder0.user_family_address = (TextView) groupView.findViewById(R.id.user_family_address);
            viewHolder0.timelineImage = (ImageView) groupView.findViewById(R.id.timelineImage);

            // The DocumentView is placed in a vertical LinearLayout, which goes into the
            // articleList container in the inflated layout.
            LinearLayout linearLayout = new LinearLayout(context);
            //设置线性布局成垂直的属性
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            //设置布局参数
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Story text is shown as justified serif at 14sp, with 15 units of top and bottom
            // inset and a line height multiplier of 1.
            viewHolder0.details = new DocumentView(context, DocumentView.FORMATTED_TEXT);
            viewHolder0.details.getDocumentLayoutParams().setTextTypeface(Typeface.SERIF);
            viewHolder0.details.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder0.details.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
            viewHolder0.details.getDocumentLayoutParams().setInsetPaddingTop(15);
            viewHolder0.details.getDocumentLayoutParams().setInsetPaddingBottom(15);
            viewHolder0.details.getDocumentLayoutParams().setLineHeightMultiplier(1.0F);

            linearLayout.addView(viewHolder0.details);
            LinearLayout listLinearLayout = (LinearLayout) groupView.findViewById(R.id.articleList);
            listLinearLayout.addView(linearLayout);

            viewHolder0.create_time = (TextView) groupView.findViewById(R.id.create_time);
            viewHolder0.likeView = (TextView) groupView.findViewById(R.id.like_nums);
            viewHolder0.commentView = (TextView) groupView.findViewById(R.id.comment_nums);
            viewHolder0.dislikeView = (TextView) groupView.findViewById(R.id.dislike_nums);

            viewHolder0.clickDislikeView = groupView.findViewById(R.id.dislike_nums_view);
            // The holder is kept as the tag on both click views, so PostLikeTopicRequest can get
            // the count TextViews back from the view that was clicked.
            viewHolder0.clickDislikeView.setTag(viewHolder0);
            viewHolder0.clickLikeView =  groupView.findViewById(R.id.like_nums_view);
            viewHolder0.clickLikeView.setTag(viewHolder0);
        }
        viewHolder0.clickDislikeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PostLikeTopicRequest(v, false);
            }

        });
        // Counts are shown as the strings stored in mStoryItem; PostLikeTopicRequest later parses
        // them as integers.
        viewHolder0.likeView.setText(mStoryItem.love_nums);
        viewHolder0.clickLikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostLikeTopicRequest(v, true);
            }

        });
        viewHolder0.dislikeView.setText(mStoryItem.dislike_nums);
        viewHolder0.commentView.setText(mStoryItem.comment_nums);

        viewHolder0.userIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Tapping the avatar opens the author's page by uid.
                PersonalActivity.launch(context, mStoryItem.uid);
            }
        });

        if (mStoryItem.userImageUrl != null) {
            // The avatar URL gets a fixed query suffix before it is loaded; with no URL, the icon
            // is left as it is.
            ImageLoader.getInstance().displayImage(mStoryItem.userImageUrl + "?imageView2/1/w/160/h/160",
                    viewHolder0.userIcon, getImageOption());
        }
        viewHolder0.username.setText(mStoryItem.realname);
        // The age is whatever UserBasicInfo.getOld returns for the birthday, followed by "岁".
        String userOldString = String.valueOf(UserBasicInfo.getOld(mStoryItem.birthday)) + "岁";
        viewHolder0.userOld.setText(userOldString);
        // The literal string "null" is treated like a missing height, so no "nullcm" is shown.
        if (mStoryItem.userTall != null && !mStoryItem.userTall.equals("null")) {
            viewHolder0.userTall.setText(mStoryItem.userTall + "cm");
        }
        viewHolder0.user_family_address.setText(mStoryItem.userLiveCity);

        ArticleBuilder builder = new ArticleBuilder();
        String[] mArticleArray = null;
        // Empty or null content clears the text view and skips the builder.
        if (mStoryItem.content == null || mStoryItem.content.length() == 0) {
            viewHolder0.details.setText("");
        }else {
            // Splits on CRLF first, then on LF if CRLF left one piece, then on NUL. For example,
            // "a\nb" gives one piece at the first split and ["a","b"] at the second.
            mArticleArray = mStoryItem.content.split("\r\n");
            if (mArticleArray.length == 1) {
                mArticleArray = mStoryItem.content.split("\n");
                if (mArticleArray.length == 1) {
                    mArticleArray = mStoryItem.content.split("\0");
                }
            }
            // split drops trailing empty strings, so content made only of separators, such as
            // "\r\n", gives an empty array; the whole content is then appended as one piece.
            if (mArticleArray.length == 0) {
                builder.append(mStoryItem.content, true, new RelativeSizeSpan(1.0F), new JustifiedSpan());
            } else {
                // Each piece is appended with the same spans: normal style, relative size 1 and
                // justified, in the color 0xFF555555.
                for (int i = 0; i < mArticleArray.length; i++) {
                    builder.append(mArticleArray[i], true,
                            new RelativeSizeSpan(1.0F),
                            new JustifiedSpan(),
                            null,
                            new StyleSpan(Typeface.NORMAL),
                            new ForegroundColorSpan(0xFF555555));
                }
            }
            viewHolder0.details.setText(builder);
        }

        MyLog.v("PersonalTimeline", mStoryItem.create_time);
        // create_time goes through Utils.getTime and then Utils.getStandardDate before it is
        // shown.
        viewHolder0.create_time.setText(Utils.getStandardDate(Utils.getTime(mStoryItem.create_time)));
        // Without image_0 the image view is hidden; otherwise it loads the image, keeps the URL as
        // its tag, and opens the gallery when tapped.
        if (mStoryItem.image_0 == null || mStoryItem.image_0.length() == 0) {
            viewHolder0.timelineImage.setVisibility(View.GONE);
        } else {
            viewHolder0.timelineImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(mStoryItem.image_0, viewHolder0.timelineImage, getImageOption());
            viewHolder0.timelineImage.setTag(mStoryItem.image_0);
            viewHolder0.timelineImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The gallery gets a TimeLine with only image_0 set, under
                    // "timeline_info_obj", inside the bundle extra "timeline_info".
                    PersonalTimeLineListViewAdapter.TimeLine timeLine = new PersonalTimeLineListViewAdapter.TimeLine();
                    timeLine.image_0 =  mStoryItem.image_0;
                    Bundle data = new Bundle();
                    data.putSerializable("timeline_info_obj", timeLine);
                    Intent intent = new Intent(DetailStoryActivity.this.context, GalleryShowActivity.class);
                    intent.putExtra("timeline_info", data);
                    DetailStoryActivity.this.context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Sends request_code 1003 for a like or 1008 for a dislike, with mStoryItem.id as tid, then
     * adds one to the count on screen.
     */
    private void PostLikeTopicRequest(View clickView, final boolean like) {
        // The clicked view's tag must be the ViewHolder0 set in addHeadView; both click views get
        // it there.
        final StoryCommentListAdapter.ViewHolder0 viewHolder0 = (StoryCommentListAdapter.ViewHolder0)clickView.getTag();
        JSONObject messageObj = new JSONObject();
        try {
            if (like){
                messageObj.put("request_code", 1003);
            } else {
                messageObj.put("request_code", 1008);
            }

            JSONObject dataObj = new JSONObject();
            dataObj.put("tid", mStoryItem.id);

            messageObj.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "PostRequest message error.");
            return;
        }

        String message = messageObj.toString();
        ProgressDiaglog.startProgressDialog(DetailStoryActivity.this.context);
        HttpUtil.doUserStoryRequest(message, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ProgressDiaglog.stopProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply only closes the dialog and logs a code other than 200; the count on
                // screen is not changed back or updated from the server.
                ProgressDiaglog.stopProgressDialog();
                if(statusCode != 200){
                    MyLog.v(TAG, "[analyticJson] statusCode="+statusCode);
                    ProgressDiaglog.stopProgressDialog();
                    return;
                }
            }
        });
        // This runs right after the request is queued, not after its reply, so the count goes up
        // even if the request later fails; for example, "12" becomes "13".
        if (like) {
            // The label must hold a plain integer, or Integer.valueOf throws.
            int count = Integer.valueOf(viewHolder0.likeView.getText().toString());
            viewHolder0.likeView.setText(String.valueOf(count+1));
        } else {
            int count = Integer.valueOf(viewHolder0.dislikeView.getText().toString());
            viewHolder0.dislikeView.setText(String.valueOf(count+1));
        }
    }


    @Override
    public void onClick(View v) {
        // Only the send button is registered with this listener, in initView.
        switch (v.getId()) {
            case R.id.btn_send:
                send();
                break;
        }
    }

    /**
     * Empty text is ignored. Otherwise the comment is added to the list at once, with the current
     * user's name, avatar and local time, and then posted to the server.
     */
    private void send() {
        String contString = mEditTextContent.getText().toString();
        if (contString.length() > 0) {
            StoryCommentListAdapter.CommentInfo entity = new StoryCommentListAdapter.CommentInfo();
            // The username is used only when the real name is null; an empty real name is kept.
            if (UserBasicInfo.getInstance().userRealName != null) {
                entity.realname = UserBasicInfo.getInstance().userRealName;
            } else {
                entity.realname = UserBasicInfo.getInstance().userName;
            }
            // The local timestamp uses a year-month-day pattern with Chinese unit marks, 24-hour
            // time and trailing spaces, so it differs from the server's create_time strings.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy年MM月dd日    HH:mm:ss     ");
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            entity.create_time = formatter.format(curDate);
            entity.userImageUrl = UserBasicInfo.getInstance().userHeaderImageUrl;
            entity.content = contString;

            // The local entry has no uid, id or counts; setDateList refreshes the adapter with the
            // same list.
            mAllList.add(entity);
            mAdapter.setDateList(mAllList);
            // The box is cleared before posting, using the content already saved in contString.
            mEditTextContent.setText("");
            PostWriteMessageRequest(contString);
            // getCount includes the header row, so this asks the list to move to its end, where
            // the new comment is.
            mListView.setSelection(mListView.getCount());
        }
    }

    private String getDate() {
        // "hh" is the 12-hour clock with no AM/PM mark, so morning and evening times look the
        // same.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return format.format(new Date());
    }

    /**
     * Sends {"request_code":1005,"data":{"tid":tid,"content":content}}; a failure shows
     * load_failed, but the comment added in send stays in the list.
     */
    private void PostWriteMessageRequest(String content) {
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("request_code", 1005);

            JSONObject dataObj = new JSONObject();
            dataObj.put("tid", tid);
            dataObj.put("content", content);
            messageObj.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "PostRequest message error.");
            return;
        }

        String message = messageObj.toString();
        ProgressDiaglog.startProgressDialog(DetailStoryActivity.this.context);
        HttpUtil.doUserStoryRequest(message, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ProgressDiaglog.stopProgressDialog();
                // A network failure and a reply code other than 200 both show the same load_failed
                // message.
                BaseActivity.showError(DetailStoryActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ProgressDiaglog.stopProgressDialog();
                if(statusCode != 200){
                    MyLog.v(TAG, "[analyticJson] statusCode="+statusCode);
                    ProgressDiaglog.stopProgressDialog();
                    BaseActivity.showError(DetailStoryActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
                    return;
                }
            }
        });
    }
}
