package oracle.sysman.eml.sec.util;

/**
 * Marks the security tools and servlets.
 */
public interface SecConstants
{
}
