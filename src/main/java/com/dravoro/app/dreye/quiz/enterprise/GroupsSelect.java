/*
 * Lets the user pick one company group from a wheel and then saves the choice to the server before
 * entering the home screen. The groups arrive as JSON in the "COMPANY_GROUPS" intent extra and are
 * parsed in onCreate before the wheel is filled. The wheel's selection listener keeps mSelectItem
 * in step with the highlighted row. The next button sends that group's id in a SetUserGroupsBean.
 * On a successful reply the group name is stored and HomeActivity is started in exam mode. The
 * back button is hidden and the back key is swallowed, so this screen can only be left by a
 * successful save.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.SetUserGroupsBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserGroupsResp;
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.contrarywind.view.WheelView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupsSelect extends AppCompatActivity {

	/**
	 * Index into mCompanyGroups.getGroups(). It starts at 0 to match the wheel's
	 * setCurrentItem(0), so pressing next without scrolling submits the first group.
	 */
	private int mSelectItem = 0;
	UserGroupsResp.DataBean mCompanyGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_groups);

		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

		String strCompanyGroups = getIntent().getStringExtra("COMPANY_GROUPS");

		// The layout is already inflated at this point, but initView must run after this parse
		// because the wheel labels and the submit step both read mCompanyGroups.
		mCompanyGroups = GsonUtils.fromJson(strCompanyGroups, UserGroupsResp.DataBean.class);
		initView();
	}

	private void initView() {

		initWheelView();

		TextView backBtn = findViewById(R.id.bt_return);
		backBtn.setVisibility(View.INVISIBLE);

		backBtn.setOnClickListener(v -> finish());

		Button goNext = findViewById(R.id.go_next);

		goNext.setOnClickListener(v -> toSetUserGroup());

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void toHomePage() {
		ConstValue.setExamMode(ConstValue.EXAM_MODE);
		Intent intent = new Intent(GroupsSelect.this, HomeActivity.class);
		// 调用 Activity 的 startActivity 方法跳转
		startActivity(intent);

	}

	private void toSetUserGroup() {
		List<SetUserGroupsBean.GroupBean> groups = new ArrayList<>();

		SetUserGroupsBean.GroupBean group = new SetUserGroupsBean.GroupBean();
		// Only one group is sent, wrapped in a one-element list, and only its id is set.
		group.setId(mCompanyGroups.getGroups().get(mSelectItem).getId());

		groups.add(group);

		SetUserGroupsBean setUserGroupsBean = new SetUserGroupsBean();
		setUserGroupsBean.setGroup(groups);

		JsonParser jsonParser = new JsonParser();
		// The bean is serialized with Gson and re-parsed so that the request method receives a
		// JsonObject rather than the bean.
		JsonObject object = jsonParser.parse(GsonUtils.toJson(setUserGroupsBean)).getAsJsonObject();
		Call<Object> call = Api.call().SetUserGroup(object);

		call.enqueue(new Callback<Object>() {
			@Override
			public void onResponse(Call<Object> call, Response<Object> response) {
				// A failed or empty reply, like onFailure, leaves the user on this screen with a
				// message.
				if (response.isSuccessful() && (response.body() != null)) {

					Toast.makeText(GroupsSelect.this, "Set User Group OK!", Toast.LENGTH_SHORT).show();


					// The name of the same selected index is saved locally under "USER_GROUP" only
					// after the server accepts the id.
					String group = mCompanyGroups.getGroups().get(mSelectItem).getName();
					SPUtils.getInstance().put("USER_GROUP", group);

					toHomePage();
				} else {
					Toast.makeText(GroupsSelect.this, "Set User Group Fail!", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<Object> call, Throwable t) {
				Toast.makeText(GroupsSelect.this, "Set User Group Fail!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * wheelview
	 */
	private void initWheelView()
	{
		WheelView wheelView = this.findViewById(R.id.groups_wheel);
		wheelView.setTextSize(55);
		wheelView.setLineSpacingMultiplier(1.3f);
		wheelView.setCyclic(false);

		wheelView.setCurrentItem(0);

		List<String> list = new ArrayList<>();
		// Labels are added in the same order as getGroups(), so a wheel index maps directly to a
		// group index.
		for (int i = 0; i < mCompanyGroups.getGroups().size(); i++) {
			list.add(mCompanyGroups.getGroups().get(i).getName());
		}

		wheelView.setAdapter(new ArrayWheelAdapter<String>(list));

		wheelView.setOnItemSelectedListener(index -> mSelectItem = index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and never reaches super, matching the hidden return button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
