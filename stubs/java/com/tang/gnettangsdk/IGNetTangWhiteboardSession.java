// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// a whiteboard (annotation) session. Pages, tools and zoom are kept here; creating the board
// reports it started and created to the sink.
package com.tang.gnettangsdk;

public class IGNetTangWhiteboardSession extends IGNetTangBaseSession {
    private IGNetTangWhiteboardSessionSink sink;
    private boolean created;
    private int pageCount;
    private int pageWidth;
    private int pageHeight;
    private int focusPage;
    private boolean focus;
    private long type;
    private long magicNumber;
    private long toolType;
    private int color;
    private int zoom = 100;
    private long scrollX;
    private long scrollY;
    private Object view;

    IGNetTangWhiteboardSession(IGNetTangConference conference) {
        super(conference, GNetTangSessionType.TMC_SESSIONTYPE_WHITEBOARD);
    }

    public void setSessionCallback(IGNetTangWhiteboardSessionSink sink) {
        this.sink = sink;
    }

    public boolean isCreated() {
        return created;
    }

    public int create(int uPageCount, int uPageWidth, int uPageHeight) {
        return create(uPageCount, uPageWidth, uPageHeight, 0, 0);
    }

    public int create(int uPageCount, int uPageWidth, int uPageHeight, long uType, long uMagicNumber) {
        pageCount = uPageCount;
        pageWidth = uPageWidth;
        pageHeight = uPageHeight;
        type = uType;
        magicNumber = uMagicNumber;
        created = true;
        final int id = getSessionID();
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onWhiteboardStarted(id);
                    CGNetTangVariant oldValue = new CGNetTangVariant();
                    oldValue.setBoolVal(false);
                    CGNetTangVariant newValue = new CGNetTangVariant();
                    newValue.setBoolVal(true);
                    sink.onWhiteboardPropertyChanged(id, "WhiteboardCreateNotify", oldValue, newValue);
                }
            }
        });
        return 0;
    }

    void close() {
        if (created) {
            created = false;
            final int id = getSessionID();
            EngineLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (sink != null) {
                        sink.onWhiteboardStopped(id);
                    }
                }
            });
        }
    }

    public int setImageResFolder(String szPath) {
        return 0;
    }

    public int setToolType(long uType) {
        toolType = uType;
        return 0;
    }

    public int setColor(long nToolType, long uColor) {
        color = (int) uColor;
        return 0;
    }

    public int setLineStyle(long nToolType, long uWidth) {
        return 0;
    }

    public int setLineCap(long uStartCapType, long uEndCapType) {
        return 0;
    }

    public int showView(Object pViewObj) {
        view = pViewObj;
        return 0;
    }

    public int stopView() {
        view = null;
        return 0;
    }

    public int getColor() {
        return color;
    }

    public void update() {
        if (view instanceof android.view.View) {
            ((android.view.View) view).postInvalidate();
        }
    }

    public long getPageCount() {
        return pageCount;
    }

    public int getFocusPageIndex() {
        return focusPage;
    }

    public boolean pageHaveFigure(int uPagegIndex) {
        return false;
    }

    public int setFocus() {
        focus = true;
        return 0;
    }

    public boolean hasFocus() {
        return focus;
    }

    public int addPage(int uPageWidth, int uPageHeight) {
        final int index = pageCount++;
        final int id = getSessionID();
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onWhiteboardPageAdded(id, index);
                }
            }
        });
        return index;
    }

    public int turnToPage(int uPageIndex) {
        if (uPageIndex < 0 || uPageIndex >= pageCount) {
            return -1;
        }
        final CGNetTangVariant oldValue = new CGNetTangVariant();
        oldValue.setUintVal(focusPage);
        focusPage = uPageIndex;
        final CGNetTangVariant newValue = new CGNetTangVariant();
        newValue.setUintVal(focusPage);
        final int id = getSessionID();
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onWhiteboardPropertyChanged(id, "currentPageID", oldValue, newValue);
                }
            }
        });
        return 0;
    }

    public void scroll(long uPagePosX, long uPagePosY) {
        scrollX = uPagePosX;
        scrollY = uPagePosY;
    }

    public int clearScreen(int uPageIndex, long uErase) {
        if (view instanceof WhiteboardBaseView) {
            ((WhiteboardBaseView) view).clear();
        }
        return 0;
    }

    public long getType() {
        return type;
    }

    public long getAssociateMagicNumber() {
        return magicNumber;
    }

    public void getPageSize(CGNetTangVariant width, CGNetTangVariant height) {
        width.setUintVal(pageWidth);
        height.setUintVal(pageHeight);
    }

    public int zoom(int uScale) {
        zoom = uScale;
        return 0;
    }

    public int getZoom() {
        return zoom;
    }

    public long getScrollPosX() {
        return scrollX;
    }

    public long getScrollPosY() {
        return scrollY;
    }

    public int enableVideoAnnotation(long confUserId, boolean blEnable) {
        return 0;
    }
}
