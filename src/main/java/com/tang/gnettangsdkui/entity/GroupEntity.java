package com.tang.gnettangsdkui.entity;

public class GroupEntity {
}
