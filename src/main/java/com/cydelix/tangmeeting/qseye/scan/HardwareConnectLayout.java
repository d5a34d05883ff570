/*
 * Shows one hardware connection attempt. It inflates its child layout into itself, shows a device
 * name and a status line, and pulses two wave views while connecting. startConnect sets the name
 * and enters the connecting state. updateConnectStatus then swaps the text and color, toggles the
 * cancel button, failure tip and success image, and starts or stops the waves. Pressing cancel
 * stops the waves first and then tells the optional ActionListener.
 */
package com.cydelix.tangmeeting.qseye.scan;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.cydelix.TangSdkApp;
import com.cydelix.tangmeeting.R;

public class HardwareConnectLayout extends FrameLayout {

  private View            connectWave1;
  private View            connectWave2;
  private ImageView       hardwareView;
  private TextView        connectStatusText;
  private TextView        hardwareNameText;
  private View            btnCancel;
  private View            connectFailTip;
  private View            connectSuccessImg;
  /**
   * Both animator sets stay null until the first startAnim call builds them, which is why stopAnim
   * checks them before cancelling.
   */
  private AnimatorSet     animatorSet1;
  private AnimatorSet     animatorSet2;
  private ActionListener  actionListener;

  public HardwareConnectLayout(@NonNull Context context) {
    super(context);
    init(context);
  }

