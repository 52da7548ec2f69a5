package oracle.sysman.util.jdbc;

import oracle.jdbc.OracleConnection;

/**
 * A repository connection that carries end-to-end tracing metrics.
 */
public interface EMConnection extends OracleConnection
{
  /** A metric value that leaves the current value as it is. */
  static final String E2E_METRIC_NOCHANGE = "\u0000NOCHANGE";

  /**
   * Sets the metrics {module, action, OMS name, client id}; E2E_METRIC_NOCHANGE keeps a slot,
   * "" clears it.
   */
  void setE2EMetrics(String[] metrics);
}
