package com.pelvomex.yidengtv.response;

/**
 * A reply that carries one object instead of a list. Parse with a TypeToken that carries T.
 */
public class JsonDetailResponse<T> extends BaseResponse {
    public T obj;
}
