package com.tang.gnettangsdkui.entity;

public class UserListItemData {
}
