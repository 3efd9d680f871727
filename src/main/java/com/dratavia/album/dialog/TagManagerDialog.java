/*
 * Shows a modal editor for the tags of one album or one photo. The Builder collects button texts
 * and listeners. Create then inflates the layout, wires two tag lists and a text field, and at
 * once fetches the current and suggested tags from the server, filling both lists when the reply
 * arrives. The upper list holds the tags to keep. Tapping a suggestion in the lower list adds it
 * to or removes it from the kept list, and typing a tag and pressing Done also adds it. The
 * positive button closes the dialog and posts the whole kept list back to the server.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.widget.pttag.PostTag;
import com.dratavia.album.widget.pttag.PtTag;
import com.dratavia.album.widget.pttag.PtTagListView;
import com.dratavia.album.widget.pttag.PtTagView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagManagerDialog extends Dialog {

    /**
     * Passed to Create; it selects which endpoints, which id parameter name and which reply array
     * are used.
     */
    public static final int TYPE_ALBUM = 1; //相册
    public static final int TYPE_PHOTO = 2; //照片

    /**
     * The constructors are protected, so callers get instances through Builder.Create, which
     * applies the pt_dialog_style theme.
     */
    protected TagManagerDialog(Context context) {
        super(context);
    }

    protected TagManagerDialog(Context context, int theme) {
        super(context, theme);
    }


    protected TagManagerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private PtTagListView mTagListView;

    public static interface TagAddListener {
        public void success(List<PtTag> list);
    }

    /**
     * Holds the configuration and, after Create, the views and the loaded tag lists that both
     * requests and the click handlers share; Create overwrites type, id and the view fields on
     * each call.
     */
    public static class Builder {
        private String id;
        private Context context;
        private PtTagListView exist_tag_view, all_tag_view;
        private String positiveButtonText, negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;
        private TagAddListener addListener;
        private EditText etx_tag;

        /**
         * Both lists are filled only by doAnalyzeDataList and are never cleared, so a second load
         * appends to the first.
         */
        private final List<PtTag> mExistTags = new ArrayList<PtTag>();
        private final List<PtTag> mAllTags = new ArrayList<PtTag>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            negativeButtonClickListener = listener;
            return this;
        }

        public Builder setTagAddSuccessListener(TagAddListener listener) {
            this.addListener = listener;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }


        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }


        /**
         * Set by Create and read by both requests and by the reply parser; a value other than
         * TYPE_ALBUM or TYPE_PHOTO matches no branch in any of them.
         */
        private int type ;

        /**
         * Returns the dialog without showing it. The tag request starts before the return, and its
         * reply fills views looked up here, so those views must be assigned before queryGetTagList
         * runs.
         */
        public TagManagerDialog Create(int type, String id) {
            this.type = type ;
            this.id = id;
            LayoutInflater inflater = LayoutInflater.from(context);
            final TagManagerDialog dialog = new TagManagerDialog(context, R.style.pt_dialog_style);
            // Only the buttons or the back key close the dialog.
            dialog.setCanceledOnTouchOutside(false);

            View layout = inflater.inflate(R.layout.dialog_pt_tag_manager_layout, null);
            dialog.setContentView(layout);

            Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
            Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
            etx_tag = (EditText) layout.findViewById(R.id.etx_tag);
            etx_tag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is handled and consumed; any other action returns
                    // false, so the field keeps its default behavior.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        String value = etx_tag.getText().toString();
                        // Blank input adds nothing. A non-blank value becomes a tag with a title
                        // only, and the field is cleared so queryAddAlbumTag does not add the same
                        // text a second time. This path does not check the twelve-tag cap.
                        if (!StringHelper.isEmpty(value)) {
                            PtTag tag = new PtTag();
                            tag.setTitle(value);
                            exist_tag_view.addTag(tag);
                            etx_tag.setText("");
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the request finishes, so the outcome reaches the
                    // user only through the TagAddListener, the event bus or an error toast.
                    dialog.dismiss();
                    queryAddAlbumTag(dialog);
                    if (positiveButtonClickListener != null) {
                        positiveButtonClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                    }
                }
            });

            negativeButton.setText(negativeButtonText);
            // Without a listener the negative button gets no click handler and does nothing. With
            // one, closing the dialog is left to that listener.
            if (negativeButtonClickListener != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeButtonClickListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                    }
                });
            }
            exist_tag_view = (PtTagListView) layout.findViewById(R.id.exist_tag_view);
            exist_tag_view.setTagViewBackgroundRes(R.drawable.tag_bg_tag);
            // In delete mode a tap removes a kept tag only when its deleteEnable flag is set,
            // which the parser takes from is_owner.
            exist_tag_view.setDeleteMode(true);
            exist_tag_view.setOnTagClickListener(new PtTagListView.OnTagClickListener() {
                @Override
                public void onTagClick(PtTagView tagView, PtTag tag) {
                    if (tag.isDeleteEnable()) { //正常标签才需要处理
                        exist_tag_view.removeTag(tag);
                        //设置all_view中的标签的状态.
                        PtTagView tag_View = (PtTagView) all_tag_view.getViewByTag(tag);
                        if (tag_View != null) {
                            tag_View.setChecked(false);
                        }
                    }
                }
            });

            all_tag_view = (PtTagListView) layout.findViewById(R.id.all_tag_view);

            all_tag_view.setTagViewTextColorRes(R.color.text_color_dark_888888);
            all_tag_view.setOnTagClickListener(new PtTagListView.OnTagClickListener() {
                @Override
                public void onTagClick(PtTagView tagView, PtTag tag) {
                    // Tags are matched by title rather than by object, so a suggestion that is
                    // already kept under the same title is toggled off instead of added twice.
                    // Otherwise it is added only while fewer than twelve tags are kept: with 11
                    // kept, a tap makes 12; with 12 kept, the tap is ignored.
                    for (int i = 0; i < exist_tag_view.getTags().size(); i++) {
                        if (tag.getTitle().equals(exist_tag_view.getTags().get(i).getTitle())) {
                            exist_tag_view.removeTag(tag);
                            return;
                        }
                    }
                    if (exist_tag_view.getTags().size() < 12) {  //如果当前tag标签 数量超过12个，不允许添加。
                        exist_tag_view.addTag(tag);
                    }
                }
            });

            all_tag_view.setOnTagCheckedChangedListener(new PtTagListView.OnTagCheckedChangedListener() {
                @Override
                public void onTagCheckedChanged(PtTagView tagView, PtTag tag) {
                    // Checked suggestions use the main color, and unchecked ones use the same gray
                    // set as all_tag_view's default text color.
                    tagView.setTextColor(
                            context.getResources().getColor(tag.isChecked() ? R.color.color_main : R.color.text_color_dark_888888)
                    );
                }
            });

            //获取tag标签
            queryGetTagList();
            return dialog;
        }

        /**
         * 添加标签到相册或者照片
         *
         * @param dialog
         */
        public void queryAddAlbumTag(final TagManagerDialog dialog) {
            // Builds the save request. TYPE_PHOTO sends photo_id to the photo endpoint and
            // TYPE_ALBUM sends album_id to the album endpoint; baby_id always comes from the
            // current baby, and any other type adds no id and sets no endpoint.
            String url = "";
            HashMap<String, String> params = new HashMap<>();
            params.put("baby_id", BabyInfoUtil.getCurBabyId());
            if (type == TYPE_PHOTO) {
                params.put("photo_id", id);
                url = "http://api.photo.example/tag/tag/addPhotoTag";
            } else if (type == TYPE_ALBUM) {
                params.put("album_id", id);
                url = "http://api.photo.example/tag/tag/addAlbumTag";
            }


            final List<PtTag> list = exist_tag_view.getTags();
            String value = etx_tag.getText().toString();
            String tags = "";

            // Text still in the field when the positive button is pressed is saved as one more
            // tag, so the user does not need to press Done first.
            if (!StringHelper.isEmpty(value)) {
                PtTag tag = new PtTag();
                tag.setTitle(value);
                list.add(tag);
            }

            for (int i = 0; i < list.size(); i++) {
                tags += list.get(i).getTitle() + ",";
            }


            // Each kept tag becomes a PostTag holding its id and title, and Gson serializes the
            // whole list into one JSON array sent as the tag parameter.
            List<PostTag> postTags = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                PostTag item = new PostTag();
                item.setId(list.get(i).getId());
                item.setTag(list.get(i).getTitle());
                postTags.add(item);
            }
            Gson gson = new Gson();
            String result = gson.toJson(postTags);
            params.put("tag", result);
            // An empty list still sends tag as [] and also adds delete_all=1.
            if (list.size() < 1) {
                params.put("delete_all", "1");
            }


            HttpRequestUtil.doHttpPostRequest(context, url, new RequestParams(
                            HttpRequestUtil.buildHttpRequestParams(params)),
                    new HttpRequestUtil.RequestResponseListener() {

                        @Override
                        public void success(int statuscode, String response) {
                            // A successful HTTP call can still carry an error code in its body.
                            // Any code other than the 200 one shows the server's error message and
                            // skips both the listener and the event.
                            if (!HttpRequestUtil.ResponseCode.api_code_200.equals(HttpRequestUtil.getResponseCode(response))) {
                                Toast.makeText(context, HttpRequestUtil.getResponseErrorMsg(response), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (addListener != null) {
                                // The listener receives the same list that was sent, including any
                                // leftover typed tag.
                                addListener.success(list);
                            }
                            Bundle bundle = new Bundle();
                            // The event carries an empty Bundle, so subscribers can rely only on
                            // the EVENTBUS_ADD_TAG_SUCCESS key.
                            EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_ADD_TAG_SUCCESS, bundle));
                        }

                        @Override
                        public void failed(int statuscode, String response) {
                            // Transport failures are only logged, and the user sees nothing.
                            Loger.d("response:::" + response);
                        }
                    });
        }

        /**
         * 请求标签列表
         */
        public void queryGetTagList() {
            // Uses the same type-to-parameter mapping as queryAddAlbumTag, but with the list
            // endpoints and a GET request.
            String url = "";
            HashMap<String, String> params = new HashMap<>();
            params.put("baby_id", BabyInfoUtil.getCurBabyId());
            if (type == TYPE_PHOTO) {
                params.put("photo_id", id);
                url = "http://api.photo.example/tag/tag/getPhotoTagList";
            } else if (type == TYPE_ALBUM) {
                params.put("album_id", id);
                url = "http://api.photo.example/tag/tag/getAlbumTag";
            }

            HttpRequestUtil.doHttpGetRequest(context, url, new RequestParams(
                            HttpRequestUtil.buildHttpRequestParams(params)),
                    new HttpRequestUtil.RequestResponseListener() {

                        @Override
                        public void success(int statuscode, String response) {
                            // Any exception, including a missing data object inside
                            // doAnalyzeDataList, is caught here and only printed, which leaves
                            // both tag views unfilled.
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String status = jsonObject.optString("status");
                                if (HttpRequestUtil.ResponseCode.api_code_200.equals(status)) {
                                    doAnalyzeDataList(jsonObject);
                                }
                            } catch (Exception e) {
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
         * Reads data.albumTag or data.photoTag, depending on type, into the kept list, then
         * data.commonTag into the suggestions, and only after both pushes the lists to the views.
         * A missing data object throws, while a missing array is simply skipped.
         */
        private void doAnalyzeDataList(JSONObject data) {  //解析数据.
            JSONArray list = null;
            if (type == TYPE_ALBUM) {
                list = data.optJSONObject("data").optJSONArray("albumTag");
            } else if (type == TYPE_PHOTO) {
                list = data.optJSONObject("data").optJSONArray("photoTag");
            }

            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = null;
                    try {
                        // An element that is not an object is skipped instead of ending the loop.
                        o = list.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (o != null) {
                        String id = o.optString("id");
                        String tag = o.optString("tag");
                        String is_owner = o.optString("is_owner");

                        PtTag ptTag = new PtTag();
                        // The id arrives as a string and is converted with stringToInt so it can
                        // be sent back later in a PostTag.
                        ptTag.setId(StringHelper.stringToInt(id));
                        //判断是否能够删除，只能当前登陆用户能够删除。
                        if ("1".equals(is_owner)) {
                            ptTag.setDeleteEnable(true);
                        } else {
                            ptTag.setDeleteEnable(false);
                        }

                        ptTag.setTitle(tag);
                        mExistTags.add(ptTag);
                    }
                }
            }

            //获取推荐的其他tag列表.
            list = data.optJSONObject("data").optJSONArray("commonTag");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = null;
                    try {
                        o = list.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (o != null) {
                        // Suggestions are built from the title alone, and their id is never set
                        // here.
                        String tag = o.optString("tag");

                        PtTag ptTag = new PtTag();
                        ptTag.setChecked(true); //设置推荐tag都为选中状态.
                        ptTag.setTitle(tag);
                        mAllTags.add(ptTag);
                    }
                }
            }
            exist_tag_view.setTags(mExistTags, true);
            all_tag_view.setTags(mAllTags, true);
        }

    }


}
