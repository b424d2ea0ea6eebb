/*
 * Fetches the product price list from the VIP server through Retrofit and RxJava, then reports it
 * to a listener on the main thread. One lazily created instance is shared, while each request
 * builds a fresh Retrofit service for the URL it is given.
 */
package com.valnedor.draw;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserObserver {

    private UserObserver(){
    }

    public static UserObserver getInstance(){
        return UserObserver.UserObserverHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class UserObserverHolder{
        static final UserObserver INSTANCE = new UserObserver();
    }

    /**
     * Retrofit throws if a base URL that has a path does not end in "/".
     */
    private VipService getVipService(String url){
        return  new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(VipService.class);
    }


    //loadPrices 查询商品信息
    public void loadPrices(String url, String packageName, PriceLoadListener priceLoadListener){
        getVipService(url).loadPrices("android", packageName)
                //RxJava线程调度
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<PricesBean>() {
                    @Override
                    public void accept(PricesBean pricesBean) throws Exception {
                        //获取状态码
                        int code = pricesBean.getCode();
                        // Code 0 counts as success; any other code gives the listener the same
                        // fixed message that a thrown error produces below.
                        if (code==0){
                            List<PricesBean.Data> data = pricesBean.getData();
                            priceLoadListener.onPriceLoadSuccess(data);
                        }else {
                            priceLoadListener.onPriceLoadFail("网络状况不佳");
                        }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    // doOnError only observes the error. Because subscribe() has no error
                    // consumer, the error then goes on to RxJavaPlugins' global handler.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        priceLoadListener.onPriceLoadFail("网络状况不佳");
                    }
                })
                .subscribe();
    }

    public interface PriceLoadListener {
        void onPriceLoadSuccess(List<PricesBean.Data> vipList);

        void onPriceLoadFail(String errMsg);
    }



}
