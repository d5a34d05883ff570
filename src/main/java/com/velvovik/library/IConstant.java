package com.velvovik.library;

/**
 * 常量类的标记接口
 */
public interface IConstant {
}
