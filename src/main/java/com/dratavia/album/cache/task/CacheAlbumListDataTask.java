/*
 * Applies a server-returned JSON array of albums to the local database. doTask parses each element
 * into a NewAlbumListItem and passes it to updateLocalAlbumData. That method either deletes a
 * deleted album and its photos, or, for each picture, replaces the local FileInfo rows sharing the
 * photo id and then calls createOrUpdateAlbum to sync the album row. The current baby's local
 * photos are loaded once per run into localBabyPhotos, and getLocalIsExist searches only that
 * snapshot, so rows inserted during the run are not seen by it. The callback fires once at the
 * end, whether or not the list was empty.
 */
package com.dratavia.album.cache.task;

import com.alibaba.fastjson.JSON;
import com.dratavia.album.cache.CacheAlbumUtil;
import com.dratavia.album.cache.CacheManager;
import com.dratavia.album.cache.CacheTask;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.main.bean.NewAlbumListItem;
import com.dratavia.album.main.bean.NewAlbumPicItem;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheAlbumListDataTask extends CacheTask {

    private JSONArray list;
    private static final String TAG = "CacheAlbumList------------->";
    private TinyAlbumHelper tinyAlbumHelper;
    /**
     * Value of is_deleted that marks an album or picture as removed on the server; any other
     * value, including null, counts as live.
     */
    private static final String State_Deleted = "1";//删除状态
    private List<FileInfo> localBabyPhotos;
    private CallBack callBack;

    public interface CallBack {
        void doCallBack();
    }

    public CacheAlbumListDataTask(JSONArray list, CallBack callBack) {
        this.list = list;
        tinyAlbumHelper = TinyAlbumHelper.getInstance();
        this.callBack = callBack;
    }

    /**
     * Queries the upload table with a single babyId condition taken from the current baby, so
     * photos of other babies never take part in the matching below.
     */
    List<FileInfo> getLocalBabyPhotos() {
        return FileUploadDBHelper.getInstance().queryList(new HashMap<String, String>() {{
            put("babyId", BabyInfoUtil.getCurBabyId());
        }});
    }

    @Override
    public void doTask(CacheManager.CacheHandle cacheHandle) {
        if (list != null && list.length() != 0) {
            // Loaded once before the loop; every album in this batch is matched against this same
            // snapshot.
            localBabyPhotos = getLocalBabyPhotos();
            for (int i = 0; i < list.length(); i++) {
                NewAlbumListItem album = null;
                try {
					album = JSON.parseObject(list.getJSONObject(i).toString(), NewAlbumListItem.class);
				} catch (JSONException e) {
					// A JSONException leaves album null, which updateLocalAlbumData skips, so one
					// bad element does not stop the rest of the batch.
					e.printStackTrace();
				}
                updateLocalAlbumData(album);
            }
            if (callBack != null) {
                callBack.doCallBack();
            }
        } else {
            // Called even for a null or empty list, so the caller is notified either way.
            if (callBack != null) {
                callBack.doCallBack();
            }
        }
    }

    /**
     * Linear scan of the snapshot that returns a new, possibly empty list of every local row whose
     * photo id equals photoId, never null; photoId must be non-null because equals is called on
     * it.
     */
    List<FileInfo> getLocalIsExist(String photoId) {
        List<FileInfo> fi = new ArrayList<FileInfo>();
        //如果本地数据库没有数据
        if (localBabyPhotos == null || localBabyPhotos.size() == 0) {
			return fi;
        } else {
            for (FileInfo fileInfo : localBabyPhotos) {
                if (photoId.equals(fileInfo.getPhotoId()))
                    fi.add(fileInfo);
            }
        }
        return fi;
    }

    void updateLocalAlbumData(NewAlbumListItem album) {
        if (album != null) {
        	// 一个相册
        	Loger.d("page album pic size:" + (album.getAlbunPicItem() == null ? 0 : album.getAlbunPicItem().length));
			// A deleted album has its local row removed by remote id, then all its photos; its
			// picture list is not examined.
			boolean albumDeleted = State_Deleted.equals(album.getIs_deleted());
            if(albumDeleted) {
            	// 相册删除 删除相册
            	tinyAlbumHelper.deleteTinyAlbumItem(new HashMap<String, String>() {{
                    put("album_remote_id", album.getAlbum_id());
                }});
            	// 删图片
            	tinyAlbumHelper.deleteAlbumPhotosByAlbumId(album.getAlbum_id());
            } else {
            	// 有图片更新图片
            	NewAlbumPicItem[] picItems = album.getAlbunPicItem();
            	if (picItems != null && picItems.length != 0) {
            		for(int j = 0; j < picItems.length; j++) {
            			NewAlbumPicItem picItem = picItems[j];
            			if(picItem == null) {
            				return;
            			}
            			// 照片状态
            			boolean picDeleted = State_Deleted.equals(picItem.getIs_deleted());
            			//一张照片
                        FileInfo fileInfo = new FileInfo(picItem, album.getAlbum_id(), album.getOwner(), album.getCreate_uid(), BabyInfoUtil.getCurBabyId());
                        String headHash = null;
                        // Matches against the snapshot taken at the start of doTask, not the live
                        // table.
                        List<FileInfo> infos = getLocalIsExist(fileInfo.getPhotoId());//从本地缓存中查出同一个photoid的图片信息 用于删除
                        if(infos != null && infos.size() > 0){
                            String[] ids = new String[infos.size()];
                            for(int m = 0; m < infos.size(); m++){
                                ids[m] = infos.get(m).getPhotoId();
                                // Keeps the first non-empty head hash found among the old rows on
                                // the new row, e.g. old rows with hashes "" and "h1" give the new
                                // row "h1", so the hash survives the delete-and-reinsert.
                                if(StringHelper.isEmpty(headHash) && !StringHelper.isEmpty(infos.get(m).getHeadHash())){
                                    headHash = infos.get(m).getHeadHash();
                                    fileInfo.setHeadHash(headHash);
                                }
                            }
                            // All old rows for this photo id are removed before the insert, so at
                            // most the one fresh row remains; a picture marked deleted is removed
                            // with no replacement.
                            FileUploadDBHelper.getInstance().deletePhotoById(ids);
                        }
                        if(!picDeleted) {								
                        	FileUploadDBHelper.getInstance().insert(fileInfo);//从服务器返回更新到本地数据库
                        }
                        // Runs for every picture, deleted ones included, so the album row is
                        // refreshed once per picture with the same album-level fields.
                        createOrUpdateAlbum(album, fileInfo);
            		}
            	}
            }
        }
    }

    void createOrUpdateAlbum(NewAlbumListItem album, FileInfo fileInfo) {
        TinyAlbumItem tinyAlbumItem = CacheAlbumUtil.checkAlbumExist(fileInfo);//查找本地已存在的相册
        // A server photo count equal to the string "0" means the album is empty, so any existing
        // local album row is deleted and nothing is created.
        if("0".equals(album.getPhoto_number())) {
        	if(tinyAlbumItem != null) {
        		tinyAlbumHelper.getDao().delete(tinyAlbumItem);
        	}
        } else {
        	boolean needCreate = false;//是否需要新建相册
            if (tinyAlbumItem == null) {
            	needCreate = true;
                tinyAlbumItem = CacheAlbumUtil.getNewAlbumItem(fileInfo);
            } 
            // The remote album id string is parsed to an int and widened to long before it is
            // stored.
            tinyAlbumItem.setAlbum_remote_id(((long) StringHelper.stringToInt(fileInfo.getAlbum_id())));
            tinyAlbumItem.setLabel(album.getLabel().toString());
            tinyAlbumItem.setAlbum_story(album.getStory());
            tinyAlbumItem.setKissNum(album.getAlbum_praise_nums());
            tinyAlbumItem.setPhoto_number(album.getPhoto_number());
            // needCreate selects an insert for a row built from the file, or an update for the row
            // found locally.
            if(needCreate) {
            	tinyAlbumHelper.addTinyAlbumItem(tinyAlbumItem);
            } else {
            	tinyAlbumHelper.getDao().update(tinyAlbumItem);
            }
        }
    }
}
