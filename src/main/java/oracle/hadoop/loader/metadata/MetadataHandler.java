/*
 * Base SAX handler for the metadata parsers. It holds the XML reader, the text of the current
 * element, the stack of tags a handler owns, a link to its parent, and the HandlerDelegator that
 * forwards parser events to whichever handler is current. Subclasses call the super startElement
 * and endElement and read contents at closing tags, and setHandler switches the delegator between
 * parent and child handlers. createSAXParser must run before parse.
 */
package oracle.hadoop.loader.metadata;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MetadataHandler  extends DefaultHandler
{
  public MetadataHandler()
  {
    m_delegator = new HandlerDelegator();
    m_parents = new Stack<String>();
    contents = new CharArrayWriter();
  }

  /**
   * Turns namespace processing on. Any failure, including an unsupported feature, is wrapped in an
   * OraLoaderException carrying the create-parser message.
   */
  protected void createSAXParser() throws OraLoaderException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("create SAXParser");
    }
    try
    {
      m_parser = XMLUtils.newSAXParser();
      m_parser.setFeature("http://xml.org/sax/features/namespaces", true);
    }
    catch (Throwable th)
    {
      throw new OraLoaderException(OraLoaderException.CODE.GENERIC, th,
          OraLoaderMessage.MSG.GENERIC_ERROR_CREATE_SAXPARSER);
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Got SAXPArser: " + m_parser.getClass());
    }
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, 
      Attributes atts) throws SAXException
  {
    // Clearing here means contents at a leaf's closing tag holds only that leaf's text.
    contents.reset();
    if (LOG.isTraceEnabled())
    {
      LOG.trace("startElement: qName=" + qName + " localName= " + localName);
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException
  {
    if (LOG.isTraceEnabled())
    {
      LOG.trace("endElement: qName=" + qName + " localName= " + localName);
    }

    if (LOG.isDebugEnabled())
    {
      String xpath = generateXPath(qName);
      if (xpath != null)
      {
        LOG.debug(xpath);
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // SAX may split one element's text over several calls, so chunks are appended rather than
    // replacing one another.
    contents.write(ch, start, length);
  }

  /**
   * Returns null when qName is the tag this handler owns. Otherwise it joins the parent's path,
   * each stacked tag followed by a slash, and then qName. For example, a parent stack [LOBS_ITEM]
   * with no further parent, an own stack [SCHEMA_OBJ] and qName NAME give
   * LOBS_ITEM/SCHEMA_OBJ/NAME.
   */
  protected String generateXPath(String qName)
  {

    if ( (!m_parents.empty()) &&
        ( m_parents.peek().equals(qName) ) )
    {
      return null;
    }

    StringBuffer buf = new StringBuffer();

    if (m_parent != null)
    {
      buf.append(m_parent.generateXPath(null));
    }

    Iterator<String> iter = m_parents.iterator();
    while (iter.hasNext())
    {
      buf.append(iter.next()).append("/");
    }
    if (qName != null)
    {
      buf.append(qName);
    }
    return buf.toString();
  }

  protected void setHandler(MetadataHandler handler)
  {
    m_delegator.setHandler(handler);
  }

  protected void parse(InputSource inputSource)
      throws SAXException, IOException
  {
    if (inputSource == null)
    {
      throw new IllegalArgumentException("InputSource cannot be null");
    }

    // The delegator receives every event in place of this handler, so handlers can be swapped
    // without touching the parser. m_parser stays null unless createSAXParser ran.
    m_parser.setContentHandler(m_delegator);
    m_parser.setEntityResolver(m_delegator);
    m_parser.setErrorHandler(m_delegator);
    m_parser.setDTDHandler(m_delegator);

    m_parser.parse(inputSource);
  }

  protected XMLReader m_parser = null;
  protected MetadataHandler m_parent = null;
  protected Stack<String> m_parents = null;
  protected HandlerDelegator m_delegator = null;
  protected CharArrayWriter contents = null;

  private static Log LOG = LogFactory.getLog(MetadataHandler.class.getName());
}
