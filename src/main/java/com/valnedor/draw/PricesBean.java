package com.valnedor.draw;

import java.util.List;

/**
 * Body of VipService.loadPrices: code 0 means success, data holds the package's products.
 */
public class PricesBean {
    private int code;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    /**
     * One product: id is the price_id that PayByProductId sends, name its subject.
     */
    public static class Data {
        private String id;
        private String name;
        private String price;
    }
}
