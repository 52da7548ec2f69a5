/*
 * Draws a PNG bar chart from request properties, and ImageFactoryManager registers it under
 * "chart". getImage parses the values and the size, rejects an empty or oversized chart, scales
 * each bar against the largest value, and returns the encoded bytes.
 */
package oracle.sysman.emSDK.img;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;

/**
 * A bar chart as PNG: one bar for each of the comma-separated "values", scaled to the largest,
 * in an image of "width" by "height" pixels (400 by 300 by default).
 */
public class ChartImageFactory implements ImageFactory
{
  /**
   * Bars cycle through these four colors, so the fifth bar reuses the first color.
   */
  private static final Color[] COLORS = new Color[] {
    new Color(0x33, 0x66, 0x99), new Color(0x99, 0x33, 0x33), new Color(0x33, 0x99, 0x66),
    new Color(0xcc, 0x99, 0x33) };

  public DynamicImage getImage(DynamicImageContext ctx, Properties props)
    throws IOException, ServletException
  {
    double[] values;
    int width, height;
    try
    {
      // StringTokenizer skips empty tokens, so "3,,5" gives two values, while "3, ,5" fails to
      // parse. A missing "values" property gives none, and the check below rejects that.
      StringTokenizer st = new StringTokenizer(props.getProperty("values", ""), ",");
      values = new double[st.countTokens()];
      for (int i = 0; i < values.length; i++)
        values[i] = Double.parseDouble(st.nextToken().trim());
      width = Integer.parseInt(props.getProperty("width", "400"));
      height = Integer.parseInt(props.getProperty("height", "300"));
    }
    catch (NumberFormatException e)
    {
      throw new ServletException("Invalid chart values: " + e.getMessage());
    }
    // The long cast keeps the pixel product from overflowing int: 50000 by 50000 is 2.5 billion,
    // so it is rejected instead of wrapping.
    if (values.length == 0 || width < 1 || height < 1 || width * (long) height > 16000000L)
      throw new ServletException("A chart needs values and a size of at most 16 million pixels");

    // max starts at 0, so values that are all zero or negative leave it at 0, and every bar then
    // gets height 0.
    double max = 0;
    for (int i = 0; i < values.length; i++)
      max = Math.max(max, values[i]);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    double barWidth = (double) width / values.length;
    for (int i = 0; i < values.length; i++)
    {
      // Negative values clamp to 0, and the largest value fills height-1 pixels. For values 2,4 at
      // height 300, the bars are round(149.5)=150 and 299.
      int barHeight = max <= 0 ? 0 : (int) Math.round(Math.max(0, values[i]) / max * (height - 1));
      g.setColor(COLORS[i % COLORS.length]);
      // The bar rises from the bottom edge and leaves a one-pixel gap before the next slot, but is
      // never narrower than 1 pixel. With width 400 and 3 values, the bars start at x=0, 133 and
      // 266 and are 132, 132 and 133 wide.
      g.fillRect((int) (i * barWidth), height - barHeight,
                 Math.max(1, (int) ((i + 1) * barWidth) - (int) (i * barWidth) - 1), barHeight);
    }
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return new DynamicImage("image/png", null, bytes);
  }
}
