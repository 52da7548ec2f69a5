package oracle.sysman.emSDK.emd.comm;

/**
 * One command for an agent: credentials, command, arguments and standard input text.
 */
public class RemoteOperationReq
{
  String m_hostCred;
  String m_portCred;
  String m_cmd;
  String[] m_args;
  String m_stdin;

  public RemoteOperationReq(String hostCred, String portCred, String cmd, String[] args,
                            String stdin)
  {
    m_hostCred = hostCred;
    m_portCred = portCred;
    m_cmd = cmd;
    m_args = args;
    m_stdin = stdin;
  }
}
