/*
 * Reads album and media listings from the Android MediaStore through the content resolver.
 * loadAlbumsList returns one summary row per bucket for a given media type, traverseVideoFolder
 * returns a single summary for mp4 videos, and loadMediaList lists the files of one bucket or of
 * all buckets. Rows with a zero count, videos with no size or duration, and non-video entries
 * whose file is missing are dropped. Every cursor is closed before returning.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Video.Media;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.VideoUtil;
import com.sellelor.library.im.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册信息
 */
public class AlbumsLoader {
    private static final String TAG = AlbumsLoader.class.getSimpleName();
    /**
     * The external Files table holds images and videos together, and its media_type column tells
     * them apart.
     */
    private static final Uri mBaseUri = Files.getContentUri("external");
    /**
     * Columns are read back by position, so this order must match the cursor.getXxx indexes in
     * loadAlbumsList; index 5 holds the per-album count.
     */
    private static final String[] PROJECTION_BUCKET = {
            Media.BUCKET_ID,  //相册ID
            Files.FileColumns.MEDIA_TYPE,  //文件类型：图片、视频、文件
            Media.BUCKET_DISPLAY_NAME,  //相册名称
            Media.DATA,  //第一个数据的路径
            Media._ID,  //第一个数据的ID
            "count("+Media._ID+")"  //数据总个数
    };
    /**
     * The selection closes a parenthesis and appends GROUP BY (1, so inside the parentheses that
     * the query puts around a selection the rows are grouped by the first projected column, the
     * bucket ID. That makes count(_id) a per-album total and gives one row per album.
     */
    private static String  BUCKET_GROUP_BY = String.format("%s = ?",MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)+")"+" GROUP BY (1";
    /**
     * Albums whose newest item was taken most recently come first.
     */
    private static final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";
    public static List<AlbumsMediaInfo> loadAlbumsList(Context context, int type) {
        Cursor cursor = null;
        List<AlbumsMediaInfo> dataList;
        try
        {
            cursor = context.getContentResolver().query(mBaseUri, PROJECTION_BUCKET, BUCKET_GROUP_BY,new String[]{String.valueOf(type)}, BUCKET_ORDER_BY);
            // A null or empty cursor gives an empty list; the finally block still closes a
            // non-null cursor on this early return.
            if (cursor == null || !cursor.moveToFirst())
            {
                LogUtil.i(TAG, "loadAlbumsList->invalid query result cursor is null or empty: %s", cursor);
                dataList = new ArrayList<AlbumsMediaInfo>(0);
                return dataList;
            }
            //创建查询结果的Bean对象存放的集合
            dataList = new ArrayList<AlbumsMediaInfo>(cursor.getCount());
            do
            {
                AlbumsMediaInfo albums = new AlbumsMediaInfo();
                albums.albumsId = cursor.getInt(0);
                albums.albumsType = cursor.getInt(1);
                albums.albumsName = cursor.getString(2);
                albums.data = cursor.getString(3);
                albums.id = cursor.getInt(4);
                albums.count = cursor.getInt(5);
                // Albums with a count of zero are left out of the result.
                if (albums.count > 0)
                {
                    dataList.add(albums);
                }

            } while (cursor.moveToNext());
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        return dataList;
    }

    //查询手机内所有的视频文件夹
    public static List<AlbumsMediaInfo> traverseVideoFolder(Context context) {

        final String[] VIDEO_PROJECTION = { MediaStore.Video.Media.BUCKET_ID,  //相册ID
                MediaStore.Video.Media.DATA,  //第一个数据的路径
                MediaStore.Video.Media._ID,  //第一个数据的ID
                "count(" + MediaStore.Video.Media._ID + ")"  //数据总个数
        };  //要查询的数据列
        String BUCKET_GROUP_BY = String.format("%s = ?",MediaStore.Video.Media.MIME_TYPE);
        // With count() in the projection and no GROUP BY in the selection, SQLite folds all
        // matching mp4 rows into one result row, so the list holds at most one entry.
        Cursor videoCursor =context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, BUCKET_GROUP_BY, new String[] { "video/mp4" }, null);
        List<AlbumsMediaInfo> videoAlbumList = new ArrayList<AlbumsMediaInfo>();
        if (videoCursor == null || !videoCursor.moveToFirst())
        {
            if(videoCursor!=null)
                videoCursor.close();
            return videoAlbumList;
        }

        //查找并转存每个实例
        do
        {
            AlbumsMediaInfo videoAlbum = new AlbumsMediaInfo();
            // The stored ID is the row's bucket ID plus one, so it never equals that bucket's own
            // ID in this field.
            videoAlbum.albumsId = videoCursor.getInt(0)+1;
            videoAlbum.data = videoCursor.getString(1);
            videoAlbum.id = videoCursor.getInt(2);
            videoAlbum.count = videoCursor.getInt(3);
            videoAlbum.albumsName = context.getString(R.string.chat_mediaview_video_title);
            // 3 is the MediaStore video media type, which makes compareTo in AlbumsMediaInfo sort
            // this entry ahead of ordinary albums.
            videoAlbum.albumsType = 3;
            if (videoAlbum.count > 0)
            {
                videoAlbumList.add(videoAlbum);
            }
        }while (videoCursor.moveToNext());
        if(videoCursor!=null)
            videoCursor.close();
        return videoAlbumList;
    }

