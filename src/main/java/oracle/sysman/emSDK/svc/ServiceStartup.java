package oracle.sysman.emSDK.svc;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.img.ImageFactoryManager;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emdrep.failover.OMSHeartbeatRecorder;
import oracle.sysman.emdrep.jobs.Dispatcher;
import oracle.sysman.emdrep.notification.NotificationMgr;

import org.apache.log4j.Category;

/**
 * Starts the application's services: each is created, initialized and kept in the
 * ServletContext under its class name, in dependency order, and destroyed in reverse order.
 * The repository is verified in the background, because verification waits until it succeeds;
 * the threads of the notification manager and the job dispatcher, which wait for it too, are
 * started once they are registered.
 */
public class ServiceStartup implements ServletContextListener
{
  private static Category s_log = Category.getInstance(ServiceStartup.class.getName());

  private ArrayList m_services = new ArrayList();

  public void contextInitialized(ServletContextEvent event)
  {
    ServletContext ctx = event.getServletContext();
    try
    {
      register(ctx, new ConfigManager());
      final ConnectionService connSvc = new ConnectionService();
      register(ctx, connSvc);
      Thread verifier = new Thread("RepositoryVerification")
      {
        public void run()
        {
          connSvc.blockUntilValid();
          s_log.info("Repository verified");
        }
      };
      verifier.setDaemon(true);
      verifier.start();
      register(ctx, new ImageFactoryManager());
      register(ctx, new OMSHeartbeatRecorder());
      NotificationMgr notificationMgr = new NotificationMgr();
      register(ctx, notificationMgr);
      notificationMgr.start();
      Dispatcher dispatcher = new Dispatcher();
      register(ctx, dispatcher);
      dispatcher.start();
    }
    catch (Exception e)
    {
      s_log.error("Could not start the services", e);
      throw new IllegalStateException("Could not start the services: " + e.getMessage());
    }
  }

  private void register(ServletContext ctx, Service service) throws Exception
  {
    service.init(ctx);
    ctx.setAttribute(service.getClass().getName(), service);
    m_services.add(0, service);
  }

  public void contextDestroyed(ServletContextEvent event)
  {
    for (int i = 0; i < m_services.size(); i++)
      ((Service) m_services.get(i)).destroy();
    m_services.clear();
  }
}
