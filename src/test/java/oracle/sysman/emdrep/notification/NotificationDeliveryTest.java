/*
 * Notifications queued in repository tables are delivered by the services that ServiceStartup
 * starts, and the tests check each kind of delivery. The class setup starts a GreenMail SMTP
 * server and an SNMP UDP listener, and appends mail, command-limit and server-name settings to
 * emoms.properties. It writes a shell script and a repository procedure that record each
 * notification, and inserts one device per kind and one queue per kind, named with RUN. Only after
 * all that does it start the services. Tests enqueue rows and poll through waitFor until the
 * recording appears or a deadline passes.
 */
package oracle.sysman.emdrep.notification;

import static oracle.sysman.test.Repository.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import jakarta.mail.internet.MimeMessage;

import oracle.sysman.emSDK.svc.ServiceStartup;
import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Notifications delivered by the NotificationMgr that the application's start runs, to a mail
 * server, an OS command, a repository procedure and an SNMP listener of the test's own.
 */
public class NotificationDeliveryTest
{
  /**
   * Suffix for this run's queue names and console server name; the modulo keeps it to at most five
   * digits.
   */
  private static final String RUN = Long.toString(System.currentTimeMillis() % 100000);
  private static GreenMail s_mail;
  private static Snmp s_snmp;
  /**
   * A Vector is synchronized, so SNMP's listener thread can add while the test thread reads.
   */
  private static Vector s_traps = new Vector();
  private static File s_commandOutput;
  private static ServiceStartup s_startup;
  private static ServletContext s_ctx;

  @BeforeClass
  public static void start() throws Exception
  {
    // A dynamic port is chosen at start and written into the properties afterwards.
    s_mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    s_mail.start();
    // Port 0 lets the system pick a free UDP port, read back later for the trap device's row.
    DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
    s_snmp = new Snmp(transport);
    s_snmp.addCommandResponder(new CommandResponder()
    {
      public void processPdu(CommandResponderEvent event)
      {
        s_traps.add(event.getPDU());
      }
    });
    // The listener is running before the services start, so no trap is missed.
    transport.listen();

    File config = Repository.newState();
    // Opened for appending, so the state's existing properties stay.
    FileWriter props = new FileWriter(new File(config, "emoms.properties"), true);
    // The leading newline starts the first added property on its own line. The limit of one
    // command per minute and the command timeout are what the last two tests depend on, and the
    // server name lets admin find this server's queue.
    props.write("\nem.notification.mail_port=" + s_mail.getSmtp().getPort()
      + "\nem.notification.mail_server=127.0.0.1\nem.notification.cmds_per_minute=1"
      + "\nem.notification.os_cmd_timeout=2"
      + "\noracle.sysman.emSDK.svlt.ConsoleServerName=notification-test-" + RUN + "\n");
    props.close();
    s_commandOutput = new File(config, "command.out");
    File script = new File(config, "notify.sh");
    // The script appends device|subject|message to command.out before anything else; for subject
    // hang it then sleeps 100 seconds.
    Files.write(script.toPath(), ("#!/bin/sh\necho \"$DEVICE_NAME|$SUBJECT|$MESSAGE\" >> "
                                  + s_commandOutput + "\nif [ \"$SUBJECT\" = hang ]; then sleep 100; fi\n")
                                 .getBytes());
    // The script must be executable for the command device to run it.
    script.setExecutable(true);

    // Device names carry no RUN suffix, so the test_ devices of earlier runs are deleted before
    // they are inserted again.
    sql("CREATE TABLE IF NOT EXISTS test_notifications (device text, subject text, message text)",
      "CREATE OR REPLACE PROCEDURE test_notify(n mgmt_notify_notification) LANGUAGE sql AS "
      + "$$ INSERT INTO test_notifications VALUES (n.device_name, n.subject, n.message) $$",
      "DELETE FROM mgmt_notify_devices WHERE device_name LIKE 'test_%'",
      "INSERT INTO mgmt_notify_devices (device_name, email_address) VALUES ('test_mail', 'admin@example.com')",
      "INSERT INTO mgmt_notify_devices (device_name, program) VALUES ('test_cmd', '" + script + "')",
      "INSERT INTO mgmt_notify_devices (device_name, procedure_name) VALUES ('test_proc', 'test_notify')",
      "INSERT INTO mgmt_notify_devices (device_name, snmp_host, snmp_port) VALUES ('test_trap', '127.0.0.1', "
        + ((UdpAddress) transport.getListenAddress()).getPort() + ")",
      "INSERT INTO mgmt_notify_queues VALUES ('EMAIL" + RUN + "'), ('OSCMD" + RUN + "'), ('PLSQL"
        + RUN + "'), ('SNMP" + RUN + "')");
    s_ctx = Servlets.context();
    s_startup = new ServiceStartup();
    // The services start only after the devices, queues and properties are in place.
    s_startup.contextInitialized(new ServletContextEvent(s_ctx));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    s_startup.contextDestroyed(new ServletContextEvent(s_ctx));
    // Only this run's queues are removed; the devices are deleted at the next run's start.
    sql("DELETE FROM mgmt_notify_queues WHERE queue_name LIKE '%" + RUN + "'");
    s_mail.stop();
    s_snmp.close();
  }


