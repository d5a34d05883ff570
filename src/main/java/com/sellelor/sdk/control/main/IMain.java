/*
 * Actions the main control screen offers its fragments and presenters: mostly paired show and hide
 * calls for its panels, plus the audio type and calling entry points.
 */
package com.sellelor.sdk.control.main;

/**
 * 会控主界面提供给各Fragment/Presenter的操作
 */
public interface IMain {
    void showConferList();

    void hideConferList();

    void showInviteView();

    void hideInviteView();

    void showAudioChoose();

    void hideAudioChoose();

    void setAudioType(int audioType);

    void onMultCall();

    void onAddressBook();
}
