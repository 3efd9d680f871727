/*
 * Shows a swipeable pager of photos, one PhotoViewFragment per photo id taken from the intent
 * extras or a serialized local album. It acts on whichever photo is on screen: praise, the
 * collection toggle, tags, delete, save to the gallery, editing the shooting date, report and
 * share. Every action reads that photo through
 * fragments.get(mViewPager.getCurrentItem()).getItem(), which is null until the fragment has its
 * data, so an action does nothing before then. Selecting the second-to-last page can fetch another
 * page of ids for a collection or tag album. New fragments are appended to the same list the
 * adapter holds. Successful server changes are broadcast on EventBus, and the inner MoreDialog
 * sends its buttons back into the activity's methods.
 */
package com.dratavia.album.photodetail;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dratavia.album.R;
import com.dratavia.album.album.view.LoadingDialog;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.collection.bean.CollectionItem;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.dialog.ConfirmDialogBuilder;
import com.dratavia.album.dialog.TagManagerDialog;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.photodetail.bean.PhotoViewItem;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.tag.bean.TagAlbumPhotoItem;
import com.dratavia.album.tinyalbum.bean.TinyAlbumItem;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DisplayHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.FileOperateUtil;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.widget.pttag.PtTag;
import com.dratavia.album.widget.rounder.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片详情
 */
public class ActivityPhotoDetail extends BaseActivity implements ViewPager.OnPageChangeListener  {
	/**
	 * Local album data from the "mTinyAlbumItem" extra; when it has entries, pages are built with
	 * its photo URLs and the useLocal flag instead of ids only.
	 */
	private TinyAlbumItem mTinyAlbumItem;
	/**
	 * Ids from the "ids" extra followed by the local album's ids; the local branch of
	 * initViewPagerFragment reads this list by the same index as the local album list.
	 */
	private ArrayList<String> photoIds = new ArrayList<String>();
	/**
	 * Index of the page on screen: seeded from the "position" extra, updated in onPageSelected,
	 * and used to pick which fragment's data may refresh the toolbar.
	 */
	private int curPhotoPosition;
	private ViewPager mViewPager;
	private PhotoViewFragmentAdapter mFragmentAdapter;
	/**
	 * One fragment per pager page, shared with the adapter; its index equals the pager position,
	 * so appends and removals must be followed by setFragments and notifyDataSetChanged.
	 */
	private ArrayList<PhotoViewFragment> fragments = new ArrayList<PhotoViewFragment>();
	private LinearLayout tools_bar;
	private ImageView colletion; //收藏
	private ImageView tips_kiss;//赞

	private TextView kiss_num;
	private TextView tag_tv;

	private ImageView kiss_effect;//赞动画
	private PopupWindow mPopupWindow;
	/**
	 * Server page cursor; haveNextPage treats "-1", "0" and "1" as no more pages, so the default
	 * "-1" disables paging.
	 */
	private String nextPage = "-1";
	/**
	 * True while a next-page request is in flight; both callbacks reset it, which keeps two page
	 * loads from overlapping.
	 */
	boolean mIsRefreshing = false;
	/**
	 * Decides which next-page request onPageSelected sends; compared by equals against the TYPE_
	 * constants below.
	 */
	private String typeAlbum = "";
	private String album_id = "";
	private String tagName = "";
	
	/**
	 * Values the "typeAlbum" extra is compared with; only their string content matters, since the
	 * comparison uses equals.
	 */
	public static String TYPE_TINY_ALBUM = "TYPE_TINY_ALBUM";
	public static String TYPE_TAG_ALBUM = "TYPE_TAG_ALBUM";
	public static String TYPE_COLLECTION_ALBUM = "TYPE_COLLECTION_ALBUM";
	
	/**
	 * Row showing avatars of users who praised the photo; tapping it opens ActivityKissedUser.
	 */
	private LinearLayout kiss_user_layout;
	private LinearLayout kiss_user_container;
	private TextView kiss_user_num;

    @Override
    public int doGetContentViewId(){
        return R.layout.activity_photo_detail;
    }

    /**
     * Views must be bound here before doInitData runs, because doInitData may hide tools_bar; the
     * listed ids are the ones onClick receives.
     */
    @Override
    public void doInitSubViews(View rootView) {
		colletion = (ImageView)findViewById(R.id.colletion);
		tips_kiss = (ImageView)findViewById(R.id.tips_kiss);
		kiss_num = (TextView)findViewById(R.id.kiss_num);
		kiss_effect = (ImageView)findViewById(R.id.kiss_effect);
		mViewPager = (HackyViewPager)findViewById(R.id.view_pager);
		tag_tv = (TextView)findViewById(R.id.tag_tv);
		kiss_user_layout = queryViewById(R.id.kiss_user_layout);
		kiss_user_container = queryViewById(R.id.kiss_user);
		kiss_user_num = queryViewById(R.id.kiss_user_num);
		tools_bar = queryViewById(R.id.tools_bar);
        addOnClickListener(R.id.back_btn,R.id.kiss_layout,R.id.colletion_layout
				,R.id.tag_layout,R.id.share,R.id.btn_delete,R.id.save,R.id.more_layout,R.id.kiss_user_layout);
    }

