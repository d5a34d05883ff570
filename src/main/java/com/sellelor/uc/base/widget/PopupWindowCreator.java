/*
 * Builds and drives a two-window pop-up menu anchored to a view supplied by the caller. The panel
 * window's height shrinks for each feature the user lacks, and the content window holds the menu
 * items and a rotating close button. The constructor reads the feature flags, inflates both
 * windows and prepares the animations. showPopupWindow opens both windows and spins the close
 * button; when the spin ends, each permitted item slides and fades in. Closing runs the reverse
 * spin, fades out the shared background view and dismisses the content window after a delay, and
 * each window's dismiss listener also closes the other.
 */
package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.contact.CreateProjectTeamActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromStartChat;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.google.zxing.CaptureActivity;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 创建PopupWindow工具类
 */
@NBSInstrumented
public class PopupWindowCreator implements View.OnClickListener {

	private final static String TAG = "PopupWindowCreator";
	// 消息列表界面弹出窗口:包含图标面板和内容面板
	private PopupWindow popupPanel, popupContent;

	// startChat、addConf、yunku、scan相关的消息项
	private RelativeLayout startChatItem, addConfItem, createYunkuItem,scanItem;

	// 使用的页面布局参数id
	private int panelResId, contentResId;
	// 使用的android资源引用服务实例
	private LayoutInflater inflater;
	// 使用该工具类的上下文引用
	private Context instance;

	/**
	 * Dimming view owned by the caller: it is faded in when the menu opens and set to GONE when
	 * the fade-out ends.
	 */
	private View bgView;
	private ImageView startAnimBtn, closeAnimBtn;
	/**
	 * Makes hiddenAnimation start the reverse spin and its delayed dismiss once per opening;
	 * showAnimation clears it again.
	 */
	private boolean isAlreadyHiddened;
	private boolean isYunkuAvailable;//用户有无Yunku服务使用权限
	private boolean isConfAvailable;//用户有无视频会议的权限
	private boolean isScanAvailable;
	private boolean isChatAvailable;//用户有无chat功能的权限
	/**
	 * Used as the height of the content window's status bar area.
	 */
	private int statusBarHeight;
	/**
	 * When true, only the chat item can be shown. addConfItem and createYunkuItem are then never
	 * looked up and stay null, so each use of them sits behind a !callFromContact check.
	 */
	private boolean callFromContact;

	public PopupWindowCreator(Context instance, int panelResId, int contentResId, View bgView, ImageView startBtn, int statusBarHeight,
			boolean callFromContact) {
		this.instance = instance;
		inflater = LayoutInflater.from(this.instance);
		this.panelResId = panelResId;
		this.contentResId = contentResId;
		this.bgView = bgView;
		this.startAnimBtn = startBtn;
		this.statusBarHeight = statusBarHeight;
		this.callFromContact = callFromContact;
		
		// All setup runs here, so the flags, windows and animations are ready when the constructor
		// returns.
		init();
	}

	private void init() {
		// Yunku access comes from the manager in every case. With no user or no config, conference
		// defaults to off and scan and chat default to on.
		isYunkuAvailable = CloudFileManager.getInstance().isAvailable();
		isConfAvailable = false;
		isScanAvailable = true;
		isChatAvailable = true;
		
		UserInfo user = MyApplication.getInstance().getUserInfo();
		
		if (user != null && user.config != null) {
			isConfAvailable = user.config.canUseConf();
			isScanAvailable = user.config.canUseScan();
			isChatAvailable = user.config.canChat();
		}
		
		// The flags must be set first because initPopupWindow sizes the panel from them. The
		// listeners built in initAnimation use the item views that initPopupWindow looks up.
		initPopupWindow();
		initAnimation();
	}

	private AnimationSet createYunkuAnim, addConfAnim, startChatAnim,scanAnim;
	private RotateAnimation plusIn, plusOut;
	/**
	 * Bound to the thread that builds this object; it holds the delayed dismiss posted when the
	 * close spin starts.
	 */
	private final Handler dismissHandler = new Handler();
	private AlphaAnimation bgIn, bgOut;

