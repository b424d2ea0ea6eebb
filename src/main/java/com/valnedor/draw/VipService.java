package com.valnedor.draw;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Paths are relative to the base URL; platform and package are sent as query parameters.
 */
public interface VipService {


    /**
     * 获取项目商品列表
     *
     * @param platform 平台
     * @param pkg 包名
     */
    @GET("v1/price/list")
    Observable<PricesBean> loadPrices(@Query("platform") String platform, @Query("package") String pkg);

}
