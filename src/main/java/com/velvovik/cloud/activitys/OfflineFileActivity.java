/*
 * Scans the offline file directory in the background and shows every file found in a list.
 * listFiles recurses through subdirectories, adding each non-directory file to mLocalFileDataList
 * and each image path to mImageList, and posts count updates to the loading view through mHandler.
 * When the scan ends and the activity is still alive, bindView swaps to the list layout. Tapping
 * an image opens PreviewActivity with the full image list. onDestroy sets isDestroyed, which stops
 * the scan.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.adapter.LocalFileListAdapter;
import com.velvovik.cloud.data.LocalFileData;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.util.UtilFile;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.io.File;
import java.util.ArrayList;

public class OfflineFileActivity extends BaseActionBarActivity
{

	private ArrayList<LocalFileData> mLocalFileDataList;
	private LocalFileListAdapter mLocalFileListAdapter;
	private ArrayList<String> mImageList;
	private boolean isDestroyed;
	private ListView mLV;
	private static final int MSG_UPDATE_FIND_FILE_COUNT = 1;
	private ImageFetcher mImageFetcher;

	/**
	 * Runs on the main thread. Each update reads the current list size into the loading view's
	 * progress text.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_UPDATE_FIND_FILE_COUNT:
				TextView progressTV = (TextView) findViewById(R.id.loading_view_progress_tv);
				if (progressTV != null)
				{
					progressTV.setVisibility(View.VISIBLE);
					progressTV.setText(String.format(getResources().getString(R.string.format_find_many_in_total), mLocalFileDataList.size()));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setTitle(R.string.offline_file);
		mLocalFileDataList = new ArrayList<LocalFileData>();
		mImageList = new ArrayList<String>();
		setContentView(R.layout.loading_view);
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				String offlineFilePath = YKConfig.getOfflineFilePath();
				listFiles(new File(offlineFilePath));
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				// Skips binding if the activity was finished or destroyed while the scan ran.
				if (!(isDestroyed || isFinishing()))
				{
					bindView();
				}
			}
		}.execute();

		// onPostExecute runs only after onCreate returns, so mImageFetcher is already set when
		// bindView hands it to the adapter.
		mImageFetcher = getNewImageFetcher();
	}

	private void bindView()
	{
		setContentView(R.layout.listview_layout_commen);
		mLV = (ListView) findViewById(R.id.list);
		TextView emptyTV = (TextView) findViewById(R.id.empty);
		emptyTV.setText(R.string.tip_no_cache_file);
		mLocalFileListAdapter = new LocalFileListAdapter(this, mLocalFileDataList, mLV, mImageFetcher);
		mLV.setAdapter(mLocalFileListAdapter);
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				NBSActionInstrumentation.onItemClickEnter(view, position, this);
				LocalFileData localFileData = (LocalFileData) parent.getItemAtPosition(position);
				if (UtilFile.isImageFile(localFileData.getFilename()))
				{
					Intent intent = new Intent(OfflineFileActivity.this, PreviewActivity.class);
					intent.putExtra("localFilePath", localFileData.getFullpath());
					intent.putExtra("pic_array_list", mImageList);
					intent.putExtra("gallery_mode", 2);
					intent.putExtra("preview_file_type", "image");
					startActivity(intent);
				}
				NBSActionInstrumentation.onItemClickExit();
			}
		});

		// The empty view appears when the scan found no files.
		mLV.setEmptyView(findViewById(R.id.empty_ll));
	}

	/**
	 * Flattens the directory tree into one list. Directories are only descended into and never
	 * listed themselves.
	 */
	private void listFiles(File file)
	{

		if (file.isDirectory())
		{
			// listFiles returns null for a directory it cannot read, and iterating over that null
			// throws into the catch below.
			File[] files = file.listFiles();
			try
			{
				for (File f : files)
				{
					// Checked before each entry, so a destroyed activity stops the walk at every
					// depth.
					if (isDestroyed || isFinishing())
					{
						return;
					}
					if (!f.isDirectory())
					{
						File file2 = new File(f.getAbsolutePath());
						mLocalFileDataList.add(new LocalFileData(file2.getName(), file2.length(), file2.getPath(), file2.isDirectory(), file2.lastModified()));
						String filename = file2.getName();
						if (UtilFile.isImageFile(filename))
						{
							mImageList.add(file2.getPath());
						}
						// Removing the pending message first leaves at most one count update
						// queued, so a burst of files causes one redraw.
						mHandler.removeMessages(MSG_UPDATE_FIND_FILE_COUNT);
						mHandler.sendEmptyMessage(MSG_UPDATE_FIND_FILE_COUNT);
					}
					else
					{
						listFiles(f);
					}
				}
			}
			catch (Exception e)
			{
				// an unreadable directory ends the scan of this level
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Set before super so the background scan sees it as soon as possible.
		isDestroyed = true;
		super.onDestroy();
	}
}
