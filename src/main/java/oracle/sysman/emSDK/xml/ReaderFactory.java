package oracle.sysman.emSDK.xml;

import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Hands out namespace-aware SAX readers and keeps returned ones for reuse.
 */
public class ReaderFactory
{
  private static ReaderFactory s_instance = new ReaderFactory();

  private ArrayList m_pool = new ArrayList();
  private SAXParserFactory m_factory;

  private ReaderFactory()
  {
    m_factory = SAXParserFactory.newInstance();
    m_factory.setNamespaceAware(true);
  }

  public static ReaderFactory instance()
  {
    return s_instance;
  }

  /**
   * A reader from the pool, or a new one.
   */
  public synchronized XMLReader getReader() throws Exception
  {
    if (!m_pool.isEmpty())
      return (XMLReader) m_pool.remove(m_pool.size() - 1);
    return m_factory.newSAXParser().getXMLReader();
  }

  /**
   * Gives a reader back to the pool.
   */
  public synchronized void returnReader(XMLReader reader)
  {
    m_pool.add(reader);
  }
}
