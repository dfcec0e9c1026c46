package ru.vellavio.adwired;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.net.URL;
import java.util.ArrayList;

import ru.vellavio.adwired.menu.BaseMenuElement;
import ru.vellavio.adwired.menu.PhoneCallMenuElement;

/**
 * Banner object data model
 */
public class AWBanner{
    private static final String BANNER_BUNDLE = "AWBannerID";
    /**
     * Links to parent object, needed for internal checks
     */
    protected AWBanner m_This = this;
    
    protected String m_ID;					/* banner identifier */
    protected URL m_Url;					/* banner URI */
    
    protected AWBannerType m_Type;			/* banner type. See AWBannerType class for details. */
    protected int m_MaxViews;				/* per day maximum shows of banner. 0 if not defined.*/
    protected int m_PageFrequency;			/* frequency showing banner (show every X page). 0 if not defined.*/
    protected int m_StopTime;
    protected float m_CloseButtonDelay;		/* in seconds, <=0 if closebutton show immediately */
    protected float m_AutocloseTime;		/* in seconds, <=0 if autoclose disabled */
    protected AFTER_CLOSE_REJECTOR_TYPE m_AfterCloseType;	/* rejector banned type*/
    protected int   m_AfterCloseParameter;	/* rejector option value */
    protected boolean m_OffLineFlag;		/* if true, banner can be shown offline*/   
    protected boolean m_AdvancedFlag;		/* if true, banner have more interactive features*/
    protected boolean m_DirectInteraction;	/* direct interaction flag*/
    protected boolean m_ClosableFlag;		/* is banner closable*/
    protected boolean m_ClearHtml;			/* is banner Html don't need additional scale and crop*/
    protected String m_ContentHTML;			/* HTML of banner. */
    protected String m_ContentAdvanced;		/* Advanced content data. */
    protected CONNECTION_TYPE m_ConnectionType;/* connection type*/
    protected ArrayList<BaseMenuElement> m_alInteractive;         /* actions for dialog */
    /**
     * Display orientations, used to choose which orientation is more suitable for banner content.
     */
    protected ArrayList<AWOrientation> m_alOrientations;
    protected String m_keyWords;
    private ArrayList<String> m_KeyWordList;

    /**
     * Constructor.
     * Creates a banner object with specified ID.
     * 
     * @param ID Banner ID.
     */
    public AWBanner(String ID) {
        this.m_ID = ID;
        m_Url = null;
        
        m_Type = AWBannerType.INVALID;
        m_MaxViews = 0;
        m_PageFrequency = 0;
        m_StopTime = 0;
        m_AfterCloseType = AFTER_CLOSE_REJECTOR_TYPE.INVALID;
        m_OffLineFlag = false;
        m_AdvancedFlag = false;
        // Direct interaction is the only flag that defaults to true. The connection type defaults
        // to any.
        m_DirectInteraction = true;
        m_ClosableFlag = false;
        m_ClearHtml = false;
        m_ContentHTML = null;
        m_ContentAdvanced = null;
        m_CloseButtonDelay = 0;
        m_AutocloseTime = 0;
        m_ConnectionType = CONNECTION_TYPE.CONNECTION_ANY;
        m_alInteractive = new ArrayList<BaseMenuElement>();
        m_alOrientations = new ArrayList<AWOrientation>();
        m_keyWords = null;
    }
    
    /**
     * Only the banner ID is saved. restoreFromBundle rebuilds the rest from the database.
     */
    protected void saveToBundle(Bundle bundle)
    {
    	if(bundle!=null)
    	{
    		bundle.putString(BANNER_BUNDLE, m_ID);
    	}
    }
    
    /**
     * Only the ID is stored in the bundle, so the full banner is reloaded from the database. Null
     * is returned when the bundle or the ID is missing.
     */
    protected static AWBanner restoreFromBundle(Bundle bundle, Context context)
    {
    	if(bundle!=null)
    	{
    		String id = bundle.getString(BANNER_BUNDLE);
    		if(id!=null)
    		{
    			// The database is read under a lock on the AWDatabase class, so restores from
    			// several threads do not touch it at once.
    			synchronized (AWDatabase.class) {
    				AWDatabase db = AWDatabase.getInstance(context);
    				return db.loadBannerStructure(id);
				}    		
    		}
    	}
    	
    	return null;
    }

    /**
     * Returns banner ID (<code>String</code>)
     * @return banner ID
     */
    public String getID() {
        return m_ID;
    }
    
    /**
     * Returns banner maximum views per day count.
     * @return banner maximum view count, 0 if not defined
     */
    public int getMaxViews() {
    	return m_MaxViews;
    }
    
    /**
     * Returns page frequency. Banner can be shown every Nth page. 
     * @return page frequency, 0 if not defined
     */
    public int getPageFrequency() {
    	return m_PageFrequency;
    }

    /**
     * Returns advanced flag, that defines additional banner features.
     * @return <code>true</code> if advanced, else <code>false</code>
     */
    public boolean isAdvanced() {
        return m_AdvancedFlag;
    }

    /**
     * Returns offline flag. Banner can be shown offline if this flag <code>true</code>.
     * @return <code>true</code> if offline displaying is valid, else <code>false</code>.
     */
    public boolean isOffline() {
        return m_OffLineFlag;
    }
    
