/*
 * Stores a tag name and its frequency, mapped from the tag_name and frequency JSON keys, with
 * unknown keys ignored. The ILocal local id is kept in uid, which JSON never carries.
 */
package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Description : 标签类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag implements ILocal {

	/**
	 * 唯一id
	 */
	@JsonIgnore
	public String uid;

	/**
	 *标签名称
	 */
	@JsonProperty("tag_name")
	public String tagName;

	/**
	 *频均率
	 */
	@JsonProperty("frequency")
	public long frequency;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Tag)) return false;

		Tag tag = (Tag) o;

		// Two tags are equal when their names match, and two null names also count as a match. uid
		// and frequency play no part, and hashCode is built from the same name.
		if (tagName != null ? !tagName.equals(tag.tagName) : tag.tagName != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return tagName != null ? tagName.hashCode() : 0;
	}

	public String getFormatTagName() {
		// Returns the name with one leading hash: null gives an empty string, "work" gives
		// "#work", and "#work" is returned as is.
		if (tagName == null) {
			return "";
		}
		String tag = tagName;
		if (!tag.startsWith("#")) {
			return "#" + tag;
		}
		return tag;
	}

	public long getFrequency() {
		return frequency;
	}

	@Override
	public String getLocalID() {
		return uid;
	}

	@Override
	public void setLocalID(String localID) {
		uid = localID;

	}

	@Override
	public String toString() {
		return "Tag{" + "tagName='" + tagName + '\'' + '}';
	}
}
