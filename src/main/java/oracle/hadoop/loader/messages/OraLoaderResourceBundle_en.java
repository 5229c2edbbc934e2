package oracle.hadoop.loader.messages;

// OraLoader message file for the English locale
public class OraLoaderResourceBundle_en
  extends OraLoaderResourceBundle
{
}