  public HardwareConnectLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public HardwareConnectLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public ActionListener getActionListener() {
    return actionListener;
  }

  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * Every constructor calls this. Inflating with this view as the parent attaches the layout as
   * children, so the lookups below search inside this view.
   */
  private void init(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    final View rootView = inflater.inflate(R.layout.gnet_layout_hardware_container, this);
    connectWave1 = rootView.findViewById(R.id.gnet_connect_wave1);
    connectWave2 = rootView.findViewById(R.id.gnet_connect_wave2);
    hardwareView = (ImageView) rootView.findViewById(R.id.gnet_connect_view);
    connectStatusText = (TextView) rootView.findViewById(R.id.gnet_hardware_connect_status);
    hardwareNameText = (TextView) rootView.findViewById(R.id.gnet_hardware_connect_name);
    btnCancel = rootView.findViewById(R.id.gnet_hardware_connect_cancel);
    connectFailTip = rootView.findViewById(R.id.gnet_hardware_connect_fail_tip);
    connectSuccessImg = rootView.findViewById(R.id.gnet_hardware_connect_success_img);
    btnCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // The waves stop before the listener runs, so the animation halts even when no listener is
        // set.
        stopAnim();
        if (actionListener != null) {
          actionListener.cancelClicked();
        }
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  public void setHardwareName(String name) {
    hardwareNameText.setText(name);
  }

  // 0 = connecting, 1 = connected, 2 = connection failed
  public void updateConnectStatus(int connectStatus) {
    // Values other than 0, 1 or 2 match no case and leave the view unchanged. Text comes from the
    // application context and colors from this view's resources.
    switch (connectStatus) {
      case 0: {
        connectStatusText.setText(TangSdkApp.getAppContext().getString(R.string.gnet_qseye_scan_connecting));
        connectStatusText.setTextColor(getResources().getColor(R.color.gnet_text_title));
        btnCancel.setVisibility(View.VISIBLE);
        connectFailTip.setVisibility(View.GONE);
        connectSuccessImg.setVisibility(View.GONE);
        startAnim();
        break;
      }
      case 1: {
        connectStatusText.setText(TangSdkApp.getAppContext().getString(R.string.gnet_qseye_scan_connected));
        connectStatusText.setTextColor(getResources().getColor(R.color.gnet_colorGreen));
        btnCancel.setVisibility(View.GONE);
        connectFailTip.setVisibility(View.GONE);
        connectSuccessImg.setVisibility(View.VISIBLE);
        stopAnim();
        break;
      }
      // The failed state does not touch the cancel button, so after connecting it stays visible.
      case 2: {
        connectStatusText.setText(TangSdkApp.getAppContext().getString(R.string.gnet_qseye_scan_connect_failed));
        connectStatusText.setTextColor(getResources().getColor(R.color.gnet_color_warning));
        connectFailTip.setVisibility(View.VISIBLE);
        connectSuccessImg.setVisibility(View.GONE);
        stopAnim();
        break;
      }
    }
  }

  /**
   * The name is shown first, then status 0 sets the connecting text and starts the waves.
   */
  public void startConnect(String hardwareName) {
    setHardwareName(hardwareName);
    updateConnectStatus(0);
  }

  /**
   * Each set runs its Y scale, X scale and alpha animators together. Each animator lasts 1000 ms,
   * repeats forever and reverses, so one grow-and-shrink cycle takes 2000 ms. Later calls restart
   * the existing sets rather than building new ones.
   */
  public void startAnim() {
    if (animatorSet1 == null) {
      ObjectAnimator scaleYAnimator1 = ObjectAnimator.ofFloat(connectWave1, "scaleY", 1.0F, 1.5F);
      scaleYAnimator1.setRepeatCount(ValueAnimator.INFINITE);
      scaleYAnimator1.setRepeatMode(ValueAnimator.REVERSE);
      scaleYAnimator1.setDuration(1000);
      ObjectAnimator scaleXAnimator1 = ObjectAnimator.ofFloat(connectWave1, "scaleX", 1.0F, 1.5F);
      scaleXAnimator1.setDuration(1000);
      scaleXAnimator1.setRepeatCount(ValueAnimator.INFINITE);
      scaleXAnimator1.setRepeatMode(ValueAnimator.REVERSE);
      ObjectAnimator alphaAnimator1 = ObjectAnimator.ofFloat(connectWave1, "alpha", 0.0F, 0.3F, 1.0F);
      alphaAnimator1.setDuration(1000);
      alphaAnimator1.setRepeatCount(ValueAnimator.INFINITE);
      alphaAnimator1.setRepeatMode(ValueAnimator.REVERSE);
      animatorSet1 = new AnimatorSet();
      animatorSet1.play(scaleYAnimator1).with(scaleXAnimator1).with(alphaAnimator1);
    }
    animatorSet1.start();
    if (animatorSet2 == null) {
      // The second wave grows only to 1.3 times, less than the first wave's 1.5.
      ObjectAnimator scaleYAnimator2 = ObjectAnimator.ofFloat(connectWave2, "scaleY", 1.0F, 1.3F);
      scaleYAnimator2.setRepeatCount(ValueAnimator.INFINITE);
      scaleYAnimator2.setRepeatMode(ValueAnimator.REVERSE);
      scaleYAnimator2.setDuration(1000);
      ObjectAnimator scaleXAnimator2 = ObjectAnimator.ofFloat(connectWave2, "scaleX", 1.0F, 1.3F);
      scaleXAnimator2.setDuration(1000);
      scaleXAnimator2.setRepeatCount(ValueAnimator.INFINITE);
      scaleXAnimator2.setRepeatMode(ValueAnimator.REVERSE);
      ObjectAnimator alphaAnimator2 = ObjectAnimator.ofFloat(connectWave2, "alpha", 0.0F, 0.3F, 1.0F);
      alphaAnimator2.setDuration(1000);
      alphaAnimator2.setRepeatCount(ValueAnimator.INFINITE);
      alphaAnimator2.setRepeatMode(ValueAnimator.REVERSE);
      animatorSet2 = new AnimatorSet();
      animatorSet2.play(scaleYAnimator2).with(scaleXAnimator2).with(alphaAnimator2);
      // The 300 ms delay makes the second wave trail the first, so the two pulse out of step.
      animatorSet2.setStartDelay(300);
    }
    animatorSet2.start();
  }

  /**
   * cancel stops the animators at their current values rather than jumping to their end values.
   */
  public void stopAnim() {
    if (animatorSet1 != null) {
      animatorSet1.cancel();
    }
    if (animatorSet2 != null) {
      animatorSet2.cancel();
    }
  }

  public interface ActionListener {
    void cancelClicked();
  }
}
