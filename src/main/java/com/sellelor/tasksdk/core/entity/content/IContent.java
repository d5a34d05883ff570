/*
 * Common contract for message content types. Its helper methods are marked JsonIgnore so that
 * Jackson serializes only the implementers' annotated fields.
 */
package com.sellelor.tasksdk.core.entity.content;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Description: 文件内容接口
 */
public interface IContent {
    @JsonIgnore
    String TAG = IContent.class.getSimpleName();

    @JsonIgnore
    String getContentUrl();

    @JsonIgnore
    String toJson();

    @JsonIgnore
    void updateContentUrl(byte contentType, String contentUrl);

    @JsonIgnore
    void updateThumb(byte thumbType, String thumb);
}
