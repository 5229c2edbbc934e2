package oracle.hadoop.loader.metadata;

/**
 * Type codes of the table metadata document (the database dictionary's codes) and the
 * names the loader uses for them.
 */
public final class Enums
{
  private Enums()
  {
  }

  /**
   * Column data types. The name is the SQL type name written into DDL; the number is the
   * TYPE_NUM of the metadata document.
   */
  public enum COL_TYPE
  {
    /**
     * Codes must stay distinct: getType returns the first constant whose code matches, so a
     * duplicate code would hide the later constant.
     */
    VARCHAR2(1), NUMBER(2), DATE(12), RAW(23), CHAR(96), BINARY_FLOAT(100), BINARY_DOUBLE(101),
    CLOB(112), BLOB(113), TIMESTAMP(180), TIMESTAMPTZ(181), INTERVALYM(182), INTERVALDS(183),
    /**
     * getType maps -1 to UNSUPPORTED by matching it, the same result any unknown code gets.
     */
    TIMESTAMPLTZ(231), UNSUPPORTED(-1);

    private final int typeNum;

    COL_TYPE(int typeNum)
    {
      this.typeNum = typeNum;
    }

    public int getDatabaseTypeNum()
    {
      return typeNum;
    }

    /** The type of a TYPE_NUM code; UNSUPPORTED for a code the loader does not handle. */
    public static COL_TYPE getType(int typeNum)
    {
      // A linear scan over values(), which builds a new array on each call.
      for (COL_TYPE t : values())
      {
        if (t.typeNum == typeNum)
          return t;
      }
      return UNSUPPORTED;
    }

    public boolean isNumberType()
    {
      return this == NUMBER || this == BINARY_FLOAT || this == BINARY_DOUBLE;
    }

    public boolean isCharType()
    {
      // CLOB is a char type and also answers isClob, so these groups overlap with the LOB checks.
      return this == CHAR || this == VARCHAR2 || this == CLOB;
    }

    public boolean isDateTimeType()
    {
      // Interval types are not date/time types here; they answer only isIntervalType.
      return this == DATE || this == TIMESTAMP || this == TIMESTAMPTZ || this == TIMESTAMPLTZ;
    }

    public boolean isIntervalType()
    {
      return this == INTERVALYM || this == INTERVALDS;
    }

    public boolean isBlob()
    {
      return this == BLOB;
    }

    public boolean isClob()
    {
      return this == CLOB;
    }
  }

  /** Dictionary object types (SCHEMA_OBJ/TYPE_NUM). */
  public enum SCHEMA_TYPE
  {
    TABLE(2), TABLE_PARTITION(19), LOB(21), TABLE_SUBPARTITION(34), LOB_PARTITION(40),
    LOB_SUBPARTITION(41), UNSUPPORTED(-1);

    private final int type;

    SCHEMA_TYPE(int type)
    {
      this.type = type;
    }

    public int getType()
    {
      return type;
    }

    public static SCHEMA_TYPE getName(int type)
    {
      for (SCHEMA_TYPE t : values())
      {
        if (t.type == type)
          return t;
      }
      return UNSUPPORTED;
    }
  }

  /** Constraint types (CON1_LIST_ITEM/CONTYPE). */
  public enum CONSTRAINT1_TYPE
  {
    PRIMARY(2), UNIQUE(3), NOTNULL(7), UNSUPPORTED(-1);

    private final int typecode;

    CONSTRAINT1_TYPE(int typecode)
    {
      this.typecode = typecode;
    }

    public int getTypecode()
    {
      return typecode;
    }

    public static CONSTRAINT1_TYPE getName(int typecode)
    {
      for (CONSTRAINT1_TYPE t : values())
      {
        if (t.typecode == typecode)
          return t;
      }
      return UNSUPPORTED;
    }
  }

  /**
   * Partitioning methods (PARTOBJ/PARTTYPE, and the low byte of SPARE2 for subpartitions,
   * where 0 means none and gives UNSUPPORTED).
   */
  public enum PARTITION_TYPE
  {
    /**
     * getName(0) finds UNSUPPORTED by its code, so "no subpartitioning" and an unknown code such
     * as 3 give the same result.
     */
    RANGE(1), HASH(2), LIST(4), UNSUPPORTED(0);

    private final int code;

    PARTITION_TYPE(int code)
    {
      this.code = code;
    }

    public static PARTITION_TYPE getName(int code)
    {
      for (PARTITION_TYPE t : values())
      {
        if (t.code == code)
          return t;
      }
      return UNSUPPORTED;
    }
  }

  /** Object-like column types, which keep their place among columns of the same COL_NUM. */
  public enum OBJ_COL_TYPE
  {
    /**
     * There is no UNSUPPORTED constant because isObjCol only answers yes or no, so an unknown code
     * is false.
     */
    OPAQUE(58), REF(111), ADT(121), NESTED_TABLE(122), VARRAY(123);

    private final int typeNum;

    OBJ_COL_TYPE(int typeNum)
    {
      this.typeNum = typeNum;
    }

    public static boolean isObjCol(int typeNum)
    {
      for (OBJ_COL_TYPE t : values())
      {
        if (t.typeNum == typeNum)
          return true;
      }
      return false;
    }
  }

  /** Table and partition compression. */
  public enum COMPRESSION_TYPE
  {
    NONE, BASIC, OLTP, QUERY_LOW, QUERY_HIGH, ARCHIVE_LOW, ARCHIVE_HIGH
  }

  /** Database properties of the metadata document; the name is its PROPERTY_NAME. */
  public enum DB_PROPERTY
  {
    /**
     * The constant names must match PROPERTY_NAME exactly, including case.
     */
    NLS_LANGUAGE, NLS_TERRITORY, NLS_SORT, NLS_CHARACTERSET, NLS_CHARACTERSET_ID,
    NLS_NCHAR_CHARACTERSET_ID, NLS_RDBMS_VERSION, DBTIMEZONE, CHAR_PAD, NCHAR_PAD, PORT_STRING
  }
}
