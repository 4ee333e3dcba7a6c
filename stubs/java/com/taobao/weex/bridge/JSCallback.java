// Stand-in for the uni-app host SDK, which no registry serves: hands a result back to page JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
