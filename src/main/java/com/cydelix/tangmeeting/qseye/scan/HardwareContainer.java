/*
 * Lays out cameras as clickable HardwareView children on five fixed slots around a circle, with
 * page buttons when there are more than five. After the first layout pass, getPositions computes
 * the slots. refreshViews rebuilds the current page from the cameras map through addHardware, and
 * updatePageButton shows or enables the buttons and clamps currentPage. Child 0 survives refreshes
 * and takes no slot. A click on a hardware view goes to the optional Callback.
 */
package com.cydelix.tangmeeting.qseye.scan;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.cydelix.tangmeeting.qseye.CameraInfo;
import com.cydelix.tangmeeting.util.CommonUtil;

public class HardwareContainer extends RelativeLayout {

  /**
   * These hold the top-left corners of the five slots. They are null until the first layout pass,
   * so hardware views must be added after it.
   */
  private Point[]                 cameraPos          = new Point[5];
  private Callback                callback;
  private OnClickListener         clickListener;
  /**
   * The map is paged by position through valueAt, not by key. onHaredwareRemoved removes entries
   * by serial number.
   */
  private SimpleArrayMap<String, CameraInfo>
                                  cameras;
  private Context                 mContext;
  private int                     pageSize           = 5;
  /**
   * The page number counts from 1, and refreshViews and updatePageButton clamp it down to the page
   * count.
   */
  private int                     currentPage        = 1;
  private int                     pageNumber         = 0;
  private ImageView               pageDownView;
  private ImageView               pageUpView;

  public HardwareContainer(@NonNull Context context) {
    super(context);
    init(context);
  }

