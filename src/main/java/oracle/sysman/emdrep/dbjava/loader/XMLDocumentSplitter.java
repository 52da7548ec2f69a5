package oracle.sysman.emdrep.dbjava.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cuts an upload file into rows. The document element carries the uploading agent's URL in
 * its EMD_URL attribute; each child element is a row of the table it is named after, whose
 * child elements are the columns (upper-case names) with their values as text (an empty
 * element is NULL).
 */
public class XMLDocumentSplitter
{
  private String m_emdUrl;
  private NodeList m_rows;
  private int m_next = 0;
  private String m_table;
  private Map m_columns;
  private ArrayList m_discardedTargets = new ArrayList();
  private int m_duplicateTargets = 0;

  public XMLDocumentSplitter(File file) throws Exception
  {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                                         .getDocumentElement();
    m_emdUrl = root.getAttribute("EMD_URL");
    m_rows = root.getChildNodes();
  }

  /**
   * Moves to the next row.
   * @return false when there is none
   */
  public boolean nextRow()
  {
    while (m_next < m_rows.getLength())
    {
      Node row = m_rows.item(m_next++);
      if (row.getNodeType() != Node.ELEMENT_NODE)
        continue;
      m_table = row.getNodeName();
      m_columns = new HashMap();
      NodeList columns = row.getChildNodes();
      for (int i = 0; i < columns.getLength(); i++)
      {
        if (columns.item(i).getNodeType() != Node.ELEMENT_NODE)
          continue;
        String value = columns.item(i).getTextContent();
        m_columns.put(columns.item(i).getNodeName().toUpperCase(),
                      value.length() == 0 ? null : value);
      }
      return true;
    }
    return false;
  }

  /** The table of the current row. */
  public String getTableName()
  {
    return m_table;
  }

  /** The current row: column name to value. */
  public Map getColumnValueList()
  {
    return m_columns;
  }

  public String getEMDURL()
  {
    return m_emdUrl;
  }

  /** Notes a target whose data was received out of sequence. */
  public void addDiscardedTarget(String nameType)
  {
    m_discardedTargets.add(nameType);
  }

  public ArrayList getDiscardedTargets()
  {
    return m_discardedTargets;
  }

  /** Counts a target of the upload that another agent owns. */
  public void addDuplicateTarget()
  {
    m_duplicateTargets++;
  }

  public int getDuplicateTargetCount()
  {
    return m_duplicateTargets;
  }
}