    /**
     * Missing extras fall back to defaults: nextPage "-1" (no paging), and empty album_id,
     * typeAlbum and tagName.
     */
    @Override
    public void doInitData() {
        Bundle bundle = getIntent().getExtras();
        photoIds = bundle.getStringArrayList("ids");
        curPhotoPosition = bundle.getInt("position");
        nextPage = bundle.getString("nextPage","-1");
        album_id = bundle.getString("album_id","");
        typeAlbum = bundle.getString("typeAlbum","");
        tagName = bundle.getString("tagName","");
        mTinyAlbumItem = (TinyAlbumItem)bundle.getSerializable("mTinyAlbumItem");
        // Local album ids are appended after any ids passed in "ids".
        if(mTinyAlbumItem!=null){
        	ArrayList<TinyAlbumItem.AlbumItem> albumItems = mTinyAlbumItem.getList();
        	if(albumItems.size()>0){
        		for(int i=0;i<albumItems.size();i++){
        			photoIds.add(albumItems.get(i).getPhoto_id());
        		}
        	}
        }
        if(photoIds==null || photoIds.size()==0){//无数据时关闭图片收藏等操作按钮
        	tools_bar.setVisibility(View.GONE);
        }
        // Runs last, because it needs photoIds, mTinyAlbumItem and curPhotoPosition to be filled
        // first.
        initViewPagerFragment();
    }

	/**
	 * Example: nextPage "2" returns true, while "1", "0" or "-1" return false; any other string
	 * counts as more pages.
	 */
	private boolean haveNextPage(){
			if(nextPage.equals("-1") || nextPage.equals("0")|| nextPage.equals("1")){
				return false;
			}else {
				return true;
			}
	}
	

