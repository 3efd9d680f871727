package com.dratavia.album.child;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a baby through an invite code. Without a relation, it opens the relation picker and waits
 * for EVENTBUS_FINISH_RELATION_SELECT to supply one.
 */
public class ChildConnectTask {
    private Activity mActivity;
    private String code;
    private String relation;
    private ChildConnectTask connectTask;

    public ChildConnectTask(Activity activity, String code, String relation) {
        mActivity = activity;
        this.code = code;
        this.relation = relation;
        // Kept in a field so the anonymous response listener can unregister this object.
        connectTask = this;
        // Stays registered until the join request succeeds or fails, or the relation picker
        // closes with no relation chosen.
        EventBus.getDefault().register(connectTask);
        if (StringHelper.isEmpty(relation)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("connectbaby", true);
            ActivityHelper.startActivity(mActivity, ActivityChildSelectRelation.class, bundle);
        } else {
            startConnectBaby();
        }
    }

    /**
     * EventBus : 收到选定的关系后开始关联宝宝
     */
    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_FINISH_RELATION_SELECT:
                // Reads the same "relation" key that ActivityInputCustomRelationShip puts in the
                // bundle.
                relation = event.bundle.getString("relation");
                startConnectBaby();
                break;
            case DrataViaConstants.EVENTBUS_CLOSE_RELATION_SELECT:
                // The picker closed. Without a chosen relation there is nothing to join with.
                if (StringHelper.isEmpty(relation)) {
                    EventBus.getDefault().unregister(connectTask);
                }
                break;
            default:
                break;
        }
    }

    public void startConnectBaby() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        // An empty relation is left out of the request instead of being sent as an empty value.
        if (!StringHelper.isEmpty(relation)) {
            params.put("relationship", relation);
        }
        HttpRequestUtil.doHttpPostRequest(mActivity, "https://api.photo.example/baby/baby/verifyInvitation", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                // Unregistering first means a later EVENTBUS_FINISH_RELATION_SELECT cannot start a
                // second request.
                EventBus.getDefault().unregister(connectTask);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String msg = json.getString("msg");
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        String data = json.getString("data");
                        JSONObject json_data = new JSONObject(data);
                        String baby_id = json_data.getString("baby_id");
                        String baby_birthday = json_data.getString("birthday");
                        // On success the joined baby becomes the current baby.
                        // EVENTBUS_RELATE_BABY_SUCCESS then closes the custom relation screen if it
                        // is open.
                        BabyInfoUtil.saveCurBabyId(baby_id);
                        BabyInfoUtil.saveCurBabyBirthday(baby_birthday);
                        Bundle bundle = new Bundle();
                        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS, bundle));
                        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Unparseable responses show no toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
                EventBus.getDefault().unregister(connectTask);
            }
        });
    }

}
