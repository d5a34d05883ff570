/*
 * Keeps the users mentioned in an input box, of a generic type T. They can be added with a prefix
 * string, looked up by name and returned as a long array.
 */
package com.sellelor.library.im.listener;

/**
 * 输入框中@用户的容器
 */
public interface IAtInputContainer<T> {

    /**
     * 添加@用户，atString为插入用户名前的前缀
     */
    void addAtUserList(T atUser, String atString);

    long[] getAtUsers();

    T getExistAtUser(String existName);

    String getCurrentAtUserString();

    void clear();
}