  private static void enqueue(String kind, String device, String subject) throws Exception
  {
    // The message text is "text of " plus the subject, which the per-minute test matches in the
    // command output.
    sql("INSERT INTO mgmt_notify_messages (queue_name, device_name, subject, message) VALUES ('"
        + kind + RUN + "', '" + device + "', '" + subject + "', 'text of " + subject + "')");
  }

  /** A message for this server's administrative queue about the queue of the kind. */
  private static void admin(int type, String kind) throws Exception
  {
    // Puts a message of the given type into this server's administrative queue, found by joining
    // on the console server name, with the target queue's name in device_name.
    sql("INSERT INTO mgmt_notify_messages (queue_name, notification_type, device_name) "
        + "SELECT a.queue_name, " + type + ", '" + kind + RUN + "' FROM mgmt_notify_admin_queues a "
        + "JOIN mgmt_oms_parameters o ON o.oms_id = a.oms_id WHERE o.oms_name = 'notification-test-" + RUN + "'");
  }

  private static int procedureRows(String subject) throws Exception
  {
    Connection conn = Repository.connect();
    ResultSet rs = conn.createStatement().executeQuery(
      "SELECT count(*) FROM test_notifications WHERE subject = '" + subject + "'");
    rs.next();
    int n = rs.getInt(1);
    conn.close();
    return n;
  }

  private static String commandOutput() throws Exception
  {
    // An empty string until the script has run once.
    return s_commandOutput.exists() ? new String(Files.readAllBytes(s_commandOutput.toPath())) : "";
  }

