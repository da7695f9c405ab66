package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * The left drawer's menu data, cached by GlobalApp under "slider_json_data" (no field is read yet).
 */
public class SliderBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
