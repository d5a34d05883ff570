/**
 * Thrift struct UcMessageHead, the head of every message on the UC channel (field ids 1-15 as
 * listed in src/main/thrift/include/present.thrift). Its field "from" is a reserved word of the
 * Thrift IDL, so this class is kept as compiler output of thrift 0.17 instead of being declared in
 * uc.thrift.
 */
package com.sellelor.uc.thrift;

/**
 * Holds one message head as public fields and converts it to and from Thrift protocols. Primitive
 * fields record whether they are set through bits in __isset_bitfield. The three JID fields and
 * the JID list count as set exactly when they are non-null. Reading and writing choose one of two
 * schemes by protocol: a tagged standard scheme that skips unknown fields, and a tuple scheme that
 * relies on both sides sharing this exact field layout. Java serialization goes through the
 * compact protocol.
 */
@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class UcMessageHead implements org.apache.thrift.TBase<UcMessageHead, UcMessageHead._Fields>, java.io.Serializable, Cloneable, Comparable<UcMessageHead> {
  // Struct name passed to writeStructBegin; the binary and compact protocols write nothing for it.
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("UcMessageHead");

  // Each descriptor holds the field name, wire type and numeric id that the standard writer puts
  // before a value. The id and type must agree with the matching case in the standard reader and
  // with _Fields, or a peer skips the field as unknown or mismatched. For example, id 3 is read
  // only when its wire type is I64.
  private static final org.apache.thrift.protocol.TField VERSION_FIELD_DESC = new org.apache.thrift.protocol.TField("version", org.apache.thrift.protocol.TType.I16, (short)1);
  private static final org.apache.thrift.protocol.TField ID_FIELD_DESC = new org.apache.thrift.protocol.TField("id", org.apache.thrift.protocol.TType.I32, (short)2);
  private static final org.apache.thrift.protocol.TField SEQ_FIELD_DESC = new org.apache.thrift.protocol.TField("seq", org.apache.thrift.protocol.TType.I64, (short)3);
  private static final org.apache.thrift.protocol.TField APPID_FIELD_DESC = new org.apache.thrift.protocol.TField("appid", org.apache.thrift.protocol.TType.I16, (short)4);
  private static final org.apache.thrift.protocol.TField PRI_FIELD_DESC = new org.apache.thrift.protocol.TField("pri", org.apache.thrift.protocol.TType.BYTE, (short)5);
  private static final org.apache.thrift.protocol.TField PROTOCOLTYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("protocoltype", org.apache.thrift.protocol.TType.BYTE, (short)6);
  private static final org.apache.thrift.protocol.TField PROTOCOLID_FIELD_DESC = new org.apache.thrift.protocol.TField("protocolid", org.apache.thrift.protocol.TType.I16, (short)7);
  // from, to and toPrivate are nested JID structs, and groupAtUsers at id 15 is a list of them;
  // the standard writer emits each of the four only when it is non-null.
  private static final org.apache.thrift.protocol.TField FROM_FIELD_DESC = new org.apache.thrift.protocol.TField("from", org.apache.thrift.protocol.TType.STRUCT, (short)8);
  private static final org.apache.thrift.protocol.TField TO_FIELD_DESC = new org.apache.thrift.protocol.TField("to", org.apache.thrift.protocol.TType.STRUCT, (short)9);
  private static final org.apache.thrift.protocol.TField TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("timestamp", org.apache.thrift.protocol.TType.I64, (short)10);
  private static final org.apache.thrift.protocol.TField CONVERSATION_FIELD_DESC = new org.apache.thrift.protocol.TField("conversation", org.apache.thrift.protocol.TType.I32, (short)11);
  private static final org.apache.thrift.protocol.TField CONTROL_PRI_FIELD_DESC = new org.apache.thrift.protocol.TField("controlPri", org.apache.thrift.protocol.TType.BYTE, (short)12);
  private static final org.apache.thrift.protocol.TField CHANNEL_PRI_FIELD_DESC = new org.apache.thrift.protocol.TField("channelPri", org.apache.thrift.protocol.TType.I16, (short)13);
  private static final org.apache.thrift.protocol.TField TO_PRIVATE_FIELD_DESC = new org.apache.thrift.protocol.TField("toPrivate", org.apache.thrift.protocol.TType.STRUCT, (short)14);
  private static final org.apache.thrift.protocol.TField GROUP_AT_USERS_FIELD_DESC = new org.apache.thrift.protocol.TField("groupAtUsers", org.apache.thrift.protocol.TType.LIST, (short)15);

  // The factories are shared by all instances; scheme() asks one of them for a new scheme object
  // on every read and write.
  private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new UcMessageHeadStandardSchemeFactory();
  private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new UcMessageHeadTupleSchemeFactory();

  // Primitive fields may be assigned directly, but that bypasses the set bit. After head.seq = 7
  // without setSeqIsSet(true), isSetSeq is false, the tuple writer omits seq, and compareTo treats
  // it as unset. The standard writer still emits 7, because it ignores the bit for non-optional
  // fields.
  public short version; // required
  // Optional: the standard writer emits id only when its bit is set, toString hides it otherwise,
  // and equals and hashCode treat an unset id as different from an id set to 0.
  public int id; // optional
  public long seq; // required
  public short appid; // required
  public byte pri; // required
  public byte protocoltype; // required
  public short protocolid; // required
  // For the JID and list fields, null is the only unset state and there is no bit, so assigning
  // null directly is the same as calling unsetFrom.
  public @org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID from; // required
  public @org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID to; // required
  public long timestamp; // required
  // Second optional field, handled like id in write, toString, equals, hashCode and compareTo.
  public int conversation; // optional
  public byte controlPri; // required
  public short channelPri; // required
  public @org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID toPrivate; // required
  // An empty list counts as set and is written with size 0, while null is not written at all.
  public @org.apache.thrift.annotation.Nullable java.util.List<com.sellelor.uc.thrift.JID> groupAtUsers; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant pairs a wire id with its field name. These ids, the descriptors above, the
     * findByThriftId switch and both schemes must stay in step. The tuple scheme's presence bits
     * follow the same order, with bit n standing for id n + 1.
     */
    VERSION((short)1, "version"),
    ID((short)2, "id"),
    SEQ((short)3, "seq"),
    APPID((short)4, "appid"),
    PRI((short)5, "pri"),
    PROTOCOLTYPE((short)6, "protocoltype"),
    PROTOCOLID((short)7, "protocolid"),
    FROM((short)8, "from"),
    TO((short)9, "to"),
    TIMESTAMP((short)10, "timestamp"),
    CONVERSATION((short)11, "conversation"),
    CONTROL_PRI((short)12, "controlPri"),
    CHANNEL_PRI((short)13, "channelPri"),
    TO_PRIVATE((short)14, "toPrivate"),
    GROUP_AT_USERS((short)15, "groupAtUsers");

    /**
     * Name index for findByName. It is filled once from every constant when the enum class
     * initializes and is not changed afterwards.
     */
    private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

    static {
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Maps wire ids 1 to 15 to constants; any other id, including 0 or a negative one, yields
      // null, which fieldForId passes on to generic callers.
      switch(fieldId) {
        case 1: // VERSION
          return VERSION;
        case 2: // ID
          return ID;
        case 3: // SEQ
          return SEQ;
        case 4: // APPID
          return APPID;
        case 5: // PRI
          return PRI;
        case 6: // PROTOCOLTYPE
          return PROTOCOLTYPE;
        case 7: // PROTOCOLID
          return PROTOCOLID;
        case 8: // FROM
          return FROM;
        case 9: // TO
          return TO;
        case 10: // TIMESTAMP
          return TIMESTAMP;
        case 11: // CONVERSATION
          return CONVERSATION;
        case 12: // CONTROL_PRI
          return CONTROL_PRI;
        case 13: // CHANNEL_PRI
          return CHANNEL_PRI;
        case 14: // TO_PRIVATE
          return TO_PRIVATE;
        case 15: // GROUP_AT_USERS
          return GROUP_AT_USERS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Throwing variant for callers that treat an unknown id as an error; id 16, for example,
      // raises IllegalArgumentException with the id in the message.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      // Exact, case-sensitive lookup by the names given in the constants: controlPri finds
      // CONTROL_PRI, while CONTROL_PRI or controlpri give null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final java.lang.String _fieldName;

    _Fields(short thriftId, java.lang.String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public java.lang.String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __VERSION_ISSET_ID = 0;
  // Bit positions 0 to 10 in __isset_bitfield, one for each of the eleven primitive fields; JID
  // and list fields have no position because null marks them unset.
  private static final int __ID_ISSET_ID = 1;
  private static final int __SEQ_ISSET_ID = 2;
  private static final int __APPID_ISSET_ID = 3;
  private static final int __PRI_ISSET_ID = 4;
  private static final int __PROTOCOLTYPE_ISSET_ID = 5;
  private static final int __PROTOCOLID_ISSET_ID = 6;
  private static final int __TIMESTAMP_ISSET_ID = 7;
  private static final int __CONVERSATION_ISSET_ID = 8;
  private static final int __CONTROLPRI_ISSET_ID = 9;
  private static final int __CHANNELPRI_ISSET_ID = 10;
  // Holds the set bits for the primitive fields, and all eleven positions fit in a short. Example:
  // with only version and seq set, bits 0 and 2 are on and the value is 5. EncodingUtils does
  // every bit read and write.
  private short __isset_bitfield = 0;
  // The two fields whose metadata is OPTIONAL: id and conversation.
  private static final _Fields optionals[] = {_Fields.ID,_Fields.CONVERSATION};
  // Per-field metadata keyed by _Fields: the requirement type, the wire type and, for struct and
  // list fields, the JID class. Every field is DEFAULT except id and conversation, which are
  // OPTIONAL, so no field is marked required.
  public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.VERSION, new org.apache.thrift.meta_data.FieldMetaData("version", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.ID, new org.apache.thrift.meta_data.FieldMetaData("id", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.SEQ, new org.apache.thrift.meta_data.FieldMetaData("seq", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.APPID, new org.apache.thrift.meta_data.FieldMetaData("appid", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.PRI, new org.apache.thrift.meta_data.FieldMetaData("pri", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.PROTOCOLTYPE, new org.apache.thrift.meta_data.FieldMetaData("protocoltype", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.PROTOCOLID, new org.apache.thrift.meta_data.FieldMetaData("protocolid", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.FROM, new org.apache.thrift.meta_data.FieldMetaData("from", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, com.sellelor.uc.thrift.JID.class)));
    tmpMap.put(_Fields.TO, new org.apache.thrift.meta_data.FieldMetaData("to", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, com.sellelor.uc.thrift.JID.class)));
    tmpMap.put(_Fields.TIMESTAMP, new org.apache.thrift.meta_data.FieldMetaData("timestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.CONVERSATION, new org.apache.thrift.meta_data.FieldMetaData("conversation", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.CONTROL_PRI, new org.apache.thrift.meta_data.FieldMetaData("controlPri", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.CHANNEL_PRI, new org.apache.thrift.meta_data.FieldMetaData("channelPri", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.TO_PRIVATE, new org.apache.thrift.meta_data.FieldMetaData("toPrivate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, com.sellelor.uc.thrift.JID.class)));
    tmpMap.put(_Fields.GROUP_AT_USERS, new org.apache.thrift.meta_data.FieldMetaData("groupAtUsers", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, com.sellelor.uc.thrift.JID.class))));
    // The map is made unmodifiable before being shared and is registered under this class, so
    // Thrift's metadata lookups can find it by class.
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(UcMessageHead.class, metaDataMap);
  }

  // Leaves every primitive at 0 with its bit clear and every JID and list field null, so nothing
  // counts as set until a setter or reader runs.
  public UcMessageHead() {
  }

  // Sets every field except the optional id and conversation and marks each primitive as set, so a
  // head built here writes the same values through both schemes. JID and list arguments are stored
  // as given, not copied, and a null argument leaves that field unset.
  public UcMessageHead(
    short version,
    long seq,
    short appid,
    byte pri,
    byte protocoltype,
    short protocolid,
    com.sellelor.uc.thrift.JID from,
    com.sellelor.uc.thrift.JID to,
    long timestamp,
    byte controlPri,
    short channelPri,
    com.sellelor.uc.thrift.JID toPrivate,
    java.util.List<com.sellelor.uc.thrift.JID> groupAtUsers)
  {
    this();
    this.version = version;
    setVersionIsSet(true);
    this.seq = seq;
    setSeqIsSet(true);
    this.appid = appid;
    setAppidIsSet(true);
    this.pri = pri;
    setPriIsSet(true);
    this.protocoltype = protocoltype;
    setProtocoltypeIsSet(true);
    this.protocolid = protocolid;
    setProtocolidIsSet(true);
    this.from = from;
    this.to = to;
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    this.controlPri = controlPri;
    setControlPriIsSet(true);
    this.channelPri = channelPri;
    setChannelPriIsSet(true);
    this.toPrivate = toPrivate;
    this.groupAtUsers = groupAtUsers;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public UcMessageHead(UcMessageHead other) {
    // Copying the bitfield carries over exactly which primitives were set, including unset fields
    // that still hold old values, so the copy compares, hashes and writes like the source.
    __isset_bitfield = other.__isset_bitfield;
    this.version = other.version;
    this.id = other.id;
    this.seq = other.seq;
    this.appid = other.appid;
    this.pri = other.pri;
    this.protocoltype = other.protocoltype;
    this.protocolid = other.protocolid;
    // JID fields are rebuilt through the JID copy constructor only when present, and a null field
    // stays null in the copy.
    if (other.isSetFrom()) {
      this.from = new com.sellelor.uc.thrift.JID(other.from);
    }
    if (other.isSetTo()) {
      this.to = new com.sellelor.uc.thrift.JID(other.to);
    }
    this.timestamp = other.timestamp;
    this.conversation = other.conversation;
    this.controlPri = other.controlPri;
    this.channelPri = other.channelPri;
    if (other.isSetToPrivate()) {
      this.toPrivate = new com.sellelor.uc.thrift.JID(other.toPrivate);
    }
    if (other.isSetGroupAtUsers()) {
      // Builds a new list of the same size with a new JID per element, so adding to or removing
      // from the copy's list leaves the source list as it was.
      java.util.List<com.sellelor.uc.thrift.JID> __this__groupAtUsers = new java.util.ArrayList<com.sellelor.uc.thrift.JID>(other.groupAtUsers.size());
      for (com.sellelor.uc.thrift.JID other_element : other.groupAtUsers) {
        __this__groupAtUsers.add(new com.sellelor.uc.thrift.JID(other_element));
      }
      this.groupAtUsers = __this__groupAtUsers;
    }
  }

  @Override
  public UcMessageHead deepCopy() {
    return new UcMessageHead(this);
  }

  @Override
  public void clear() {
    // Returns the head to the no-arg constructor's state: every bit cleared, every primitive
    // zeroed, every JID and list field set to null. Unlike the unset methods, this also resets the
    // stored values.
    setVersionIsSet(false);
    this.version = 0;
    setIdIsSet(false);
    this.id = 0;
    setSeqIsSet(false);
    this.seq = 0;
    setAppidIsSet(false);
    this.appid = 0;
    setPriIsSet(false);
    this.pri = 0;
    setProtocoltypeIsSet(false);
    this.protocoltype = 0;
    setProtocolidIsSet(false);
    this.protocolid = 0;
    this.from = null;
    this.to = null;
    setTimestampIsSet(false);
    this.timestamp = 0;
    setConversationIsSet(false);
    this.conversation = 0;
    setControlPriIsSet(false);
    this.controlPri = 0;
    setChannelPriIsSet(false);
    this.channelPri = 0;
    this.toPrivate = null;
    this.groupAtUsers = null;
  }

  public short getVersion() {
    return this.version;
  }

  // Each primitive setter stores the value, marks its bit and returns this, so calls can chain,
  // for example new UcMessageHead().setVersion((short) 1).setSeq(5L).
  public UcMessageHead setVersion(short version) {
    this.version = version;
    setVersionIsSet(true);
    return this;
  }

  // Unsetting clears only the bit: the field keeps its value and getVersion still returns it. The
  // standard writer still emits version because it is not optional, while the tuple writer drops
  // it.
  public void unsetVersion() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __VERSION_ISSET_ID);
  }

  /** Returns true if field version is set (has been assigned a value) and false otherwise */
  public boolean isSetVersion() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __VERSION_ISSET_ID);
  }

  public void setVersionIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __VERSION_ISSET_ID, value);
  }

  public int getId() {
    return this.id;
  }

  // Because id is optional, this setter decides whether id reaches the wire at all in the standard
  // scheme; a head that never called setId writes no id field.
  public UcMessageHead setId(int id) {
    this.id = id;
    setIdIsSet(true);
    return this;
  }

  // Clearing the bit removes id from standard output, toString and the presence part of equals,
  // though the int itself keeps its old value.
  public void unsetId() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __ID_ISSET_ID);
  }

  /** Returns true if field id is set (has been assigned a value) and false otherwise */
  public boolean isSetId() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __ID_ISSET_ID);
  }

  public void setIdIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __ID_ISSET_ID, value);
  }

  public long getSeq() {
    return this.seq;
  }

  // seq is 64-bit, read and written as I64 by both schemes and hashed through TBaseHelper.
  public UcMessageHead setSeq(long seq) {
    this.seq = seq;
    setSeqIsSet(true);
    return this;
  }

  public void unsetSeq() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __SEQ_ISSET_ID);
  }

  /** Returns true if field seq is set (has been assigned a value) and false otherwise */
  public boolean isSetSeq() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __SEQ_ISSET_ID);
  }

  public void setSeqIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __SEQ_ISSET_ID, value);
  }

  public short getAppid() {
    return this.appid;
  }

  public UcMessageHead setAppid(short appid) {
    this.appid = appid;
    setAppidIsSet(true);
    return this;
  }

  public void unsetAppid() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __APPID_ISSET_ID);
  }

  /** Returns true if field appid is set (has been assigned a value) and false otherwise */
  public boolean isSetAppid() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __APPID_ISSET_ID);
  }

  public void setAppidIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __APPID_ISSET_ID, value);
  }

  public byte getPri() {
    return this.pri;
  }

  // pri is a signed byte, so a value above 127 must be cast and reads back negative: (byte) 200 is
  // stored as -56.
  public UcMessageHead setPri(byte pri) {
    this.pri = pri;
    setPriIsSet(true);
    return this;
  }

  public void unsetPri() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __PRI_ISSET_ID);
  }

  /** Returns true if field pri is set (has been assigned a value) and false otherwise */
  public boolean isSetPri() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __PRI_ISSET_ID);
  }

  public void setPriIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __PRI_ISSET_ID, value);
  }

  public byte getProtocoltype() {
    return this.protocoltype;
  }

  // protocoltype is also a signed byte, so a comparison with an int constant sees the
  // sign-extended value; (byte) 0x80 compares as -128.
  public UcMessageHead setProtocoltype(byte protocoltype) {
    this.protocoltype = protocoltype;
    setProtocoltypeIsSet(true);
    return this;
  }

  public void unsetProtocoltype() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __PROTOCOLTYPE_ISSET_ID);
  }

  /** Returns true if field protocoltype is set (has been assigned a value) and false otherwise */
  public boolean isSetProtocoltype() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __PROTOCOLTYPE_ISSET_ID);
  }

  public void setProtocoltypeIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __PROTOCOLTYPE_ISSET_ID, value);
  }

  public short getProtocolid() {
    return this.protocolid;
  }

  // protocolid is a signed 16-bit value, from -32768 to 32767, carried as I16.
  public UcMessageHead setProtocolid(short protocolid) {
    this.protocolid = protocolid;
    setProtocolidIsSet(true);
    return this;
  }

  public void unsetProtocolid() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __PROTOCOLID_ISSET_ID);
  }

  /** Returns true if field protocolid is set (has been assigned a value) and false otherwise */
  public boolean isSetProtocolid() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __PROTOCOLID_ISSET_ID);
  }

  public void setProtocolidIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __PROTOCOLID_ISSET_ID, value);
  }

  @org.apache.thrift.annotation.Nullable
  public com.sellelor.uc.thrift.JID getFrom() {
    return this.from;
  }

  // Object setters have no bit to mark, because a non-null value is itself the set state;
  // setFrom(null) therefore leaves from unset, just like unsetFrom.
  public UcMessageHead setFrom(@org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID from) {
    this.from = from;
    return this;
  }

  public void unsetFrom() {
    this.from = null;
  }

  /** Returns true if field from is set (has been assigned a value) and false otherwise */
  public boolean isSetFrom() {
    return this.from != null;
  }

  // false sets the field to null, and true does nothing, because a set state needs an actual JID.
  // The readers call it with true after assigning a new JID, where it changes nothing.
  public void setFromIsSet(boolean value) {
    if (!value) {
      this.from = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public com.sellelor.uc.thrift.JID getTo() {
    return this.to;
  }

  public UcMessageHead setTo(@org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID to) {
    this.to = to;
    return this;
  }

  public void unsetTo() {
    this.to = null;
  }

  /** Returns true if field to is set (has been assigned a value) and false otherwise */
  public boolean isSetTo() {
    return this.to != null;
  }

  public void setToIsSet(boolean value) {
    if (!value) {
      this.to = null;
    }
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  // timestamp is carried as I64 like seq; this class applies no unit or range to it.
  public UcMessageHead setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    return this;
  }

  public void unsetTimestamp() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __TIMESTAMP_ISSET_ID);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __TIMESTAMP_ISSET_ID);
  }

  public void setTimestampIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __TIMESTAMP_ISSET_ID, value);
  }

  public int getConversation() {
    return this.conversation;
  }

  // Marks the optional conversation as present, so from now on the standard scheme writes it and
  // toString prints it.
  public UcMessageHead setConversation(int conversation) {
    this.conversation = conversation;
    setConversationIsSet(true);
    return this;
  }

  public void unsetConversation() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __CONVERSATION_ISSET_ID);
  }

  /** Returns true if field conversation is set (has been assigned a value) and false otherwise */
  public boolean isSetConversation() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __CONVERSATION_ISSET_ID);
  }

  public void setConversationIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __CONVERSATION_ISSET_ID, value);
  }

  public byte getControlPri() {
    return this.controlPri;
  }

  // controlPri is a single signed byte on the wire, like pri.
  public UcMessageHead setControlPri(byte controlPri) {
    this.controlPri = controlPri;
    setControlPriIsSet(true);
    return this;
  }

  public void unsetControlPri() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __CONTROLPRI_ISSET_ID);
  }

  /** Returns true if field controlPri is set (has been assigned a value) and false otherwise */
  public boolean isSetControlPri() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __CONTROLPRI_ISSET_ID);
  }

  public void setControlPriIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __CONTROLPRI_ISSET_ID, value);
  }

  public short getChannelPri() {
    return this.channelPri;
  }

  // channelPri is an I16 on the wire, while the similarly named pri and controlPri are single
  // bytes.
  public UcMessageHead setChannelPri(short channelPri) {
    this.channelPri = channelPri;
    setChannelPriIsSet(true);
    return this;
  }

  public void unsetChannelPri() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __CHANNELPRI_ISSET_ID);
  }

  /** Returns true if field channelPri is set (has been assigned a value) and false otherwise */
  public boolean isSetChannelPri() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __CHANNELPRI_ISSET_ID);
  }

  public void setChannelPriIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __CHANNELPRI_ISSET_ID, value);
  }

  @org.apache.thrift.annotation.Nullable
  public com.sellelor.uc.thrift.JID getToPrivate() {
    return this.toPrivate;
  }

  // Stores the given JID reference itself; passing null is the same as unsetToPrivate.
  public UcMessageHead setToPrivate(@org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID toPrivate) {
    this.toPrivate = toPrivate;
    return this;
  }

  public void unsetToPrivate() {
    this.toPrivate = null;
  }

  /** Returns true if field toPrivate is set (has been assigned a value) and false otherwise */
  public boolean isSetToPrivate() {
    return this.toPrivate != null;
  }

  public void setToPrivateIsSet(boolean value) {
    if (!value) {
      this.toPrivate = null;
    }
  }

  // Gives 0 both for a null list and for an empty one, so it cannot tell unset from empty;
  // isSetGroupAtUsers makes that distinction.
  public int getGroupAtUsersSize() {
    return (this.groupAtUsers == null) ? 0 : this.groupAtUsers.size();
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.Iterator<com.sellelor.uc.thrift.JID> getGroupAtUsersIterator() {
    // Returns null, not an empty iterator, when the list is unset, so callers must check before
    // iterating.
    return (this.groupAtUsers == null) ? null : this.groupAtUsers.iterator();
  }

  // Creates an ArrayList on first use, so after one add the field counts as set. If the list came
  // from setGroupAtUsers, the element is added to that same caller-owned list.
  public void addToGroupAtUsers(com.sellelor.uc.thrift.JID elem) {
    if (this.groupAtUsers == null) {
      this.groupAtUsers = new java.util.ArrayList<com.sellelor.uc.thrift.JID>();
    }
    this.groupAtUsers.add(elem);
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.List<com.sellelor.uc.thrift.JID> getGroupAtUsers() {
    return this.groupAtUsers;
  }

  // Stores the given list itself, so later changes the caller makes show up in this head, and
  // changes made here show up for the caller.
  public UcMessageHead setGroupAtUsers(@org.apache.thrift.annotation.Nullable java.util.List<com.sellelor.uc.thrift.JID> groupAtUsers) {
    this.groupAtUsers = groupAtUsers;
    return this;
  }

  public void unsetGroupAtUsers() {
    this.groupAtUsers = null;
  }

  /** Returns true if field groupAtUsers is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupAtUsers() {
    return this.groupAtUsers != null;
  }

  public void setGroupAtUsersIsSet(boolean value) {
    if (!value) {
      this.groupAtUsers = null;
    }
  }

  @Override
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable java.lang.Object value) {
    // Generic setter: a null value unsets the field, and any other value is cast to the field's
    // boxed type, which must match exactly. Passing Integer 1 for VERSION throws
    // ClassCastException because a Short is expected. A null field makes the switch throw
    // NullPointerException.
    switch (field) {
    case VERSION:
      if (value == null) {
        unsetVersion();
      } else {
        setVersion((java.lang.Short)value);
      }
      break;

    case ID:
      if (value == null) {
        unsetId();
      } else {
        setId((java.lang.Integer)value);
      }
      break;

    case SEQ:
      if (value == null) {
        unsetSeq();
      } else {
        setSeq((java.lang.Long)value);
      }
      break;

    case APPID:
      if (value == null) {
        unsetAppid();
      } else {
        setAppid((java.lang.Short)value);
      }
      break;

    case PRI:
      if (value == null) {
        unsetPri();
      } else {
        setPri((java.lang.Byte)value);
      }
      break;

    case PROTOCOLTYPE:
      if (value == null) {
        unsetProtocoltype();
      } else {
        setProtocoltype((java.lang.Byte)value);
      }
      break;

    case PROTOCOLID:
      if (value == null) {
        unsetProtocolid();
      } else {
        setProtocolid((java.lang.Short)value);
      }
      break;

    case FROM:
      if (value == null) {
        unsetFrom();
      } else {
        setFrom((com.sellelor.uc.thrift.JID)value);
      }
      break;

    case TO:
      if (value == null) {
        unsetTo();
      } else {
        setTo((com.sellelor.uc.thrift.JID)value);
      }
      break;

    case TIMESTAMP:
      if (value == null) {
        unsetTimestamp();
      } else {
        setTimestamp((java.lang.Long)value);
      }
      break;

    case CONVERSATION:
      if (value == null) {
        unsetConversation();
      } else {
        setConversation((java.lang.Integer)value);
      }
      break;

    case CONTROL_PRI:
      if (value == null) {
        unsetControlPri();
      } else {
        setControlPri((java.lang.Byte)value);
      }
      break;

    case CHANNEL_PRI:
      if (value == null) {
        unsetChannelPri();
      } else {
        setChannelPri((java.lang.Short)value);
      }
      break;

    case TO_PRIVATE:
      if (value == null) {
        unsetToPrivate();
      } else {
        setToPrivate((com.sellelor.uc.thrift.JID)value);
      }
      break;

    case GROUP_AT_USERS:
      if (value == null) {
        unsetGroupAtUsers();
      } else {
        // The cast to a JID list is unchecked, so a list holding other objects is accepted here
        // and fails only when its elements are used as JIDs.
        setGroupAtUsers((java.util.List<com.sellelor.uc.thrift.JID>)value);
      }
      break;

    }
  }

  @org.apache.thrift.annotation.Nullable
  @Override
  public java.lang.Object getFieldValue(_Fields field) {
    // Boxes primitives and returns the stored value whether or not it is set; an unset id, for
    // example, yields Integer 0, so isSet is the way to tell absence from zero.
    switch (field) {
    case VERSION:
      return getVersion();

    case ID:
      return getId();

    case SEQ:
      return getSeq();

    case APPID:
      return getAppid();

    case PRI:
      return getPri();

    case PROTOCOLTYPE:
      return getProtocoltype();

    case PROTOCOLID:
      return getProtocolid();

    case FROM:
      return getFrom();

    case TO:
      return getTo();

    case TIMESTAMP:
      return getTimestamp();

    case CONVERSATION:
      return getConversation();

    case CONTROL_PRI:
      return getControlPri();

    case CHANNEL_PRI:
      return getChannelPri();

    case TO_PRIVATE:
      return getToPrivate();

    case GROUP_AT_USERS:
      return getGroupAtUsers();

    }
    // Every constant returns inside the switch, so this line is reached by no current field.
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // A null field is rejected with IllegalArgumentException before dispatching to the per-field
    // set check.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case VERSION:
      return isSetVersion();
    case ID:
      return isSetId();
    case SEQ:
      return isSetSeq();
    case APPID:
      return isSetAppid();
    case PRI:
      return isSetPri();
    case PROTOCOLTYPE:
      return isSetProtocoltype();
    case PROTOCOLID:
      return isSetProtocolid();
    case FROM:
      return isSetFrom();
    case TO:
      return isSetTo();
    case TIMESTAMP:
      return isSetTimestamp();
    case CONVERSATION:
      return isSetConversation();
    case CONTROL_PRI:
      return isSetControlPri();
    case CHANNEL_PRI:
      return isSetChannelPri();
    case TO_PRIVATE:
      return isSetToPrivate();
    case GROUP_AT_USERS:
      return isSetGroupAtUsers();
    }
    // Every constant returns inside the switch, so this throw is reached by no current field.
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Any object that is not a UcMessageHead, including null, is unequal.
    if (that instanceof UcMessageHead)
      return this.equals((UcMessageHead)that);
    return false;
  }

  public boolean equals(UcMessageHead that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // Non-optional primitives are treated as always present, so only their values are compared; an
    // unset version of 0 equals a set version of 0. The always-true presence pair keeps every
    // field on the same comparison pattern.
    boolean this_present_version = true;
    boolean that_present_version = true;
    if (this_present_version || that_present_version) {
      if (!(this_present_version && that_present_version))
        return false;
      if (this.version != that.version)
        return false;
    }

    // For the optional id, presence is compared before value: a head with id set to 0 and one with
    // id unset are unequal, though both fields hold 0.
    boolean this_present_id = true && this.isSetId();
    boolean that_present_id = true && that.isSetId();
    if (this_present_id || that_present_id) {
      if (!(this_present_id && that_present_id))
        return false;
      if (this.id != that.id)
        return false;
    }

    boolean this_present_seq = true;
    boolean that_present_seq = true;
    if (this_present_seq || that_present_seq) {
      if (!(this_present_seq && that_present_seq))
        return false;
      if (this.seq != that.seq)
        return false;
    }

    boolean this_present_appid = true;
    boolean that_present_appid = true;
    if (this_present_appid || that_present_appid) {
      if (!(this_present_appid && that_present_appid))
        return false;
      if (this.appid != that.appid)
        return false;
    }

    boolean this_present_pri = true;
    boolean that_present_pri = true;
    if (this_present_pri || that_present_pri) {
      if (!(this_present_pri && that_present_pri))
        return false;
      if (this.pri != that.pri)
        return false;
    }

    boolean this_present_protocoltype = true;
    boolean that_present_protocoltype = true;
    if (this_present_protocoltype || that_present_protocoltype) {
      if (!(this_present_protocoltype && that_present_protocoltype))
        return false;
      if (this.protocoltype != that.protocoltype)
        return false;
    }

    boolean this_present_protocolid = true;
    boolean that_present_protocolid = true;
    if (this_present_protocolid || that_present_protocolid) {
      if (!(this_present_protocolid && that_present_protocolid))
        return false;
      if (this.protocolid != that.protocolid)
        return false;
    }

    // A JID field is present when non-null. When both sides are present, JID.equals decides; one
    // null against one non-null is unequal.
    boolean this_present_from = true && this.isSetFrom();
    boolean that_present_from = true && that.isSetFrom();
    if (this_present_from || that_present_from) {
      if (!(this_present_from && that_present_from))
        return false;
      if (!this.from.equals(that.from))
        return false;
    }

    boolean this_present_to = true && this.isSetTo();
    boolean that_present_to = true && that.isSetTo();
    if (this_present_to || that_present_to) {
      if (!(this_present_to && that_present_to))
        return false;
      if (!this.to.equals(that.to))
        return false;
    }

    boolean this_present_timestamp = true;
    boolean that_present_timestamp = true;
    if (this_present_timestamp || that_present_timestamp) {
      if (!(this_present_timestamp && that_present_timestamp))
        return false;
      if (this.timestamp != that.timestamp)
        return false;
    }

    // conversation follows the same presence-then-value rule as id.
    boolean this_present_conversation = true && this.isSetConversation();
    boolean that_present_conversation = true && that.isSetConversation();
    if (this_present_conversation || that_present_conversation) {
      if (!(this_present_conversation && that_present_conversation))
        return false;
      if (this.conversation != that.conversation)
        return false;
    }

    boolean this_present_controlPri = true;
    boolean that_present_controlPri = true;
    if (this_present_controlPri || that_present_controlPri) {
      if (!(this_present_controlPri && that_present_controlPri))
        return false;
      if (this.controlPri != that.controlPri)
        return false;
    }

    boolean this_present_channelPri = true;
    boolean that_present_channelPri = true;
    if (this_present_channelPri || that_present_channelPri) {
      if (!(this_present_channelPri && that_present_channelPri))
        return false;
      if (this.channelPri != that.channelPri)
        return false;
    }

    boolean this_present_toPrivate = true && this.isSetToPrivate();
    boolean that_present_toPrivate = true && that.isSetToPrivate();
    if (this_present_toPrivate || that_present_toPrivate) {
      if (!(this_present_toPrivate && that_present_toPrivate))
        return false;
      if (!this.toPrivate.equals(that.toPrivate))
        return false;
    }

    boolean this_present_groupAtUsers = true && this.isSetGroupAtUsers();
    boolean that_present_groupAtUsers = true && that.isSetGroupAtUsers();
    if (this_present_groupAtUsers || that_present_groupAtUsers) {
      if (!(this_present_groupAtUsers && that_present_groupAtUsers))
        return false;
      // List.equals compares element by element in order, so the same JIDs in a different order
      // make the heads unequal.
      if (!this.groupAtUsers.equals(that.groupAtUsers))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Starts at 1 and folds in each field as hashCode * 8191 + value, with int overflow wrapping
    // around. Example: version 2 gives 1 * 8191 + 2 = 8193 after this step. Like equals,
    // non-optional primitives are hashed by value alone, so set and unset zeros hash the same.
    hashCode = hashCode * 8191 + version;

    // A presence marker, 131071 when set and 524287 when not, is folded in before the optional
    // value. An unset id and an id set to 0 therefore hash differently, matching equals.
    hashCode = hashCode * 8191 + ((isSetId()) ? 131071 : 524287);
    if (isSetId())
      hashCode = hashCode * 8191 + id;

    // Longs go through TBaseHelper.hashCode, so both 32-bit halves of seq contribute.
    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(seq);

    hashCode = hashCode * 8191 + appid;

    // Bytes are widened with their sign, so a pri of -1 adds -1, not 255.
    hashCode = hashCode * 8191 + (int) (pri);

    hashCode = hashCode * 8191 + (int) (protocoltype);

    hashCode = hashCode * 8191 + protocolid;

    hashCode = hashCode * 8191 + ((isSetFrom()) ? 131071 : 524287);
    // JID and list fields add their own hashCode only when non-null, after their presence marker.
    if (isSetFrom())
      hashCode = hashCode * 8191 + from.hashCode();

    hashCode = hashCode * 8191 + ((isSetTo()) ? 131071 : 524287);
    if (isSetTo())
      hashCode = hashCode * 8191 + to.hashCode();

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(timestamp);

    hashCode = hashCode * 8191 + ((isSetConversation()) ? 131071 : 524287);
    if (isSetConversation())
      hashCode = hashCode * 8191 + conversation;

    hashCode = hashCode * 8191 + (int) (controlPri);

    hashCode = hashCode * 8191 + channelPri;

    hashCode = hashCode * 8191 + ((isSetToPrivate()) ? 131071 : 524287);
    if (isSetToPrivate())
      hashCode = hashCode * 8191 + toPrivate.hashCode();

    hashCode = hashCode * 8191 + ((isSetGroupAtUsers()) ? 131071 : 524287);
    if (isSetGroupAtUsers())
      hashCode = hashCode * 8191 + groupAtUsers.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(UcMessageHead other) {
    // When the runtime classes differ, class names are compared; for two plain UcMessageHead
    // objects this step passes and the fields decide.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Fields are compared in id order, 1 to 15, and the first difference decides. For each field
    // the set flag is compared first, unset before set, since Boolean.compare(false, true) is
    // negative; values are compared only when both are set. This differs from equals for
    // non-optional primitives: an unset version 0 and a set version 0 are equal there but compare
    // as -1 here. That matters when heads go into sorted sets or maps.
    lastComparison = java.lang.Boolean.compare(isSetVersion(), other.isSetVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVersion()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.version, other.version);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // id has the same flag-then-value order as every other field here; for it, and only for it and
    // conversation, equals agrees.
    lastComparison = java.lang.Boolean.compare(isSetId(), other.isSetId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.id, other.id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetSeq(), other.isSetSeq());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSeq()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.seq, other.seq);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetAppid(), other.isSetAppid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppid()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.appid, other.appid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetPri(), other.isSetPri());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPri()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.pri, other.pri);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetProtocoltype(), other.isSetProtocoltype());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProtocoltype()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.protocoltype, other.protocoltype);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetProtocolid(), other.isSetProtocolid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProtocolid()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.protocolid, other.protocolid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetFrom(), other.isSetFrom());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFrom()) {
      // JID values are ordered through TBaseHelper.compareTo, which hands off to JID's own
      // compareTo.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.from, other.from);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetTo(), other.isSetTo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTo()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.to, other.to);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetTimestamp(), other.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.timestamp, other.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetConversation(), other.isSetConversation());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConversation()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.conversation, other.conversation);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetControlPri(), other.isSetControlPri());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetControlPri()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.controlPri, other.controlPri);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetChannelPri(), other.isSetChannelPri());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetChannelPri()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.channelPri, other.channelPri);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetToPrivate(), other.isSetToPrivate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetToPrivate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.toPrivate, other.toPrivate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetGroupAtUsers(), other.isSetGroupAtUsers());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupAtUsers()) {
      // Reached only when both lists are non-null, because their set flags already matched above.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupAtUsers, other.groupAtUsers);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @org.apache.thrift.annotation.Nullable
  @Override
  public _Fields fieldForId(int fieldId) {
    // Lets generic Thrift code map a wire id to a field; an unknown id gives null.
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Read and write both hand off to a scheme chosen from the protocol's declared scheme class,
    // so the same head can be read from either a tagged or a tuple encoding.
    scheme(iprot).read(iprot, this);
  }

  @Override
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // Prints every field in id order except the optional id and conversation, which appear only
    // when set; JID and list fields print their own text or the word null. A fresh head prints
    // UcMessageHead(version:0, seq:0, appid:0, pri:0, protocoltype:0, protocolid:0, from:null,
    // to:null, timestamp:0, controlPri:0, channelPri:0, toPrivate:null, groupAtUsers:null).
    java.lang.StringBuilder sb = new java.lang.StringBuilder("UcMessageHead(");
    boolean first = true;

    sb.append("version:");
    sb.append(this.version);
    // version is always printed first, so first is false from here on and every later separator
    // check passes.
    first = false;
    if (isSetId()) {
      if (!first) sb.append(", ");
      sb.append("id:");
      sb.append(this.id);
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("seq:");
    sb.append(this.seq);
    first = false;
    if (!first) sb.append(", ");
    sb.append("appid:");
    sb.append(this.appid);
    first = false;
    if (!first) sb.append(", ");
    sb.append("pri:");
    sb.append(this.pri);
    first = false;
    if (!first) sb.append(", ");
    sb.append("protocoltype:");
    sb.append(this.protocoltype);
    first = false;
    if (!first) sb.append(", ");
    sb.append("protocolid:");
    sb.append(this.protocolid);
    first = false;
    if (!first) sb.append(", ");
    sb.append("from:");
    if (this.from == null) {
      sb.append("null");
    } else {
      sb.append(this.from);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("to:");
    if (this.to == null) {
      sb.append("null");
    } else {
      sb.append(this.to);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("timestamp:");
    sb.append(this.timestamp);
    first = false;
    // conversation is printed only when its bit is set, so an unset conversation leaves no trace
    // in the text.
    if (isSetConversation()) {
      if (!first) sb.append(", ");
      sb.append("conversation:");
      sb.append(this.conversation);
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("controlPri:");
    sb.append(this.controlPri);
    first = false;
    if (!first) sb.append(", ");
    sb.append("channelPri:");
    sb.append(this.channelPri);
    first = false;
    if (!first) sb.append(", ");
    sb.append("toPrivate:");
    if (this.toPrivate == null) {
      sb.append("null");
    } else {
      sb.append(this.toPrivate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("groupAtUsers:");
    if (this.groupAtUsers == null) {
      sb.append("null");
    } else {
      sb.append(this.groupAtUsers);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // No field is marked required, so this only asks each non-null from, to and toPrivate to
  // validate itself; primitives and groupAtUsers elements are not checked. The standard reader
  // calls it after reading and the standard writer before writing, while the tuple scheme does not
  // call it.
  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    // check for sub-struct validity
    if (from != null) {
      from.validate();
    }
    if (to != null) {
      to.validate();
    }
    if (toPrivate != null) {
      toPrivate.validate();
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization stores the compact-protocol encoding of the head in the object stream
      // instead of default field serialization. A TException is rethrown as IOException to fit the
      // writeObject contract.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      // Reads back the compact encoding; fields absent from the stream keep their JVM defaults of
      // 0 or null, with bits cleared. A TException again becomes an IOException.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class UcMessageHeadStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    @Override
    public UcMessageHeadStandardScheme getScheme() {
      return new UcMessageHeadStandardScheme();
    }
  }

  private static class UcMessageHeadStandardScheme extends org.apache.thrift.scheme.StandardScheme<UcMessageHead> {

    @Override
    public void read(org.apache.thrift.protocol.TProtocol iprot, UcMessageHead struct) throws org.apache.thrift.TException {
      // Loops over tagged fields until the STOP marker. A known id is accepted only with its
      // expected wire type; any other type is skipped and that field stays as it was. Unknown ids
      // are skipped as well, so a head from a peer with extra fields still reads.
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // VERSION
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              // The field is assigned and its bit marked, the same pair of steps the setters
              // perform, so the public value and isSetVersion stay in step.
              struct.version = iprot.readI16();
              struct.setVersionIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // ID
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              // The optional id becomes set only when the stream carries it; otherwise its earlier
              // state in this object is kept.
              struct.id = iprot.readI32();
              struct.setIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SEQ
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.seq = iprot.readI64();
              struct.setSeqIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // APPID
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.appid = iprot.readI16();
              struct.setAppidIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // PRI
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              struct.pri = iprot.readByte();
              struct.setPriIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // PROTOCOLTYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              struct.protocoltype = iprot.readByte();
              struct.setProtocoltypeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // PROTOCOLID
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.protocolid = iprot.readI16();
              struct.setProtocolidIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // FROM
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A new JID is created and filled from the stream, replacing any earlier value;
              // setFromIsSet(true) changes nothing because from is already non-null.
              struct.from = new com.sellelor.uc.thrift.JID();
              struct.from.read(iprot);
              struct.setFromIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // TO
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.to = new com.sellelor.uc.thrift.JID();
              struct.to.read(iprot);
              struct.setToIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.timestamp = iprot.readI64();
              struct.setTimestampIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // CONVERSATION
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.conversation = iprot.readI32();
              struct.setConversationIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // CONTROL_PRI
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              struct.controlPri = iprot.readByte();
              struct.setControlPriIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // CHANNEL_PRI
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.channelPri = iprot.readI16();
              struct.setChannelPriIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 14: // TO_PRIVATE
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.toPrivate = new com.sellelor.uc.thrift.JID();
              struct.toPrivate.read(iprot);
              struct.setToPrivateIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 15: // GROUP_AT_USERS
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                // Sizes the ArrayList from the declared element count, then reads that many JID
                // structs. The element type in the list header is not checked here, and any
                // earlier groupAtUsers list is replaced rather than added to.
                org.apache.thrift.protocol.TList _list0 = iprot.readListBegin();
                struct.groupAtUsers = new java.util.ArrayList<com.sellelor.uc.thrift.JID>(_list0.size);
                @org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2)
                {
                  _elem1 = new com.sellelor.uc.thrift.JID();
                  _elem1.read(iprot);
                  struct.groupAtUsers.add(_elem1);
                }
                iprot.readListEnd();
              }
              struct.setGroupAtUsersIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Ids outside 1 to 15 are skipped by their wire type, so the stream stays aligned for
            // the next field.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      // After the struct end, validate runs only on the nested JIDs; a missing non-optional field
      // is not reported and simply keeps its earlier value.
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      struct.validate();
    }

    @Override
    public void write(org.apache.thrift.protocol.TProtocol oprot, UcMessageHead struct) throws org.apache.thrift.TException {
      // Validation runs before anything is written, so a failing nested JID stops the write before
      // this head puts any bytes on the protocol.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Non-optional primitives are written every time, set or not; the two optional ints are
      // written only when set, and object fields only when non-null. Example: a fresh head writes
      // nine fields, all 0: version, seq, appid, pri, protocoltype, protocolid, timestamp,
      // controlPri and channelPri.
      oprot.writeFieldBegin(VERSION_FIELD_DESC);
      oprot.writeI16(struct.version);
      oprot.writeFieldEnd();
      if (struct.isSetId()) {
        oprot.writeFieldBegin(ID_FIELD_DESC);
        oprot.writeI32(struct.id);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(SEQ_FIELD_DESC);
      oprot.writeI64(struct.seq);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(APPID_FIELD_DESC);
      oprot.writeI16(struct.appid);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(PRI_FIELD_DESC);
      oprot.writeByte(struct.pri);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(PROTOCOLTYPE_FIELD_DESC);
      oprot.writeByte(struct.protocoltype);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(PROTOCOLID_FIELD_DESC);
      oprot.writeI16(struct.protocolid);
      oprot.writeFieldEnd();
      // The null check alone decides whether from is written, because object fields have no set
      // bit.
      if (struct.from != null) {
        oprot.writeFieldBegin(FROM_FIELD_DESC);
        struct.from.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.to != null) {
        oprot.writeFieldBegin(TO_FIELD_DESC);
        struct.to.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.timestamp);
      oprot.writeFieldEnd();
      // The optional conversation goes out only when its bit is set, unlike timestamp just above.
      if (struct.isSetConversation()) {
        oprot.writeFieldBegin(CONVERSATION_FIELD_DESC);
        oprot.writeI32(struct.conversation);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(CONTROL_PRI_FIELD_DESC);
      oprot.writeByte(struct.controlPri);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CHANNEL_PRI_FIELD_DESC);
      oprot.writeI16(struct.channelPri);
      oprot.writeFieldEnd();
      if (struct.toPrivate != null) {
        oprot.writeFieldBegin(TO_PRIVATE_FIELD_DESC);
        struct.toPrivate.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.groupAtUsers != null) {
        oprot.writeFieldBegin(GROUP_AT_USERS_FIELD_DESC);
        {
          // The list header carries element type STRUCT and the size, then each JID writes itself;
          // a null element inside the list throws NullPointerException here.
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.groupAtUsers.size()));
          for (com.sellelor.uc.thrift.JID _iter3 : struct.groupAtUsers)
          {
            _iter3.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      // The STOP marker ends the reader's field loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class UcMessageHeadTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    @Override
    public UcMessageHeadTupleScheme getScheme() {
      return new UcMessageHeadTupleScheme();
    }
  }

  // Tuple encoding: a 15-bit presence set, then only the present values, in id order, with no
  // field ids or types. Reader and writer must share the same field order and count, because
  // nothing on the wire names a field. Unlike the standard scheme, unset non-optional primitives
  // are left out entirely.
  private static class UcMessageHeadTupleScheme extends org.apache.thrift.scheme.TupleScheme<UcMessageHead> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, UcMessageHead struct) throws org.apache.thrift.TException {
      // The cast requires a TTupleProtocol and throws ClassCastException for any other protocol
      // passed in directly.
      org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bit n stands for the field with id n + 1. Example: with only version and seq set, bits 0
      // and 2 are on, so the reader expects an I16 and then an I64 after the bit set.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetVersion()) {
        optionals.set(0);
      }
      if (struct.isSetId()) {
        optionals.set(1);
      }
      if (struct.isSetSeq()) {
        optionals.set(2);
      }
      if (struct.isSetAppid()) {
        optionals.set(3);
      }
      if (struct.isSetPri()) {
        optionals.set(4);
      }
      if (struct.isSetProtocoltype()) {
        optionals.set(5);
      }
      if (struct.isSetProtocolid()) {
        optionals.set(6);
      }
      if (struct.isSetFrom()) {
        optionals.set(7);
      }
      if (struct.isSetTo()) {
        optionals.set(8);
      }
      if (struct.isSetTimestamp()) {
        optionals.set(9);
      }
      // The optional conversation uses the same presence rule as every other field here; in this
      // scheme no field is written without its flag.
      if (struct.isSetConversation()) {
        optionals.set(10);
      }
      if (struct.isSetControlPri()) {
        optionals.set(11);
      }
      if (struct.isSetChannelPri()) {
        optionals.set(12);
      }
      if (struct.isSetToPrivate()) {
        optionals.set(13);
      }
      if (struct.isSetGroupAtUsers()) {
        optionals.set(14);
      }
      // Writes exactly 15 bits; the reader must ask for the same count, or every value after the
      // bit set is misread.
      oprot.writeBitSet(optionals, 15);
      if (struct.isSetVersion()) {
        oprot.writeI16(struct.version);
      }
      if (struct.isSetId()) {
        oprot.writeI32(struct.id);
      }
      if (struct.isSetSeq()) {
        oprot.writeI64(struct.seq);
      }
      if (struct.isSetAppid()) {
        oprot.writeI16(struct.appid);
      }
      if (struct.isSetPri()) {
        oprot.writeByte(struct.pri);
      }
      if (struct.isSetProtocoltype()) {
        oprot.writeByte(struct.protocoltype);
      }
      if (struct.isSetProtocolid()) {
        oprot.writeI16(struct.protocolid);
      }
      // JID values are written by JID.write on this tuple protocol, with no field header of their
      // own.
      if (struct.isSetFrom()) {
        struct.from.write(oprot);
      }
      if (struct.isSetTo()) {
        struct.to.write(oprot);
      }
      if (struct.isSetTimestamp()) {
        oprot.writeI64(struct.timestamp);
      }
      if (struct.isSetConversation()) {
        oprot.writeI32(struct.conversation);
      }
      if (struct.isSetControlPri()) {
        oprot.writeByte(struct.controlPri);
      }
      if (struct.isSetChannelPri()) {
        oprot.writeI16(struct.channelPri);
      }
      if (struct.isSetToPrivate()) {
        struct.toPrivate.write(oprot);
      }
      if (struct.isSetGroupAtUsers()) {
        {
          // Only the list length goes out, as an I32, followed by the elements; no element type is
          // written, so the reader supplies STRUCT itself.
          oprot.writeI32(struct.groupAtUsers.size());
          for (com.sellelor.uc.thrift.JID _iter4 : struct.groupAtUsers)
          {
            _iter4.write(oprot);
          }
        }
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, UcMessageHead struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads the 15 presence bits; each present value follows in the same order the writer used.
      java.util.BitSet incoming = iprot.readBitSet(15);
      if (incoming.get(0)) {
        // Only fields whose bit is on are read and marked set; the others keep whatever this
        // object already held.
        struct.version = iprot.readI16();
        struct.setVersionIsSet(true);
      }
      if (incoming.get(1)) {
        struct.id = iprot.readI32();
        struct.setIdIsSet(true);
      }
      if (incoming.get(2)) {
        struct.seq = iprot.readI64();
        struct.setSeqIsSet(true);
      }
      if (incoming.get(3)) {
        struct.appid = iprot.readI16();
        struct.setAppidIsSet(true);
      }
      if (incoming.get(4)) {
        struct.pri = iprot.readByte();
        struct.setPriIsSet(true);
      }
      if (incoming.get(5)) {
        struct.protocoltype = iprot.readByte();
        struct.setProtocoltypeIsSet(true);
      }
      if (incoming.get(6)) {
        struct.protocolid = iprot.readI16();
        struct.setProtocolidIsSet(true);
      }
      if (incoming.get(7)) {
        // A new JID replaces any earlier from and is filled in tuple form from the same protocol.
        struct.from = new com.sellelor.uc.thrift.JID();
        struct.from.read(iprot);
        struct.setFromIsSet(true);
      }
      if (incoming.get(8)) {
        struct.to = new com.sellelor.uc.thrift.JID();
        struct.to.read(iprot);
        struct.setToIsSet(true);
      }
      if (incoming.get(9)) {
        struct.timestamp = iprot.readI64();
        struct.setTimestampIsSet(true);
      }
      // The optional conversation is read only when bit 10 is on, matching the writer's presence
      // check.
      if (incoming.get(10)) {
        struct.conversation = iprot.readI32();
        struct.setConversationIsSet(true);
      }
      if (incoming.get(11)) {
        struct.controlPri = iprot.readByte();
        struct.setControlPriIsSet(true);
      }
      if (incoming.get(12)) {
        struct.channelPri = iprot.readI16();
        struct.setChannelPriIsSet(true);
      }
      if (incoming.get(13)) {
        struct.toPrivate = new com.sellelor.uc.thrift.JID();
        struct.toPrivate.read(iprot);
        struct.setToPrivateIsSet(true);
      }
      if (incoming.get(14)) {
        {
          // The element type is passed in rather than read from the stream; only the size comes
          // off the wire before that many JIDs are read.
          org.apache.thrift.protocol.TList _list5 = iprot.readListBegin(org.apache.thrift.protocol.TType.STRUCT);
          struct.groupAtUsers = new java.util.ArrayList<com.sellelor.uc.thrift.JID>(_list5.size);
          @org.apache.thrift.annotation.Nullable com.sellelor.uc.thrift.JID _elem6;
          for (int _i7 = 0; _i7 < _list5.size; ++_i7)
          {
            _elem6 = new com.sellelor.uc.thrift.JID();
            _elem6.read(iprot);
            struct.groupAtUsers.add(_elem6);
          }
        }
        // With groupAtUsers now non-null, this call changes nothing; the list itself is what marks
        // the field set.
        struct.setGroupAtUsersIsSet(true);
      }
    }
  }

  // Picks the standard scheme when the protocol reports StandardScheme, as the binary and compact
  // protocols do, and the tuple scheme otherwise. The generic type S lets read and write use the
  // result without an explicit cast.
  private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}