	private void initAnimation() {
		startChatAnim = new AnimationSet(true);
		addConfAnim = new AnimationSet(true);
		createYunkuAnim = new AnimationSet(true);
		scanAnim = new AnimationSet(true);

		// 创建平移动画
		TranslateAnimation firstTranAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, DimenUtil.dp2px(30), Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		TranslateAnimation secondTranAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, DimenUtil.dp2px(30), Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		TranslateAnimation fourthTranAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, DimenUtil.dp2px(30), Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		TranslateAnimation fifthTranAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, DimenUtil.dp2px(30), Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		
		// Each item slides 30dp right from its laid-out spot while fading in. The durations step
		// by 100 ms (slide 300 to 600, fade 500 to 800), so the chat, conference, yunku and scan
		// items arrive in that order.
		firstTranAnim.setDuration(300);
		secondTranAnim.setDuration(400);
		fourthTranAnim.setDuration(500);
		fifthTranAnim.setDuration(600);
		
		AlphaAnimation firstAlphaAnim = new AlphaAnimation(0, 1);
		AlphaAnimation secondAlphaAnim = new AlphaAnimation(0, 1);
		AlphaAnimation fourthAlphaAnim = new AlphaAnimation(0, 1);
		AlphaAnimation fifthAlphaAnim = new AlphaAnimation(0, 1);
		firstAlphaAnim.setDuration(500);
		secondAlphaAnim.setDuration(600);
		fourthAlphaAnim.setDuration(700);
		fifthAlphaAnim.setDuration(800);

		startChatAnim.addAnimation(firstTranAnim);
		addConfAnim.addAnimation(secondTranAnim);
		createYunkuAnim.addAnimation(fourthTranAnim);
		scanAnim.addAnimation(fifthTranAnim);
		
		startChatAnim.addAnimation(firstAlphaAnim);
		addConfAnim.addAnimation(secondAlphaAnim);
		createYunkuAnim.addAnimation(fourthAlphaAnim);
		scanAnim.addAnimation(fifthAlphaAnim);

		AccelerateInterpolator interpolator = new AccelerateInterpolator();
		startChatAnim.setInterpolator(interpolator);
		addConfAnim.setInterpolator(interpolator);
		createYunkuAnim.setInterpolator(interpolator);
		scanAnim.setInterpolator(interpolator);
		// Fill-after keeps each item at its end state, shifted 30dp and fully opaque, instead of
		// snapping back.
		startChatAnim.setFillAfter(true);
		addConfAnim.setFillAfter(true);
		createYunkuAnim.setFillAfter(true);
		scanAnim.setFillAfter(true);
		
		// This set is only started when chat is available; its start then makes every permitted
		// item visible at once.
		startChatAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			  if(isChatAvailable)		
				startChatItem.setVisibility(View.VISIBLE);
				if (!callFromContact) {
					if (isConfAvailable) {
						addConfItem.setVisibility(View.VISIBLE);
					}

					if (isYunkuAvailable) {
						createYunkuItem.setVisibility(View.VISIBLE);
					}
					
					if (isScanAvailable) {
						scanItem.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		// plusIn turns 1485° (four full turns plus 45°) in 600 ms and, with fill-after, rests at
		// 45°. plusOut starts at 1125° (three turns plus 45°), so it begins from the same visible
		// angle and unwinds to 0 in 400 ms.
		plusIn = new RotateAnimation(0, +1485, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		plusOut = new RotateAnimation(+1125, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		plusIn.setDuration(600);
		plusOut.setDuration(400);
		plusIn.setFillAfter(true);
		plusOut.setFillAfter(true);
		
		// 旋转开始动画的监听器
		plusIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Items are hidden while the button spins, so they can only appear through their
				// entry animations.
				startChatItem.setVisibility(View.GONE);
				if (!callFromContact) {
					addConfItem.setVisibility(View.GONE);
					createYunkuItem.setVisibility(View.GONE);
					scanItem.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each permitted item starts its entry animation and is then made visible; items
				// the user may not use stay GONE.
				if(isChatAvailable)
				  startChatItem.startAnimation(startChatAnim);
				if (!callFromContact) {
					if (isConfAvailable) {
						addConfItem.startAnimation(addConfAnim);
					}

					if (isYunkuAvailable) {
						createYunkuItem.startAnimation(createYunkuAnim);
					}
					if (isScanAvailable) {
						scanItem.startAnimation(scanAnim);	
					}
					
				}
				
				if(isChatAvailable)
				  startChatItem.setVisibility(View.VISIBLE);
				if (!callFromContact) {
					if (isConfAvailable) {
						addConfItem.setVisibility(View.VISIBLE);
					}

					if (isYunkuAvailable) {
						createYunkuItem.setVisibility(View.VISIBLE);
					}
					
					if (isScanAvailable) {
						scanItem.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		plusOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// The 400 ms delay equals plusOut's duration, so the content window closes as the
				// spin finishes. showAnimation removes this runnable if the menu is reopened
				// before it runs.
				dismissHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						popupContent.dismiss();
					}
				}, 400);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The background fades only if it is still visible, since both dismiss listeners
				// can also start bgOut.
				if (bgView.getVisibility() == View.VISIBLE) {
					bgView.startAnimation(bgOut);
				}
			}
		});
		
		bgIn = new AlphaAnimation(0, 1);
		bgOut = new AlphaAnimation(1, 0);
		bgIn.setDuration(500);
		bgOut.setDuration(500);

		bgIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				bgView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		bgOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bgView.setVisibility(View.GONE);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void initPopupWindow() {
		// ratio counts the features the user lacks. Example: no yunku and no conference gives
		// ratio 2, so the panel height is dp2px(350) minus 2 × dp2px(60), about 230 dp.
		int ratio = 0;
		ratio = isChatAvailable ? ratio : ratio + 1;
		ratio = isYunkuAvailable ? ratio : ratio + 1;
		ratio = isConfAvailable ? ratio : ratio + 1;
		ratio = isScanAvailable ? ratio : ratio + 1;
		

		View popupPanelView = inflater.inflate(panelResId, null);
		popupPanelView.setDrawingCacheEnabled(false);
		popupPanel = new PopupWindow(popupPanelView, LayoutParams.MATCH_PARENT, DimenUtil.dp2px(350)-DimenUtil.dp2px(60)*ratio);
		popupPanel.setFocusable(true);
		popupPanel.setOutsideTouchable(true);
		// A non-null background is what lets outside touches and the back key dismiss a
		// PopupWindow on older Android versions.
		popupPanel.setBackgroundDrawable(new BitmapDrawable());
		popupPanel.setAnimationStyle(R.style.popwindow_bg_anim_style); // 加载动画样式

		popupPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Runs the close spin (a no-op if it has already run), closes the content window
				// if it is still open, then fades the background.
				hiddenAnimation();
				if (popupContent != null && popupContent.isShowing()) {
					System.out.println("popupPanel -> dismiss");
					popupContent.dismiss();
				}

				if (bgView.getVisibility() == View.VISIBLE) {
					bgView.startAnimation(bgOut);
				}
			}
		});

