/*
 * Builds a tag-editing screen with two tag lists fed from the same mTags list: the upper list is
 * in delete mode, so tapping a tag removes it, and tapping a tag in the lower list copies its
 * title into the text field. doInitData fills mTags from the titles array and hands it to both
 * lists, and it uses the views that doInitSubViews looks up, so it relies on running after it.
 * Pressing Done on the keyboard hides the keyboard, appends the typed text to mTags as a new
 * checked tag and redraws the upper list.
 */
package com.dratavia.album.tag;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.widget.pttag.PtTag;
import com.dratavia.album.widget.pttag.PtTagListView;
import com.dratavia.album.widget.pttag.PtTagView;

import java.util.ArrayList;
import java.util.List;

public class ActivityTagAdd extends BaseActivity {

    /**
     * Shared by both tag lists; setUpData and doAddTag only append to it, and each new tag's id is
     * the list size at the moment it is added.
     */
    private final List<PtTag> mTags = new ArrayList<PtTag>();
    /**
     * Seed titles for the preloaded tags; setUpData turns each into a checked tag whose id is its
     * array index.
     */
    private final String[] titles = {"yi", "2", "标签2", "四五里2", "四五里3", "四五里4", "四五里5", "四五里6", "四五里7", "四五里8", "四五里9", "四五里10"};

    private PtTagListView tagview;
    private PtTagListView all_tagview;
    private EditText etx_tag;

    private TextView title_tv;
    private Button back_btn;
    private Button right_btn;


    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tag_add;
    }

    @Override
    public void doInitSubViews(View view) {
        setPageTitle();
        back_btn = this.queryViewById(R.id.back_btn, true);
        right_btn = this.queryViewById(R.id.right_btn, true);

        back_btn.setBackgroundResource(R.drawable.all_button_close);
        right_btn.setBackgroundResource(R.drawable.all_button_ok);

        etx_tag = this.queryViewById(R.id.etx_tag);
        etx_tag.setOnEditorActionListener(mOnTagEditorListener);
        tagview = this.queryViewById(R.id.tagview);
        tagview.setDeleteMode(true);
        tagview.setTagViewBackgroundRes(R.drawable.tag_bg_tag);

        all_tagview = this.queryViewById(R.id.all_tagview);
        all_tagview.setTagViewTextColorRes(R.color.color_middle_grey);
        all_tagview.setTagViewBackgroundRes(R.drawable.tag_bg_white);
    }

    TextView.OnEditorActionListener mOnTagEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only IME_ACTION_DONE is consumed; any other action returns false, so the field keeps
            // its default handling for it.
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                doAddTag();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * The typed text is taken as it is, so an empty field still adds a tag with an empty title.
     * While mTags holds just the 12 seeded tags, the first typed tag gets id 12.
     */
    void doAddTag(){
        int last_index=mTags.size();
        PtTag ptTag=new PtTag();
        ptTag.setId(last_index);
        ptTag.setChecked(true);
        ptTag.setTitle(etx_tag.getText().toString());
        mTags.add(ptTag);

        tagview.setTags(mTags, true);
        // Clears the field so the next Done starts from empty text.
        etx_tag.setText("");
    }

    void setPageTitle(){
        title_tv = this.queryViewById(R.id.title_tv);
        title_tv.setText(R.string.page_title_tag_add_del);
    }

    /**
     * Appends one tag per title in array order without clearing mTags first.
     */
    private void setUpData() {
        for(int i=0;i<titles.length;i++){
            PtTag ptTag=new PtTag();
            ptTag.setId(i);
            ptTag.setChecked(true);
            ptTag.setTitle(titles[i]);
            mTags.add(ptTag);
        }
    }

    @Override
    public void doInitData() {
        setUpData();
        tagview.setTags(mTags, false);
        all_tagview.setTags(mTags, false);
        tagview.setOnTagClickListener(new PtTagListView.OnTagClickListener() {
            @Override
            public void onTagClick(PtTagView view, PtTag ptTag) {
                tagview.removeTag(ptTag);
            }
        });
        all_tagview.setOnTagClickListener(new PtTagListView.OnTagClickListener() {
            @Override
            public void onTagClick(PtTagView view, PtTag ptTag) {
                // Puts the cursor after the copied title, so pressing Done adds it as a new tag in
                // the upper list.
                etx_tag.setText(ptTag.getTitle());
                etx_tag.setSelection(etx_tag.getText().length());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only back_btn is handled here; clicks on right_btn reach this method but fall through.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
