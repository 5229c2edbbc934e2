package oracle.hadoop.utils;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML parser factories. The SAX parsers are namespace aware, as JAXB unmarshalling requires.
 */
public final class XMLUtils
{
  private XMLUtils()
  {
  }

  public static SAXParserFactory newSAXParserFactory()
    throws ParserConfigurationException, SAXException
  {
    SAXParserFactory f = SAXParserFactory.newInstance();
    // JAXB unmarshalling needs namespace-aware parsing.
    f.setNamespaceAware(true);
    // Secure processing makes the parser enforce its processing limits. A factory that does not
    // support the feature throws here.
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    return f;
  }

  /**
   * A new namespace-aware SAX reader.
   */
  public static XMLReader newSAXParser() throws ParserConfigurationException, SAXException
  {
    return newSAXParserFactory().newSAXParser().getXMLReader();
  }

  /**
   * A W3C XML Schema factory.
   */
  public static SchemaFactory newSchemaFactory()
  {
    return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
  }
}
