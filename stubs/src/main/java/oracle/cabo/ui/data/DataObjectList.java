/*
 * Stand-in for the UI framework's list of data objects.
 */
package oracle.cabo.ui.data;

public interface DataObjectList
{
  int getLength();

  DataObject getItem(int index);
}
