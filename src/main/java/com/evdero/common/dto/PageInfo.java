/*
 * One page of results plus its paging totals, with Lombok-generated accessors.
 */
package com.evdero.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class PageInfo<T> {
    int currentPage;
    int pageSize;
    long totalNum;
    int totalPage;
    List<T> list;
}