    /**
     * 将该目录下的多媒体文件存入的集合
     * @param context
     * @param albumsId  目录的ID
     * @param videoFlag 是否需要视频
     */
    public static List<MediaInfo> loadMediaList(Context context, boolean videoFlag, int type, int albumsId) {
        final String[] PROJECTION_MEDIA = { Media._ID,  //第一个数据的ID
                Files.FileColumns.MEDIA_TYPE,  //文件类型：图片、视频、文件
                Media.SIZE, //视频大小
                Media.DISPLAY_NAME, //视频为显示名
                Media.DURATION, //视频时长
                Media.DATA
        };  //视频为地址
        // The default selection picks one media type inside one bucket, for example type 1 and
        // albumsId 42 gives images of bucket 42.
        String MEDIA_TYPE_STRING = String.format("%s = ? and %s = ?",MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.BUCKET_ID);
        String[] selectionArgs = { String.valueOf(type),
                String.valueOf(albumsId) };
        // The row limit is appended to the sort clause, capping the result at 1000 entries, newest
        // first.
        final String  BUCKET_ORDER_BY = "datetaken DESC limit 1000";
        String mimeType;
        mimeType=MediaStore.Video.Media.MIME_TYPE;
        // For type 3 the bucket filter is replaced by an mp4 MIME filter, so albumsId is ignored
        // unless the -1 branch below overrides the selection again.
        if(type==3){
            MEDIA_TYPE_STRING = String.format("%s = ? and %s = ?",MediaStore.Files.FileColumns.MEDIA_TYPE,mimeType);
            selectionArgs=new String[]{String.valueOf(3),"video/mp4"};
        }
        //全部相册并且加载视频文件
        if(albumsId==-1){
            if (videoFlag)
            {
                // AND binds tighter than OR, so this reads as (mp4 videos) or (any image) across
                // all buckets.
                MEDIA_TYPE_STRING = String.format("%s = ? and %s = ?"+" or "+"%s = ?",MediaStore.Files.FileColumns.MEDIA_TYPE,mimeType,MediaStore.Files.FileColumns.MEDIA_TYPE);
                selectionArgs = new String[] { String.valueOf(3),"video/mp4",String.valueOf(1)};
            }else {//全部相册不加载视频文件
                MEDIA_TYPE_STRING = String.format("%s = ?",MediaStore.Files.FileColumns.MEDIA_TYPE);
                selectionArgs = new String[] { String.valueOf(1)};
            }
        }
        List<MediaInfo> mediaList = new ArrayList<MediaInfo>();
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(mBaseUri, PROJECTION_MEDIA, MEDIA_TYPE_STRING , selectionArgs, BUCKET_ORDER_BY);
            if (cursor == null || !cursor.moveToFirst())
            {
                LogUtil.w(TAG, "cursor is null or move to first fail, cursor: %s", cursor);
            }
            else
            {
                do
                {
                    MediaInfo media = new MediaInfo();
                    media.id = cursor.getInt(0);
                    media.mediaType = cursor.getInt(1);
                    media.size = cursor.getLong(2);
                    media.fileName = cursor.getString(3);
                    // Duration comes in milliseconds and integer division truncates, for example
                    // 2500 ms becomes 2 s and 800 ms becomes 0, and a 0 duration is filtered out
                    // below.
                    media.duration = cursor.getInt(4) / 1000; //转换为秒
                    media.data = cursor.getString(5);

                    if(media.mediaType == Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        // The thumbnail is fetched before the filters, so a video that is then
                        // skipped still costs a thumbnail load; the weak reference lets the bitmap
                        // be reclaimed, so readers must allow for null.
                        Bitmap videoThumb = VideoUtil.getResolverVideoThumbInfo(context,media.id);
                        media.thumbRef = new WeakReference<Bitmap>(videoThumb);
                    }
                    //视频可能出现size==0的情况，此种情况下播放不出来,所以过滤掉
                    if(media.mediaType==Files.FileColumns.MEDIA_TYPE_VIDEO){
                        // continue inside the do-while jumps to the moveToNext condition, so a
                        // skipped row still advances the cursor.
                        if(media.size <=0||media.duration <=0){
                            continue;
                        }
                    }else{
                        //判断文件是否存在,如果不存在就不添加
                        File mediaFile=media.data!=null?new File(media.data):null;
                        // Non-video entries are kept only if their path is non-null and the file
                        // exists on disk.
                        if(mediaFile==null||!mediaFile.exists()){
                            LogUtil.i(TAG, "media not exist: " + media.data);
                            continue;
                        }
                    }
                    mediaList.add(media);
                }
                while (cursor.moveToNext());
                LogUtil.i(TAG, "query media count: " + mediaList.size());
            }
        }catch (Exception e){
            // Any failure while querying or reading is logged, and the rows collected so far are
            // still returned.
            LogUtil.e(TAG,"query media list exception: ",e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        return mediaList;
    }

}
