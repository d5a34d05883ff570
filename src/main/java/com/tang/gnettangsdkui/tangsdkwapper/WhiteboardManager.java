/*
 * Keeps a registry of whiteboard sessions keyed by integer id and tracks which one is current. It
 * wraps each SDK whiteboard session in an inner WhiteboardSession, which registers itself as that
 * session's callback sink. newSession wraps, stores and announces a session, and removeSession can
 * announce a removal before it drops the entry. SDK callbacks (started, stopped, property changes)
 * look up the wrapper in the shared map and fan the event out to every registered
 * WhiteboardSessionListener. Each wrapper method forwards a drawing, paging or view call to the
 * SDK object, with a fixed fallback result when that object is null.
 */
package com.tang.gnettangsdkui.tangsdkwapper;

import android.widget.ImageView;

import com.tang.gnettangsdk.CGNetTangSessionErrorInfo;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.IGNetTangWhiteboardSession;
import com.tang.gnettangsdk.IGNetTangWhiteboardSessionSink;
import com.tang.gnettangsdk.TANG_VARENUM;
import com.tang.gnettangsdkui.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds two pieces of shared state that the inner WhiteboardSession callbacks also read: the
 * session map and the observer list.
 */
public class WhiteboardManager {
    private static final String TAG =  "WhiteboardManager";

    /**
     * Lazily created shared instance, handed out by getInstance().
     */
    private static WhiteboardManager mInstance = null;
    /**
     * Keys are the ids that callers pass to newSession; the SDK callbacks look wrappers up by the
     * SDK-reported id, so both should match for events to find their wrapper.
     */
    HashMap<Integer, WhiteboardSession> m_sessionsMap;
    /**
     * Id of the focused session, where 0 means no current session (see getCurrentSession).
     */
    private int m_currentSession;
    /**
     * Observers notified in insertion order; an observer added twice is called twice.
     */
    ArrayList<WhiteboardSessionListener> mWBObservers;

    public WhiteboardManager()
    {
        m_sessionsMap = new HashMap<>();
        m_currentSession = 0;
        mWBObservers = new ArrayList<>();
    }

    /**
     * Builds the manager on the first call and returns that same object afterwards. The
     * constructor is public, so a manager built directly has its own map and is not the one
     * returned here.
     */
    public static WhiteboardManager getInstance()
    {
        if( mInstance == null  )
        {
            mInstance = new WhiteboardManager();
        }
        return mInstance;
    }

    /**
     * Wrapping happens before the map entry exists, and the wrapper constructor already registers
     * itself as the SDK callback, so an event for this session can arrive before the entry is
     * stored.
     */
    public WhiteboardSession newSession( int nSessionId,IGNetTangWhiteboardSession session )
    {
        WhiteboardSession whiteSession = new WhiteboardSession( session );

        // An existing entry under the same id is replaced without any onRemoved notification.
        m_sessionsMap.put( nSessionId, whiteSession );

        if( mWBObservers.size() > 0 )
        {
            // Listeners run after the put, so calling getSession(nSessionId) inside onCreated
            // already finds the new wrapper.
            for( WhiteboardSessionListener l: mWBObservers )
            {
                l.onCreated( whiteSession );
            }
        }

        return whiteSession;
    }

    /**
     * Does nothing for an unknown id. With blRemoveListener false the entry is dropped silently,
     * and m_currentSession is left unchanged even if it named this id.
     */
    public void removeSession( int nSessionId, boolean blRemoveListener )
    {
        if( m_sessionsMap.containsKey( nSessionId ) )
        {
            if( blRemoveListener ) {
                if (mWBObservers.size() > 0) {
                    // Listeners are told before the entry is removed, so getSession still returns
                    // the wrapper while onRemoved runs.
                    for (WhiteboardSessionListener l : mWBObservers) {
                        l.onRemoved(nSessionId);
                    }
                }
            }

            m_sessionsMap.remove(nSessionId);
        }
    }

    public boolean existSession( int nSessionId )
    {
        return m_sessionsMap.containsKey(nSessionId);
    }

