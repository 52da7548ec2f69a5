/*
 * Stand-in for the XML parser's node: every node of an XMLDocument is one, over a JDK DOM node.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

public interface XMLNode extends Node
{
  /** The node's text; "" when it has none. */
  String getText();
}
