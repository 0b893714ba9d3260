/*
 * Builds the page list for a six-step wizard and marks every page as required. The gender page and
 * the tag page are pre-filled from the UserBasicInfo singleton. Those values are read when
 * onNewRootPageList runs, so the singleton must already hold the current user's data by then.
 */
package com.ixnonia.app.adapter;

import android.content.Context;

import com.privevex.wizardpager.wizard.model.AbstractWizardModel;
import com.privevex.wizardpager.wizard.model.BirthdayInfoPage;
import com.privevex.wizardpager.wizard.model.CustomerInfoPage;
import com.privevex.wizardpager.wizard.model.HeaderImageAndSignnameInfoPage;
import com.privevex.wizardpager.wizard.model.InviteCodeInfoPage;
import com.privevex.wizardpager.wizard.model.MultipleFixedChoicePage;
import com.privevex.wizardpager.wizard.model.PageList;
import com.privevex.wizardpager.wizard.model.SingleFixedChoicePage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class QestionWizardModel extends AbstractWizardModel {
	
	Context context;
	
	public QestionWizardModel(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected PageList onNewRootPageList() {
		String gender =  "";
		// A userGender of 0 selects the first choice and 1 selects the second; any other code
		// keeps the initial value.
		if(UserBasicInfo.getInstance().userGender ==  0){
			gender = "男";
		}else if(UserBasicInfo.getInstance().userGender ==  1){
			gender = "女";
		}
		String[] keyNotes = null;
		// Tags are stored as one comma-separated string, so "码农,架构师" becomes two values. A null or
		// empty string leaves keyNotes null.
		if(UserBasicInfo.getInstance().userKeynote != null && UserBasicInfo.getInstance().userKeynote.length() != 0){
			keyNotes = UserBasicInfo.getInstance().userKeynote.split(",");
		}
		return new PageList(
                new CustomerInfoPage(this, "用户名&密码").setRequired(true),
                new SingleFixedChoicePage(this, "你的性别").setChoices("男", "女").setValue(gender).setRequired(true),
                new BirthdayInfoPage(this, "出生日期").setRequired(true),
                new HeaderImageAndSignnameInfoPage(this,"头像&签名").setRequired(true),
                new MultipleFixedChoicePage(this,"我的标签").setChoices("码农", "UI设计师", "架构师", "测试工程师").setValues(keyNotes).setRequired(true),
                new InviteCodeInfoPage(this, "邀请码").setRequired(true)
                );
	}
}
