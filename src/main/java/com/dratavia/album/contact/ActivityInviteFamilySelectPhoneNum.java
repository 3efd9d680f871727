/*
 * Activity that lists the phone's contacts as name and number rows and returns the number the user
 * taps. doInitData first reads all contact numbers synchronously into mDatalist. It then asks the
 * server which mobiles are already linked to the current baby, and flags matching rows as joined
 * once the reply arrives. A tap on a joined row only shows a toast; any other tap posts the number
 * on the default EventBus and finishes. The adapter and the click handler share mDatalist, so a
 * list position maps straight to an item.
 */
package com.dratavia.album.contact;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.base.BaseItem;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a phone number from the contacts. Numbers already linked to the current baby are marked
 * as joined and cannot be picked. The pick is returned by EVENTBUS_PHONENUM_SELECTED with
 * "phoneNum".
 */
public class ActivityInviteFamilySelectPhoneNum extends BaseActivity {

    /**
     * Shared by the adapter and the click handler; loadContacts fills it once, and afterwards only
     * the joined flags change.
     */
    private ArrayList<PhoneNumItem> mDatalist = new ArrayList<PhoneNumItem>();
    private PhoneNumAdapter mAdapter;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_invite_family_select_phone_num;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("选择联系人");
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        ListView listView = queryViewById(R.id.country_lvcountry);
        // The empty notice shows when mDatalist holds no rows, for example when the contacts query
        // returns nothing.
        listView.setEmptyView(findViewById(R.id.empty_notice));
        mAdapter = new PhoneNumAdapter(mContext, mDatalist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDatalist directly, the same list the adapter was built on.
                PhoneNumItem item = mDatalist.get(position);
                // Until the server reply arrives every row has joined false, so a tap in that
                // window always goes through.
                if (item.joined) {
                    showToast("TA已经加入了");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("phoneNum", item.num);
                EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_PHONENUM_SELECTED, bundle));
                finish();
            }
        });
    }

    @Override
    public void doInitData() {
        // Contacts load first so the server's reply has rows to mark; the reply handler notifies
        // the adapter again itself.
        loadContacts();
        mAdapter.notifyDataSetChanged();
        getJoinedMobiles();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void loadContacts() {
        // Rows come sorted by display name, and a contact with several numbers yields one row per
        // number.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            String num = cursor.getString(1);
            // Rows without a number are skipped and never listed.
            if (num == null) continue;
            // 去掉空格、横线和国家码
            num = num.replaceAll("\\D", "");
            // Example: "+86 139 0000 0000" becomes "8613900000000" after stripping, which is 13
            // digits starting with 86, so the leading 86 is dropped to give "13900000000"; an
            // 11-digit number is kept as it is.
            if (num.length() == 13 && num.startsWith("86")) {
                num = num.substring(2);
            }
            PhoneNumItem item = new PhoneNumItem();
            item.name = cursor.getString(0);
            item.num = num;
            mDatalist.add(item);
        }
        cursor.close();
    }

    /**
     * Expects data.list as an array of the mobiles already linked to the baby.
     */
    private void getJoinedMobiles() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        HttpRequestUtil.doHttpGetRequest(mContext, "http://api.photo.example/baby/baby/getBabyRpUserMobiles",
                new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
                    @Override
                    public void success(int statuscode, String response) {
                        // Any reply whose code is not 200 leaves every row unjoined and the list
                        // unchanged.
                        if (!HttpRequestUtil.ResponseCode.api_code_200.equals(HttpRequestUtil.getResponseCode(response))) {
                            return;
                        }
                        JSONObject data = HttpRequestUtil.getResponseData(response);
                        JSONArray list = data == null ? null : data.optJSONArray("list");
                        if (list == null) return;
                        // A set gives a constant-time lookup per row. Matching uses the exact
                        // string, so server mobiles only match when they use the same digits-only
                        // form, without 86, as the contact numbers.
                        HashSet<String> mobiles = new HashSet<String>();
                        for (int i = 0; i < list.length(); i++) {
                            mobiles.add(list.optString(i));
                        }
                        for (PhoneNumItem item : mDatalist) {
                            // Assigned rather than combined, so each reply fully replaces the
                            // earlier marks.
                            item.joined = mobiles.contains(item.num);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(int statuscode, String response) {
                    }
                });
    }

    /**
     * Row model: name and num are shown as given, and joined is set only by the server reply.
     */
    private static class PhoneNumItem extends BaseItem {
        String name;
        String num;
        boolean joined;
    }

    private static class PhoneNumAdapter extends PtBaseAdapter<PhoneNumItem> {

        PhoneNumAdapter(Context context, List<PhoneNumItem> datalist) {
            super(context, datalist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent; the child views are looked up again on every bind
                // instead of through a holder.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.select_phonenum_list_item, null);
            }
            PhoneNumItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(item.name);
            ((TextView) convertView.findViewById(R.id.num)).setText(item.num);
            // INVISIBLE keeps the joined badge's space reserved in every row.
            convertView.findViewById(R.id.joined).setVisibility(item.joined ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
