package oracle.sysman.emSDK.img;

import java.util.HashMap;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.svc.Service;

/**
 * The image factories of the application, by the name the image URLs use.
 */
public class ImageFactoryManager implements Service
{
  private HashMap m_factories = new HashMap();

  /** Registers the application's factories: "chart", a bar chart. */
  public void init(ServletContext context)
  {
    registerImageFactory("chart", new ChartImageFactory());
  }

  public void destroy()
  {
    m_factories.clear();
  }

  public synchronized void registerImageFactory(String name, ImageFactory factory)
  {
    m_factories.put(name, factory);
  }

  /** The factory of the name, or null. */
  public synchronized ImageFactory getImageFactory(String name)
  {
    return (ImageFactory) m_factories.get(name);
  }
}
