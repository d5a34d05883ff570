/*
 * Wraps a video session object: camera, preview, view, share, snapshot and property calls are
 * forwarded to it, and the constructor registers this object as the session's callback sink.
 * Callbacks about video instances being added, removed or changing their "showdataready" or
 * "strDevice" property are turned into notifications on the TangSDKInstance singleton, keyed by
 * the instance's conference user ID and group ID. Alongside this it keeps a record, keyed by video
 * group ID, of whether a mobile participant's camera faces back. The callbacks keep that record up
 * to date, and isVideoFacingBack reads it.
 */
package com.tang.gnettangsdkui.tangsdkwapper;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.tang.gnettangsdk.CGNetTangSessionErrorInfo;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.CameraInfoArray;
import com.tang.gnettangsdk.IGNetTangVideoInstance;
import com.tang.gnettangsdk.IGNetTangVideoSession;
import com.tang.gnettangsdk.IGNetTangVideoSessionSink;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.ClientType;
import com.tang.gnettangsdkui.entity.UserListItemData;
import com.tang.gnettangsdkui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoSession extends IGNetTangVideoSessionSink {

	/**
	 * May be null, in which case the constructor skips callback registration; every forwarding
	 * method uses it directly, so callers need a non-null session before calling them.
	 */
	private IGNetTangVideoSession m_videoSession;
	
	/**
	 * User IDs whose share was started through this wrapper; startShare and stopShare consult it
	 * so repeated calls for the same user reach the session only once.
	 */
	private List<Long> m_videoShare = new ArrayList<>(0);

	// 是否后置摄像头
	private LongSparseArray<Boolean> m_videoFacingBack;

	private static final String TAG = "VideoSession";

	/**
	 * Registering the sink here is what makes the on* callbacks below fire; without a session no
	 * callbacks arrive and the camera record stays empty.
	 */
	public VideoSession(IGNetTangVideoSession videoService ) {
		m_videoSession = videoService;
		m_videoFacingBack = new LongSparseArray<>();
		if (m_videoSession != null)
			m_videoSession.setSessionCallback(this);
	}
	
	public int UpdateCameraInfo( CameraInfoArray info, long nConfUserID ) {
		// Passes the session's status code back unchanged, like the other int-returning
		// forwarders.
		return m_videoSession.updateCameraInfo(info.cast(), nConfUserID);
	}
	
	public int changeCameraOrientation(int nDeviceIndex, int nOrientationType) {
		return m_videoSession.ChangeCameraOrientation(nDeviceIndex, nOrientationType);
	}
	
	public int resetRenderWindowLocal(int nDeviceIndex, Object pWindow, int nFillMode) {
		return m_videoSession.ResetRenderWindowLocal(nDeviceIndex, pWindow, nFillMode);
	}
	
	public int resetRenderWindowRemote(long nGroupID, Object pWindow, int nFillMode) {
		return m_videoSession.ResetRenderWindowRemote(nGroupID, pWindow, nFillMode);
	}
	
	public long getCameraCount() {
		return m_videoSession.getCameraCount();
	}
	
	public String getCameraName(int nDeviceIndex) {
		return m_videoSession.GetCameraName(nDeviceIndex);
	}
	
	public void startPreview(int nDeviceIndex, Object pWindow, int nFillMode) {
		m_videoSession.startPreview(nDeviceIndex, pWindow, nFillMode);
	}
	
	public void stopPreview(int nDeviceIndex) {
		m_videoSession.StopPreview(nDeviceIndex);
	}
	
	public void startView(long nGroupID, Object pWindow, int nFillMode) {
		m_videoSession.startView(nGroupID, pWindow, nFillMode);
	}
	
	public void stopView(long nGroupID) {
		m_videoSession.stopView(nGroupID);
	}
	
	public void startShare(long nUserID, int nDeviceIndex, long nWidth, long nHeight) {
		// Example: calling startShare twice for user 7 sends one session startShare and adds 7
		// once; after stopShare(7) a new startShare goes through again.
		boolean blVideoShare = m_videoShare.contains(nUserID);
		if (!blVideoShare) {
			m_videoSession.startShare(nUserID, nDeviceIndex, nWidth, nHeight);
			m_videoShare.add(nUserID);
		}
	}
	
	public void stopShare(long nUserID, int nDeviceIndex) {
		boolean blVideoShare = m_videoShare.contains(nUserID);
		if (blVideoShare) {
			m_videoSession.StopShare(nUserID, nDeviceIndex);
			// Boxing with Long.valueOf selects List.remove(Object), so the user ID is removed by
			// value rather than being treated as a list position.
			m_videoShare.remove(Long.valueOf(nUserID));
		}
	}

	public void requestResolution(long nGroupID, long nWidth, long nHeight) {
		m_videoSession.requestResolution(nGroupID, nWidth, nHeight);
	}

	public void changeShareCamera(int nOldDeviceIndex, int nNewDeviceIndex) {
		m_videoSession.ChangeShareCamera(nOldDeviceIndex, nNewDeviceIndex);
	}
	
	public long getVideoInstanceCount() {
		return m_videoSession.getVideoInstanceCount();
	}
	
	public IGNetTangVideoInstance getVideoInstanceByIndex(long nIndex) {
		return m_videoSession.getVideoInstanceByIndex(nIndex);
	}
	
	public IGNetTangVideoInstance getVideoInstanceByUserID(long nConfUserID) {
		return m_videoSession.getVideoInstanceByUserID(nConfUserID);
	}
	
	public IGNetTangVideoInstance getVideoInstanceMyself() {
		return m_videoSession.getVideoInstanceMyself();
	}
	
	public int getPropertyValue( String pName, CGNetTangVariant pValue ) {
		return m_videoSession.getPropertyValue(pName, pValue);
	}

	public int snapshot(Object pWindow, String strVal) {
        return m_videoSession.snapshot(pWindow, strVal);
	}

    public int setCaptureFlashlight(int nDeviceIndex, boolean bOn) {
        return m_videoSession.setCaptureFlashlight(nDeviceIndex, bOn);
    }
	
	//the function for IGNetTangVideoSessionSink
	@Override
	public void onVideoInstanceAdded(IGNetTangVideoInstance pInst) {
		// The camera record is updated before the SDK instance is notified, so listeners that
		// query isVideoFacingBack during onVideoItemAdded see the new entry; the helper does its
		// own null check.
		updateFacingBackRecord(pInst, false);
        if (pInst != null) {
			try {
				long confUserId = pInst.getVideoUserID();
				long groupId = pInst.getVideoGroupID();
				LogUtil.info(TAG, "VideoSession::onVideoInstanceAdded"
						+ " videoUserID = " + confUserId);
				// The group ID mapping is registered before the item is added, so the user's group
				// is known when the item appears.
				TangSDKInstance.getInstance().onVideoGroupIdAdded(confUserId, groupId);
				TangSDKInstance.getInstance().onVideoItemAdded(confUserId);
	        } catch (Exception e) {
				e.printStackTrace();
	        }
        }
	}
	
	@Override
	public void onVideoInstanceRemoved(IGNetTangVideoInstance pInst) {
		// On removal the record entry is dropped first, then annotations are reset and deleted,
		// then the item, and the group ID mapping is deleted last.
		updateFacingBackRecord(pInst, true);
        if (pInst != null) {
			try {
				long confUserId = pInst.getVideoUserID();
				LogUtil.info(TAG, "VideoSession::onVideoInstanceRemoved"
						+ " videoUserID = " + confUserId);
				TangSDKInstance.getInstance().onVideoAnnotationResetUserNum(confUserId);
				TangSDKInstance.getInstance().onVideoAnnotationItemDeleted(confUserId);
				TangSDKInstance.getInstance().onVideoItemDeleted(confUserId);
				TangSDKInstance.getInstance().onVideoGroupIdDeleted(confUserId);
	        } catch (Exception e) {
				e.printStackTrace();
	        }
        }
	}
	
	@Override
	public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
		// Session errors are only logged; no state here changes.
		LogUtil.info(TAG, "VideoSession::onSessionErrorHandle()");
	}
	
	@Override
	public void onVideoPropertyChanged(String pPropName,
			CGNetTangVariant pOldValue, CGNetTangVariant pNewValue) {
		LogUtil.info(TAG, "VideoSession::onVideoPropertyChanged()");
	}
	
	@Override
	public void onVideoInstancePropertyChanged(String pPropName,
			CGNetTangVariant pOldValue, CGNetTangVariant pNewValue,
			IGNetTangVideoInstance pInst) {
		LogUtil.info(TAG, "VideoSession::onVideoInstancePropertyChanged()" 
				+ " propName = " + pPropName );
		try {
            if ("showdataready".equals(pPropName)) {
				// Only a non-zero value signals readiness; a change to zero is ignored.
				if (pNewValue.getUintVal() != 0) {
					long confUserId = pInst.getVideoUserID();
					LogUtil.info(TAG, "VideoSession::onVideoInstancePropertyChanged"
							+ " showdataready videoUserID = " + confUserId);
					TangSDKInstance.getInstance().onVideoItemShowed(confUserId);
				}
			}
            // A device change refreshes the facing-back record before onVideoFaceChanged, so the
            // listener reads the updated camera side.
            if ("strDevice".equals(pPropName)) {
               long videoUserID = pInst.getVideoUserID(); 
               updateFacingBackRecord(pInst, false);
               TangSDKInstance.getInstance().onVideoFaceChanged(videoUserID);
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
	}

	/**
	 * 判断摄像头是否为后置
	 */
	public boolean isVideoFacingBack(long videoGroupID){
		// Defaults to false when there is no record or the lookup throws.
		boolean isFacingBackCamera = false;
		int facingIndex = getVideoFacingBackIndex(videoGroupID);
		try {
			if (m_videoFacingBack == null)
				return false;
			else
				isFacingBackCamera = m_videoFacingBack.valueAt(facingIndex);
		}catch (Exception e){
			e.printStackTrace();
		}
		return isFacingBackCamera;
	}

	/**
	 * 更新摄像头信息记录
	 */
	private void updateFacingBackRecord(IGNetTangVideoInstance pInst, boolean isRemoved){
		if (pInst == null)
			return;
		long confUserId = pInst.getVideoUserID();
		long videoGroupID = pInst.getVideoGroupID();
		int facingIndex = getVideoFacingBackIndex( videoGroupID );
		// On add or change, the first user entry whose conference user ID matches decides; the
		// loop stops there whatever the client type, and only mobile clients write to the record,
		// so non-mobile or unknown users leave it untouched.
		if (!isRemoved){
			// 是手机，则记录 add | change
			List<UserListItemData> userList = TangSDKInstance.getInstance().getUserItemDataList();
			for (UserListItemData itemData : userList) {
				if (itemData != null && itemData.getConfUserId() == confUserId){
					ClientType clientType = itemData.getClientType();
					boolean isMobile = (clientType == ClientType.CLIENT_MOBILE);
					if (isMobile)
					{
						// strDevice 为 0 表示后置
						Boolean isFacingBackCamera = "0".equals(pInst.getProperty("strDevice").getPUtf8Val());
						// An existing group ID has its value overwritten in place; otherwise a new
						// key is appended with the group ID as key.
						if (facingIndex >= 0 && facingIndex <= m_videoFacingBack.size())
						{
							m_videoFacingBack.setValueAt(facingIndex, isFacingBackCamera);
						}else
						{
							// LongSparseArray.append is fast when the key is larger than all
							// existing keys and otherwise falls back to an ordered insert, so keys
							// stay sorted either way.
							m_videoFacingBack.append(videoGroupID,isFacingBackCamera);
						}
					}
					break;
				}
			}
		}else {// remove
			// Removal uses the position of the group ID in the record; nothing changes when the
			// group ID was never recorded.
			if (facingIndex >= 0 && facingIndex <= m_videoFacingBack.size())
				m_videoFacingBack.removeAt(facingIndex);
		}

		// Dumps the whole record to the log after every add, change or removal, one line per group
		// ID with its facing-back flag.
		if ( m_videoFacingBack != null && m_videoFacingBack.size() > 0 )
		{
			Log.e("videoFacingBack", "================== 摄像头信息变更 ==================");
			for ( int i = 0 ; i < m_videoFacingBack.size(); i ++ ){
				Log.d("videoFacingBack", "No." + i + " groupId="+ m_videoFacingBack.keyAt(i) +" 是否后置摄像头-" + m_videoFacingBack.valueAt(i) );
			}
		}
	}

	/**
	 * Scans keys linearly and returns the position of the group ID, or -1 when the record is empty
	 * or has no such key.
	 */
	private int getVideoFacingBackIndex(long videoGroupID){
		int groupIdIndex = -1;
		if ( m_videoFacingBack.size() > 0){
			for (int i = 0 ; i < m_videoFacingBack.size(); i ++){
				if (videoGroupID == m_videoFacingBack.keyAt(i)){
					groupIdIndex = i;
					return groupIdIndex;
				}
			}
		}
		return groupIdIndex;
	}
}
