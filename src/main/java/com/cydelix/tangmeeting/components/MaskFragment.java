package com.cydelix.tangmeeting.components;

/**
 * 带半透明遮罩的弹出面板，与遥控器SDK共用同一实现
 */
public class MaskFragment extends com.sellelor.sdk.control.components.MaskFragment {
}
