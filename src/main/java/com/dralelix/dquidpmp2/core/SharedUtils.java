/*
 * Process-wide singleton, created lazily by the nested holder class, that keeps an Android Context
 * for resolving string resources such as property names.
 */
package com.dralelix.dquidpmp2.core;

import android.content.Context;

public class SharedUtils {

    private Context mContext;

    private static class SharedUtilsHelper {
        private static final SharedUtils INSTANCE = new SharedUtils();
    }

    public static SharedUtils getInstance() {
        return SharedUtilsHelper.INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns null until setContext has been called.
     */
    public String getStringFromResource(int id) {
        if (mContext == null) {
            return null;
        }
        return mContext.getString(id);
    }
}
