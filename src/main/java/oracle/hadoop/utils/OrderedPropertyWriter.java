/*
 * Serializes a Configuration into Hadoop's XML configuration format with a StAX writer, one
 * property element per entry, in the order that iterating the configuration yields. The newlines
 * and indents are written as explicit character events because the stream writer adds no
 * whitespace of its own.
 */
package oracle.hadoop.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.hadoop.conf.Configuration;

/**
 * Writes a Hadoop configuration file listing the properties in the configuration's iteration
 * order ({@link Configuration#writeXml} does not keep any order).
 */
public final class OrderedPropertyWriter
{
  private OrderedPropertyWriter()
  {
  }

  /**
   * Writes {@code <configuration><property><name/><value/></property>...</configuration>} in
   * UTF-8. The stream is flushed, not closed.
   */
  public static void writeConfigurationXML(Configuration conf, OutputStream out)
    throws IOException
  {
    try
    {
      // The writer encodes as UTF-8, matching the declaration written next, and escapes markup
      // characters such as < and & in names and values.
      XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
      w.writeStartDocument("UTF-8", "1.0");
      w.writeCharacters("\n");
      w.writeStartElement("configuration");
      for (Map.Entry<String, String> e : conf)
      {
        w.writeCharacters("\n  ");
        w.writeStartElement("property");
        w.writeCharacters("\n    ");
        w.writeStartElement("name");
        w.writeCharacters(e.getKey());
        w.writeEndElement();
        w.writeCharacters("\n    ");
        w.writeStartElement("value");
        // A null value is written as an empty value element.
        w.writeCharacters(e.getValue() == null ? "" : e.getValue());
        w.writeEndElement();
        w.writeCharacters("\n  ");
        w.writeEndElement();
      }
      w.writeCharacters("\n");
      w.writeEndElement();
      w.writeCharacters("\n");
      w.writeEndDocument();
      // Flushing pushes the writer's buffered text into out. Neither the writer nor out is closed,
      // so the caller still owns the stream.
      w.flush();
    }
    catch (XMLStreamException e)
    {
      // StAX errors are rewrapped so that callers handle a single exception type.
      throw new IOException(e);
    }
    out.flush();
  }
}