    public WhiteboardSession getSession( int nSessionId )
    {
        return m_sessionsMap.get( nSessionId );
    }

    /**
     * Linear scan that returns the first match in HashMap iteration order, or null. A wrapper with
     * no SDK session reports magic number 0, so searching for 0 can match it.
     */
    public WhiteboardSession getSessionByMagicNumber(long magicNumber){
        for(Map.Entry<Integer, WhiteboardSession> e : m_sessionsMap.entrySet()){
            WhiteboardSession session = e.getValue();
            if (session != null && session.getAssociateMagicNumber() == magicNumber) {
              return session;
            }
        }
        return null;
    }

    /**
     * Switching to a different id asks the SDK to focus that session first. An unknown id returns
     * early and keeps the old current id. Passing the id that is already current skips setFocus
     * and changes nothing.
     */
    public void setCurrentSession( int nSessionId )
    {
        if( m_currentSession != nSessionId ) {
            WhiteboardSession session = getSession(nSessionId);
            if (session == null) {
                return;
            }
            // The SDK result code is not checked; the current id changes even if focusing fails.
            session.setFocus();
        }

        m_currentSession = nSessionId;
    }

    /**
     * Cycles to the key after the current one in the map's iteration order, which need not be
     * numeric order. For keys iterated as [3, 7, 9] with current 9, the index is 2, (2 + 1) % 3 =
     * 0, and the result is 3. A single session returns itself. An empty map, or a current id not
     * in the map (including 0), returns 0.
     */
    public int getNextSessionId(){
        int nNextSessionId = 0;
        Object[] sessionIds = m_sessionsMap.keySet().toArray();
        if (sessionIds.length != 0) {
            for(int nIndex = 0; nIndex < sessionIds.length; nIndex++) {
                // m_currentSession is boxed to Integer here, so equals compares values against the
                // Integer keys.
                if (sessionIds[nIndex].equals(m_currentSession)) {
                    nIndex = (nIndex + 1) % sessionIds.length;
                    nNextSessionId = (int)sessionIds[nIndex];
                    break;
                }
            }
        }
        return nNextSessionId;
    }

    /**
     * Returns null when no session is current, or when the current id has since been removed from
     * the map.
     */
    public WhiteboardSession getCurrentSession()
    {
        if( m_currentSession == 0 )
        {
            return null;
        }
        return m_sessionsMap.get( m_currentSession );
    }

    /**
     * Returns a new array of the Integer keys taken at call time, so later map changes do not
     * alter it.
     */
    public Object[] getAllSession()
    {
        Object[] sessionIds = m_sessionsMap.keySet().toArray();
        return sessionIds;
    }

    public void addListener( WhiteboardSessionListener l )
    {
        mWBObservers.add( l );
    }

    public void clearAllListeners()
    {
        mWBObservers.clear();
    }

    /**
     * Fires no onRemoved callbacks and leaves m_currentSession set; SDK sessions keep their
     * callback registration.
     */
    public void clearAllSessions(){
        m_sessionsMap.clear();
    }

    public void removeListener( WhiteboardSessionListener l )
    {
        mWBObservers.remove( l );
    }

    /**
     * Callback contract fed by newSession, removeSession and the SDK sink events in
     * WhiteboardSession. The session argument passed to onStarted and onStopped can be null when
     * the SDK id is not a key in the map.
     */
    public interface WhiteboardSessionListener
    {
        void onCreated( WhiteboardSession session );
        void onRemoved( int nSessionId );
        void onStarted( int nSessionId, final WhiteboardSession wb );
        void onStopped( int nSessionId, final WhiteboardSession wb );
        void onCurrentPageChanged( int nSessionId, int nPageIndex );
        void onCreateNotify( int nSessionId, boolean bCreated );
        void onUpdateAnnotationOwner(int nSessionId, String szOwnerName);
    }

    /**
     * Non-static inner class, so its callbacks read the enclosing manager's m_sessionsMap and
     * mWBObservers directly.
     */
    public class WhiteboardSession extends IGNetTangWhiteboardSessionSink
    {
        /**
         * Only ever set through setImageView.
         */
        private ImageView m_pImageView;

