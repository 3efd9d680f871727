/*
 * Shows the current baby's family, with the father and mother in two fixed slots and everyone else
 * in a grid. doGetData fetches the relationship list, and doAnalyzeDataList rebuilds mDatalist and
 * admin_uid from it. initView then pulls the father and mother out of mDatalist before handing the
 * rest to the grid adapter. An empty parent slot opens the invite flow when tapped. A connected
 * member can be long-pressed to remove their access, but only when the current user is the admin,
 * and after a removal the list is fetched again.
 */
package com.dratavia.album.child;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.child.view.FamilyItemView;
import com.dratavia.album.dialog.ConfirmDialogBuilder;
import com.dratavia.album.main.ActivityInviteFamilySelectPattern;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFamily extends BaseActivity {
    private GridView mGridView;
    private ActivityFamilyAdapter mAdapter;
    /**
     * Holds the members shown in the grid. Its indexes match grid positions only after initView
     * has taken the father and mother entries out.
     */
    private ArrayList<FamilyItem> mDatalist = new ArrayList<FamilyItem>();
    private FamilyItemView motherView;
    private FamilyItemView fatherView;
    /**
     * Admin user id from the last list response. It is compared with the current user id to decide
     * whether removal is offered at all.
     */
    private String admin_uid;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_family;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText(BabyInfoUtil.getCurBabyName() + "的家人们");
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mDatalist directly, which works because the adapter is built
                // from this same list.
                FamilyItem item = mDatalist.get(position);
                showConfigCancelDialog(item);
                return true;
            }
        });

        motherView = queryViewById(R.id.mother_view);
        fatherView = queryViewById(R.id.father_view);
    }

    @Override
    public void doInitData() {
        doGetData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * @param item 只有管理员可以取消其他家人的关注
     */
    private void showConfigCancelDialog(FamilyItem item) {
        //判断当前用户是否为管理员
        if (UserUtil.getUserId().equals(admin_uid)) {
            //取消点击自己无效
            if (item.isAdmin()) return;
            // Only reached when the admin presses a non-admin member. The "不了" positive button
            // just closes the dialog, and the OK negative button sends the removal request.
            new ConfirmDialogBuilder(mContext)
                    .setMessage("取消TA对\"" + BabyInfoUtil.getCurBabyName() + "\"的关注后,\nTA将不能看到\"" + BabyInfoUtil.getCurBabyName() + "\"的照片")
                    .setPositiveButton("不了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Dismisses first, then sends the request. Its response triggers a
                            // fresh doGetData so the removed member drops out of the views.
                            SuperManagerCancelConnect(item);
                        }
                    }).Create().show();

        }

    }

    /**
     * Connected members get a long-press removal prompt. Placeholder parents, which
     * getFamilyItemFromData marks unconnected, get a tap that starts inviting someone under that
     * parent's name.
     */
    private void setFatherMatherClickListener(final FamilyItemView itemView, final FamilyItem item) {
        if (item.isConnected()) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfigCancelDialog(item);
                    return true;
                }
            });
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goInviteFamily(item.getName());
                }
            });
        }
    }

    void goInviteFamily(String relation) {
        Bundle bundle = new Bundle();
        bundle.putString("relation", relation);
        // Passes the relation under the "relation" key, for example "妈妈" when the empty mother
        // slot is tapped.
        ActivityHelper.startActivity(mActivity, ActivityInviteFamilySelectPattern.class, bundle);
    }

    private void updateMotherView() {
        FamilyItem mother = getFamilyItemFromData(RelationItem.Tag.MATHER);
        motherView.setFamilyItem(mother);
        setFatherMatherClickListener(motherView, mother);
    }

    /**
     * Takes the first member whose tag matches out of mDatalist, so that member shows in its fixed
     * slot and not also in the grid. With no match it returns a placeholder with visits "0" that
     * is not connected. The placeholder is named "爸爸" or "妈妈" for the father or mother tag, and
     * any other tag leaves the name unset.
     */
    private FamilyItem getFamilyItemFromData(String tag) {
        FamilyItem item = null;
        for (int i = 0; i < mDatalist.size(); i++) {
            FamilyItem familyItem = mDatalist.get(i);
            if (tag.equals(familyItem.getTag())) {
                item = familyItem;
                // Removing while iterating is harmless here because the loop stops right after.
                mDatalist.remove(i);
                break;
            }
        }
        if (item == null) {
            item = new FamilyItem();
            if (RelationItem.Tag.FATHER.equals(tag)) {
                item.setTag(RelationItem.Tag.FATHER);
                item.setName("爸爸");
            } else if (RelationItem.Tag.MATHER.equals(tag)) {
                item.setTag(RelationItem.Tag.MATHER);
                item.setName("妈妈");
            }
            item.setVisits("0");
            item.setConnected(false);
        }
        return item;
    }

    private void updateFatherView() {
        FamilyItem item = getFamilyItemFromData(RelationItem.Tag.FATHER);
        fatherView.setFamilyItem(item);
        setFatherMatherClickListener(fatherView, item);
    }


    /**
     * Removes this member's relation to the current baby by the member's id. Whatever status comes
     * back, the server's msg is shown and the list is reloaded. A body without status or msg fails
     * parsing and only prints the stack trace. A failed request is only logged.
     */
    private void SuperManagerCancelConnect(final FamilyItem item) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        params.put("rp_id", item.getId());
        HttpRequestUtil.doHttpPostRequest(mContext, "https://api.photo.example/baby/baby/cancelBabyRp", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {

                    }
                    String msg = json.getString("msg");
                    showToast(msg);
                    doGetData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
            }
        });
    }

    /**
     * Loads the current baby's relationship list. On a 200 code the data object goes to
     * doAnalyzeDataList, and otherwise the error message is toasted. An empty response is ignored
     * and a failed request only logged, so the old views stay as they were.
     */
    void doGetData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        HttpRequestUtil.doHttpGetRequest(mContext, "https://api.photo.example/baby/baby/getRelationshipList", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                if (!StringHelper.isEmpty(response)) {
                    if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        doAnalyzeDataList(HttpRequestUtil.getResponseData(response));
                    } else {
                        showToast(HttpRequestUtil.getResponseErrorMsg(response));
                    }
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
            }
        });
    }

    /**
     * Rebuilds mDatalist from scratch, so repeated loads do not duplicate members. Entries that
     * are not JSON objects are skipped, and missing fields become empty strings or 0 through the
     * opt getters.
     */
    void doAnalyzeDataList(JSONObject data) {
        mDatalist.clear();
        JSONArray list = data.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = null;
                try {
                    o = list.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o != null) {
                    String id = o.optString("id");
                    String name = o.optString("name");
                    String tag = o.optString("tag");
                    int is_admin = o.optInt("is_admin");
                    int is_new = o.optInt("is_new");
                    String avatar = o.optString("avatar");
                    String visits = o.optString("visits");

                    FamilyItem item = new FamilyItem();
                    item.setId(id);
                    item.setTag(tag);
                    if (is_admin > 0) {
                        item.setAdmin(true);
                    } else {
                        item.setAdmin(false);
                    }
                    if (is_admin > 0) {
                        // Admin names longer than three characters keep their first two characters
                        // plus an ellipsis. For example, "ABCD" becomes "AB...", while a
                        // three-character name stays whole.
                        if (name.length() > 3) name = name.substring(0, 2) + "...";

                    }
                    item.setName(name);
                    if (is_new > 0) {
                        item.setNew(true);
                    } else {
                        item.setNew(false);
                    }
                    item.setAvatar(avatar);
                    item.setVisits(visits);

                    mDatalist.add(item);
                }
            }
        }
        // Read after the list so that both are set before initView runs.
        admin_uid = data.optString("admin_uid");
        initView();
    }

    /**
     * Order matters here: the father and mother are pulled out of mDatalist before the adapter
     * receives the list. The grid is hidden when no other members remain.
     */
    private void initView() {
        updateFatherView();
        updateMotherView();
        mAdapter = new ActivityFamilyAdapter(mContext, mDatalist);
        mGridView.setAdapter(mAdapter);
        if (mDatalist.size() < 1) {
            mGridView.setVisibility(View.INVISIBLE);
        }
    }


}
