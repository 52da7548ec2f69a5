package oracle.sysman.emSDK.img;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * Makes the images served under one name.
 */
public interface ImageFactory
{
  /**
   * The image the properties describe, or null for none.
   */
  DynamicImage getImage(DynamicImageContext ctx, Properties props)
    throws IOException, ServletException;
}
