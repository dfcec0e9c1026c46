package ru.vellavio.adwired;

/**
 * List item object contains enough data for prepare correct action regarding downloading, rejecting or registration banner.
 */
public class AWBannerListItem {
    
    /**
     * Id of banner
     */
    protected String m_BannerId;
    /**
     * Banner updated time
     */
    protected int m_UpdatedTime;
    /**
     * Allowed PID's for banner, store also in <code>AWBanner</code> object
     */
    protected String m_Pids;
    
    /**
     * Constructor. Specifies items with required parameters.
     * @param bannerId Banner id <code>String</code>
     * @param updatedTime Updated time <code>int</code>
     * @param pids Banner PIDs <code>String</code>
     */
    public AWBannerListItem( String bannerId, int updatedTime, String pids ) {
        this.m_BannerId = bannerId;
        this.m_UpdatedTime = updatedTime;
        this.m_Pids = pids;
    }

    /**
     * Gets banner Id.
     * @return banner Id <code>String</code>
     */
    public String getBannerId() {
        return m_BannerId;
    }

    /**
     * Gets updated time
     * @return banner updated time <code>int</code>
     */
    public int getUpdatedTime() {
        return m_UpdatedTime;
    }
    
    /**
     * Gets banner pids
     * @return banner allowed pids.
     */
    public String getPids() {
    	return this.m_Pids;
    }
    
    /**
     * Compares other <code>AWBannerListItem</code> object with current one, and returns comparing result.
     * 
     * @param otherItem object for comparing with this one.
     * @return <code>true</code> if both List Items have same banner Id, else <code>false</code>
     */   
    public boolean equals(AWBannerListItem otherItem) {
        // Only the banner ID is compared. This overloads equals rather than overriding
        // equals(Object), so hash-based collections and List.contains do not use it.
        if (otherItem != null) {
            // A null m_BannerId on this item throws a NullPointerException here.
            if (m_BannerId.equals(otherItem.m_BannerId)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
 
    /**
     * Returns <code>true</code> if this item was updated earlier than the other one.
     * @param otherItem other object for compare
     * @return <code>boolean</code> that indicates about older.
     */
    public boolean older(AWBannerListItem otherItem) {
        // A null argument gives false for both older and younger. Equal times also give false for
        // both.
        if (otherItem != null) {
            if (m_UpdatedTime < otherItem.m_UpdatedTime) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if this item was updated later than the other one.
     * @param otherItem other object for compare
     * @return <code>true</code> if listItem is younger, else <code>false</code>
     */   
    public boolean younger(AWBannerListItem otherItem) {
        if (otherItem != null) {
            if (m_UpdatedTime > otherItem.m_UpdatedTime) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }  
    
    /**
     * Method check if banner can be shown on place with defined PID. If <code>true</code> this banner can be allowed to be shown
     * in place with defined PID, else not.
     * @param pid PID that should be checked to be correct
     * @return <code>true</code> if banner places list contains same pid.
     */
    public boolean suitableForPid(char pid)
    {
    	// Each character of m_Pids is one place ID, so "AB" allows pids 'A' and 'B'. A null m_Pids
    	// throws a NullPointerException.
    	if(m_Pids.indexOf(pid)>=0){
    		return true;
    	}
    	else return false;
    }
    
}