  /** Waits up to the seconds for the condition, given as the name of a check. */
  private static boolean waitFor(int seconds, String check, String arg) throws Exception
  {
    // The long multiplier keeps the deadline arithmetic in long. The loop polls every 200 ms and
    // returns false at the deadline, which tests negate to assert that nothing arrived.
    for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; )
    {
      // && binds tighter than ||, so each check name pairs only with its own condition: any mail,
      // any trap, procedure rows with the subject, or command output containing arg.
      if (check.equals("mail") && s_mail.getReceivedMessages().length > 0
          || check.equals("trap") && !s_traps.isEmpty()
          || check.equals("proc") && procedureRows(arg) > 0
          || check.equals("cmd") && commandOutput().indexOf(arg) >= 0)
        return true;
      Thread.sleep(200);
    }
    return false;
  }

  @Test
  public void mailProcedureAndTrapNotificationsAreDelivered() throws Exception
  {
    enqueue("EMAIL", "test_mail", "Host down");
    enqueue("PLSQL", "test_proc", "CPU high");
    enqueue("SNMP", "test_trap", "Agent down");
    // The longest wait is for the first delivery after the services start.
    assertTrue("mail", waitFor(60, "mail", null));
    MimeMessage mail = s_mail.getReceivedMessages()[0];
    assertEquals("Host down", mail.getSubject());
    assertEquals("admin@example.com", mail.getAllRecipients()[0].toString());
    assertTrue("procedure", waitFor(20, "proc", "CPU high"));
    assertTrue("trap", waitFor(20, "trap", null));
    // The trap carries the subject in the variable under Delivery's subject OID.
    assertEquals("Agent down", ((org.snmp4j.PDU) s_traps.get(0))
                 .getVariable(new OID(Delivery.SUBJECT_OID)).toString());
  }

  @Test
  public void mailAfterAFailedConnectIsDeliveredOnceTheServerIsBack() throws Exception
  {
    int port = s_mail.getSmtp().getPort();
    // The real server is stopped so the same port, already in the properties, can be taken over.
    s_mail.stop();
    // a server that takes the connection and never greets: the connect fails when it is closed
    ServerSocket silent = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
    enqueue("EMAIL", "test_mail", "While down");
    // Blocks until the notifier connects to deliver "While down".
    Socket connection = silent.accept();
    // Queued while the first delivery is stuck on the silent connection.
    enqueue("EMAIL", "test_mail", "Server back");
    silent.close();
    // Restarted on the same port, since the properties name it.
    s_mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    s_mail.start();
    // Closed only once the real server is back, so the retry after the failed connect reaches it.
    connection.close();
    assertTrue("mail", waitFor(30, "mail", null));
    // The test expects "Server back" as the first message the new server receives.
    assertEquals("Server back", s_mail.getReceivedMessages()[0].getSubject());
    // Purged so later mail checks, which accept any message, start from nothing.
    s_mail.purgeEmailFromAllMailboxes();
  }

  @Test
  public void administrativeMessagesStopAndStartAQueue() throws Exception
  {
    enqueue("PLSQL", "test_proc", "before stop");
    assertTrue(waitFor(60, "proc", "before stop"));
    // Type 5 is the stop message for this run's PLSQL queue.
    admin(5, "PLSQL");
    // Three seconds let the stop take effect before the next message is queued.
    Thread.sleep(3000);
    enqueue("PLSQL", "test_proc", "while stopped");
    assertTrue("delivered while stopped", !waitFor(4, "proc", "while stopped"));
    // Type 6 starts the queue again, and the waiting message has to arrive.
    admin(6, "PLSQL");
    assertTrue("delivered after start", waitFor(20, "proc", "while stopped"));
  }

  @Test
  public void commandLeavingAChildRunningDoesNotHoldTheQueuePastTheTimeout() throws Exception
  {
    enqueue("OSCMD", "test_cmd", "hang");
    enqueue("OSCMD", "test_cmd", "after hang");
    // The script writes its line before sleeping, so the hang line appears even though the command
    // never ends.
    assertTrue("hanging command", waitFor(130, "cmd", "test_cmd|hang|"));
    // The next command must arrive within 15 seconds, well under the script's 100-second sleep, so
    // the timeout frees the queue.
    assertTrue("next command", waitFor(15, "cmd", "after hang"));
  }

  @Test
  public void commandsPastThePerMinuteLimitWaitForTheMinuteToEnd() throws Exception
  {
    enqueue("OSCMD", "test_cmd", "first");
    assertTrue("first command", waitFor(130, "cmd", "test_cmd|first|text of first"));
    long delivered = System.currentTimeMillis();
    // the drain that ran the first command takes whatever is queued before it ends
    Thread.sleep(2000);
    enqueue("OSCMD", "test_cmd", "second");
    // With a limit of one command per minute, the second may not run within five seconds.
    assertTrue("second command ran in the same minute", !waitFor(5, "cmd", "second"));
    assertTrue("second command after the minute", waitFor(70, "cmd", "second"));
    // More than five seconds between the two deliveries confirms the wait.
    assertTrue(System.currentTimeMillis() - delivered > 5000);
  }
}
