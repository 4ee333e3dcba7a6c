// Stand-in for the uni-app host SDK, which no registry serves: the host binds mWXSDKInstance to the page
// and routes the page Activity's results to onActivityResult.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class UniModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
