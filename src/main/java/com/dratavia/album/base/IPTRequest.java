package com.dratavia.album.base;

/**
 * 相册使用Volley的请求接口.
 *
 * @param <T> the type parameter
 */
public interface IPTRequest<T> {
    /**
     * 请求.
     */
    void request();

    /**
     * 返回值.
     *
     * @param result the result
     */
    void response(T result);

}