		View popupContentView = inflater.inflate(contentResId, null);
		popupContentView.setDrawingCacheEnabled(false);
		RelativeLayout statusBarArea = (RelativeLayout) popupContentView.findViewById(R.id.status_bar_area);
		// Sets the top strip of the content layout to the caller's status bar height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight);
		statusBarArea.setLayoutParams(params);

		RelativeLayout closeItem = (RelativeLayout) popupContentView.findViewById(R.id.close_btn_area);
		closeAnimBtn = (ImageView) popupContentView.findViewById(R.id.close_btn);
		closeAnimBtn.setDrawingCacheEnabled(false);
		startChatItem = (RelativeLayout) popupContentView.findViewById(R.id.msg_menu_startchat);
		startChatItem.setDrawingCacheEnabled(false);
		ImageView startChatIv = (ImageView) startChatItem.findViewById(R.id.chat_iv);
		
		closeItem.setOnClickListener(this);
		startChatItem.setOnClickListener(this);
		// The scan item is looked up and wired in both modes, but it is only made visible when
		// callFromContact is false.
		scanItem = (RelativeLayout) popupContentView.findViewById(R.id.msg_menu_scan);
		scanItem.setOnClickListener(this);
		startChatIv.setOnClickListener(this);

		if (!callFromContact) {
			addConfItem = (RelativeLayout) popupContentView.findViewById(R.id.msg_menu_addconf);
			addConfItem.setDrawingCacheEnabled(false);
			addConfItem.setOnClickListener(this);
			ImageView addConfIv = (ImageView) addConfItem.findViewById(R.id.conf_iv);
			addConfIv.setOnClickListener(this);

			createYunkuItem = (RelativeLayout) popupContentView.findViewById(R.id.msg_menu_yunku);
			createYunkuItem.setDrawingCacheEnabled(false);
			createYunkuItem.setOnClickListener(this);
			// The create-project row gets a click listener but is not kept in a field, so no
			// animation or visibility change touches it.
			popupContentView.findViewById(R.id.msg_menu_createproject).setOnClickListener(this);
			
		}
		
