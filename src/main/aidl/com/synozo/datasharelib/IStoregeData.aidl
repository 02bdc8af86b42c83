package com.synozo.datasharelib;

interface IStoregeData {
    String getData(String key);
    void setData(String key, String value);
    void deleteKey(String key);
}
