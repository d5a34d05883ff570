/*
 * Turns a conference-upload content into a DocumentContent by copying its operator id, document
 * name, download URL, size and content id.
 */
package com.sellelor.uc.biz.msgmgr;

import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.DocumentContent;

public class MessageContentUtil {

    public static DocumentContent createDocumentContent(ConfUploadContent confUploadContent) {
        DocumentContent documentContent = new DocumentContent();
        // The (int) casts narrow operatorid and size; values outside the int range do not keep
        // their value.
        documentContent.setOperatorid((int)confUploadContent.operatorid);
        documentContent.setDoc_name(confUploadContent.doc_name);
        documentContent.setDown_url(confUploadContent.down_url);
        documentContent.setSize((int)confUploadContent.size);
        documentContent.setContentId(confUploadContent.contentId);
        return documentContent;
    }
}