		// The content window wraps its layout's height, while the panel's height was fixed above
		// from ratio.
		popupContent = new PopupWindow(popupContentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		popupContent.setOutsideTouchable(true);
		popupContent.setFocusable(true);
		popupContent.setBackgroundDrawable(new BitmapDrawable());
		popupContent.setAnimationStyle(R.style.popwindow_content_anim_style); // 加载动画样式

		popupContent.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Mirrors the panel's listener. Each listener checks isShowing before dismissing
				// the other window, so the pair stops after one round.
				hiddenAnimation();
				if (popupPanel != null && popupPanel.isShowing()) {
					System.out.println("popupContent -> dismiss");
					popupPanel.dismiss();
				}

				if (bgView.getVisibility() == View.VISIBLE) {
					bgView.startAnimation(bgOut);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The close area only starts the reverse spin, and the content window closes 400 ms later
		// through the posted runnable. Every other item dismisses the content window at once,
		// which also closes the panel through its listener, then opens its screen.
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();

		if (id == R.id.close_btn_area) {
			hiddenAnimation();
		} else if (id == R.id.conf_iv || id == R.id.msg_menu_addconf) {
			popupContent.dismiss();
			Intent addConf = new Intent(instance, AddConferenceActivity.class);
			addConf.putExtra("extra_share_id", 0);
			instance.startActivity(addConf);

		} else if (id == R.id.chat_iv || id == R.id.msg_menu_startchat) {
			popupContent.dismiss();
			Intent startChat = new Intent(instance, SelectContacterActivity.class);
			startChat.putExtra("extra_select_from", new SelectFromStartChat());
			instance.startActivity(startChat);
		} else if (id == R.id.project_iv || id == R.id.msg_menu_createproject){
			popupContent.dismiss();
			Intent createProjectIntent = new Intent(instance,CreateProjectTeamActivity.class);
			instance.startActivity(createProjectIntent);
		} else if (id == R.id.msg_menu_yunku) {
			popupContent.dismiss();
			// Requires the context to be an Activity; any other Context makes this cast throw
			// ClassCastException.
			CloudFileManager.getInstance().createLibrary((Activity) instance);
		} else if (id == R.id.msg_menu_scan) {
			popupContent.dismiss();
			Intent intentScan = new Intent(instance, CaptureActivity.class);
			intentScan.putExtra("capture_action_str", CaptureActivity.CaptureAction.APPCENTER.getValue());
			instance.startActivity(intentScan);
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * If isHidden is true or the content window is already showing, only the content window is
	 * dismissed, which cascades to the panel. Otherwise both windows open at offset (0, 50) in
	 * startAnimBtn's window, or a panel showing on its own is dismissed.
	 */
	public void showPopupWindow(boolean isHidden) {
		// 如果窗口已经显示，则隐藏窗口
		if (!isHidden && (popupContent == null || !popupContent.isShowing())) {
			if (popupPanel == null || !popupPanel.isShowing()) {
				popupPanel.showAtLocation(this.startAnimBtn, Gravity.NO_GRAVITY, 0, 50);
				popupContent.showAtLocation(this.startAnimBtn, Gravity.NO_GRAVITY, 0, 50);

				showAnimation();
			} else {
				popupPanel.dismiss();
			}
		} else {
			popupContent.dismiss();
		}
	}


	// 展示动画
	private void showAnimation() {
		// 确保展开一次性动画
		if (popupPanel.isShowing() && popupContent.isShowing()) {
			// Cancels a delayed dismiss left over from a recent close, which would otherwise shut
			// the newly opened menu. This block only runs once both windows are actually showing.
			dismissHandler.removeCallbacksAndMessages(null);
			closeAnimBtn.startAnimation(plusIn);
			bgView.setVisibility(View.VISIBLE);
			bgView.startAnimation(bgIn);
			isAlreadyHiddened = false;
		}
	}

	// 隐藏动画
	public void hiddenAnimation() {
		if (!isAlreadyHiddened) {
			// Public so the owner can close the menu with the same spin and delayed dismiss that
			// the close button uses.
			closeAnimBtn.startAnimation(plusOut);
			isAlreadyHiddened = true;
		}
	}
}
