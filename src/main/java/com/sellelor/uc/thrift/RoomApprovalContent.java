/*
 * Defines a Thrift struct holding an approval type, an admin id, an admin name and a list of
 * RoomInfo records, each optional, and moves it through Thrift protocols and Java serialization.
 * read and write pick a scheme by the protocol's scheme class: the standard scheme writes tagged
 * fields closed by a stop marker, the tuple scheme a four-bit presence mask followed by the
 * present values in field order. type, adminName and roomInfoList count as present when non-null,
 * while the primitive adminId keeps its presence in bit 0 of __isset_bitfield. equals, hashCode,
 * compareTo and toString check presence before values.
 */
package com.sellelor.uc.thrift;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class RoomApprovalContent implements
		TBase<RoomApprovalContent, RoomApprovalContent._Fields>, Serializable,
		Cloneable, Comparable<RoomApprovalContent> {
	/**
	 * Struct name passed to writeStructBegin by the standard scheme.
	 */
	private static final TStruct STRUCT_DESC = new TStruct(
			"RoomApprovalContent");

	/**
	 * Each field descriptor pairs a field's name with its wire type and id; type code 8 is a
	 * 32-bit integer, which is how the enum travels, through getValue.
	 */
	private static final TField TYPE_FIELD_DESC = new TField("type",
			(byte) 8, (short) 1);

	private static final TField ADMIN_ID_FIELD_DESC = new TField("adminId",
			(byte) 8, (short) 2);

	/**
	 * Type code 11 is a string.
	 */
	private static final TField ADMIN_NAME_FIELD_DESC = new TField("adminName",
			(byte) 11, (short) 3);

	/**
	 * Type code 15 marks a list; its elements are declared as structs (code 12) only when the list
	 * itself is written.
	 */
	private static final TField ROOM_INFO_LIST_FIELD_DESC = new TField(
			"roomInfoList", (byte) 15, (short) 4);
	/**
	 * Filled in the static block with one factory per scheme class; read and write index it by the
	 * protocol's getScheme().
	 */
	private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<>();
	private static final _Fields optionals[] = { _Fields.TYPE,
			_Fields.ADMIN_ID, _Fields.ADMIN_NAME, _Fields.ROOM_INFO_LIST };
	/**
	 * Unmodifiable per-field metadata built in the static block and registered with FieldMetaData
	 * under this class.
	 */
	public static final Map<_Fields, FieldMetaData> metaDataMap;
	/**
	 * Bit 0 records whether adminId is set; the other fields need no bit because null marks them
	 * absent.
	 */
	private byte __isset_bitfield = 0;

	/**
	 * Orders by class name when the classes differ, then field by field in id order: an unset
	 * field sorts before a set one, and values are compared only when both sides are set. For
	 * example, an instance without type sorts before one with type Approve, whatever its other
	 * fields hold.
	 */
	@Override
	public int compareTo(RoomApprovalContent other) {
		int lastComparison = 0;
		if (!getClass().equals(other.getClass()))
			lastComparison = getClass().getName().compareTo(
					other.getClass().getName());
		else {
			lastComparison = Boolean.valueOf(isSetType()).compareTo(
					Boolean.valueOf(other.isSetType()));
			if (lastComparison == 0) {
				if (isSetType()) {
					lastComparison = TBaseHelper.compareTo(type, other.type);
					if (lastComparison != 0)
						return lastComparison;
				}
				lastComparison = Boolean.valueOf(isSetAdminId()).compareTo(
						Boolean.valueOf(other.isSetAdminId()));
				if (lastComparison == 0) {
					if (isSetAdminId()) {
						lastComparison = TBaseHelper.compareTo(adminId,
								other.adminId);
						if (lastComparison != 0)
							return lastComparison;
					}
					lastComparison = Boolean.valueOf(isSetAdminName())
							.compareTo(Boolean.valueOf(other.isSetAdminName()));
					if (lastComparison == 0) {
						if (isSetAdminName()) {
							lastComparison = TBaseHelper.compareTo(adminName,
									other.adminName);
							if (lastComparison != 0)
								return lastComparison;
						}
						lastComparison = Boolean
								.valueOf(isSetRoomInfoList())
								.compareTo(
										Boolean.valueOf(other
												.isSetRoomInfoList()));
						if (lastComparison == 0) {
							if (isSetRoomInfoList()) {
								lastComparison = TBaseHelper.compareTo(
										roomInfoList, other.roomInfoList);
								if (lastComparison != 0)
									return lastComparison;
							}
							// All four fields tie, so the instances compare as equal.
							lastComparison = 0;
						}
					}
				}
			}
		}
		return lastComparison;
	}

	@Override
	public _Fields fieldForId(
			int fieldId) {
		// Returns null for any id other than 1 to 4.
		return _Fields.findByThriftId(fieldId);
	}

	@Override
	public void read(org.apache.thrift.protocol.TProtocol iprot)
			throws TException {
		// Dispatches on the protocol's scheme class, so the same struct reads from either a
		// field-tagged or a tuple encoding; the chosen scheme fills this object in place.
		schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
	}

	@Override
	public void write(org.apache.thrift.protocol.TProtocol oprot)
			throws TException {
		schemes.get(oprot.getScheme()).getScheme().write(oprot,
				this);
	}

	@Override
	public String toString() {
		// Only set fields are listed; first suppresses the separator before the first one written,
		// so an instance with only adminId 5 prints RoomApprovalContent(adminId:5).
		StringBuilder sb = new StringBuilder("RoomApprovalContent(");
		boolean first = true;
		if (isSetType()) {
			sb.append("type:");
			if (type == null)
				sb.append("null");
			else
				sb.append(type);
			first = false;
		}
		if (isSetAdminId()) {
			if (!first)
				sb.append(", ");
			sb.append("adminId:");
			sb.append(adminId);
			first = false;
		}
		if (isSetAdminName()) {
			if (!first)
				sb.append(", ");
			sb.append("adminName:");
			if (adminName == null)
				sb.append("null");
			else
				sb.append(adminName);
			first = false;
		}
		if (isSetRoomInfoList()) {
			if (!first)
				sb.append(", ");
			sb.append("roomInfoList:");
			if (roomInfoList == null)
				sb.append("null");
			else
				sb.append(roomInfoList);
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Has no checks, as no field is required; both schemes still call it, after reading and before
	 * writing.
	 */
	public void validate() throws TException {
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			// Java serialization is routed through the compact protocol, so the stream holds
			// Thrift bytes rather than default field serialization; TException is wrapped because
			// this hook may only throw IOException.
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		try {
			// Clears the adminId flag first, so only what the stream carries marks it set.
			__isset_bitfield = 0;
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	/**
	 * Reads and writes the field-tagged form; unknown ids and fields with an unexpected wire type
	 * are skipped, so input carrying extra or differently typed fields still parses.
	 */
	private static class RoomApprovalContentStandardScheme extends
			StandardScheme<RoomApprovalContent> {

		@Override
		public void read(org.apache.thrift.protocol.TProtocol iprot,
				RoomApprovalContent struct) throws TException {
			iprot.readStructBegin();
			do {
				TField schemeField = iprot.readFieldBegin();
				// Type 0 is the stop marker that ends the struct.
				if (schemeField.type == 0)
					break;
				switch (schemeField.id) {
				case 1: // TYPE
					if (schemeField.type == 8) {
						// findByValue yields null for an unknown code such as 7;
						// setTypeIsSet(true) then changes nothing, so type reads as unset.
						struct.type = RoomApprovalType.findByValue(iprot
								.readI32());
						struct.setTypeIsSet(true);
					} else {
						TProtocolUtil
								.skip(iprot, schemeField.type);
					}
					break;
				case 2: // ADMIN_ID
					if (schemeField.type == 8) {
						struct.adminId = iprot
								.readI32();
						struct.setAdminIdIsSet(true);
					} else {
						TProtocolUtil
								.skip(iprot, schemeField.type);
					}
					break;
				case 3: // ADMIN_NAME
					if (schemeField.type == 11) {
						struct.adminName = iprot
								.readString();
						struct.setAdminNameIsSet(true);
					} else {
						TProtocolUtil
								.skip(iprot, schemeField.type);
					}
					break;
				case 4: // ROOM_INFO_LIST
					if (schemeField.type == 15) {
						TList _list = iprot.readListBegin();
						// Allocates with the declared size, then reads each element as a RoomInfo
						// struct in order.
						struct.roomInfoList = new ArrayList<>(_list.size);
						for (int _i = 0; _i < _list.size; _i++) {
							RoomInfo _elem = new RoomInfo();
							_elem.read(iprot);
							struct.roomInfoList.add(_elem);
						}
						iprot.readListEnd();
						struct.setRoomInfoListIsSet(true);
					} else {
						TProtocolUtil
								.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			} while (true);
			iprot.readStructEnd();
			struct.validate();
		}

		@Override
		public void write(org.apache.thrift.protocol.TProtocol oprot,
				RoomApprovalContent struct) throws TException {
			struct.validate();
			oprot.writeStructBegin(RoomApprovalContent.STRUCT_DESC);
			// Unset fields are left out entirely; adminId is written only when its bit is set,
			// even if its value is non-zero.
			if (struct.type != null && struct.isSetType()) {
				oprot.writeFieldBegin(RoomApprovalContent.TYPE_FIELD_DESC);
				oprot.writeI32(struct.type.getValue());
				oprot.writeFieldEnd();
			}
			if (struct.isSetAdminId()) {
				oprot.writeFieldBegin(RoomApprovalContent.ADMIN_ID_FIELD_DESC);
				oprot.writeI32(struct.adminId);
				oprot.writeFieldEnd();
			}
			if (struct.adminName != null && struct.isSetAdminName()) {
				oprot.writeFieldBegin(RoomApprovalContent.ADMIN_NAME_FIELD_DESC);
				oprot.writeString(struct.adminName);
				oprot.writeFieldEnd();
			}
			if (struct.roomInfoList != null && struct.isSetRoomInfoList()) {
				oprot.writeFieldBegin(RoomApprovalContent.ROOM_INFO_LIST_FIELD_DESC);
				// Element type 12 declares struct elements, matching how the reader builds
				// RoomInfo objects.
				oprot.writeListBegin(new TList((byte) 12,
						struct.roomInfoList.size()));
				for (RoomInfo element : struct.roomInfoList) {
					element.write(oprot);
				}

				oprot.writeListEnd();
				oprot.writeFieldEnd();
			}
			// The stop marker is what ends the reader's loop.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}

	private static class RoomApprovalContentStandardSchemeFactory implements
			SchemeFactory {

		@Override
		public RoomApprovalContentStandardScheme getScheme() {
			return new RoomApprovalContentStandardScheme();
		}
	}

	/**
	 * Positional form with no field ids: writer and reader must agree on the bit order 0 to 3 and
	 * on the value order, so both sides need the same field set.
	 */
	private static class RoomApprovalContentTupleScheme extends
			TupleScheme<RoomApprovalContent> {

		@Override
		public void write(org.apache.thrift.protocol.TProtocol prot,
				RoomApprovalContent struct) throws TException {
			TTupleProtocol oprot = (TTupleProtocol) prot;
			BitSet optionals = new BitSet();
			if (struct.isSetType())
				optionals.set(0);
			if (struct.isSetAdminId())
				optionals.set(1);
			if (struct.isSetAdminName())
				optionals.set(2);
			if (struct.isSetRoomInfoList())
				optionals.set(3);
			// Four bits, one per field in id order; for example, only adminName and roomInfoList
			// set gives bits 2 and 3.
			oprot.writeBitSet(optionals, 4);
			if (struct.isSetType())
				oprot.writeI32(struct.type.getValue());
			if (struct.isSetAdminId())
				oprot.writeI32(struct.adminId);
			if (struct.isSetAdminName())
				oprot.writeString(struct.adminName);
			if (struct.isSetRoomInfoList()) {
				// The list goes out as a bare size followed by the elements, with no element-type
				// header, unlike the standard scheme.
				oprot.writeI32(struct.roomInfoList.size());
				for (RoomInfo element : struct.roomInfoList) {
					element.write(oprot);
				}
			}
		}

		@Override
		public void read(org.apache.thrift.protocol.TProtocol prot,
				RoomApprovalContent struct) throws TException {
			TTupleProtocol iprot = (TTupleProtocol) prot;
			// Reads the same four-bit mask; each set bit means the matching value follows, in the
			// same order write used.
			BitSet incoming = iprot.readBitSet(4);
			if (incoming.get(0)) {
				struct.type = RoomApprovalType.findByValue(iprot.readI32());
				struct.setTypeIsSet(true);
			}
			if (incoming.get(1)) {
				struct.adminId = iprot.readI32();
				struct.setAdminIdIsSet(true);
			}
			if (incoming.get(2)) {
				struct.adminName = iprot.readString();
				struct.setAdminNameIsSet(true);
			}
			if (incoming.get(3)) {
				// Rebuilds a TList from the bare size so the loop mirrors the standard reader.
				TList _list = new TList((byte) 12, iprot.readI32());
				struct.roomInfoList = new ArrayList<>(_list.size);
				for (int _i = 0; _i < _list.size; _i++) {
					RoomInfo _elem = new RoomInfo();
					_elem.read(iprot);
					struct.roomInfoList.add(_elem);
				}

				struct.setRoomInfoListIsSet(true);
			}
		}
	}

	private static class RoomApprovalContentTupleSchemeFactory implements
			SchemeFactory {

		@Override
		public RoomApprovalContentTupleScheme getScheme() {
			return new RoomApprovalContentTupleScheme();
		}
	}

	/**
	 * Maps each field to its Thrift id and name, for generic access through setFieldValue,
	 * getFieldValue and isSet.
	 */
	public static enum _Fields implements TFieldIdEnum {
		TYPE((short) 1, "type"), ADMIN_ID((short) 2, "adminId"), ADMIN_NAME(
				(short) 3, "adminName"), ROOM_INFO_LIST((short) 4,
				"roomInfoList");
		/**
		 * Filled by the static block below with every constant, keyed by field name.
		 */
		private static final Map<String, _Fields> byName = new HashMap<>();
		private final short _thriftId;

		@Override
		public String getFieldName() {
			return _fieldName;
		}

		private final String _fieldName;

		@Override
		public short getThriftFieldId() {
			return _thriftId;
		}

		public static _Fields findByThriftId(int fieldId) {
			switch (fieldId) {
			case 1: // TYPE
				return TYPE;

			case 2: // ADMIN_ID
				return ADMIN_ID;

			case 3: // ADMIN_NAME
				return ADMIN_NAME;

			case 4: // ROOM_INFO_LIST
				return ROOM_INFO_LIST;
			}
			// Unknown ids give null rather than an exception; findByThriftIdOrThrow is the
			// throwing variant.
			return null;
		}

		public static _Fields findByThriftIdOrThrow(int fieldId) {
			_Fields fields = findByThriftId(fieldId);
			if (fields == null) {
				throw new IllegalArgumentException("Field " + fieldId
						+ " doesn't exist!");
			} else {
				return fields;
			}
		}

		public static _Fields findByName(String name) {
			// Returns null for names not among the four fields.
			return (_Fields) byName.get(name);
		}

		private _Fields(short thriftId, String fieldName) {
			_thriftId = thriftId;
			_fieldName = fieldName;
		}

		static {
			for (_Fields field : EnumSet.allOf(_Fields.class)) {
				byName.put(field.getFieldName(), field);
			}
		}
	}

	public RoomApprovalContent() {
	}

	/**
	 * Copies presence flags and values; the RoomInfo list is rebuilt element by element through
	 * RoomInfo's copy constructor, so the new list is separate from the source's, while the enum
	 * and String are shared.
	 */
	public RoomApprovalContent(RoomApprovalContent other) {
		__isset_bitfield = other.__isset_bitfield;
		if (other.isSetType()) {
			type = other.type;
		}
		// adminId is copied unconditionally; whether it counts as set comes from the bitfield
		// copied above.
		adminId = other.adminId;
		if (other.isSetAdminName()) {
			adminName = other.adminName;
		}
		if (other.isSetRoomInfoList()) {
			List<RoomInfo> __this__roomInfoList = new ArrayList<>(other.roomInfoList.size());
			for (RoomInfo other_element : other.roomInfoList) {
				__this__roomInfoList.add(new RoomInfo(other_element));
			}

			roomInfoList = __this__roomInfoList;
		}
	}

	@Override
	public RoomApprovalContent deepCopy() {
		return new RoomApprovalContent(this);
	}

	@Override
	public void clear() {
		// Resets every field to unset: null for the object fields, and for adminId the bit cleared
		// and the value zeroed.
		type = null;
		setAdminIdIsSet(false);
		adminId = 0;
		adminName = null;
		roomInfoList = null;
	}

	public RoomApprovalType getType() {
		return type;
	}

	/**
	 * Passing null makes type unset, as presence is just non-null.
	 */
	public RoomApprovalContent setType(RoomApprovalType type) {
		this.type = type;
		return this;
	}

	public void unsetType() {
		type = null;
	}

	public boolean isSetType() {
		return type != null;
	}

	/**
	 * Only false has an effect; presence follows type itself, so true cannot mark a null type as
	 * set.
	 */
	public void setTypeIsSet(boolean value) {
		if (!value)
			type = null;
	}

	public int getAdminId() {
		return adminId;
	}

	/**
	 * Also sets bit 0 so the writers include the value; assigning the public field directly does
	 * not.
	 */
	public RoomApprovalContent setAdminId(int adminId) {
		this.adminId = adminId;
		setAdminIdIsSet(true);
		return this;
	}

	public void unsetAdminId() {
		// Clears only the bit; the stored value remains but is no longer written, compared or
		// hashed.
		__isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, 0);
	}

	public boolean isSetAdminId() {
		return EncodingUtils.testBit(__isset_bitfield, 0);
	}

	public void setAdminIdIsSet(boolean value) {
		__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, 0, value);
	}

	public String getAdminName() {
		return adminName;
	}

	public RoomApprovalContent setAdminName(String adminName) {
		this.adminName = adminName;
		return this;
	}

	public void unsetAdminName() {
		adminName = null;
	}

	public boolean isSetAdminName() {
		return adminName != null;
	}

	public void setAdminNameIsSet(boolean value) {
		if (!value)
			adminName = null;
	}

	public int getRoomInfoListSize() {
		// Returns 0 when the list is unset, so an unset list and an empty one look alike here.
		return roomInfoList != null ? roomInfoList.size() : 0;
	}

	public Iterator<RoomInfo> getRoomInfoListIterator() {
		// Returns null, not an empty iterator, when the list is unset.
		return roomInfoList != null ? roomInfoList.iterator() : null;
	}

	public void addToRoomInfoList(RoomInfo elem) {
		// Creates the list lazily, which also makes the field count as set.
		if (roomInfoList == null) {
			roomInfoList = new ArrayList<>();
		}
		roomInfoList.add(elem);
	}

	public List<RoomInfo> getRoomInfoList() {
		return roomInfoList;
	}

	public RoomApprovalContent setRoomInfoList(List<RoomInfo> roomInfoList) {
		// Stores the caller's list itself, so later changes to it show up in this struct.
		this.roomInfoList = roomInfoList;
		return this;
	}

	public void unsetRoomInfoList() {
		roomInfoList = null;
	}

	public boolean isSetRoomInfoList() {
		return roomInfoList != null;
	}

	public void setRoomInfoListIsSet(boolean value) {
		if (!value)
			roomInfoList = null;
	}

	@Override
	public void setFieldValue(_Fields field, Object value) {
		switch (field) {
		case TYPE: // TYPE
			// A null value unsets the field; otherwise the value is cast to the field's type, so a
			// wrong type throws ClassCastException, and an Integer is unboxed for adminId.
			if (value == null) {
				unsetType();
				break;
			}
			setType((RoomApprovalType) value);
			break;
		case ADMIN_ID: // ADMIN_ID
			if (value == null) {
				unsetAdminId();
				break;
			}
			setAdminId((Integer) value);
			break;
		case ADMIN_NAME: // ADMIN_NAME
			if (value == null) {
				unsetAdminName();
				break;
			}
			setAdminName((String) value);
			break;
		case ROOM_INFO_LIST: // ROOM_INFO_LIST
			if (value == null) {
				unsetRoomInfoList();
				break;
			}
			setRoomInfoList((List<RoomInfo>) value);
			break;
		}
	}

	@Override
	public Object getFieldValue(_Fields field) {
		switch (field) {
		case TYPE: // TYPE
			return getType();
		case ADMIN_ID: // ADMIN_ID
			// Returns the stored int boxed even when adminId is unset, so an unset adminId yields
			// its leftover value, zero after clear.
			return getAdminId();
		case ADMIN_NAME: // ADMIN_NAME
			return getAdminName();
		case ROOM_INFO_LIST: // ROOM_INFO_LIST
			return getRoomInfoList();
		}
		throw new IllegalStateException();
	}

	@Override
	public boolean isSet(_Fields field) {
		// A null field is rejected with IllegalArgumentException here, whereas a switch on null
		// would throw NullPointerException.
		if (field == null) {
			throw new IllegalArgumentException();
		}
		switch (field) {
		case TYPE: // TYPE
			return isSetType();
		case ADMIN_ID: // ADMIN_ID
			return isSetAdminId();
		case ADMIN_NAME: // ADMIN_NAME
			return isSetAdminName();
		case ROOM_INFO_LIST: // ROOM_INFO_LIST
			return isSetRoomInfoList();
		}
		throw new IllegalStateException();
	}

	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (that instanceof RoomApprovalContent)
			return equals((RoomApprovalContent) that);
		else {
			return false;
		}
	}

	/**
	 * A field must be present in both or in neither; values are compared only when present in
	 * both, so two instances whose adminId values differ but are both unset are equal.
	 */
	public boolean equals(RoomApprovalContent that) {
		if (that == null) {
			return false;
		}
		boolean this_present_type = isSetType();
		boolean that_present_type = that.isSetType();
		if (this_present_type || that_present_type) {
			if (!this_present_type || !that_present_type) {
				return false;
			}
			if (!type.equals(that.type)) {
				return false;
			}
		}
		boolean this_present_adminId = isSetAdminId();
		boolean that_present_adminId = that.isSetAdminId();
		if (this_present_adminId || that_present_adminId) {
			if (!this_present_adminId || !that_present_adminId) {
				return false;
			}
			if (adminId != that.adminId) {
				return false;
			}
		}
		boolean this_present_adminName = isSetAdminName();
		boolean that_present_adminName = that.isSetAdminName();
		if (this_present_adminName || that_present_adminName) {
			if (!this_present_adminName || !that_present_adminName) {
				return false;
			}
			if (!adminName.equals(that.adminName)) {
				return false;
			}
		}
		boolean this_present_roomInfoList = isSetRoomInfoList();
		boolean that_present_roomInfoList = that.isSetRoomInfoList();
		if (this_present_roomInfoList || that_present_roomInfoList) {
			if (!this_present_roomInfoList || !that_present_roomInfoList) {
				return false;
			}
			if (!roomInfoList.equals(that.roomInfoList)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mirrors equals: each field contributes its presence flag and, only when present, its
		// value, so unset fields with leftover values leave the hash unchanged; the enum
		// contributes its numeric code.
		List<Object> list = new ArrayList<>();
		boolean present_type = isSetType();
		list.add(present_type);
		if (present_type)
			list.add(type.getValue());
		boolean present_adminId = isSetAdminId();
		list.add(present_adminId);
		if (present_adminId)
			list.add(adminId);
		boolean present_adminName = isSetAdminName();
		list.add(present_adminName);
		if (present_adminName)
			list.add(adminName);
		boolean present_roomInfoList = isSetRoomInfoList();
		list.add(present_roomInfoList);
		if (present_roomInfoList)
			list.add(roomInfoList);
		return list.hashCode();
	}

	/**
	 * Null means unset; unknown codes read from the wire also end up null.
	 */
	public RoomApprovalType type; // optional
	 
	 
	/**
	 * Presence lives in bit 0 of __isset_bitfield, not in the value.
	 */
	public int adminId; // optional
	 
	 
	public String adminName; // optional
	 
	 
	/**
	 * Null means unset, while an empty list counts as set and is written with size 0.
	 */
	public List<RoomInfo> roomInfoList; // optional

	static {
		// Registers both schemes so read and write can resolve either protocol family.
		schemes.put(StandardScheme.class,
				new RoomApprovalContentStandardSchemeFactory());
		schemes.put(TupleScheme.class,
				new RoomApprovalContentTupleSchemeFactory());
		Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
		// Requirement code 2 marks each field optional; the enum is described with type code 16
		// and the list with struct elements of RoomInfo.
		tmpMap.put(
				_Fields.TYPE,
				new FieldMetaData("type", (byte) 2, new EnumMetaData((byte) 16,
						RoomApprovalType.class)));
		tmpMap.put(_Fields.ADMIN_ID,
				new FieldMetaData("adminId", (byte) 2, new FieldValueMetaData(
						(byte) 8)));
		tmpMap.put(_Fields.ADMIN_NAME,
				new FieldMetaData("adminName", (byte) 2,
						new FieldValueMetaData((byte) 11)));
		tmpMap.put(_Fields.ROOM_INFO_LIST,
				new FieldMetaData("roomInfoList", (byte) 2,
						new ListMetaData((byte) 15, new StructMetaData(
								(byte) 12, RoomInfo.class))));
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		// Registers the metadata globally so generic Thrift code can look up this class's fields.
		FieldMetaData.addStructMetaDataMap(RoomApprovalContent.class,
				metaDataMap);
	}
}
