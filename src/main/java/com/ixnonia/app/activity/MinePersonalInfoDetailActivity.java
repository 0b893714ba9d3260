/*
 * Screen for editing the user's own profile. onCreate puts an InfoPersonalMineLayout into the
 * scroll view and registers the rows for clicks. The name, mobile and introduction rows open
 * EditTextActivity with a title, the current value, a field key, a maximum length, an optional
 * input type and a may-be-empty flag. The gender row opens a NameIDDialog and sends the choice
 * with HttpUtil.modifyAttr. Only a reply with err_code 0 updates the singleton, saves it and
 * refreshes the layout.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.elvono.activity.BaseActivity;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.view.CloudTagViewGroup;
import com.ixnonia.app.view.InfoPersonalMineLayout;
import com.ixnonia.app.view.NameIDBean;
import com.ixnonia.app.view.NameIDDialog;
import com.nineoldandroids.util.ValueUtil;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MinePersonalInfoDetailActivity extends BaseActivity implements View.OnClickListener {
    private InfoPersonalMineLayout infoPersonalMineLayout;
    private ImageView user_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info_personal);
        initView();
        initListener();
    }

    private void initView() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getString(R.string.title_mine));
        user_icon = (ImageView)findViewById(R.id.user_head);
        ScrollView scrollview = (ScrollView)findViewById(R.id.scrollview);
        // Built in code and added as the scroll view's only child; a ScrollView accepts a single
        // direct child, so the scrollview in the layout file must start empty.
        infoPersonalMineLayout = new InfoPersonalMineLayout(this);
        scrollview.addView(infoPersonalMineLayout);
        CloudTagViewGroup tagsViewGroup = (CloudTagViewGroup) findViewById(R.id.tagsViewGroup);
        tagsViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private void initListener() {
        findViewById(R.id.avatar_ll).setOnClickListener(this);
        findViewById(R.id.realname_ll).setOnClickListener(this);
        findViewById(R.id.age_ll).setOnClickListener(this);
        findViewById(R.id.sex_ll).setOnClickListener(this);
        findViewById(R.id.mobile_ll).setOnClickListener(this);
        findViewById(R.id.introduce_tv).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.realname_ll:
                // The realname value is edited under the key "name" with at most 10 characters. An
                // input type of 0 means no type extra is sent, and the value may not be left
                // empty.
                jumpToEditTextActivity("昵称", UserBasicInfo.getInstance().userRealName,"name",10,0,false);
                break;
            case R.id.sex_ll:

                // Lists the entries from ValueUtil.getSexTypeList, with the current gender
                // preselected by its string form; the chosen bean's id is a string that is parsed
                // back to an int on success.
                NameIDDialog sexdialog = new NameIDDialog(this,
                        ValueUtil.getSexTypeList(), "选择性别",
                        String.valueOf(UserBasicInfo.getInstance().userGender),
                        new NameIDDialog.AnswerListener() {
                            @Override
                            public void onAnswer(final NameIDBean selectBean) {
                                // Sends the choice under "gendar", the same key that
                                // MineActivity.analyze reads the gender from.
                                HttpUtil.modifyAttr("gendar", selectBean.id, new TextHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                        try {
                                            // Only err_code 0 commits the change; a non-zero code,
                                            // a missing key or an unparsable body falls through to
                                            // the error below.
                                            if (new JSONObject(responseString).getInt("err_code") == 0) {
                                                UserBasicInfo.getInstance().userGender = Integer.parseInt(selectBean.id);
                                                // The change is saved first, and the refresh then
                                                // shows the new value without reloading from the
                                                // server.
                                                UserBasicInfo.getInstance().saveUserBasicInfo();
                                                infoPersonalMineLayout.refresh();
                                                return;
                                            }
                                        } catch (JSONException e) {
                                        }
                                        showError(R.string.load_failed, "");
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        showError(R.string.load_failed, "");
                                    }
                                });
                            }
                        });
                sexdialog.show();
                break;
            case R.id.mobile_ll:
                // The mobile value is edited with at most 11 characters and the phone input type.
                jumpToEditTextActivity("手机号", UserBasicInfo.getInstance().mobile,"mobile",11,InputType.TYPE_CLASS_PHONE,false);
                break;
            case R.id.introduce_tv:
                // The introduction is the singleton's userSignname, sent under the key "intro",
                // with up to 300 characters, and it may be left empty.
                jumpToEditTextActivity("自我介绍", UserBasicInfo.getInstance().userSignname,"intro",300,0,true);
                break;

            default:
                break;
        }
    }
    /**
     * 跳转到具体编辑类。
     */
    private void jumpToEditTextActivity(String title, String content,
                                        String type,int maxlength, int inputType,boolean CAN_EMPTY) {
        // The extra keys form the contract with EditTextActivity. Because startActivity is used
        // rather than startActivityForResult, these edits never reach onActivityResult here.
        Intent i = new Intent(this, EditTextActivity.class);
        i.putExtra("TITLE_KEY", title);
        i.putExtra("CONTENT", content);
        i.putExtra("EVENT_NAME", type);
        i.putExtra("MAX_LENGTH_KEY", maxlength);
        i.putExtra("CAN_EMPTY", CAN_EMPTY);
        // A zero input type leaves the extra out entirely rather than sending 0.
        if(inputType != 0){
            i.putExtra("InputType", inputType);
        }
        startActivity(i);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
