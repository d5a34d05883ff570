package com.velvovik.library.imageutils;

/**
 * 按成员 id 取头像，由宿主应用实现
 */
public interface IImage {
    void getImageWithBitmap(int userId, IImageCallback callback);
}
