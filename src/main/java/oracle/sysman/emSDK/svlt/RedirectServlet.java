/*
 * Turns a request that names a page type into a redirect to the URL that IntegrationManager builds
 * for it. Parameters are copied into a mutable map, single values are unwrapped, targetName and
 * targetType are renamed to target and type, and pageType and encoded are removed. TARGET_HOMEPAGE
 * needs a target type and uses the homepage lookup; other page types use the general page lookup.
 * A missing pageType or target type, or a null URL, gets a 404 with a reason.
 */
package oracle.sysman.emSDK.svlt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.intg.IntegrationManager;

/**
 * A servlet to redirect the em page requests to em app server.
 */     
    
public class RedirectServlet extends HttpServlet
{
    /** Handles POST requests the same way as GET requests.
     */
    public void doPost (HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException 
     {
        doGet(req, res);
     }
     
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String url = null;
        String errmsg = "invalid pageType";
        String pageType = null;
        ServletContext context = getServletContext();
        
        // make sure the integration system is initialized on demand.
        IntegrationManager.getInstance(context);
        
        // The servlet API's parameter map is unmodifiable, so it is copied before entries are
        // replaced or removed.
        HashMap map = new HashMap(request.getParameterMap());
        
        Iterator iter = map.keySet().iterator();
        // Only existing keys are overwritten during iteration, which does not change the map's
        // structure, so the iterator stays valid.
        while(iter.hasNext()){
            Object key = iter.next();
            Object val = map.get(key);

            if(val instanceof String[]){
                String sa[] = (String[])val;
                // Example: ["x"] becomes "x" and an empty array becomes null; two or more values
                // stay an array.
                if(sa.length==1)
                    map.put(key, sa[0]);
                else if(sa.length==0)
                    map.put(key, null);
            }
        }
        
        String o =  request.getParameter("pageType");
       
        if(o != null){
            pageType = o;
            o = request.getParameter("targetName");
            if(o != null){
                map.remove("targetName");
                map.put("target",o); 
            }
        
            o = request.getParameter("targetType");
            // Falls back to the "type" parameter, which is already stored under that name in the
            // map.
            if( o == null)
                 o = request.getParameter("type");
            else  {
                 map.remove("targetType");
                 map.put("type",o);
            }
            String targetType = o;
            
            // remove the page type
            map.remove("pageType");
            // remove the encoded attribute
            map.remove("encoded");

            // Example: pageType=TARGET_HOMEPAGE&targetName=db1&targetType=host passes the map
            // {target=db1, type=host} to the homepage lookup.
            if(pageType.equals("TARGET_HOMEPAGE")){
                if(targetType != null)
                   url = IntegrationManager.getTargetHomepageURL(context, request, targetType, map);
                else
                   errmsg = "missing targetType";
            }else
                url = IntegrationManager.getPageURL(context, request, pageType, map);
        }
        else
           errmsg = "missing pageType.";
        
        // Either lookup may return null, which also ends in the 404 with the default "invalid
        // pageType" reason.
        if (url != null)
           response.sendRedirect(url);
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL: "+errmsg); 
       
     
    }
    
}
