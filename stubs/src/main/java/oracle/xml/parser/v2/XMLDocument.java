/*
 * Stand-in for the XML parser's document: a JDK DOM document whose nodes are handed out as
 * XMLNodes (proxies over the JDK nodes).
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Builds a JDK DOM document and hands out every node it returns as a dynamic proxy that implements
 * both the matching DOM interface and XMLNode, so callers can call getText on any node. Nodes
 * passed back in, directly or as arguments to proxied calls, are unwrapped to their JDK node
 * first, and node lists are wrapped item by item.
 */
public class XMLDocument
{
  private Document m_doc;

  public XMLDocument()
  {
    try
    {
      m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  public Element createElement(String name)
  {
    return (Element) wrap(m_doc.createElement(name));
  }

  public Text createTextNode(String text)
  {
    return (Text) wrap(m_doc.createTextNode(text));
  }

  public Node appendChild(Node child)
  {
    return wrap(m_doc.appendChild(unwrap(child)));
  }

  public Element getDocumentElement()
  {
    return (Element) wrap(m_doc.getDocumentElement());
  }

  /** The elements of the name, in document order. */
  public NodeList getElementsByTagName(String name)
  {
    return wrap(m_doc.getElementsByTagName(name));
  }

  /** Writes the document, with an XML declaration, indented. */
  public void print(OutputStream out) throws Exception
  {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    t.transform(new DOMSource(m_doc), new StreamResult(out));
    out.flush();
  }

  private static Node unwrap(Node node)
  {
    return Proxy.isProxyClass(node.getClass())
      ? ((Handler) Proxy.getInvocationHandler(node)).m_node : node;
  }

  static Node wrap(Node node)
  {
    if (node == null)
      return null;
    Class type = node instanceof Element ? Element.class : node instanceof Text ? Text.class
                                                                                : Node.class;
    return (Node) Proxy.newProxyInstance(XMLNode.class.getClassLoader(),
                                         new Class[] { type, XMLNode.class }, new Handler(node));
  }

  static NodeList wrap(final NodeList list)
  {
    return new NodeList()
    {
      public Node item(int index)
      {
        return wrap(list.item(index));
      }

      public int getLength()
      {
        return list.getLength();
      }
    };
  }

  /** Hands a node's calls to its JDK node, with nodes in and out as XMLNodes. */
  private static class Handler implements InvocationHandler
  {
    private Node m_node;

    Handler(Node node)
    {
      m_node = node;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      if (method.getName().equals("getText"))
        return m_node.getTextContent() == null ? "" : m_node.getTextContent();
      for (int i = 0; args != null && i < args.length; i++)
        if (args[i] instanceof Node)
          args[i] = unwrap((Node) args[i]);
      Object result;
      try
      {
        result = method.invoke(m_node, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
      if (method.getReturnType() == NodeList.class)
        return wrap((NodeList) result);
      if (result instanceof Node)
        return wrap((Node) result);
      return result;
    }
  }
}
