/*
 * Base presenter that registers with the remote-controller model as a sink and forwards box
 * callbacks to its view. start adds it as a sink and stop removes it; in between, each overridden
 * callback calls the matching view method. Connection, device and kick-out events go to any
 * IBaseView. User enter, user quit and box-quit events reach only views that also implement
 * IConferenceView. The model is looked up on every call, and a null model turns start and stop
 * into no-ops.
 */
package com.sellelor.sdk.control.core.base;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.FenteFen.RemoteControllerModel.CRemoteControllerSink;
import com.FenteFen.RemoteControllerModel.IRemoteControllerModel;

import java.util.ArrayList;

/**
 * Presenter基类:start后接收盒子回调并转给界面,stop后不再接收
 */
public abstract class BasePresenter<V extends IBaseView> extends CRemoteControllerSink implements IPresenter {

    /**
     * Set once in the constructor. Callbacks use it without a null check, so a null view fails on
     * the first forwarded event.
     */
    protected V mView;

    protected BasePresenter(V view) {
        mView = view;
    }

    protected IRemoteControllerModel getModel() {
        return CModelCreator.getRCModel();
    }

    @Override
    public void start() {
        if (getModel() != null) {
            getModel().addSink(this);
        }
    }

    @Override
    public void stop() {
        if (getModel() != null) {
            getModel().removeSink(this);
        }
    }

    @Override
    public void onDisconnected(long reasonCode) {
        mView.disconnected(reasonCode);
    }

    @Override
    public void onReConnected() {
        mView.reConnected();
    }

    @Override
    public void onCameraDeviceChange(boolean isPlugin) {
        mView.cameraDeviceChange(isPlugin);
    }

    @Override
    public void onAudioDeviceChange(boolean isPlugin) {
        mView.audioDeviceChange(isPlugin);
    }

    @Override
    public void onControlKickout() {
        mView.controlKickout();
    }

    @Override
    public void onUserEnter(ArrayList<CConfUserInfo> users) {
        // Views that are not conference views drop this event silently.
        if (mView instanceof IConferenceView) {
            ((IConferenceView) mView).enterConference(users);
        }
    }

    @Override
    public void onUserQuit(String userNickName, long userId, boolean isUserRoleCommon) {
        if (mView instanceof IConferenceView) {
            ((IConferenceView) mView).quitConference(userNickName, userId, isUserRoleCommon);
        }
    }

    @Override
    public void onBoxQuitConference(CUserLoginJSON userLoginJSON) {
        if (mView instanceof IConferenceView) {
            ((IConferenceView) mView).boxQuitConference(userLoginJSON);
        }
    }
}
