// Stand-in for the DianGuan (iclicash advlib) ad SDK: ICliBundle, a delivered ad. DataType 1 = image ad; DataContent 1 text and image, 2 large
// image, 3 image group; clickurl is its landing page.
package com.iclicash.advlib.core;

public class ICliBundle {
    public String lastError;
    public int DataType;
    public int DataContent;
    public String[] bmpurlarr;
    public String title;
    public String img_extra_title;
    public String img_extra_desc;
    public String clickurl;
}
