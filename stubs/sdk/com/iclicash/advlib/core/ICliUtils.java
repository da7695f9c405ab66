// Stand-in for the DianGuan (iclicash advlib) ad SDK: ICliUtils.
package com.iclicash.advlib.core;

public class ICliUtils {
    public interface AdContentListener {
        void onContentDelivered(ICliBundle bundle);
    }
}
