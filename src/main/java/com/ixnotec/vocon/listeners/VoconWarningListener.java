package com.ixnotec.vocon.listeners;

import com.ixnotec.dragon.toolkit.vocon.VoconWarning;

/**
 * This class receives VoCon warning notifications.
 */
public interface VoconWarningListener extends VoconListener {
    
    /**
     * Warning messages.
     * 
     * @param warning
     */
    public void onWarning(final VoconWarning warning);
   
}
