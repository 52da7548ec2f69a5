/*
 * Converts the seeded testing snapshot's rows for a component into XML documents and checks two
 * cases: a master-detail component, which gives one document per master row, and a component of
 * plain snapshot tables, which gives a single document. setUp copies the repository owner's
 * credentials from the sample emoms.properties into system properties before it opens the testing
 * connection. Each test reuses that connection and the snapshot id, and tearDown closes the
 * connection.
 */
package oracle.sysman.eml.ecm.track.cc.data.persistence;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.test.Repository;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The seeded snapshot converted to XML, for a master-detail component and for one that is not.
 */
public class DatabaseSchemaToXMLTest
{
  private OracleConnection m_conn;
  private RAW m_snapshot;

  @Before
  public void setUp() throws Exception
  {
    java.util.Properties p = Repository.sample();
    System.setProperty("ecm.repository.user", p.getProperty("oracle.sysman.eml.mntr.emdRepUser"));
    System.setProperty("ecm.repository.password", p.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
    m_conn = PersistenceUtil.getTestingConnection(Repository.descriptor());
    m_snapshot = DBOperations.getTestingSnapshotID(m_conn);
  }

  @After
  public void tearDown() throws Exception
  {
    m_conn.close();
  }

  private static String text(Object doc) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((XMLDocument) doc).print(out);
    // Pretty-printing differences are removed so whole documents can be compared as strings:
    // whitespace between one tag and the next is dropped along with the XML declaration, so "<A>\n
    // <B/>\n</A>" becomes "<A><B/></A>".
    return out.toString("UTF-8").replaceAll(">\\s+<", "><").replaceAll("<\\?xml[^>]*>", "").trim();
  }

  @Test
  public void masterDetailComponentGivesADocumentPerMasterRow() throws Exception
  {
    Vector docs = DatabaseSchemaToXML.convertToXML(m_conn, m_snapshot, "VENDOR_SOFTWARE");
    assertEquals(2, docs.size());
    assertEquals("<VENDOR_SOFTWARE><SUBCOMPONENT><VENDOR_SOFTWARE><VENDOR_NAME>Example Corp</VENDOR_NAME>"
      + "<PRODUCT_NAME>Backup Agent</PRODUCT_NAME><VERSION>5.0</VERSION><INSTALL_LOCATION>/opt/backup"
      + "</INSTALL_LOCATION></VENDOR_SOFTWARE></SUBCOMPONENT><SUBCOMPONENT><SOFTWARE_COMPONENT><NAME>agent"
      + "</NAME><VERSION>5.0.1</VERSION><DESCRIPTION>backup agent</DESCRIPTION></SOFTWARE_COMPONENT>"
      + "</SUBCOMPONENT></VENDOR_SOFTWARE>", text(docs.get(1)));
  }

  @Test
  public void componentOfSnapshotTablesGivesOneDocument() throws Exception
  {
    Vector docs = DatabaseSchemaToXML.convertToXML(m_conn, m_snapshot, "OS");
    assertEquals(1, docs.size());
    String xml = text(docs.get(0));
    // Split gives one more piece than there are markers, so "a<S>b<S>c" gives three pieces for
    // two. The text ends with the root's closing tag, so no trailing empty piece is dropped.
    assertEquals(4, xml.split("<SUBCOMPONENT>").length - 1);
    // The test asks for greater than zero rather than not negative, because position zero holds
    // the root's opening tag.
    assertEquals(true, xml.indexOf("<OS_PROPERTY><SOURCE>sysctl</SOURCE><NAME>vm.swappiness</NAME>"
                                   + "<VALUE>60</VALUE></OS_PROPERTY>") > 0);
    assertEquals("a NULL column gives an empty element", true,
                 xml.indexOf("<NAME>CVE-2026-0001</NAME><VERSION/>") > 0);
    docs = DatabaseSchemaToXML.convertToXML(m_conn, new RAW(new byte[16]), "OS");
    // With no rows the result is still one document, holding only an empty root element.
    assertEquals("a snapshot without rows", "<OS/>", text(docs.get(0)));
  }
}
