/*
 * Holds one scheduled event with its times, host, conference codes, location, recurrence rule and
 * attendee list. Jackson reads and writes it as JSON, and it also moves between Android components
 * as a Parcelable. Sorting orders events by start time and then end time, while equality and
 * hashing look only at eventId, so a sorted list and a hash set group events differently.
 * isAttendee scans the attendee list for one user id.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.List;

/**
 * Unknown JSON keys are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventBean implements Parcelable, Comparable {

	private static final String TAG = EventBean.class.getSimpleName();

    @JsonProperty("event_id")
    public long eventId;

    @JsonProperty("parent_id")
    public long parentId;

    /**
     * Read through JacksonUtil.StringUrlDecodeDeserializer, as are description, location and
     * extraInfo; no serializer is set, so output writes the field's current string as is.
     */
    @JsonProperty("summary")
    @JsonDeserialize(using=JacksonUtil.StringUrlDecodeDeserializer.class)
    public String summary;

    @JsonProperty("description")
    @JsonDeserialize(using=JacksonUtil.StringUrlDecodeDeserializer.class)
    public String description;

    @JsonProperty("start_time")
    public long startTime;

    @JsonProperty("end_time")
    public long endTime;

    @JsonProperty("create_time")
    public long createTime;

    @JsonProperty("last_modify_time")
    public long lastModifyTime;
    
    @JsonProperty("ori_start_time")
    public long oriStartTime;

    @JsonProperty("host_id")
    public long hostId;

    @JsonProperty("host_name")
    public String hostName;

    @JsonProperty("conference_id")
    public String conferenceId;

    @JsonProperty("pcode1")
    public String hostPCode;

    @JsonProperty("pcode2")
    public String attendPCode;

    @JsonProperty("billingcode")
    public String billingCode;

    @JsonProperty("room_id")
    public String roomId;

    @JsonProperty("location")
    @JsonDeserialize(using=JacksonUtil.StringUrlDecodeDeserializer.class)
    public String location;

    @JsonProperty("extra_info")
    @JsonDeserialize(using=JacksonUtil.StringUrlDecodeDeserializer.class)
    public String extraInfo;

    @JsonProperty("status")
    public String status;

    @JsonProperty("recurrent_rule")
    public RecurrentRule rRule;

    /**
     * Converted to and from a Java boolean by JacksonUtil's numeric boolean deserializer and
     * serializer; importance, is_recurrent and allow_external_attend use the same pair.
     */
    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_gnet")
    public boolean isGnet;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("importance")
    public boolean isImportant;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_recurrent")
    public boolean isRecurrent;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("allow_external_attend")
    public boolean allowExternalAttend;

    @JsonProperty("attend_list")
    public List<Attendee> attendList;

    public EventBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other shifts every later read onto the wrong bytes.
     */
    protected EventBean(Parcel in) {
        eventId = in.readLong();
        parentId = in.readLong();
        summary = in.readString();
        description = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        createTime = in.readLong();
        lastModifyTime = in.readLong();
        oriStartTime = in.readLong();
        hostId = in.readLong();
        hostName = in.readString();
        conferenceId = in.readString();
        hostPCode = in.readString();
        attendPCode = in.readString();
        billingCode = in.readString();
        roomId = in.readString();
        location = in.readString();
        extraInfo = in.readString();
        status = in.readString();
        isGnet = in.readByte() != 0;
        isImportant = in.readByte() != 0;
        isRecurrent = in.readByte() != 0;
        allowExternalAttend = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(eventId);
        dest.writeLong(parentId);
        dest.writeString(summary);
        dest.writeString(description);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(createTime);
        dest.writeLong(lastModifyTime);
        dest.writeLong(oriStartTime);
        dest.writeLong(hostId);
        dest.writeString(hostName);
        dest.writeString(conferenceId);
        dest.writeString(hostPCode);
        dest.writeString(attendPCode);
        dest.writeString(billingCode);
        dest.writeString(roomId);
        dest.writeString(location);
        dest.writeString(extraInfo);
        dest.writeString(status);
        // Each boolean goes out as one byte, 1 or 0; the constructor reads any nonzero byte back
        // as true.
        dest.writeByte((byte) (isGnet ? 1 : 0));
        dest.writeByte((byte) (isImportant ? 1 : 0));
        dest.writeByte((byte) (isRecurrent ? 1 : 0));
        dest.writeByte((byte) (allowExternalAttend ? 1 : 0));
    }

    public static final Creator<EventBean> CREATOR = new Creator<EventBean>() {
        @Override
        public EventBean createFromParcel(Parcel in) {
            return new EventBean(in);
        }

        @Override
        public EventBean[] newArray(int size) {
            return new EventBean[size];
        }
    };

    /**
     * Orders ascending by startTime, then by endTime: start 100 / end 300 sorts before start 100 /
     * end 400. Two events with equal times return 0 even when their eventIds differ. The longs are
     * compared with < and > rather than subtracted, so large values cannot overflow the result.
     */
    @Override
    public int compareTo(Object another)
    {
        if (another instanceof EventBean) {
            EventBean sep = (EventBean) another;

            if (this.startTime > sep.startTime) {
                return 1;
            } else if (this.startTime < sep.startTime) {
                return -1;
            } else {
                // startTime相同则比endTime
                return this.endTime > sep.endTime ? 1 : (this.endTime < sep.endTime ? -1 : 0);
            }
        } else {
            // Any argument that is not an EventBean, null included, makes this event sort first.
            return -1;
        }
    }

    /**
     * True as soon as one attendee's userId equals memberId. An attendList that TxtUtil.isEmpty
     * reports as empty is logged and gives false.
     */
    public boolean isAttendee(long memberId)
    {
        if (TxtUtil.isEmpty(attendList)) {
            LogUtil.d(TAG, "unexpected attendList empty");
            return false;
        }

        for (Attendee attendee : attendList) {
            if (attendee.userId == memberId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Equality rests on eventId alone, so two copies with different times or text are equal;
     * hashCode folds the same id to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventBean)) return false;

        EventBean eventBean = (EventBean) o;

        return eventId == eventBean.eventId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves: eventId 0x100000002
        // gives 1 ^ 2 = 3.
        return (int) (eventId ^ (eventId >>> 32));
    }
}
