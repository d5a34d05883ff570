/*
 * Pairs a user ID with a preview code for video, desktop, document or whiteboard, and maps that
 * code to a text label. Equality and cloning compare or copy only these two values.
 */
package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class CConfUserPreviewInfo implements Cloneable{
    /**
     * Shared by all instances and filled once in the static block below; its keys are CPreviewType
     * codes.
     */
    protected static HashMap<Long, String> PREVIEW_TYPE_MAP = new HashMap<Long, String>();
    @SerializedName("UserID")
    protected long m_lUserID = 0;
    @SerializedName("PreviewType")
    protected long m_lPreviewType = CPreviewType.NONE;
    static {
        PREVIEW_TYPE_MAP.put(CPreviewType.NONE, "");
        PREVIEW_TYPE_MAP.put(CPreviewType.PREVIEW_VIDEO, "video");
        PREVIEW_TYPE_MAP.put(CPreviewType.PREVIEW_DESKTOP, "desktop");
        PREVIEW_TYPE_MAP.put(CPreviewType.PREVIEW_DOC, "document");
        PREVIEW_TYPE_MAP.put(CPreviewType.PREVIEW_WB, "whiteboard");
    }

    public CConfUserPreviewInfo(long lUserID, long lPreviewType) {
        m_lUserID = lUserID;
        m_lPreviewType = lPreviewType;
    }

    public long getUserID() {
        return m_lUserID;
    }

    public long getPreviewType() {
        return m_lPreviewType;
    }

    public String getPreviewTypeDetails() {
        if(PREVIEW_TYPE_MAP != null){
            // NONE yields the empty string, while a code absent from the map, such as 5, yields
            // null.
            return PREVIEW_TYPE_MAP.get(m_lPreviewType);
        }else {
            return "";
        }
    }

    @Override
    public boolean equals(Object objSrc) {
        boolean bResult = true;
        if (this == objSrc) {
            bResult = true;
        }else if (objSrc != null && getClass() == objSrc.getClass()) {
            // Because of the getClass comparison, a subclass instance never equals a base-class
            // instance, even with the same ID and type.
            CConfUserPreviewInfo objConfUserPreviewInfo = (CConfUserPreviewInfo)objSrc;
            if (m_lUserID != objConfUserPreviewInfo.m_lUserID) {
                bResult = false;
            }else if (m_lPreviewType != objConfUserPreviewInfo.m_lPreviewType) {
                bResult = false;
            }
        }else {
            bResult = false;
        }
        return  bResult;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies both fields; both are primitives, so the clone shares no state with
        // this object.
        CConfUserPreviewInfo clClone = (CConfUserPreviewInfo)super.clone();
        if(null != clClone){
            clClone.m_lUserID = m_lUserID;
            clClone.m_lPreviewType = m_lPreviewType;
        }
        return clClone;
    }

    /**
     * Codes stored in m_lPreviewType; the values 0 to 4 match the keys of PREVIEW_TYPE_MAP.
     */
    public class CPreviewType {
        public final static long NONE = 0;
        public final static long PREVIEW_VIDEO = 1;
        public final static long PREVIEW_DESKTOP = 2;
        public final static long PREVIEW_DOC = 3;
        public final static long PREVIEW_WB = 4;
    }
}
