/*
 * Stand-in for the UI framework's configuration (a type only here).
 */
package oracle.cabo.share.config;

public interface Configuration
{
}
