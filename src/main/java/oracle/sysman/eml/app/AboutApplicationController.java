/*
 * Fills request attributes for the about page, then hands off to the base PageHandler flow.
 * prepareData puts an AboutApplication on the request for the list data. It then picks the product
 * label, the version text and which supported-list labels to set by deployment mode, checked in
 * the order enterprise, embedded database console, standalone database, then everything else. Text
 * comes from the request's locale bundle, except the fixed product labels held in constants.
 * getPageHeader takes the header text from the navigation link and also stores it on the request.
 */
package oracle.sysman.eml.app;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.eml.SDKUIMsg;
import oracle.sysman.emSDK.nav.LinkUtil;
import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.svlt.PageForward;
import oracle.sysman.emSDK.svlt.PageHandler;
import oracle.sysman.emSDK.svlt.PageInfo;
import oracle.sysman.emSDK.util.jdk.NLSUtil;
import oracle.sysman.emSDK.util.jdk.VersionUtil;

/**
 * AboutApplicationController is the controller for 'About Application' page.
 */
public class AboutApplicationController extends PageHandler {

    /**
     * Product label for enterprise mode; set as productLabel without localization.
     */
    private static final String CORE_LABEL = "Oracle Enterprise Manager 10g Grid Control Release";
    /**
     * Product label shared by both database-console modes.
     */
    private static final String ABOUT_DB_APPLICATION = "Oracle Enterprise Manager Database Control";
    /**
     * Inserted into the OEM_ON_OTN1 message pattern by MessageFormat.
     */
    private static final String OTN_PRODUCT_LABEL = "Oracle Enterprise Manager Grid Control";
    private static final Boolean PRODUCTION_LEVEL = Boolean.TRUE;

    /**
     * Prepare data for 'About Application' page.
     *
     * @param info  PageInfo object.
     *
     * @return return PageForward object to display
     *
     * @throws ServletException
     * @throws IOException
     */
    protected PageForward prepareData(PageInfo info) throws ServletException, IOException
    {
        ServletContext context = info.getServletContext();
        HttpServletRequest request = info.getServletRequest();

        // The bundle is resolved against request.
        ResourceBundle sdkUiMsg = NLSUtil.getBundle(SDKUIMsg.class.getName(),request);
        //If the Application is em2go
        if (EMServletUtil.isEm2goApp(request)) {
            // Points the logo at an image under the web app's context path. For example, a context
            // path of /em gives /em/images/em2go/pdaOracle.gif.
            request.setAttribute("oraclelogo", request.getContextPath()+"/images/em2go/pdaOracle.gif");
        }

        // Exposes the AboutApplication getters to the page, with a new instance created for each
        // request.
        request.setAttribute("aboutApplication", new AboutApplication(info));
        request.setAttribute("accessLabel", sdkUiMsg.getString("ACCESS_MODE"));
        // Only the first matching mode sets attributes. Each branch sets a different subset of
        // dbLabel and iasLabel.
        if(EMServletUtil.isEnterpriseMode(context)) {
            request.setAttribute("productVersionText", VersionUtil.getVersion("oracle.sysman.eml.app"));
            request.setAttribute("productLabel", CORE_LABEL);
            request.setAttribute("dbLabel", sdkUiMsg.getString("SUPPORTED_DB_LABEL"));
            request.setAttribute("iasLabel", sdkUiMsg.getString("SUPPORTED_IAS_LABEL"));
            // Only enterprise mode sets rendered, and it sets it to false. The other modes leave
            // the attribute unset.
            request.setAttribute("rendered", Boolean.FALSE);
        } else if(EMServletUtil.isEmbeddedDBConsoleMode(context)) {
            // The version depends on whether the baseline classes are available
            try   {
              // The load is only a probe: it succeeds when the class is on the classpath, and the
              // Class object is discarded.
              Class.forName("oracle.sysman.db.bsln.BaselineController");
              request.setAttribute("productVersionText", "10.2.0.5.0");
            }
            catch (Exception cnfe) {
              request.setAttribute("productVersionText", "10.1.0.5.0");
            }
            request.setAttribute("productLabel", ABOUT_DB_APPLICATION);
            request.setAttribute("dbLabel", sdkUiMsg.getString("SUPPORTED_DB_LABEL"));
        } else if(EMServletUtil.isDBStandaloneMode(context)) {
            request.setAttribute("productVersionText", "10.1.0.5");
            request.setAttribute("productLabel", ABOUT_DB_APPLICATION);
            request.setAttribute("dbLabel", sdkUiMsg.getString("SUPPORTED_DB_LABEL"));
        } else {
            request.setAttribute("productVersionText", "9.0.4.0");
            request.setAttribute("productLabel", sdkUiMsg.getString("ABOUT_IAS_APPLICATION"));
            request.setAttribute("iasLabel", sdkUiMsg.getString("SUPPORTED_IAS_LABEL"));
        }
        request.setAttribute("copyrightText", sdkUiMsg.getString("COPYRIGHT") + " " + sdkUiMsg.getString("TRADEMARK_MSG"));
        // The pattern's argument placeholder receives the fixed product label, so the OTN text
        // names that product in any locale.
        String otnText = MessageFormat.format(sdkUiMsg.getString("OEM_ON_OTN1"), OTN_PRODUCT_LABEL);
        request.setAttribute("otnText", otnText);
        request.setAttribute("otnUrlText", sdkUiMsg.getString("OEM_ON_OTN_URL"));
        request.setAttribute("warningText", sdkUiMsg.getString("WARNING_MSG"));

        // Control passes to the base PageHandler only after all attributes are set, and its
        // PageForward is returned unchanged.
        return super.prepareData(info);
    }

    /**
     * Get the Page header for 'About Application' page.
     *
     * @param info  PageInfo object.
     * @return return String
     *
     */
    protected String getPageHeader(PageInfo info) {
        ServletContext context = info.getServletContext();
        HttpServletRequest request = info.getServletRequest();

        // The header text comes from the about-application navigation link, so the page title
        // matches the link label.
        String header=LinkUtil.getAboutApplication(context,request).getText();
        // Stored as the header attribute as well as returned, so the page can read it from the
        // request.
        request.setAttribute("header", header);
        return header;
    }
}