        private IGNetTangWhiteboardSession m_whiteboardSession;

        /**
         * Captured once at construction; getSessionID() asks the SDK again on every call instead
         * of reading this field.
         */
        private int m_iSessionId;

        /**
         * This flag, m_enable and m_iCreateSuccess are plain local state; the SDK knows nothing of
         * them.
         */
        private boolean m_iCreateAnnotation;
        private boolean m_enable;
        private boolean m_iCreateSuccess;
        private long m_annotationUserNum;

        /**
         * The argument is dereferenced immediately, so it must not be null. After this constructor
         * the SDK delivers its events to this object.
         */
        public WhiteboardSession( IGNetTangWhiteboardSession whiteboardSession )
        {
            m_whiteboardSession = whiteboardSession;
            m_iSessionId = m_whiteboardSession.getSessionID();
            //白板回调
            m_whiteboardSession.setSessionCallback( this );
        }

        @Override
        public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo)
        {

        }

        @Override
        public void onWhiteboardStarted( int iSessionID )
        {
            LogUtil.info( TAG,  "onWhiteboardStarted"
                    + ", sessionId:" + iSessionID);

            if( mWBObservers.size() > 0 )
            {
                for( WhiteboardSessionListener l: mWBObservers )
                {
                    // The wrapper is looked up by the SDK id rather than passing this, so a
                    // session registered under a different key yields null.
                    l.onStarted( iSessionID, m_sessionsMap.get(iSessionID) );
                }
            }
        }

        @Override
        public void onWhiteboardStopped( int iSessionID )
        {

            LogUtil.info( TAG,  "onWhiteboardStopped"
                    + ", sessionId:" + iSessionID);

            if( mWBObservers.size() > 0 )
            {
                for( WhiteboardSessionListener l: mWBObservers )
                {
                    l.onStopped( iSessionID, m_sessionsMap.get(iSessionID) );
                }
            }
        }

        @Override
        public void onWhiteboardFocusChanged(int nSessionID, boolean bhasFocus)
        {

        }

        @Override
        public void onWhiteboardPropertyChanged(int iSessionID,
                                                String propName,
                                                CGNetTangVariant oldPropValue,
                                                CGNetTangVariant newPropValue )
        {
            // Numbers and strings are read according to the old value's type tag. Booleans are
            // read from the new value's tag alone.
            long   lNewVar    = 0;
            long   lOldVar    = 0;
            String oldstrValue = "";
            String newstrValue = "";
            boolean bBoolValue = false;

            // If the old value is of none of the three types, lNewVar stays 0, so a currentPageID
            // change would report page 0.
            if( TANG_VARENUM.swigToEnum( oldPropValue.getVt() ) == TANG_VARENUM.TANG_VT_UINT )
            {
                lOldVar = oldPropValue.getUintVal();
                lNewVar = newPropValue.getUintVal();
            }
            else if( TANG_VARENUM.swigToEnum( oldPropValue.getVt() ) == TANG_VARENUM.TANG_VT_I4 )
            {
                lOldVar = oldPropValue.getIntVal();
                lNewVar = newPropValue.getIntVal();
            }
            else if( TANG_VARENUM.swigToEnum( oldPropValue.getVt() ) == TANG_VARENUM.TANG_VT_BSTR )
            {
                oldstrValue = oldPropValue.getPUtf8Val();
                newstrValue = newPropValue.getPUtf8Val();
            }
            if( TANG_VARENUM.swigToEnum( newPropValue.getVt() ) == TANG_VARENUM.TANG_VT_BOOL )
            {
                bBoolValue = newPropValue.getBoolVal();
            }

            // For example, a UINT change from 1 to 2 calls onCurrentPageChanged(iSessionID, 2) on
            // every listener.
            if( "currentPageID".equals( propName ) )
            {
                for( WhiteboardSessionListener l: mWBObservers )
                {
                    l.onCurrentPageChanged( iSessionID, (int)lNewVar );
                }
            }

            // bBoolValue is false unless the new value is tagged BOOL, so a differently typed
            // notify is reported as a failed creation.
            if( "WhiteboardCreateNotify".equals( propName ) )
            {
                WhiteboardSession session = WhiteboardManager.getInstance().getSession(iSessionID);
                if (session != null) {
                    // The flag is stored before listeners run, so getCreateSuccess() already
                    // reflects it inside onCreateNotify. The lookup goes through the singleton,
                    // not the enclosing manager.
                    session.setCreateSuccess(bBoolValue);
                }

                for( WhiteboardSessionListener l: mWBObservers )
                {
                    l.onCreateNotify( iSessionID, bBoolValue );
                }
            }

            // Forwarded only when the new value is a string; other types are ignored.
            if ("WhiteboardUsersName".equals(propName)
                    && TANG_VARENUM.swigToEnum(newPropValue.getVt()) == TANG_VARENUM.TANG_VT_BSTR) {
                for (WhiteboardSessionListener l : mWBObservers) {
                    l.onUpdateAnnotationOwner( iSessionID, newPropValue.getPUtf8Val() );
                }
            }

            // Only recorded on the wrapper for getAnnotationUserNum(); no listener is told about
            // it.
            if ("WhiteboardVideoAnnotationUserNumChange".equals(propName)
                    && TANG_VARENUM.swigToEnum(newPropValue.getVt()) == TANG_VARENUM.TANG_VT_UINT) {
                WhiteboardSession session = WhiteboardManager.getInstance().getSession(iSessionID);
                if (session != null) {
                    session.setAnnotationUserNum(newPropValue.getUintVal());
                }
            }
        }

