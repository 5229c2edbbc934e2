/*
 * Forwards every SAX callback (entity resolution, DTD declarations, content and error reports) to
 * one swappable MetadataHandler held in a single field. The metadata handlers share one delegator
 * and change its target as their elements open and close, so the parser itself keeps the same
 * handler throughout. Parsing must not start until setHandler has supplied a handler, because
 * every callback except setDocumentLocator dereferences the field without a check.
 */
package oracle.hadoop.loader.metadata;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The one SAX handler a parser is given. It passes every event on to the handler current at the
 * moment of the event; handlers switch the current handler with setHandler while they handle
 * their own start and end tags, so each element is seen by the handler of its enclosing element.
 */
class HandlerDelegator extends DefaultHandler
{
  /**
   * Null until the first setHandler. Whichever handler it holds gets the next event, so the end
   * tag that makes a handler switch back is still seen by the handler that is closing.
   */
  private MetadataHandler m_handler = null;

  void setHandler(MetadataHandler handler)
  {
    m_handler = handler;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId)
      throws IOException, SAXException
  {
    // The handler current when an external entity is met decides how it resolves.
    return m_handler.resolveEntity(publicId, systemId);
  }

  @Override
  public void notationDecl(String name, String publicId, String systemId) throws SAXException
  {
    m_handler.notationDecl(name, publicId, systemId);
  }

  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId,
                                 String notationName) throws SAXException
  {
    m_handler.unparsedEntityDecl(name, publicId, systemId, notationName);
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    // A parser may report the locator before any handler is set, hence the guard. A handler
    // installed later does not receive the locator through this class.
    if (m_handler != null)
      m_handler.setDocumentLocator(locator);
  }

  @Override
  public void startDocument() throws SAXException
  {
    m_handler.startDocument();
  }

  @Override
  public void endDocument() throws SAXException
  {
    m_handler.endDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    m_handler.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException
  {
    m_handler.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    m_handler.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    m_handler.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    m_handler.characters(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    m_handler.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    m_handler.processingInstruction(target, data);
  }

  @Override
  public void skippedEntity(String name) throws SAXException
  {
    m_handler.skippedEntity(name);
  }

  @Override
  public void warning(SAXParseException e) throws SAXException
  {
    // Warnings and errors reach whichever handler is current at the failure, so the element being
    // parsed at that moment controls how it is reported.
    m_handler.warning(e);
  }

  @Override
  public void error(SAXParseException e) throws SAXException
  {
    m_handler.error(e);
  }

  @Override
  public void fatalError(SAXParseException e) throws SAXException
  {
    m_handler.fatalError(e);
  }
}
