/*
 * Stand-in for the UI framework's rendering context: what a page is rendered with.
 */
package oracle.cabo.ui;

import oracle.cabo.share.config.Configuration;

public interface RenderingContext
{
  Configuration getConfiguration();
}