        @Override
        public void onWhiteboardPageAdded(int nSessionID,int uPagegIndex)
        {

        }

        @Override
        public void onWhiteboardPageDeleted(int nSessionID,int uPagegIndex)
        {

        }

        /**
         * MATRIX scale type makes the ImageView draw through its image matrix instead of fitting
         * the bitmap itself. A null view is stored without changing anything else.
         */
        public void setImageView( ImageView imageView )
        {
            m_pImageView = imageView;
            if( m_pImageView != null ) {
                m_pImageView.setScaleType(ImageView.ScaleType.MATRIX);
            }
        }

        public int getSessionID()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }

            return m_whiteboardSession.getSessionID();
        }

        public boolean isCreated()
        {
            if( m_whiteboardSession == null )
            {
                return false;
            }
            return m_whiteboardSession.isCreated();
        }

        /**
         * The SDK create and control calls below return -1 when no SDK session is held; otherwise
         * they return the SDK's own result code.
         */
        public int create( int uPageCount, int uPageWidth, int uPageHeight )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }

            return m_whiteboardSession.create(uPageCount, uPageWidth, uPageHeight );
        }

        /**
         * uMagicNumber is what getAssociateMagicNumber() later reports, which is what
         * getSessionByMagicNumber matches on.
         */
        public int create( int uPageCount, int uPageWidth, int uPageHeight,  long uType, long uMagicNumber )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }

            return m_whiteboardSession.create( uPageCount, uPageWidth, uPageHeight, uType, uMagicNumber );
        }

        public int setImageResFolder( String szPath )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.setImageResFolder( szPath );
        }

        public int setToolType( long uType )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.setToolType( uType );
        }

        public int setColor( long nToolType, long uColor )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.setColor( nToolType, uColor );
        }

        public int setLineStyle( long nToolType, long uWidth )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.setLineStyle( nToolType, uWidth );
        }

        public int setLineCap( long uStartCapType, long uEndCapType )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.setLineCap( uStartCapType, uEndCapType );
        }

        public int showView( Object pViewObj )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.showView( pViewObj );
        }

        public int stopView()
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.stopView();
        }

        /**
         * Getters fall back to a neutral value when no SDK session is held: 0 for color, type,
         * scroll and focus page, and -1 for the page count.
         */
        public int getColor()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }
            return m_whiteboardSession.getColor();
        }

        public void update()
        {
            if( m_whiteboardSession == null )
            {
                return;
            }
            m_whiteboardSession.update();
        }

        public long getPageCount()
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.getPageCount();
        }

        public int getFocusPageIndex()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }
            return m_whiteboardSession.getFocusPageIndex();
        }

        public boolean pageHaveFigure( int uPagegIndex )
        {
            if( m_whiteboardSession == null )
            {
                return false;
            }
            return m_whiteboardSession.pageHaveFigure( uPagegIndex );
        }

        public int setFocus()
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.setFocus();
        }

        public boolean hasFocus()
        {
            if( m_whiteboardSession == null )
            {
                return false;
            }
            return  m_whiteboardSession.hasFocus();
        }

        public int addPage( int uPageWidth, int uPageHeight )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.addPage( uPageWidth, uPageHeight );
        }

        public int turnToPage( int uPageIndex )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.turnToPage( uPageIndex );
        }

        public void scroll( long uPagePosX, long uPagePosY )
        {
            if( m_whiteboardSession == null )
            {
                return;
            }
            m_whiteboardSession.scroll( uPagePosX, uPagePosY );
        }

        public int clearScreen( int uPageIndex, long uErase )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.clearScreen( uPageIndex, uErase);
        }

        public long getType()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }
            return m_whiteboardSession.getType();
        }

        public long getAssociateMagicNumber()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }
            return m_whiteboardSession.getAssociateMagicNumber();
        }

        /**
         * width and height are output holders filled by the SDK; they stay untouched when no
         * session is held.
         */
        public void getPageSize( CGNetTangVariant width, CGNetTangVariant height )
        {
            if( m_whiteboardSession == null )
            {

                return;
            }
            m_whiteboardSession.getPageSize(width, height);
        }

        public int zoom( int uScale )
        {
            if( m_whiteboardSession == null )
            {
                return -1;
            }
            return m_whiteboardSession.zoom( uScale );
        }

        /**
         * Falls back to 100, matching the percent scale that zoom() takes.
         */
        public int getZoom()
        {
            if( m_whiteboardSession == null )
            {
                return 100;
            }
            return m_whiteboardSession.getZoom();
        }

        public long getScrollPosX()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }
            return m_whiteboardSession.getScrollPosX();
        }

        public long getScrollPosY()
        {
            if( m_whiteboardSession == null )
            {
                return 0;
            }
            return m_whiteboardSession.getScrollPosY();
        }

        /**
         * Unlike the other commands, this returns 0 rather than -1 when there is no SDK session.
         */
        public int enableVideoAnnotation(long confUserId, boolean blEnable){
            if (m_whiteboardSession == null) {
                return 0;
            }
            return m_whiteboardSession.enableVideoAnnotation(confUserId, blEnable);
        }

        /**
         * The stored flag is reported only while an SDK session is held; otherwise the result is
         * false whatever was set. getEnable and getCreateSuccess follow the same pattern.
         */
        public  boolean getCreateAnnotation() {
            if (m_whiteboardSession != null) {
                return m_iCreateAnnotation;
            }

            return false;
        }

        public void setCreateAnnotation(boolean flag) {
            m_iCreateAnnotation = flag;
        }

        public boolean getEnable() {
            if (m_whiteboardSession != null) {
                return m_enable;
            }

            return false;
        }

        public void setEnable(boolean flag) {
            m_enable = flag;
        }

        public boolean getCreateSuccess() {
            if (m_whiteboardSession != null) {
                return m_iCreateSuccess;
            }

            return false;
        }

        /**
         * Also set by the WhiteboardCreateNotify property callback.
         */
        public void setCreateSuccess(boolean flag) {
            m_iCreateSuccess = flag;
        }

        /**
         * Holds the last UINT value received through the WhiteboardVideoAnnotationUserNumChange
         * property, or 0 before any arrives.
         */
        public long getAnnotationUserNum() {
            return m_annotationUserNum;
        }

        public void setAnnotationUserNum(long num) {
            m_annotationUserNum = num;
        }

    }
}