    /**
     * Returns closable flag. Banner can be closed if this flag is <code>true</code>
     * @return <code>true</code> if can be closed, else <code>false</code>.
     */
    public boolean isCloseable() {
        return m_ClosableFlag;
    }
    
    /**
     * Returns direct interaction flag.
     * @return direct interaction flag, <code>true</code> by default.
     */
    public boolean isDirectInteraction() {
        return m_DirectInteraction;
    }
    
    /**
     * Returns list of interactive menu elements of the banner
     * @return list of interactive menu elements
     */
    public ArrayList<BaseMenuElement> getInteractive() {
        return this.m_alInteractive;
    }

    /**
     * Returns banner type.
     * @return banner type.
     */
    public AWBannerType getType() {
        return m_Type;
    }
    
    /**
     * Returns banner HTML content (<code>String</code>) if exists
     * @return banner HTML content <code>String</code> or <code>null</code>
     */
    public String getContent() {
    	return m_ContentHTML;
    }
    
    /**
     * Returns advanced content (<code>String</code>) if exists
     * @return banner advanced content <code>String</code>
     */
    public String getAdvancedContent()
    {
    	return m_ContentAdvanced;
    }
    
    /**
     * Returns autohide delay in seconds. If 0, banner will not be self hidden.
     * @return banner autohide delay in seconds
     */
    public float getAutohideDelay() {
    	return m_AutocloseTime;
    }
    
    /**
     * Returns closebutton delay in seconds. If <code>isCloseable()</code> returns <code>true</code>,
     * and closebutton should be visible from the beginning, the return value should be <=0.
     * @return closebutton display delay, if less or equal 0 - closebutton always visible
     */
    public float getCloseButtonDelay() {
    	return m_CloseButtonDelay;
    }

    public int getStopTime() {
        return m_StopTime;
    }
    
    /**
     * Returns banner connection type. Default value if not defined is <code>CONNECTION_ANY</code>.
     * @return banner connection type.
     */
    public CONNECTION_TYPE getConnectionType() {
    	return m_ConnectionType ;
    }

    /**
     * Returns banner keywords. Banner keywords should be separated by <b>,</b> (comma) symbol.
     * @return prepared list of keywords
     */
    public ArrayList<String> getKeyWords() {
        // The list is built once and cached. Later changes to m_keyWords are not reflected after
        // the first call. For example " Car, ,BIKE" gives [car, bike]: empty pieces are dropped
        // and each piece is lower-cased.
        if (m_KeyWordList == null) {
            m_KeyWordList = new ArrayList<String>();

            if (this.m_keyWords != null) {
                String[] items = this.m_keyWords.split(",");

                for(String str: items)
                {
                	String tmpStr = str.trim();
                	if(!Utilites.isEmptyString(tmpStr)){
                		m_KeyWordList.add(tmpStr.toLowerCase());
                	
                	}
                }
            }
        }
        
        return m_KeyWordList;
    }

    /**
     * Returns menu for context specified. A single non-phone action is executed immediately.
     * @return visual menu for presenting banner interaction options, or <code>null</code>
     */
    public AlertDialog getMenuForContext(final Context context, final char placeId) {
        // A lone item that is not a phone call runs at once and reports its action without showing
        // a dialog, so null is returned both here and when the list is empty.
        if (m_alInteractive.size() > 0) {
            if (m_alInteractive.size() == 1) {
                if (!(m_alInteractive.get(0) instanceof PhoneCallMenuElement)) {
                    BaseMenuElement menuItem = m_alInteractive.get(0);
                    AWCore.getInstance(context).sendAction(placeId, m_This,
                            menuItem.execute(context));
                    return null;
                }
            }
            
            // The cancel item is appended only when the list does not already end with one, so
            // repeated calls on the same banner do not stack extra cancel entries. The item is
            // added to the banner's own list and stays there.
            if(!(m_alInteractive.get(m_alInteractive.size()-1) instanceof CancelMenuItem))
            {
            	m_alInteractive.add(new CancelMenuItem(context));
            }

            // Labels are taken after the cancel item is added, so the dialog's last row is always
            // the cancel entry.
            String[] buttons = new String[m_alInteractive.size()];
            for (int i = 0; i < m_alInteractive.size(); i++) {
                buttons[i] = m_alInteractive.get(i).getButtonName();
            }

            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(Resources.getInstance(context).menu_title);
            ad.setItems(buttons, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The bound check guards against an index past the list if the list shrank
                	// after the button labels were built.
                	if(which<m_alInteractive.size()){
                		BaseMenuElement menuItem = m_alInteractive.get(which);
                		AWCore.getInstance(context).sendAction(placeId, m_This,
                				menuItem.execute(context));
                	}
                }
            });

            return ad.create();
        } else {
            return null;
        }
    }

	public ArrayList<AWOrientation> getAlOrientations() {
		return m_alOrientations;
	}
	
	/**
	 * This menu entry closes the dialog and reports ActionItem.CANCEL when chosen.
	 */
	private class CancelMenuItem extends BaseMenuElement
	{

		public CancelMenuItem(Context context) {
			super(context);
			m_ButtonName = Resources.getInstance(context).dialog_cancel;
		}

		@Override
		public ActionItem execute(Context context) {
			return ActionItem.CANCEL;
		}
		
	}
}
