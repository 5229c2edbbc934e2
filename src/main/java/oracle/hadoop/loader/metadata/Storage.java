/*
 * Reads the text of a FLAGS element found directly inside STORAGE and keeps it as a long, then
 * pops STORAGE and hands events back to the parent handler. getCompressionType decodes those bits,
 * so it needs the element fully parsed; before that flags is 0 and the result is NONE.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.SAXException;

/**
 * The Storage class defines the handler to parse and construct
 * Oracle Database Storage(flags) XML.
 * 
 */
public class Storage extends MetadataHandler
{
  enum LEAF_ELEMENTS
  {
    FILE_NUM, BLOCK_NUM, TYPE_NUM, TS_NUM, BLOCKS, EXTENTS, INIEXTS, MINEXTS, MAXEXTS, EXTSIZE, EXTPCT, USER_NUM, LISTS, GROUPS, BITMAPRANGES, CACHEHINT, SCANHINT, HWMINCR, FLAGS, SPARE2, NOVALUE;
    /**
     * Any name that is not a constant, or a null name, makes valueOf throw; the catch turns that
     * into NOVALUE so callers can switch on any tag.
     */
    static LEAF_ELEMENTS getName(String elementName)
    {
      try
      {
        return valueOf(elementName);
      }
      catch (Throwable e)
      {
        return NOVALUE;
      }
    }
  }

  enum CHILD_ELEMENTS
  {
    STORAGE, NOVALUE;
    static CHILD_ELEMENTS getName(String elementName)
    {
      try
      {
        return valueOf(elementName);
      }
      catch (Throwable e)
      {
        return NOVALUE;
      }
    }
  }

  /**
   * Equals 0x2000000 | 0x4000000 | 0x8000000, so when this test passes, one of the three inner
   * branches returns.
   */
  private static final int ARCH_COMPRESSED = 0xE000000;

  private long flags;

  Storage(MetadataHandler m_parent, String elementName,
          HandlerDelegator m_delegator)
  {
    this.m_parent = m_parent;
    m_parents.push(elementName);
    this.m_delegator = m_delegator;
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    super.endElement(uri, localName, qName);
    // FLAGS counts only while STORAGE is the innermost pushed element; Long.parseLong throws
    // NumberFormatException on empty or non-decimal text.
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.STORAGE)

      switch (LEAF_ELEMENTS.getName(qName))
      {
        case FLAGS:
          flags = Long.parseLong(contents.toString());
          break;
      }
    // Closing tag of the element pushed in the constructor.
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS
            .getName(qName))

      switch (CHILD_ELEMENTS.getName(qName))
      {
        case STORAGE:
          m_parents.pop();
          setHandler(m_parent);
          break;
      }
  }

  long getFlags()
  {
    return this.flags;
  }

  Enums.COMPRESSION_TYPE getCompressionType()
  {
    if ((flags & 0x800) != 0)
    {
      // The lowest set bit wins, e.g. flags 0x6000800 has both 0x2000000 and 0x4000000 set and
      // yields QUERY_LOW.
      if ((flags & ARCH_COMPRESSED) != 0)
      {
        if ((flags & 0x2000000) != 0)
          return Enums.COMPRESSION_TYPE.QUERY_LOW;
        else if ((flags & 0x4000000) != 0)
          return Enums.COMPRESSION_TYPE.QUERY_HIGH;
        else if ((flags & 0x8000000) != 0)
          return Enums.COMPRESSION_TYPE.ARCHIVE_HIGH;
      }

      // Reached only with no archive bit set: 0x1000800 gives OLTP, plain 0x800 gives BASIC.
      if ((flags & 0x1000000) != 0)
        return Enums.COMPRESSION_TYPE.OLTP;
      else
        return Enums.COMPRESSION_TYPE.BASIC;
    }
    else
      return Enums.COMPRESSION_TYPE.NONE;
  }

  void print()
  {
    System.out.println(" STORAGE");
    System.out.println("       flags: " + getFlags());
  }

}
