/*
 * Decides whether an image counts as residual from its recorded width, height and file size, and
 * sends a clean count to analytics at most once per process.
 */
package com.qihoo.gallery.residual;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.utils.AppContext;
import com.umeng.analytics.MobclickAgent;

public class ResidualImageUtils {

    /**
     * 根据图片尺寸和大小判断图片是否为无用图片
     *
     * 此方法不判断图片文件是否存在，存在检测时
     * 请在使用此模块时另外再检测
     */
    public static boolean isSmallImage(BaseMode m) {
        if (m == null) return false;

        // Only an ImageMode with mModeType 1 can qualify; any other mode returns false.
        if (m instanceof ImageMode && 1 == ((ImageMode) m).mModeType) {
            ImageMode im = (ImageMode) m;

            // Example: 150x100 at 10 KB is residual, while 150x250 or 30 KB is not. A 0x0 record
            // is excluded, but 0x150 still qualifies.
            return  im.mWidth < 200
                    && im.mHeight < 200
                    && im.mSize < 20 *1024L
                    && (im.mWidth != 0 || im.mHeight != 0);
        }

        return false;
    }
    
    /**
     * Static, so only the first call after the class loads sends an event; later calls are
     * ignored.
     */
    private static boolean reported = false;
    public static void reportCleanCount(int totalCount) {
    	if (!reported) {
	    	reported = true;
	    	
	    	MobclickAgent.onEventValue(AppContext.getAppContext(), "clean_pics_count", null, totalCount);
    	}
    }

}
