/*
 * Lets the user start a quiz either by picking a level from a fixed grid of six labels (A1 to C2)
 * or by picking a tag from a list fetched from the server. The tag list is flat: a placeholder row
 * named "SPECIAL_TAG_TITLE" or "HOT_TAG_TITLE" comes before each group, and these rows are drawn
 * as headers and cannot be clicked. A click sets ConstValue's exam type, shows the loading dialog
 * and requests questions. A non-empty result is stored in TestAPP, the level or tag id is written
 * to ConstValue, and TestActivity starts. An empty result dismisses the dialog and shows an alert.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LevelIDBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TagIDBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TagListResp;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagSelect extends Activity {

    private ListView listview;
    /**
     * Created in onCreate before any request starts, because every callback may dismiss it.
     */
    private LoadingDialog mLoading;
    private int mLevelId;
    private int mTagId;
    /**
     * Holds real tags and header placeholder rows together; list positions map one to one onto
     * ListView positions.
     */
    private List<TagListResp.DataBean.TagBean> tagList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_select);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        mLoading = new LoadingDialog(this);
        // The request is asynchronous, so the tag list appears only when the response arrives.
        getSpecialHotTag();
        initTitleBar();
        initLevel();
    }

    private void initTitleBar() {
        TextView bt_return = findViewById(R.id.bt_return);
        bt_return.setOnClickListener(view -> finish());
    }

    private void initLevel() {
        GridView gridview = findViewById(R.id.grid_level);
        gridview.setAdapter(new LevelGridAdapter(this));
        // i is the grid position from 0 to 5; getLevelQuestions turns it into a level id.
        gridview.setOnItemClickListener((adapterView, view, i, l) -> {
            ConstValue.setExamType(ConstValue.LEVEL_TAG_MODE);
            if (!mLoading.isShowing())
                mLoading.show();
            getLevelQuestions(i);
        });
    }

    /**
     * A group gets a header row only if it has tags, and the special group always comes first. For
     * example, 2 special tags and no hot tags give [SPECIAL_TAG_TITLE, s1, s2].
     */
    private void addToTagList(TagListResp.DataBean data) {
        if (data.getSpecialTag().size() > 0) {
            TagListResp.DataBean.TagBean tagBean = new TagListResp.DataBean.TagBean();
            tagBean.setName("SPECIAL_TAG_TITLE");
            tagList.add(tagBean);
            tagList.addAll(data.getSpecialTag());
        }
        if (data.getHotTag().size() > 0) {
            TagListResp.DataBean.TagBean tagBean = new TagListResp.DataBean.TagBean();
            tagBean.setName("HOT_TAG_TITLE");
            tagList.add(tagBean);
            tagList.addAll(data.getHotTag());
        }
        initTagList();
    }

    private void initTagList() {
        listview = findViewById(R.id.tag_list);
        TagListAdapter adapter = new TagListAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((adapterView, view, i, l) -> {
            // Header rows are disabled, so clicks on them do nothing, and i indexes tagList
            // directly because the list has no header views.
            if (adapter.isEnabled(i)) {
                ConstValue.setExamType(ConstValue.SPECIAL_HOT_TAG_MODE);
                if (!mLoading.isShowing())
                    mLoading.show();
                getTagQuestions(i);
            }
        });
    }

    private class LevelGridAdapter extends BaseAdapter {
        private Context mContext;

        public LevelGridAdapter(Context context) {
            mContext = context;
        }

        /**
         * The label array is rebuilt on each call, so position must stay within 0 to 5, which
         * matches getCount.
         */
        public String getItem(int position) {
            String[] level = {"A1", "A2", "B1", "B2", "C1", "C2"};
            return level[position];
        }

        public int getCount() {
            return 6;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new cell on every call and sets the text style in code rather than in the
         * layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.answergrid_item,
                    null);
            TextView textView = convertView.findViewById(R.id.grid_item);
            textView.setText(getItem(position));
            textView.setTextColor(getColor(R.color.gray_12));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setTextSize(21);
            textView.setPadding(31, 31, 31, 31);
            textView.setBackgroundColor(getColor(R.color.white));
            return convertView;
        }
    }

    private class TagListAdapter extends BaseAdapter {

        public int getCount() {
            return tagList.size();
        }

        public String getItem(int position) {
            return tagList.get(position).getName();
        }

        // section title rows are not clickable
        @Override
        public boolean isEnabled(int position) {
            // Matching is by substring, so any tag whose name contains "_TAG_TITLE" is also
            // treated as a non-clickable header.
            if (tagList.get(position).getName().contains("_TAG_TITLE"))
                return false;
            else
                return super.isEnabled(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Header rows use a separate title layout, and the hot header also gets its own
            // background shape.
            if (tagList.get(position).getName().contains("SPECIAL_TAG_TITLE")) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tag_title_item, null);
                TextView tagTitle = convertView.findViewById(R.id.tag_title);
                tagTitle.setText(getText(R.string.tag_special));
            } else if (tagList.get(position).getName().contains("HOT_TAG_TITLE")) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tag_title_item, null);
                TextView tagTitle = convertView.findViewById(R.id.tag_title);
                tagTitle.setText(getText(R.string.tag_hot));
                tagTitle.setBackground(getDrawable(R.drawable.shape_title_3));
            } else {
                // Ordinary tag rows reuse the level grid's cell layout and styling, so both
                // pickers look the same.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.answergrid_item, null);
                TextView textView = convertView.findViewById(R.id.grid_item);
                textView.setText(getItem(position));
                textView.setTextColor(getColor(R.color.gray_12));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setTextSize(21);
                textView.setPadding(31, 31, 31, 31);
                textView.setBackgroundColor(getColor(R.color.white));
            }
            return convertView;
        }
    }

    private void getSpecialHotTag() {
        Api.call().GetSpecialHotTagList().enqueue(new Callback<TagListResp>() {
            @Override
            public void onResponse(Call<TagListResp> call, Response<TagListResp> response) {
                // The list is built only when at least one group is non-empty; otherwise the
                // ListView gets no adapter and stays blank.
                if (response.isSuccessful() && response.body() != null) {
                    TagListResp.DataBean dataBean = response.body().getData();
                    if (dataBean.getHotTag().size() > 0 || dataBean.getSpecialTag().size() > 0)
                        addToTagList(dataBean);
                    if (mLoading != null) {
                        if (mLoading.isShowing())
                            mLoading.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<TagListResp> call, Throwable t) {
                if (mLoading != null) {
                    if (mLoading.isShowing())
                        mLoading.dismiss();
                }
            }
        });
    }

    /**
     * Switches ConstValue to questions mode if it is not already set and records the level id
     * before starting TestActivity. The loading dialog is left open here, and onStop closes it
     * once this screen is hidden.
     */
    private void toLevelQuestions() {
        if (ConstValue.getExamMode() != ConstValue.QUESTIONS_MODE)
            ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        ConstValue.setLevelId(mLevelId);
        Intent intent = new Intent(TagSelect.this, TestActivity.class);
        startActivity(intent);
    }

    private void toTagQuestions() {
        if (ConstValue.getExamMode() != ConstValue.QUESTIONS_MODE)
            ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        ConstValue.setTagId(mTagId);
        Intent intent = new Intent(TagSelect.this, TestActivity.class);
        startActivity(intent);
    }

    private void getLevelQuestions(final int i) {
        LevelIDBean levelID = new LevelIDBean();
        // Grid position 0 (A1) becomes level id 1, and position 5 (C2) becomes 6.
        levelID.setLevelId(i + 1);
        // The bean is serialized with Gson and parsed back into a JsonObject, which is the request
        // body.
        Api.call().GetLevelQuestions(new JsonParser().parse(GsonUtils.toJson(levelID)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The response is stored before the question count is checked, so an empty
                    // result still replaces the previous test data.
                    TestAPP.setTestData(response.body());
                    if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        // mLevelId is updated only when questions exist, just before
                        // toLevelQuestions reads it.
                        mLevelId = i + 1;
                        toLevelQuestions();
                    } else {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        AlertUser();
                    }
                } else if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable t) {
                if (mLoading == null) {
                    return;
                }
                if (mLoading.isShowing())
                    mLoading.dismiss();
            }
        });
    }

    /**
     * Shown when a tag or a level has no questions. The OK button only closes the dialog.
     */
    private void AlertUser() {
        String title = getString(R.string.tag_questions_null);
        new MyAlertDialog(this).init().setMsg(title).setPositiveButton(getString(R.string.button_ok), view -> {}).show();
    }

    private void getTagQuestions(final int i) {
        TagIDBean tagID = new TagIDBean();
        // Only enabled rows reach this point, so tagList.get(i) is always a real tag with an id.
        tagID.setTagId(tagList.get(i).getId());
        // Unlike mLevelId, the tag id is saved before the request, even if that tag turns out to
        // have no questions.
        mTagId = tagList.get(i).getId();
        Api.call().GetTagQuestions(new JsonParser().parse(GsonUtils.toJson(tagID)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // As with levels, the stored test data is replaced before the count check.
                    TestAPP.setTestData(response.body());
                    if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        toTagQuestions();
                    } else {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        AlertUser();
                    }
                } else if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable t) {
                if (mLoading == null) {
                    return;
                }
                if (mLoading.isShowing())
                    mLoading.dismiss();
            }
        });
    }

    /**
     * Closes the dialog that toLevelQuestions and toTagQuestions leave showing when TestActivity
     * covers this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }
}
