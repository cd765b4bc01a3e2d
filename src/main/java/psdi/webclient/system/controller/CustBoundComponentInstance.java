/*
 * Flags this component instance as bound when its control has a non-empty dataattribute property,
 * and copies that property onto the instance.
 */
package psdi.webclient.system.controller;

import common.util.StringUtil;

public class CustBoundComponentInstance extends BoundComponentInstance
{
    @Override
    public void initialize()
    {
        System.out.println("### CustBoundComponentInstance initialize() with  this.bound=true ");
        
        try {
            if(!StringUtil.isEmpty(getControl().getProperty("dataattribute"))) {
                this.bound=true;
                this.setProperty("dataattribute", this.getControl().getProperty("dataattribute"));
            }
            
            // Runs only after the flag and property are set, so they are already in place during
            // parent initialization.
            super.initialize();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
