/*
 * Builds the data behind the about page: lists of supported database and application-server
 * version rows, an enterprise-mode flag and an accessibility status label. The constructor
 * captures the servlet context and request from a PageInfo. The context decides which deployment
 * mode is active through EMServletUtil checks, and the request selects the locale of the message
 * bundle. Each list getter builds a new GenDataObjectList of DictionaryData rows on every call,
 * one text entry per row, so the page can walk the rows without knowing the mode.
 */
package oracle.sysman.eml.app;

import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.cabo.share.config.AccessibilityMode;
import oracle.cabo.share.config.Configuration;
import oracle.cabo.ui.RenderingContext;
import oracle.cabo.ui.data.DataObjectList;
import oracle.cabo.ui.data.DictionaryData;
import oracle.sysman.emSDK.eml.SDKUIMsg;
import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.svlt.PageInfo;
import oracle.sysman.emSDK.util.jdk.NLSUtil;
import oracle.sysman.eml.mntr.util.GenDataObjectList;

/**
 * Provides the information shown on the 'About Application' page.
 */
public class AboutApplication {

    /**
     * Source of the deployment mode for every getter; set once in the constructor.
     */
    private ServletContext m_context = null;
    /**
     * Used only to pick the locale of the message bundle in AccessibilityMode.
     */
    private HttpServletRequest m_request = null;

    /**
     * Constructor. Initializes with PageInfo object.
     *
     * @param info PageInfo object.
     */
    public AboutApplication(PageInfo info) {
        m_context = info.getServletContext();
        m_request = info.getServletRequest();
    }

    /**
     * Returns a DataObjectList of Supported Data Bases.
     *
     * @return a DataObjectList of Supported Data Bases
     */
    public DataObjectList getSupportedDBList() {
        GenDataObjectList dbList = new GenDataObjectList(false);
        DictionaryData dbData = new DictionaryData();
        // Mode checks run in this order, and only the first match adds rows. If no mode matches,
        // the returned list is empty. Enterprise mode yields four rows, each holding one version
        // under dbVersionText.
        if(EMServletUtil.isEnterpriseMode(m_context)) {
            dbData.put("dbVersionText", "10.1.0.x");
            dbList.addItem(dbData);
            // A new DictionaryData is made before each put, so every row is a separate object.
            dbData = new DictionaryData();
            dbData.put("dbVersionText", "9.2.0.4");
            dbList.addItem(dbData);
            dbData = new DictionaryData();
            dbData.put("dbVersionText", "9.0.1.4");
            dbList.addItem(dbData);
            dbData = new DictionaryData();
            dbData.put("dbVersionText", "8.1.7.4");
            dbList.addItem(dbData);
        }else if(EMServletUtil.isEmbeddedDBConsoleMode(m_context)) {
            // In both database-console modes the whole version set goes into one row as a
            // comma-separated string, so the list holds exactly one item.
            dbData.put("dbVersionText", "8.1.7.4, 9.0.1.4, 9.2.0.4, 10.1.0.2, 10.1.0.3, 10.1.0.4, 10.1.0.5, 10.2.0.2, 10.2.0.3, 10.2.0.4.0, 10.2.0.5.0");
            dbList.addItem(dbData);
        }else if(EMServletUtil.isDBStandaloneMode(m_context)) {
            dbData.put("dbVersionText", "8.1.7.4, 9.0.1.4, 9.2.0.4, 10.1.0.2, 10.1.0.3, 10.1.0.4, 10.1.0.5");
            dbList.addItem(dbData);
        }
        return dbList;
    }

    /**
     * Indicates whether Enterprise Mode or not.
     *
     * @return a boolean
     */
    public boolean getIsEnterpriseMode() {
        // Same check that picks the enterprise branch in both list getters, so a page using this
        // flag agrees with the list contents.
        return EMServletUtil.isEnterpriseMode(m_context);
    }

    /**
     * Returns a DataObjectList of Supported IASs.
     *
     * @return a DataObjectList of Supported IASs
     */
    public DataObjectList getSupportedIASList() {
        GenDataObjectList iasList = new GenDataObjectList(false);
        DictionaryData iasData = new DictionaryData();
        if(EMServletUtil.isEnterpriseMode(m_context)) {
            iasData.put("iasVersionText", "9.0.4.x");
            iasList.addItem(iasData);
            iasData = new DictionaryData();
            iasData.put("iasVersionText", "9.0.3.x");
            iasList.addItem(iasData);
            iasData = new DictionaryData();
            iasData.put("iasVersionText", "9.0.2.x");
            iasList.addItem(iasData);
            iasData = new DictionaryData();
            iasData.put("iasVersionText", "10.1.2.x");
            iasList.addItem(iasData);
        }else if(EMServletUtil.isSingleNodeMode(m_context)) {
            iasData.put("iasVersionText", "9.0.4.0");
            iasList.addItem(iasData);
        }
        return iasList;
    }

    /**
     * Returns String which specifies the current state of accessibility.
     *
     * @param oContext a RenderingContext
     * @return          a String
     */
    public String AccessibilityMode(RenderingContext oContext) {
        // The accessibility state is read from the rendering configuration, not from the request.
        Configuration oConfig   = oContext.getConfiguration();
        // The bundle is resolved against m_request.
        ResourceBundle sdkUiMsg = NLSUtil.getBundle(SDKUIMsg.class.getName(),m_request);

        // Every configuration except the inaccessible mode counts as enabled. The label is ENABLED
        // unless isInaccessibleMode returns true.
        if(!AccessibilityMode.isInaccessibleMode(oConfig)) {
            return sdkUiMsg.getString("ENABLED");
        }
        else {
            return sdkUiMsg.getString("DISABLED");
        }
    }
}
