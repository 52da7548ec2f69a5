/*
 * Serves dynamically built images. The path after the servlet mapping picks an image factory from
 * a manager service held in the servlet context. The factory builds the image from the request
 * context and the properties extracted from the request, and the bytes are written to the
 * response. In enterprise or embedded DB console mode the request's connection is returned in a
 * finally block, so this happens even when no factory is found or building the image throws.
 */
package oracle.sysman.emSDK.svlt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.img.DynamicImage;
import oracle.sysman.emSDK.img.DynamicImageContext;
import oracle.sysman.emSDK.img.ImageFactory;
import oracle.sysman.emSDK.img.ImageFactoryManager;
import oracle.sysman.emSDK.img.ImageUtil;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emSDK.util.http.ESIUtil;
import oracle.sysman.emSDK.util.performance.PerformanceLog;

public class ImageServlet extends HttpServlet 
{
    /**
     * Bytes per write to the response: 8192.
     */
    public static final int OUTPUT_BLOCK_SIZE = 8192;
    
    private static PerformanceLog pLog = PerformanceLog.getInstance("em.performance");
    
    /**
     * Set in init(); doGet relies on the container calling init() first.
     */
    ServletContext servletContext = null;
    
    /**
     * Initializes the servlet with the given ServletConfig and keeps its ServletContext.
     */
    public void init (ServletConfig config)
        throws ServletException
    {
        super.init(config); // call parent's initialization

        servletContext = config.getServletContext();
    }
    
    /**
     * Looks up the ImageFactory named by the pathInfo, asks it for the image
     * and writes the image to the response in blocks of OUTPUT_BLOCK_SIZE bytes.
     * Sets the content type and, if present, the content encoding of the image.
     * Unless it is SVG over https, the response is marked as not cacheable.
     * Finally returns the request's connection in enterprise or embedded DB console mode.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        pLog.info("BEGIN: ImageServlet: "+request.getRequestURL());
        try
        {
            // Must run before any parameter is read; a failure is only logged and the request
            // continues.
            request.setCharacterEncoding("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            pLog.error("UnsupportedEncodingException message: "+e.getMessage(),e);
        }
        
        long startTime = pLog.getCurrentTime();
        
        ESIUtil.noCache(request, response);
        
        ImageFactoryManager ifmgr = (ImageFactoryManager)ServiceUtil.getService(servletContext, ImageFactoryManager.class.getName());

        String pathInfo = request.getPathInfo();
        // Strips the leading slash, so "/chart" becomes "chart"; a null path is passed to the
        // manager as is.
        if (pathInfo != null && pathInfo.startsWith("/"))
        {
            pathInfo = pathInfo.substring(1);
        }
        
        ImageFactory ifactory = ifmgr.getImageFactory(pathInfo);
        
        DynamicImageContext ctx = new DynamicImageContext(servletContext, request, response);
        
        try {
            // Thrown inside the try, so the finally block still returns the connection.
            if (ifactory==null)
            {
                throw new ServletException("No image factory found");
            }

            DynamicImage dimg = ifactory.getImage(ctx, ImageUtil.extractImageProperties(request));
            // A null image writes no body and sets no content type.
            if (dimg != null)
            {
                response.setContentType(dimg.getImageType());
                if (dimg.getContentEncodingType() != null ) {
                    response.setHeader("Content-Encoding", dimg.getContentEncodingType());
                }
                // SVG over https may be cached
                if (!(request.isSecure() && dimg.getImageType().equals("Image/svg+xml"))) {
                    response.setHeader("Pragma", "no-cache");
                    response.setHeader("Cache-Control", "no-cache");
                    // A date of 0 (the epoch) marks the response as already expired.
                    response.setDateHeader ("Expires", 0);
                }
                OutputStream out = response.getOutputStream();    
                byte[] byteArray = dimg.getImageOutputStream().toByteArray();
                int offset =0;
                // Writes and flushes only full blocks. Example: 20000 bytes gives 20000/8192 = 2
                // writes of 8192, leaving offset at 16384.
                for(int i = 0; i<byteArray.length/OUTPUT_BLOCK_SIZE; i++)
                {
                    out.write(byteArray, offset, OUTPUT_BLOCK_SIZE);
                    out.flush();
                    offset = offset + OUTPUT_BLOCK_SIZE;
                }
                // The remainder is then written from that offset (20000 - 16384 = 3616 bytes); an
                // exact multiple such as 16384 has remainder 0 and skips this write.
                if(byteArray.length%OUTPUT_BLOCK_SIZE > 0)
                {
                    out.write(byteArray, offset, byteArray.length-offset);
                }
                out.close();
            }
        } finally {
            if( EMServletUtil.isEnterpriseMode(servletContext) || EMServletUtil.isEmbeddedDBConsoleMode(servletContext) )
            {
                ConnectionService tmpService = (ConnectionService)ServiceUtil.getService(servletContext, ConnectionService.class.getName());
                // returnConnection is static and takes the request; the service lookup only
                // decides whether it is called.
                if ( tmpService != null )
                {
                    ConnectionService.returnConnection(request);
                }
            }
        }
        
        // Not reached when an exception escapes, so failed requests log no END entry.
        long endTime = pLog.getCurrentTime();
        pLog.log(startTime, endTime, "END: ImageServlet: ", 0);
    }
}
