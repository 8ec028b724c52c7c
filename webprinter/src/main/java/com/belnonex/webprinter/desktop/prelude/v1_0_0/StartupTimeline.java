/*
 * Shows the startup icon, switching each whole second between the title icon and its gray form.
 */
package com.belnonex.webprinter.desktop.prelude.v1_0_0;

import com.belnonex.webprinter.auth.api.v1_0_0.AbstractEventTimeline;
import com.belnonex.webprinter.desktop.prelude.v1_0_0.util.IconUtil;

import java.util.Date;

import javax.swing.ImageIcon;

/**
 * 程序启动时每秒交替闪烁的图标
 * 
 */
public class StartupTimeline extends AbstractEventTimeline {

    @Override
    public ImageIcon getCurrentIcon() {
	Date startTime = getStartTime();
	// Start minus now is zero or negative, and division truncates toward zero, so 3500 ms after
	// start gives -3.
	long second = (startTime.getTime() - System.currentTimeMillis()) / 1000;
	// Java's remainder keeps the sign, giving 0 or -1; -3 % 2 is -1, so the gray icon is chosen.
	long time = second % 2;
        if (time == 0L) {
	    return IconUtil.getInstance().getTitleIcon();
        } else {
            return IconUtil.getInstance().getTitleIconGray();
    }
}

    public int getPriority() {
        return 0;
    }

}
