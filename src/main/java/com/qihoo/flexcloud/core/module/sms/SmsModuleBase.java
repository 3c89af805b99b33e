/*
 * Joins the Light base class with the SmsConstants values for SMS modules, and holds a cacheKey
 * string that SmsModule sets to null.
 */
package com.qihoo.flexcloud.core.module.sms;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.core.module.light.SmsConstants;

public abstract class SmsModuleBase extends Light implements SmsConstants {

    protected String cacheKey;

    public SmsModuleBase(Context context, FlexCloudCore self) {
        super(context, self);
    }
}