  public HardwareContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public HardwareContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    mContext = context;
    // Size is zero before layout, so the slots are computed on the first global layout. The
    // listener removes itself so this runs only once, and it uses the older removal method below
    // API 16.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        getPositions();
      }
    });
    clickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v instanceof HardwareView) {
          HardwareView hardwareView = (HardwareView) v;
          handleHardwareClick(hardwareView.getCameraInfo(), hardwareView.getHardwareName());
        }
        NBSActionInstrumentation.onClickEventExit();
      }
    };
  }

  /**
   * Both buttons step currentPage by one and rebuild the page, and updatePageButton then disables
   * the button at either end. updatePageButton reads both views, so this must be called first.
   */
  public void setPageView(ImageView pageDownView, ImageView pageUpView) {
    this.pageDownView = pageDownView;
    this.pageUpView = pageUpView;
    this.pageUpView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        currentPage --;
        refreshViews();
        updatePageButton();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    this.pageDownView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        currentPage ++;
        refreshViews();
        updatePageButton();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  public void setCameras(SimpleArrayMap<String, CameraInfo> cameras) {
    this.cameras = cameras;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public void addHardware(CameraInfo cameraInfo) {
    final int childCount = getChildCount();
    if (childCount < 6) {
      final HardwareView hardwareView = new HardwareView(mContext);
      hardwareView.setCameraInfo(cameraInfo);
      addView(hardwareView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The new view's index equals the old child count, so it takes slot childCount - 1. With
      // only child 0 present, for example, it goes to slot 0 at the top. Six children fill every
      // slot.
      hardwareView.setX(cameraPos[childCount - 1].x);
      hardwareView.setY(cameraPos[childCount - 1].y);
      hardwareView.setOnClickListener(clickListener);
    } else {
      updatePageButton();
    }
  }

  /**
   * On page 1 with pageSize 5, a removed index of 5 or more only drops the serial from the map. A
   * lower index rebuilds the page from the map as it stands.
   */
  public void onHaredwareRemoved(String serialNumber, int childIndex) {
    if (childIndex >= (currentPage * pageSize)) {
      cameras.remove(serialNumber);
    } else {
      refreshViews();
    }
    updatePageButton();
  }

  private void handleHardwareClick(CameraInfo cameraInfo, String hardwareName) {
    if (callback != null) {
      callback.onViewClicked(cameraInfo, hardwareName);
    }
  }

  private void updatePageButton() {
    // Five cameras or fewer fit on one page, so both buttons are hidden and pageNumber stays
    // unchanged.
    if (cameras.size() <= 5) {
      pageUpView.setVisibility(View.GONE);
      pageDownView.setVisibility(View.GONE);
    } else {
      pageUpView.setVisibility(View.VISIBLE);
      pageDownView.setVisibility(View.VISIBLE);
      // This rounds up: 7 cameras give 2 pages and 12 give 3.
      pageNumber = (cameras.size() + pageSize - 1) / pageSize;
      if (currentPage > pageNumber) {
        currentPage = pageNumber;
      }
      // At least two pages exist here, so the first page and the last page never coincide.
      if (currentPage == 1) {
        pageUpView.setEnabled(false);
        pageDownView.setEnabled(true);
      } else if (currentPage == pageNumber) {
        pageUpView.setEnabled(true);
        pageDownView.setEnabled(false);
      } else {
        pageUpView.setEnabled(true);
        pageDownView.setEnabled(true);
      }
    }
  }

  private void refreshViews() {
    removeViews(1, getChildCount() - 1);
    // This keeps at least one page, so an empty map gives page 1 and no views. With 12 cameras on
    // page 3, start is 10 and end is 15, clamped to 12, so two views are added.
    pageNumber = Math.max(1, (cameras.size() + pageSize - 1) / pageSize);
    if (currentPage > pageNumber) {
      currentPage = pageNumber;
    }
    int startPosition = (currentPage - 1) * pageSize;
    int endPositiion = currentPage * pageSize;
    if (endPositiion > cameras.size()) {
      endPositiion = cameras.size();
    }
    for (int i = startPosition; i < endPositiion; i ++) {
      addHardware(cameras.valueAt(i));
    }
  }

  // Five slots placed on a circle around the center of this view
  private void getPositions() {
    // The radius is 73% of half of the width minus 56 dp. The center sits at mid-width and 45%
    // down. Each point shifts by half of the 85 dp view so the view centers on the circle.
    Point position = new Point();
    int width = getWidth() - CommonUtil.getPixelFromDp(mContext, 56.0f);
    int centerX = (getRight() - getLeft()) / 2;
    int centerY = (int) ((getBottom() - getTop()) * 0.45f);
    float radius = (width / 2) * 0.73f;
    int viewWidth = CommonUtil.getPixelFromDp(mContext, 85.0f);
    position.x = centerX - viewWidth / 2;
    position.y = centerY - (int) radius - viewWidth / 2;
    cameraPos[0] = position;
    Point positionTop1 = new Point();
    // The slots sit 72 degrees apart like a pentagon. Slot 0 is at the top, slot 1 is 18 degrees
    // above the right side and slot 2 is 54 degrees below it, while slots 3 and 4 mirror slots 2
    // and 1. The sine is subtracted because screen y grows downward.
    positionTop1.x = (int) (centerX + Math.cos(Math.PI / 10) * radius) - viewWidth / 2;
    positionTop1.y = (int) (centerY - Math.sin(Math.PI / 10) * radius) -  viewWidth / 2;
    cameraPos[1] = positionTop1;
    Point positionBase1 = new Point();
    positionBase1.x = (int) (centerX + Math.cos(Math.PI * 0.3) * radius) - viewWidth / 2;
    positionBase1.y = (int) (centerY + Math.sin(Math.PI * 0.3) * radius) - viewWidth / 2;
    cameraPos[2] = positionBase1;
    Point positionBase2 = new Point();
    positionBase2.x = (int) (centerX - Math.cos(Math.PI * 0.3) * radius) - viewWidth / 2;
    positionBase2.y = positionBase1.y;
    cameraPos[3] = positionBase2;
    Point positionTop2 = new Point();
    positionTop2.x = (int) (centerX - Math.cos(Math.PI / 10) * radius) - viewWidth / 2;
    positionTop2.y = positionTop1.y;
    cameraPos[4] = positionTop2;
  }

  public interface Callback {
    void onViewClicked(CameraInfo cameraInfo, String hardwareName);
  }
}
