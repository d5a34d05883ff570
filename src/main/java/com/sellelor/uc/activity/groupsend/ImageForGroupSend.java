/*
 * Handles the end of image picking for group sending. It returns to the activity class given at
 * construction, clearing activities above that activity and reusing its instance. The picked media
 * go along as an ArrayList extra only when the list is non-empty, and a picker that is an Activity
 * is then finished.
 */
package com.sellelor.uc.activity.groupsend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.uc.activity.chat.ImageForWhat;
import com.sellelor.uc.base.util.VerifyUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageForGroupSend extends ImageForWhat {

	Class fromClass;
	
	public ImageForGroupSend(Class fromClass) {
		super(2);
		this.fromClass = fromClass;
	}

	@Override
	public <T> void onFinish(Context packageContext, Bundle oriBundle, List<T> mediaList) {
		Intent intent = new Intent(packageContext, fromClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if(!VerifyUtil.isNullOrEmpty(mediaList)) {		
			intent.putExtra("extra_media_content_list", (ArrayList)mediaList);
		}
		packageContext.startActivity(intent);
		
		if(packageContext instanceof Activity) {
			((Activity)packageContext).finish();
		}

	}
}
