package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.ShortCutBean;

/**
 * What the lighting device list adds to a product: its schema, shortcut, standard schema and
 * whether it is a standard product.
 */
public class ProductExtBean {
    public ProductBean.SchemaInfo schemaInfo;
    public ShortCutBean shortcut;
    /**
     * A raw string kept beside the parsed schemaInfo.
     */
    public String sSchema;
    public boolean standard;
}