	/**
	 * Local pages get the photo URL and useLocal=true; remote pages get only index and photoId, so
	 * the fragment has to load the details itself.
	 */
	private void initViewPagerFragment(){
		if(mTinyAlbumItem!=null&& mTinyAlbumItem.getList().size()>0){//本地相册数据
			for(int i=0;i<mTinyAlbumItem.getList().size();i++){
				PhotoViewFragment  fragment = new PhotoViewFragment();
				Bundle b = new Bundle();
				b.putInt("index", i);
				b.putString("photoId", photoIds.get(i));
				b.putString("photoUrl",mTinyAlbumItem.getList().get(i).getPhoto());
				b.putBoolean("useLocal", true);
				fragment.setArguments(b);
				fragments.add(fragment);
			}
		}else{
			if(photoIds!=null&&photoIds.size()>0){
				for(int i=0;i<photoIds.size();i++){
					PhotoViewFragment  fragment = new PhotoViewFragment();
					Bundle b = new Bundle();
					b.putInt("index", i);
					b.putString("photoId", photoIds.get(i));
					fragment.setArguments(b);
					fragments.add(fragment);
				}
			}
		}
		mFragmentAdapter = new PhotoViewFragmentAdapter(getSupportFragmentManager(), fragments);
		// Keeps one page on each side alive, so the neighbour fragments usually have their item
		// ready when swiped to.
		mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mFragmentAdapter);
        // The listener is set before setCurrentItem so a move to a non-zero start position reaches
        // onPageSelected; the toolbar can also be filled later through updateCurViewUiByPositon.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(curPhotoPosition);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn://返回
                finish();
                break;
            // The animation starts before the request and plays whether or not the photo's data is
            // loaded or the request succeeds.
            case R.id.kiss_layout://赞
                startKissAnimation();
                kiss_photo();
                break;
            case R.id.kiss_user_layout://亲过的
                gotoKissedUser();
                break;
            case R.id.colletion_layout://收藏
                addCollection();
                break;
            case R.id.tag_layout://标签
                showTagManagerDialog();
                break;
            case R.id.more_layout://更多选项
                showMoreDialog();
                break;
            case R.id.btn_delete://删除
                showDeletePhotoDialog();
                break;
            case R.id.save://保存
                savePhoto();
                break;
            default:
                break;
        }
    }

	private void gotoKissedUser() {
		// Does nothing until the current fragment has loaded its PhotoViewItem.
		PhotoViewItem item = fragments.get(mViewPager.getCurrentItem()).getItem();
		if (item == null) {
			return;
		}
		ArrayList<PhotoViewItem.PraiseUserItem> userList = item.getPraiseUserList();
		Bundle b = new Bundle();
		// The praise user list goes to ActivityKissedUser as a Serializable under "userList".
		b.putSerializable("userList", userList);
		ActivityHelper.startActivity(mActivity, ActivityKissedUser.class, b);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Stored before the toolbar update, so updateCurViewUiByPositon calls from other pages are
		// ignored from now on.
		curPhotoPosition = position;
		updateCurViewUi(fragments.get(position).getItem());
		// Loads only on the second-to-last page. Example: with 20 pages, selecting index 18
		// fetches more, but landing directly on 19 does not. Local (tiny) albums never page here.
		if(haveNextPage() && position==fragments.size()-2 && !typeAlbum.equals(TYPE_TINY_ALBUM)){
			if (typeAlbum.equals(TYPE_COLLECTION_ALBUM)){
				doGetCollectionAlbumNextPage();
			}else if(typeAlbum.equals(TYPE_TAG_ALBUM)){
				doGetTagAlbumNextPage();
			}
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Needs album_id and no request in flight. New fragments are indexed by the current list size,
	 * so their "index" stays equal to their pager position.
	 */
	private void doGetTinyAlbumNextPage() {
		if (mIsRefreshing || StringHelper.isEmpty(album_id)){
			return;
		}
		mIsRefreshing = true;
		HashMap<String, String> params = new HashMap<String, String>();
		// The cursor is sent as the "page" query value, together with album_id.
		params.put("page", ""+ nextPage);
		params.put("album_id",album_id);
		HttpRequestUtil.doHttpGetRequest(mContext, "http://api.album.example/baby/baby/getPhotosList",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), 
				new HttpRequestUtil.RequestResponseListener(){
					@Override
					public void success(int statuscode, String response) {
						mIsRefreshing = false;
						if(!StringHelper.isEmpty(response)){
							if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
								try {
									JSONObject json = new JSONObject(response);
									String data = json.getString("data");
									TinyAlbumItem tinyAlbumItem = null;
									try {
										tinyAlbumItem = new Gson().fromJson(data,
												TinyAlbumItem.class);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// If Gson fails, nothing is appended and nextPage is
									// unchanged; mIsRefreshing was already cleared, so a later
									// selection can retry.
									if(tinyAlbumItem!=null){
										nextPage = tinyAlbumItem.getNext_page();
										for(int i=0;i<tinyAlbumItem.getList().size();i++){
											PhotoViewFragment  fragment = new PhotoViewFragment();
											Bundle b = new Bundle();
											// fragments.size() is read before add, so each new
											// fragment's index is the next free position; for
											// example, 20 existing pages give indexes 20, 21, and
											// so on.
											b.putInt("index", fragments.size());
											b.putString("photoId", tinyAlbumItem.getList().get(i).getPhoto_id());
											fragment.setArguments(b);
											fragments.add(fragment);
										}
										// The adapter gets the grown list and notifyDataSetChanged
										// so the pager sees the new page count.
										mFragmentAdapter.setFragments(fragments);
										mFragmentAdapter.notifyDataSetChanged();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}else{
								// A non-200 status shows the server's error text and leaves the
								// cursor as it was.
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
							}
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						Loger.d("response:::"+response);
						mIsRefreshing = false;
					}
				});
	}
	
	/**
	 * Pages through the current baby's collection list; each entry contributes only its "id",
	 * which becomes the new page's photoId.
	 */
	private void doGetCollectionAlbumNextPage() {//收藏列表
		if (mIsRefreshing){
			return;
		}
		mIsRefreshing = true;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", ""+ nextPage);
		params.put("baby_id", BabyInfoUtil.getCurBabyId());
		HttpRequestUtil.doHttpGetRequest(mContext, "http://api.album.example/album/album/choicenessPhotoList",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), 
				new HttpRequestUtil.RequestResponseListener(){
					@Override
					public void success(int statuscode, String response) {
						mIsRefreshing = false;
						if(!StringHelper.isEmpty(response)){
							if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
								try {
									List<CollectionItem> collectionItems = new ArrayList<CollectionItem>();
									JSONObject json = new JSONObject(response);
									JSONObject data = json.getJSONObject("data");
									JSONArray list = data.optJSONArray("list");
									// A missing "list" adds no pages, but nextPage is still taken
									// from the response.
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
												CollectionItem item = new CollectionItem();
												item.setId(id);
												collectionItems.add(item);
											}
										}
									}
									// The server's cursor replaces the local one; a value of "0"
									// or "1" stops further paging through haveNextPage.
									nextPage = data.optString("nextPage");
									for(int i=0;i<collectionItems.size();i++){
										PhotoViewFragment  fragment = new PhotoViewFragment();
										Bundle b = new Bundle();
										b.putInt("index", fragments.size());
										b.putString("photoId", collectionItems.get(i).getId());
										fragment.setArguments(b);
										fragments.add(fragment);
									}
									mFragmentAdapter.setFragments(fragments);
									mFragmentAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}else{
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
							}
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						Loger.d("response:::"+response);
						mIsRefreshing = false;
					}
				});
	}
	
	/**
	 * Needs a tag name. Reads "photoList" entries and their "photo_id", filtered by the current
	 * baby and the tag.
	 */
	private void doGetTagAlbumNextPage() {//标签列表
		if (mIsRefreshing || StringHelper.isEmpty(tagName)){
			return;
		}
		mIsRefreshing = true;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", ""+ nextPage);
		params.put("baby_id", BabyInfoUtil.getCurBabyId());
		params.put("tag", tagName);
		HttpRequestUtil.doHttpGetRequest(mContext, "http://api.album.example/tag/tag/tagPhotoList",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), 
				new HttpRequestUtil.RequestResponseListener(){
					@Override
					public void success(int statuscode, String response) {
						mIsRefreshing = false;
						if(!StringHelper.isEmpty(response)){
							if (HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)) {
								try {
									List<TagAlbumPhotoItem> tagPhotoItems = new ArrayList<TagAlbumPhotoItem>();
									JSONObject json = new JSONObject(response);
									JSONObject data = json.getJSONObject("data");
									JSONArray list = data.optJSONArray("photoList");
									if (list != null) {
										for (int i = 0; i < list.length(); i++) {
											JSONObject o = null;
											try {
												o = list.getJSONObject(i);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											if (o != null) {
												String id = o.optString("photo_id");
												TagAlbumPhotoItem item = new TagAlbumPhotoItem();
												item.image_id=id;
												tagPhotoItems.add(item);
											}
										}
									}
									// Same cursor rule as the collection list: "0" or "1" ends
									// paging.
									nextPage = data.optString("nextPage");
									for(int i=0;i<tagPhotoItems.size();i++){
										PhotoViewFragment  fragment = new PhotoViewFragment();
										Bundle b = new Bundle();
										b.putInt("index", fragments.size());
										b.putString("photoId", tagPhotoItems.get(i).image_id);
										fragment.setArguments(b);
										fragments.add(fragment);
									}
									mFragmentAdapter.setFragments(fragments);
									mFragmentAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}else{
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
							}
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						Loger.d("response:::"+response);
						mIsRefreshing = false;
					}
				});
	}

	/**
	 * The label is updated from the list the dialog hands back; for example, 3 tags give "标签 3"
	 * and an empty list gives "标签".
	 */
	private void showTagManagerDialog(){
		PhotoViewItem item =  fragments.get(mViewPager.getCurrentItem()).getItem();
		if(item!=null){
			new TagManagerDialog.Builder(mContext)
			.setNegativeButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setTagAddSuccessListener(new TagManagerDialog.TagAddListener() {
				@Override
				public void success(List<PtTag> mListTag) {
					String tag = "标签";
					if(mListTag.size()>0){
						tag = "标签 "+mListTag.size();
					}
					tag_tv.setText(tag);
				}
			}).Create(TagManagerDialog.TYPE_PHOTO,item.getPhoto_id()).show();
		}
		
	}
	
	/**
	 * A null or empty tag list shows the bare label; otherwise the count is appended, as in "标签
	 * 2".
	 */
	private void updateTagUI(PhotoViewItem item){
		ArrayList<String> tagStrings = item.getTaglist();
		String tag = "标签";
		if(tagStrings!=null&& tagStrings.size()>0){
			tag = "标签 "+tagStrings.size();
		}
		tag_tv.setText(tag);
	}
	
	/**
	 * Ignores items for pages other than the one on screen, so a neighbour page finishing its load
	 * offscreen cannot overwrite the toolbar.
	 */
	public void updateCurViewUiByPositon(int positon, PhotoViewItem item){
		if(positon==curPhotoPosition){
			updateCurViewUi(item);
		}
	}
	
	/**
	 * A null item leaves the toolbar as it was. is_choiceness is parsed as a long, and any value
	 * above 0 marks the photo as collected.
	 */
	private void updateCurViewUi(PhotoViewItem item) {
		if(item!=null){
			updateTagUI(item);
			if(StringHelper.stringToLong(item.getIs_choiceness())>0){
				colletion.setSelected(true);
			}else{
				colletion.setSelected(false);
			}
			updateKissNum(item.getPraiseNums());
			updateKissUserLayout(item);
		}
    }


	/**
	 * Only switches the praise icon's selected state: a count above 0 selects it; the kiss_num
	 * text is not set here.
	 */
	private void updateKissNum(String kissNumString) {

		int kissNum = StringHelper.stringToInt(kissNumString);
		if(kissNum>0){
			tips_kiss.setSelected(true);
		}else{
			tips_kiss.setSelected(false);
		}

    }

    /**
     * Rebuilds the avatar row on every call. INVISIBLE rather than GONE keeps the row's space when
     * nobody has praised the photo.
     */
    private void updateKissUserLayout(PhotoViewItem item) {
        ArrayList<PhotoViewItem.PraiseUserItem> list = item.getPraiseUserList();
        if (list == null || list.size()==0) {
            kiss_user_layout.setVisibility(View.INVISIBLE);
        }else{
            kiss_user_layout.setVisibility(View.VISIBLE);
        }
        kiss_user_container.removeAllViews();
        if (list != null){
            for (int i = 0; i < list.size(); i++) {
                RoundImageView view = new RoundImageView(mContext);
                // Each avatar is 32dp square with 3dp margins left and right, converted to pixels
                // for the current screen.
                int padding = DisplayHelper.dipTopx(3);
                LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(
                        DisplayHelper.dipTopx(32),DisplayHelper.dipTopx(32));
                params.setMargins(padding,0,padding,0);
                view.setLayoutParams(params);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(RelationItem.Tag.getResIdByTag(list.get(i).getRelationship_tag())) // 设置图片Uri为空或是错误的时候显示的图片
                        .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                        .showImageOnFail(BitmapHelper.getLoadingDrawable())
                        .considerExifParams(true)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(list.get(i).getAvatar(), view,options);
                kiss_user_container.addView(view);
                // Checked after addView, so at most seven avatars are shown (indexes 0–6). With 10
                // users, 7 avatars appear and the label reads "10人亲过".
                if (i >= 6) {
                    break;
                }
            }
            kiss_user_num.setText(list.size()+"人亲过");
        }

    }



    /**
     * The icon shrinks from full size to 0.2 in 100ms around its centre, then grows from 0.2 to
     * 1.2 in 100ms. No fill-after is set, so it snaps back to normal size afterwards.
     */
    private void startKissAnimation(){
		Animation anim = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		anim.setDuration(100);
		final Animation animBig = new ScaleAnimation( 0.2f, 1.2f,0.2f, 1.2f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animBig.setDuration(100);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation){

			}
			@Override
			public void onAnimationRepeat(Animation animation){

			}
			@Override
			public void onAnimationEnd(Animation animation){
				tips_kiss.startAnimation(animBig);
			}
		});
		tips_kiss.startAnimation(anim);

		startNewKissAnimation();
	}

	/**
	 * The chain is built from last to first, because each step needs the step that follows it. It
	 * runs animDi 0.45→0.75, animbig2D →1.00, animS2big →0.75, animSmall →0.81, animBiger →0.78,
	 * animBig →0.75 and animOrigin →0.45, taking 1360ms in total before the overlay hides.
	 */
	private void startNewKissAnimation(){
		Animation animOrigin = startNewKissAnimation(0.75f, 0.45f, 0.75f, 0.45f,200,null);
		Animation animBig = startNewKissAnimation(0.78f,  0.75f, 0.78f, 0.75f,500,animOrigin);
		Animation animBiger = startNewKissAnimation(0.81f,  0.78f, 0.81f,  0.78f,200,animBig);
		Animation animSmall = startNewKissAnimation(0.75f,  0.81f, 0.75f, 0.81f,120,animBiger);
		Animation animS2big = startNewKissAnimation(1.00f,  0.75f, 1.00f,  0.75f,120,animSmall);
		Animation animbig2D = startNewKissAnimation(0.75f,  1.00f, 0.75f, 1.00f,120,animS2big);
		Animation animDi = startNewKissAnimation(0.45f, 0.75f, 0.45f, 0.75f,100,animbig2D);
		kiss_effect.setVisibility(View.VISIBLE);
		kiss_effect.startAnimation(animDi);

	}
	/**
	 * Returns the scale animation without starting it. On end it starts the next animation, or
	 * hides kiss_effect when there is no next one, which ends the chain.
	 */
	private Animation startNewKissAnimation(float fromX,float toX,float fromY,float toY,long duration, final  Animation toAnimation){
		Animation anim = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation){

			}
			@Override
			public void onAnimationRepeat(Animation animation){

			}
			@Override
			public void onAnimationEnd(Animation animation){
				if(toAnimation!=null){
					kiss_effect.startAnimation(toAnimation);
				}else{
					kiss_effect.setVisibility(View.INVISIBLE);
				}

			}
		});
		return anim;
	}

    /**
     * 赞
     */
    private void kiss_photo() {
		// The analytics event is recorded even when the photo's data is not loaded and no request
		// is sent.
		MobclickAgent.onEvent(mContext, UmengTouchEvent.KISS_PHOTO);
		final PhotoViewItem item = fragments.get(mViewPager.getCurrentItem()).getItem();
		if (item != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("photo_id", item.getPhoto_id());
			HttpRequestUtil.doHttpPostRequest(mContext,"http://api.album.example/album/album/photoPraise",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),false,false,new HttpRequestUtil.RequestResponseListener(){
				@Override
				public void success(int statuscode, String response){
					try{
						JSONObject json = new JSONObject(response);
						String status = json.getString("status");
						String msg = json.getString("msg");
						if(status.equals(HttpRequestUtil.ResponseCode.api_code_200)){
							// Success broadcasts a praise event and asks the fragment now on
							// screen to reload the photo details for this photo id.
							EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_KISS_PHOTO));
							fragments.get(mViewPager.getCurrentItem()).getPhotoItemDetail(item.getPhoto_id());
						}
						// The server's message is shown for any parsed status; failed() is empty,
						// so network errors show nothing.
						showToast(msg);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				public void failed(int statuscode, String response){

				}
			});
		}
	}

	/**
	 * 删除照片对话框
	 */
	private void showDeletePhotoDialog(){
		// The button set through setPositiveButton carries the cancel label and only dismisses;
		// the one set through setNegativeButton carries the OK label and deletes.
		new ConfirmDialogBuilder(mContext)
				.setMessage("真的需要删除照片吗？")
				.setPositiveButton(getString(R.string.btn_cancle),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deletePhoto();
							}
						}).Create().show();
	}

	/**
	 * 删除照片
	 */
	private void deletePhoto(){
		// The position is captured before the request, so the removal targets this page's index
		// even if the user swipes before the response arrives.
		final int position = mViewPager.getCurrentItem();
		final PhotoViewItem item = fragments.get(mViewPager.getCurrentItem()).getItem();
		if(item!=null){
			// The cached image file is found before the request; after success it is used to
			// compute the head hash and is then deleted.
			final File tmp = DiskCacheUtils.findInCache(item.getPhoto(), ImageLoader.getInstance().getDiskCache());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("photo_id", item.getPhoto_id());
			params.put("baby_id", BabyInfoUtil.getCurBabyId());
			HttpRequestUtil.doHttpPostRequest(mContext,"http://api.album.example/album/album/photoDel",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),false,false,new HttpRequestUtil.RequestResponseListener(){
				@Override
				public void success(int statuscode, String response){
					try{
						JSONObject json = new JSONObject(response);
						String status = json.getString("status");
						String msg = json.getString("msg");
						if(status.equals(HttpRequestUtil.ResponseCode.api_code_200)){
							// With no pages left the activity finishes and deleteAll=true is sent.
							// Otherwise the adapter is set again so the pager rebuilds its pages;
							// for example, deleting the last of 5 pages leaves 4, and
							// setCurrentItem(4) is clamped to 3.
							fragments.remove(position);
							Bundle bundle = new Bundle();
							if(fragments.size()<1){//所有照片全部被删除
								mActivity.finish();
								bundle.putBoolean("deleteAll", true);
							}else{
								mFragmentAdapter.setFragments(fragments);
								mViewPager.setAdapter(mFragmentAdapter);
								mViewPager.setCurrentItem(curPhotoPosition);
								mFragmentAdapter.notifyDataSetChanged();
								bundle.putBoolean("deleteAll", false);
							}
							// Upload records whose babyId and headHash match the deleted photo's
							// cached file are removed from the upload database.
							String headHash = CommonUtils.getFileHeadHash(tmp);
							Map<String, String> map = new HashMap<String, String>();
							map.put("babyId", BabyInfoUtil.getCurBabyId());
							map.put("headHash", headHash);
							List<FileInfo> fileInfos = FileUploadDBHelper.getInstance().queryList(map);
							if(fileInfos!=null&&fileInfos.size()>0){
								for(int i=0;i<fileInfos.size();i++){
									FileInfo item = fileInfos.get(i);
									FileUploadDBHelper.getInstance().delete(item);
								}
							}
							try {
								tmp.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Closes the more-actions dialog when the delete was started from it.
							if(moreDialog!=null){
								moreDialog.dismiss();
							}
							// Other screens learn of the deletion through this event; the bundle's
							// deleteAll flag tells them whether the pager was emptied.
							EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_PHOTO_DELETED, bundle));
						}
						showToast(msg);
					}catch(JSONException e){
						showToast(getString(R.string.oprate_fail));
						e.printStackTrace();
					}
				}

				@Override
				public void failed(int statuscode, String response){

				}
			});
		}
	}

	/**
     * 收藏  添加到精选
     */
    private void addCollection(){
    	// Toggles the collection state. Example: is_choiceness "0" calls the add endpoint, and on
    	// success the item becomes "1" and the icon is selected.
    	int position = mViewPager.getCurrentItem();
		final PhotoViewItem item = fragments.get(position).getItem();
		if(item!=null){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("photo_id", item.getPhoto_id());
			params.put("baby_id", BabyInfoUtil.getCurBabyId());
			String url ;
			if(StringHelper.stringToLong(item.getIs_choiceness())>0){//取消精选
				url = "http://api.album.example/album/album/delChoicenessPhoto";
				MobclickAgent.onEvent(mContext, UmengTouchEvent.CANCEL_CHOICENESS);
			}else{//添加到精选
				url = "http://api.album.example/album/album/addChoicenessPhoto";
				MobclickAgent.onEvent(mContext, UmengTouchEvent.CHOICENESS);
			}
			HttpRequestUtil.doHttpPostRequest(mContext,url,new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),false,false,new HttpRequestUtil.RequestResponseListener(){
				@Override
				public void success(int statuscode, String response){
					try{
						JSONObject json = new JSONObject(response);
						String status = json.getString("status");
						String msg = json.getString("msg");
						if(status.equals(HttpRequestUtil.ResponseCode.api_code_200)){
							// The item's current flag is read again here, so the local state flips
							// relative to the value at response time, matching the endpoint chosen
							// above.
							if(StringHelper.stringToLong(item.getIs_choiceness())>0){//取消精选
								item.setIs_choiceness("0");
								colletion.setSelected(false);
							}else{//添加到精选
								item.setIs_choiceness("1");
								colletion.setSelected(true);
							}
							Bundle bundle = new Bundle();
							EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_ADD_OR_REMOVE_COLLECTION, bundle));
						}
						showToast(msg);
					}catch(JSONException e){
						showToast(getString(R.string.oprate_fail));
						e.printStackTrace();
					}
				}

				@Override
				public void failed(int statuscode, String response){

				}
			});
		}
    }

    
    /**
     * 保存图片
     */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				showToast("保存失败!");
				break;
			case 1:
				dialog.dismiss();
				showToast(getString(R.string.save_finish));
				break;
			}
		}
	};
	/**
	 * The loading dialog is shown before the item check. The image is copied to a new media file
	 * on a worker thread, and results come back through handler because views cannot be touched
	 * there.
	 */
	private void savePhoto(){
		dialog = new LoadingDialog(mContext);
		dialog.show();
		int position  = mViewPager.getCurrentItem();
		final PhotoViewItem item = fragments.get(position).getItem();
		if(item!=null){
			final String photoUrl = CommonUtils.getDetailImageUrl(item.getPhoto());
			Loger.d("alex+++++photoUrl:"+photoUrl);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The synchronous load fills the disk cache from the detail-size URL; the
					// lookup below uses item.getPhoto() as the cache key.
					ImageLoader.getInstance().loadImageSync(photoUrl,null, BitmapHelper.getImageLoaderOptions(true,null));
					File tmp = DiskCacheUtils.findInCache(item.getPhoto(), ImageLoader.getInstance().getDiscCache());
					if(tmp==null){
						handler.sendEmptyMessage(0);
					}else{
						File mediaFile = CommonUtils.getOutputMediaFile();
						// If the copy fails, failure is reported and the media scan is skipped.
						if (!FileOperateUtil.fileChannelCopy(tmp, mediaFile)) {
							handler.sendEmptyMessage(0);
							return;
						}
						String[] SCAN_TYPES = new String[] {"image/jpeg"};
						// The scan, typed as image/jpeg, registers the copied file with the media
						// store so it can be seen in the gallery.
						MediaScannerConnection.scanFile(mContext, new String[] { mediaFile.getPath() }, SCAN_TYPES, null);
						handler.sendEmptyMessage(1);
					}
				}

			}).start();

		}
	}

	/**
	 * 更多操作
	 */
	private void showMoreDialog(){
		// The dialog opens only after the current photo has loaded, and it is kept in moreDialog
		// so delete, date and report callbacks can dismiss it.
		final PhotoViewItem item =  fragments.get(mViewPager.getCurrentItem()).getItem();
		if(item!=null){
			moreDialog = new MoreDialog(mContext, R.style.pt_dialog_style);
			moreDialog.show();
		}
	}

	/**
	 * Loading dialog for savePhoto; handler dismisses it once the worker thread reports.
	 */
	private Dialog dialog;
	private Dialog moreDialog;

	/**
	 * 选择拍摄日期
	 */
	private void selectShootDate(){
		// The date picker opens at the photo's current shooting date; shoot_time is in seconds, so
		// it is multiplied by 1000 before being used as epoch milliseconds.
		final PhotoViewItem item = fragments.get(mViewPager.getCurrentItem()).getItem();
		if(item!=null){
			final Calendar c = new GregorianCalendar();
			c.setTimeInMillis(StringHelper.stringToLong(item.getShoot_time())*1000);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			//onDateSet可能被调用多次，用一个boolean确保接口只会被调用一次
			Dialog dialog = new DatePickerDialog(this,DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
				boolean seted=false;
				@Override
				public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth,
									  int selectedDay) {
					Date d = new Date(new GregorianCalendar(selectedYear, selectedMonth, selectedDay)
							.getTimeInMillis());
					// Only year, month and day of c change, so the original time of day is kept; a
					// photo taken at 14:30 stays at 14:30 on the chosen date.
					c.set(selectedYear, selectedMonth, selectedDay);
					SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.time_format_ymd_hms));
					String time  = dateFormat.format(new Date(c.getTimeInMillis()));
					if(!seted)
					{
						modifyDate(time);
						seted=true;
					}
				}
			}, year, month, day);
			dialog.show();

		}
	}

	/**
	 * Sends the formatted date as shoot_time. On success it dismisses moreDialog, which the
	 * more-actions dialog has set, since that is where the date change starts.
	 */
	private void modifyDate(String date) {
		final PhotoViewItem item =  fragments.get(mViewPager.getCurrentItem()).getItem();
		if(item!=null){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("photo_id", item.getPhoto_id());
			params.put("shoot_time", date);
			params.put("baby_id", BabyInfoUtil.getCurBabyId());
			HttpRequestUtil.doHttpPostRequest(mContext,"http://api.album.example/album/album/modifyPhotoShoottime",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener(){
				@Override
				public void success(int statuscode, String response){
					try{
						JSONObject json = new JSONObject(response);
						String status = json.getString("status");
						String msg = json.getString("msg");
						if(status.equals(HttpRequestUtil.ResponseCode.api_code_200)){
							moreDialog.dismiss();
						}
						showToast(msg);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				public void failed(int statuscode, String response){

				}
			});
		}
	}
	
	/**
	 * Reports the photo on screen; on success the more-actions dialog closes, and the server's
	 * message is shown either way.
	 */
	private void report(){//举报冒犯图片
		final PhotoViewItem item =  fragments.get(mViewPager.getCurrentItem()).getItem();
		if(item!=null){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("photo_id", item.getPhoto_id());
			HttpRequestUtil.doHttpPostRequest(mContext,"http://api.album.example/album/album/photoReport",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener(){
				@Override
				public void success(int statuscode, String response){
					try{
						JSONObject json = new JSONObject(response);
						String status = json.getString("status");
						String msg = json.getString("msg");
						if(status.equals(HttpRequestUtil.ResponseCode.api_code_200)){
							moreDialog.dismiss();
						}
						showToast(msg);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				public void failed(int statuscode, String response){

				}
			});
		}
	}

	/**
	 * 更多操作对话框
	 */
	public class MoreDialog extends Dialog implements View.OnClickListener{
		/**
		 * Null until queryShare's response arrives; share buttons tapped before then only log.
		 */
		private ShareTools mShareTools;
		private String mPhotoUrl;
		private String mAge;
		public MoreDialog(Context context, int theme) {
			super(context,theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setContentView(getLayoutInflater().inflate(R.layout.dialog_photo_detail_more_layout, null));
			getWindow().setBackgroundDrawableResource(R.color.transparent);
			WindowManager.LayoutParams params=getWindow().getAttributes();
			params.width=WindowManager.LayoutParams.MATCH_PARENT;
			params.height=WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);
			getWindow().setGravity(Gravity.BOTTOM);
			doInitListener();
			// Share content is fetched each time a dialog is created, for the photo on screen at
			// that moment.
			queryShare();
		}
		private void doInitListener(){
			findViewById(R.id.share_wechat_friend_ll).setOnClickListener(this);
			findViewById(R.id.share_wechat_ll).setOnClickListener(this);
			findViewById(R.id.share_qq_zone_ll).setOnClickListener(this);
			findViewById(R.id.share_weibo_ll).setOnClickListener(this);

			findViewById(R.id.save_layout).setOnClickListener(this);
			findViewById(R.id.modify_date_layout).setOnClickListener(this);
			findViewById(R.id.delete_layout).setOnClickListener(this);
			findViewById(R.id.report_layout).setOnClickListener(this);
			findViewById(R.id.cancle_btn).setOnClickListener(this);
		}

		/**
		 * Uses the activity's context rather than the dialog's for the toast.
		 */
		private void showToast(String msg) {
			Toast.makeText(ActivityPhotoDetail.this.mContext, msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onClick(View v) {
			// Each share option first dismisses the dialog, then checks by package name that the
			// target app is installed before calling ShareTools.
			switch (v.getId()) {
			case R.id.share_wechat_friend_ll:
				moreDialog.dismiss();
				if(CommonUtils.isAppInstalled(ActivityPhotoDetail.this.mContext,"com.tencent.mm")){
					if(mShareTools!=null){
						showToast( "请稍等...");
						mShareTools.sendBitmapToWeixin(false);
					}else{
						Loger.d("share tools is null");
					}
				}else{
					showToast("未安装微信!");
				}
				break;
			case R.id.share_wechat_ll:
				moreDialog.dismiss();
				if(CommonUtils.isAppInstalled(ActivityPhotoDetail.this.mContext,"com.tencent.mm")){
					if(mShareTools!=null){
						mShareTools.sendBitmapToWeixin(true);
						showToast( "请稍等...");
					}else{
						Loger.d("share tools is null");
					}
				}else{
					showToast("未安装微信!");
				}
				break;
			case R.id.share_qq_zone_ll:
				moreDialog.dismiss();
				if(CommonUtils.isAppInstalled(ActivityPhotoDetail.this.mContext,"com.tencent.mobileqq")){
					if(mShareTools!=null){
						mShareTools.doShareToQzone();
						showToast( "请稍等...");
					}else{
						Loger.d("share tools is null");
					}
				}else{
					showToast("未安装QQ!");
				}
				break;
			case R.id.share_weibo_ll:
				moreDialog.dismiss();

				if(CommonUtils.isAppInstalled(ActivityPhotoDetail.this.mContext,"com.sina.weibo")){

					if(mShareTools!=null){
						showToast( "请稍等...");
						mShareTools.doShareToWeibo();
					}else{
						Loger.d("share tools is null");
					}

				}else{
					showToast("未安装新浪微博!");
				}
				break;
			case R.id.save_layout://保存图片到本地
				moreDialog.dismiss();
				savePhoto();
				break;
			// Leaves the dialog open; modifyDate dismisses it once the server accepts the new
			// date.
			case R.id.modify_date_layout://修改日期
				selectShootDate();
				break;
			// Goes through the same confirmation as the toolbar delete; the dialog is closed only
			// after a successful delete.
			case R.id.delete_layout://删除该图
				showDeletePhotoDialog();
				break;
			case R.id.report_layout://举报冒犯图片
				report();
				break;
			case R.id.cancle_btn://取消
				dismiss();
				break;
			default:
				break;
			}

		}


		/**
		 * Builds ShareTools from the photo URL and the server's "data.title", then sets a share
		 * link built from the photo id. A JSON error leaves mShareTools null.
		 */
		public void queryShare(){
			PhotoViewItem item =  fragments.get(mViewPager.getCurrentItem()).getItem();
			if(item!=null){
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("baby_id",BabyInfoUtil.getCurBabyId());
				params.put("photo_id", item.getPhoto_id());
				mPhotoUrl = item.getPhoto();
				HttpRequestUtil.doHttpGetRequest(mActivity, "http://api.album.example/baby/baby/getShareContent",new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
						new HttpRequestUtil.RequestResponseListener(){
							@Override
							public void success(int statuscode, String response) {
								try {
									JSONObject json = new JSONObject(response);
									JSONObject obj = json.getJSONObject("data");
									String sharesubTitle = obj.getString("title");
									mShareTools = new ShareTools(mActivity,mPhotoUrl,sharesubTitle);
									mShareTools.setSharePhotoId("http://photo.example/album/album/photoView?photo_id=" + item.getPhoto_id());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void failed(int statuscode, String response) {
								Loger.d("response:::"+response);
							}
						});
			}
		}
	}

}
