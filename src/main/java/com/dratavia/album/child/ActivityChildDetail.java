/*
 * Edits one baby's profile and saves it to the server. The baby id is resolved from the extras,
 * the passed child or the current baby, and missing details are fetched before the form is filled.
 * The relation is chosen on ActivityChildSelectRelation and comes back as an EventBus event, so
 * the bus registration must cover this screen's lifetime. Saving checks the nickname and relation,
 * posts every field, and finishes only when the response's api code is 200.
 */
package com.dratavia.album.child;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Edits a baby: nickname, birthday, sex and the user's relation to it. The baby comes in the
 * "child" extra (and "baby_id" from the baby manager); its full details are then loaded with
 * ChildDetailHelper. A successful save posts EVENTBUS_MODIFY_CHILD_SUCCESS.
 */
public class ActivityChildDetail extends BaseActivity {

    private ImageView child_icon;
    private EditText nick_name;
    private TextView birthday, relation;
    private LinearLayout sex_boy, sex_girl, sex_noBorn;

    /**
     * The baby being edited. showChild replaces it whenever details arrive, and its babyId is what
     * a save sends.
     */
    private ChildInfo child;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_child_add;
    }

    @Override
    public void doInitSubViews(View view) {
        ((TextView) findViewById(R.id.title_tv)).setText("宝宝资料");
        findViewById(R.id.right_btn).setVisibility(View.GONE);
        child_icon = queryViewById(R.id.child_icon);
        nick_name = queryViewById(R.id.nick_name);
        birthday = queryViewById(R.id.birthday, true);
        relation = queryViewById(R.id.relation, true);
        sex_boy = queryViewById(R.id.sex_boy, true);
        sex_girl = queryViewById(R.id.sex_girl, true);
        sex_noBorn = queryViewById(R.id.sex_noBorn, true);
        addOnClickListener(R.id.back_btn, R.id.done, R.id.birthday_layout, R.id.relation_layout);

        // Registered here and unregistered in onDestroy, so onEvent receives relation results only
        // while this screen exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void doInitData() {
        Bundle bundle = getIntent().getExtras();
        String baby_id = null;
        if (bundle != null) {
            // Either extra may be missing.
            child = (ChildInfo) bundle.getSerializable("child");
            baby_id = bundle.getString("baby_id");
        }
        if (child == null) {
            child = new ChildInfo();
        }
        // The id fallback order is the "baby_id" extra, then the child's own id, then the current
        // baby.
        if (StringHelper.isEmpty(baby_id)) {
            baby_id = child.getBabyId();
        }
        if (StringHelper.isEmpty(baby_id)) {
            baby_id = BabyInfoUtil.getCurBabyId();
        }
        child.setBabyId(baby_id);
        showChild(child);

        // The baby manager passes only id, name and avatar.
        if (!StringHelper.isEmpty(child.getBirthday())) return;
        // Runs only when no birthday came in. A non-null result replaces child and every shown
        // field; a null result keeps the partial data.
        new ChildDetailHelper(mContext, baby_id, new ChildDetailHelper.DetailResultListener() {
            @Override
            public void result(ChildInfo info) {
                if (info != null) {
                    showChild(info);
                }
            }
        }).get();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(BasePostEvent event) {
        // Only the two relation events are handled; any other code is ignored.
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_FINISH_RELATION_SELECT:
            case DrataViaConstants.EVENTBUS_FINISH_CUSTOM_RELATION_INPUT:
                // The chosen relation arrives in the event bundle under "relation".
                relation.setText(event.bundle.getString("relation"));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.birthday_layout:
            case R.id.birthday:
                selectBirthday();
                break;
            case R.id.relation_layout:
            case R.id.relation:
                Bundle bundle = new Bundle();
                // Passes the current relation so the selection screen can start from it.
                bundle.putString("relation", relation.getText().toString());
                ActivityHelper.startActivity(mActivity, ActivityChildSelectRelation.class, bundle);
                break;
            case R.id.sex_boy:
            case R.id.sex_girl:
            case R.id.sex_noBorn:
                childSexSetSelect(v.getId());
                break;
            case R.id.done:
                saveChild();
                break;
        }
    }

    private void showChild(ChildInfo info) {
        child = info;
        nick_name.setText(info.getName());
        // Slashes are shown as dashes; a null birthday shows an empty field.
        birthday.setText(info.getBirthday() == null ? "" : info.getBirthday().replace("/", "-"));
        relation.setText(info.getRelation());
        // "F" selects girl and "U" selects not born; any other value, including null, selects boy.
        childSexSetSelect("F".equals(info.getSex()) ? R.id.sex_girl
                : "U".equals(info.getSex()) ? R.id.sex_noBorn : R.id.sex_boy);
        ImageLoader.getInstance().displayImage(info.getAvatar(), child_icon,
                BitmapHelper.getImageLoaderOptions(true, null));
    }

    /**
     * After each call exactly one of the three options is selected.
     */
    private void childSexSetSelect(int viewid) {
        sex_boy.setSelected(viewid == R.id.sex_boy);
        sex_girl.setSelected(viewid == R.id.sex_girl);
        sex_noBorn.setSelected(viewid == R.id.sex_noBorn);
    }

    private String childSexGet() {
        // Inverse of the mapping in showChild: girl gives "F", not born gives "U", and anything
        // else gives "M".
        return sex_girl.isSelected() ? "F" : sex_noBorn.isSelected() ? "U" : "M";
    }

    /**
     * Opens the date picker on the birthday shown, or on today when it does not parse.
     */
    private void selectBirthday() {
        // The pattern comes from a string resource. The same format parses the shown text and
        // formats the picked date, so the two stay in the same form.
        final SimpleDateFormat format = new SimpleDateFormat(getString(R.string.time_format_year_month_day));
        Calendar c = Calendar.getInstance();
        try {
            // Empty or unparseable text leaves c at the current date, and the exception is only
            // logged.
            c.setTime(format.parse(birthday.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based, as GregorianCalendar expects, so it passes
                // straight through.
                birthday.setText(format.format(new GregorianCalendar(year, month, dayOfMonth).getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void saveChild() {
        final String name = nick_name.getText().toString();
        // Nickname and relation are required; the birthday may be empty and is sent as shown.
        if (StringHelper.isEmpty(name)) {
            showToast(getString(R.string.please_input_nickname));
            return;
        }
        if (StringHelper.isEmpty(relation.getText().toString())) {
            showToast(getString(R.string.please_select_relation));
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", child.getBabyId());
        params.put("name", name);
        params.put("birthday", birthday.getText().toString());
        params.put("sex", childSexGet());
        params.put("relationship", relation.getText().toString());
        HttpRequestUtil.doHttpPostRequest(mContext, "https://api.photo.example/baby/baby/edit",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true, false,
                new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        // An HTTP success is not enough: the body's api code must also be 200
                        // before the event is posted and the screen finishes.
                        if (HttpRequestUtil.ResponseCode.api_code_200.equals(HttpRequestUtil.getResponseCode(response))) {
                            showToast("修改成功");
                            EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_MODIFY_CHILD_SUCCESS));
                            finish();
                        } else {
                            showToast(HttpRequestUtil.getResponseErrorMsg(response));
                        }
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                        // A transport failure shows a generic network error and leaves the screen
                        // open for another try.
                        showToast(getString(R.string.network_error));
                    }
                });
    }
}
